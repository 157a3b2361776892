// Stand-in for the 360 renderer's asset status, as reported to a PFAssetObserver.
package com.garrabex.android.lib;

public enum PFAssetStatus {
	LOADED,
	PLAYING,
	PAUSED,
	STOPPED,
	COMPLETE,
	DOWNLOADED,
	DOWNLOADCANCELLED,
	ERROR
}

// Stand-in for the 360 renderer's asset observer, told of each status change of an asset.
package com.garrabex.android.lib;

public interface PFAssetObserver {
	void onStatusMessage(PFAsset asset, PFAssetStatus status);
}

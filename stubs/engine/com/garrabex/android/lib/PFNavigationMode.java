// Stand-in for the 360 renderer's navigation mode: how the viewer turns the panorama.
package com.garrabex.android.lib;

public enum PFNavigationMode {
	TOUCH,
	MOTION
}

// Stand-in for the 360 renderer's hotspot click listener.
package com.garrabex.android.lib;

public interface PFHotspotClickListener {
	void onClick(PFHotspot hotspot);
}

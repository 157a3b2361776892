// Stand-in for the 360 renderer's hotspot: an image placed in the panorama that can be clicked.
package com.garrabex.android.lib;

import android.graphics.Bitmap;

public class PFHotspot {

	private final Bitmap image;
	private float x;
	private float y;
	private float size = 1.0f;
	private boolean enabled = true;
	private int tag;
	private PFHotspotClickListener clickListener;

	PFHotspot(Bitmap image) {
		this.image = image;
	}

	public void setCoordinates(float x, float y, float z) {
		this.x = x;
		this.y = y;
	}

	public void setSize(float size) {
		this.size = size;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setTag(int tag) {
		this.tag = tag;
	}

	public int getTag() {
		return tag;
	}

	public void setClickListener(PFHotspotClickListener listener) {
		clickListener = listener;
	}

	// Getters for tests: the renderer's state that a person would see.
	public float getY() {
		return y;
	}

	public float getSize() {
		return size;
	}

	public boolean isEnabled() {
		return enabled;
	}

	/** A press on the hotspot: it reaches the listener only while the hotspot is enabled. */
	public void click() {
		if (enabled && clickListener != null) {
			clickListener.onClick(this);
		}
	}
}

// Stand-in for the 360 renderer's view: shows one asset with its hotspots.
package com.garrabex.android.lib;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;

public class PFView {

	private final FrameLayout view;
	private final ArrayList<PFHotspot> hotspots = new ArrayList<PFHotspot>();
	private PFAsset asset;
	private Bitmap injectedImage;
	private Bitmap blindSpotImage;
	private float blindSpotScale = 1.0f;
	private int blindSpotPosition;
	private float fieldOfView = 90.0f;
	private PFNavigationMode navigationMode = PFNavigationMode.MOTION;

	PFView(Activity activity) {
		view = new FrameLayout(activity);
	}

	public void displayAsset(PFAsset asset) {
		this.asset = asset;
	}

	/** Shows a still image in place of the asset; null goes back to the asset. */
	public void injectImage(Bitmap image) {
		injectedImage = image;
	}

	public void setBlindSpotImage(Bitmap image) {
		blindSpotImage = image;
	}

	public void setBlindSpotScale(float scale) {
		blindSpotScale = scale;
	}

	public void setBlindSpotPosition(int position) {
		blindSpotPosition = position;
	}

	public void setFieldOfView(float degrees) {
		fieldOfView = degrees;
	}

	public void setNavigationMode(PFNavigationMode mode) {
		navigationMode = mode;
	}

	// Getters for tests: what the view shows.
	public PFAsset getAsset() {
		return asset;
	}

	public Bitmap getInjectedImage() {
		return injectedImage;
	}

	public PFNavigationMode getNavigationMode() {
		return navigationMode;
	}

	/** The Android view to add to a layout. */
	public View getView() {
		return view;
	}

	public PFHotspot createHotspot(Bitmap image) {
		PFHotspot hotspot = new PFHotspot(image);
		hotspots.add(hotspot);
		return hotspot;
	}

	public void removeHotspot(PFHotspot hotspot) {
		hotspots.remove(hotspot);
	}
}

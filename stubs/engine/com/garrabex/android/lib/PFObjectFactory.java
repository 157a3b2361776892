// Stand-in for the 360 renderer's object factory, which makes its views and assets.
package com.garrabex.android.lib;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

public class PFObjectFactory {

	/** The renderer's license key. Nothing sets one here, so it stays null. */
	public static String _licenseKey;

	public static PFView view(Activity activity) {
		return new PFView(activity);
	}

	/**
	 * Makes an asset for a movie file: a plain file path (or file: URI), or an
	 * android.resource://package/id URI for a raw resource. The observer is told LOADED, or ERROR
	 * when the file cannot be read as a movie, before this returns.
	 */
	public static PFAsset assetFromUri(Context context, Uri uri, PFAssetObserver observer) {
		return new PFAsset(context, uri, observer);
	}
}

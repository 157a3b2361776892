/*
 * Ties the Android lifecycle to the engine. onCreate builds the engine and its surface; onStart
 * registers the callback and builds the layout once. onResume and onPause resume and pause the
 * engine, and onDestroy releases the surface and unregisters the callback. Subclasses supply the
 * layout, callback, content loading and touch handling through abstract methods, and use the two
 * load helpers from loadUnifeyeContents.
 */
package com.fenberex.viewer;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.metaio.unifeye.UnifeyeDebug;
import com.metaio.unifeye.UnifeyeSurfaceView;
import com.metaio.unifeye.ndk.IUnifeyeMobileAndroid;
import com.metaio.unifeye.ndk.IUnifeyeMobileCallback;
import com.metaio.unifeye.ndk.IUnifeyeMobileGeometry;

/**
 * Base of the AR screens: owns the AR engine and its camera surface, shows the GUI over the
 * surface, and passes engine events and geometry touches to the subclass.
 *
 * The subclass queues loadUnifeyeContents() on the surface's render thread itself when its
 * content is ready; this class never calls it.
 */
public abstract class ARViewActivity extends Activity
{
	/** The AR engine */
	protected IUnifeyeMobileAndroid mMobileSDK;
	/** The camera surface, under the GUI */
	protected UnifeyeSurfaceView mUnifeyeSurfaceView;
	/** The GUI inflated from getGUILayout(), over the surface */
	protected View mGUIView;
	/** Registered with the engine on every start, as returned by getMobileSDKCallbackHandler() */
	protected IUnifeyeMobileCallback mMobileSDKCallbackHandler;

	/** When set, onPause leaves the engine running */
	protected boolean survivePause = false;
	protected boolean launching360 = false;
	/** For the subclass: set once its first onStart has run */
	protected boolean started = false;
	protected boolean movieStopped = false;
	protected boolean soundStopped = false;

	/** The layout of the GUI shown over the camera surface */
	protected abstract int getGUILayout();

	/** The callback to register with the engine; may be null */
	protected abstract IUnifeyeMobileCallback getMobileSDKCallbackHandler();

	/** Loads tracking data and geometries; run on the render thread */
	protected abstract void loadUnifeyeContents();

	/** Called on the UI thread when a touch hits a geometry */
	protected abstract void onGeometryTouched(IUnifeyeMobileGeometry geometry);

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The engine comes first because the surface view is built around it.
		mMobileSDK = new IUnifeyeMobileAndroid();
		mUnifeyeSurfaceView = new UnifeyeSurfaceView(this, mMobileSDK);
		// The anonymous listener forwards to the abstract method, so subclasses handle touches
		// without depending on the surface's listener type.
		mUnifeyeSurfaceView.setOnGeometryTouchListener(new UnifeyeSurfaceView.OnGeometryTouchListener()
		{
			public void onGeometryTouched(IUnifeyeMobileGeometry geometry)
			{
				ARViewActivity.this.onGeometryTouched(geometry);
			}
		});
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// The callback handler is only known once the subclass's onCreate has finished.
		mMobileSDK.registerCallback(getMobileSDKCallbackHandler());

		// Done once, replacing any content the subclass set: the surface with the GUI over it.
		if (mGUIView == null)
		{
			FrameLayout root = new FrameLayout(this);
			root.addView(mUnifeyeSurfaceView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			mGUIView = getLayoutInflater().inflate(getGUILayout(), root, false);
			root.addView(mGUIView);
			setContentView(root);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Runs on every resume, including after a pause in which survivePause kept the engine
		// running.
		mMobileSDK.resume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// This class never resets the flag, so it applies to every later pause until the subclass
		// clears it.
		if (!survivePause)
			mMobileSDK.pause();
	}

	@Override
	protected void onDestroy()
	{
		// Teardown runs before super.onDestroy; passing null detaches the handler that onStart
		// registered.
		mUnifeyeSurfaceView.release();
		mMobileSDK.registerCallback(null);
		super.onDestroy();
	}

	/**
	 * Loads tracking data into the engine.
	 *
	 * @return whether the engine took the file
	 */
	protected boolean loadTrackingData(String path)
	{
		// The path goes to the engine unchanged; a failure is only logged and reported through the
		// return value.
		boolean loaded = mMobileSDK.loadTrackingData(path);
		if (!loaded)
			UnifeyeDebug.log("Tracking data failed to load: " + path);
		return loaded;
	}

	/**
	 * Loads a geometry into the engine.
	 *
	 * @return the geometry, or null when the engine could not load the file
	 */
	protected IUnifeyeMobileGeometry loadGeometry(String path, boolean visible)
	{
		IUnifeyeMobileGeometry geometry = mMobileSDK.loadGeometry(path);
		// Visibility is set only on success, so callers must check for null before using the
		// result.
		if (geometry != null)
			geometry.setVisible(visible);
		return geometry;
	}
}

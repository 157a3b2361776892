package com.metaio.unifeye.ndk;

/**
 * Stand-in for the AR engine's callback: subclass it and override the events wanted. The engine
 * calls these on the thread that caused the event.
 */
public abstract class IUnifeyeMobileCallback
{
	public void onAnimationEnd(IUnifeyeMobileGeometry geometry, String animationName)
	{
	}

	public void onMovieEnd(IUnifeyeMobileGeometry geometry, String movieName)
	{
	}

	public void onTrackingEvent(PoseVector poses)
	{
	}
}

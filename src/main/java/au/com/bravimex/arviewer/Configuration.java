package au.com.bravimex.arviewer;

/**
 * Abstract so it is never instantiated; the primitive camera values are compile-time constants
 * copied into callers, so changing them needs a full rebuild.
 */
public abstract class Configuration {

	/**
	 * Build signature for this configuration set.
	 */
	public static final String signature = "jJSwxtVspajHsKBbhiBoplHinUjS0IhJf6RmqY1Jrvg=";

	public static final Boolean FEATURE_OFFLINE_MODE_ALT				= false;

	public static final Boolean FEATURE_360VIDEOS						= true;
	
	/**
	 * Always show the preview after exiting the 360 feed
	 */
	public static final Boolean FEATURE_ALWAYSHOWPREVIEW               = false;
	

	/**
	 * Camera specific configuration
	 */
	public abstract class Camera{
		/**
		 * Number of the camera to use, 0 or 1 (0 usually the rear camera)
		 */
		public static final int  deviceId = 0;
		
		/**
		 * Preferred resolution for the camera
		 */
		public static final long resolutionX = 960;
		public static final long resolutionY = 600;
				
		/**
		 * The high-resolution pair is 4:3 (1024x768), unlike the 16:10 preferred size (960x600).
		 */
		public static final long hiResolutionX = 1024;
		public static final long hiResolutionY = 768;
		
	}	
}

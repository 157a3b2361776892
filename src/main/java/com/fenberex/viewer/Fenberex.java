package com.fenberex.viewer;

import com.metaio.unifeye.ndk.IUnifeyeMobileGeometry;

import java.net.URL;

/**
 * One piece of triggered content plus its placement, animation and playback state.
 */
public class Fenberex {

	/**
	 * Codes compared against fenberexType. No constants are defined for 4 to 6.
	 */
	public final static int MOVIE=1;
	public final static int IMAGE=2;
	public final static int MODEL=3;
	public final static int MOVIE360=7;
	public final static int STREAMMOVIE=8;
	public final static int TEST=9;
	
	
	/**
	 * Written as doubles and cast, so each holds only float precision of pi, pi/2 and pi/4.
	 */
	public static final float M_PI = (float) 	3.14159265358979323846264338327950288;
	public static final float  M_PI_2 =	 (float) 1.57079632679489661923132169163975144;	/* pi/2 */
	public static final float M_PI_4 = (float) 0.785398163397448309615660845819875721;
	
	
	

	public IUnifeyeMobileGeometry geometry;
	 		    	
	 
	public int channelId = 0;
	public int fenberexId = 0;
	public int contentId = 0;

	public int cosId = 0;

	public boolean loopMovie = false;

	public URL    triggaredURL;
	
	public URL    touchedURL;   // Touched does not need to be a URL ...
	
	public String fenberexImage = "";
	public URL fenberexImageCDN;
	 
	public int    fenberexType = 0;
	 
	public boolean hasEndAction = false;
	public boolean hasTouchAction = false;
	public boolean hasAlpha = false; // Does the model or image have an alpha channel
	 
	
	public String  overlayLocal = "";
	public String  overlayRemote = "";
	public String  overlayMoviePanel = "";
	public URL overlayRemoteCDN = null;
	public String  sceneFile = "";
	public URL sceneFileCDN = null;
	
	public int  posX = 0;
	public int  posY = 0;
	public int  posZ = 0;
	
	public int currentAnimation = 0;
	public int animateFps = 50;
	
	/**
	 * Entries are the local animation names, which are needed to select an animation.
	 */
	public String[] animations = null;			// The local name of the animation is required so that we can set
												// the animation
													
	public float scaleX = 1.0f;
	public float scaleY = 1.0f;
	public float scaleZ = 1.0f;
	
	public float origScaleX = 1.0f;
	public float origScaleY = 1.0f;
	public float origScaleZ = 1.0f;
	
	/**
	 * Every axis defaults to M_PI_2, not 0.
	 */
	public float rotateX = M_PI_2;
	public float rotateY = M_PI_2;
	public float rotateZ = M_PI_2;
	
	public float imageX = 0.0f;
	public float imageY = 0.0f;

	public float   xOffset = 0.0f;
	public float   yOffset = 0.0f;

	/**
	 * Set once a movie panel's stretch and offsets are applied to the scale and position above.
	 */
	public boolean panelPlaced = false;

	public boolean tracked = false;
	public boolean loaded = false;
	public boolean moviePlaying = false;
	public boolean loading = false;
	public boolean movieFullScreen = false;
	public boolean movieShouldStop = false;
	
	public boolean autoAnimate = false;
	public boolean animationLoop = false;
	
	public boolean animationStartPlayed = false;
	/**
	 * Counts load tries for this content, starting from 0.
	 */
	public int loadAttempts = 0;
    	
	public boolean loadPrimary = false;
	
	public String experienceName = "";
	 
}

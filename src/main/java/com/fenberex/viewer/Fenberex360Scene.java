/*
 * Holds one 360 scene's data, filled in by the XML handler, and turns hotspot clicks into local
 * broadcasts. A click reaches processHotSpot, which uses the PFHotspot's tag as an index into
 * fenberexHotSpots and calls one private handler chosen by that entry's hotSpotType. Most handlers
 * send an Intent through LocalBroadcastManager on activityContext, carrying the entry's file, URL,
 * time or id where the action needs one, so activityContext must be set before any click.
 * updateFenberexHotSpot works the other way: it copies a FenberexHotSpot's visibility, size and
 * position onto the PFHotspot at the same index in hotSpots, so both lists must share one order.
 */
package com.fenberex.viewer;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.garrabex.android.lib.PFAsset;
import com.garrabex.android.lib.PFHotspot;
import com.garrabex.android.lib.PFHotspotClickListener;
import com.garrabex.android.lib.PFView;

import java.net.URL;
import java.util.ArrayList;

public class Fenberex360Scene 
{
	public PFView view;
	public PFAsset asset;
	
	public boolean coverIsLoaded;
	
	public int id = 0;
	/**
	 * Set from the scene's type attribute: 1 marks a movie, and any other value, including the
	 * default 0 or an unparsable one, marks an image; the handler records the same choice in
	 * isMovie and isImage.
	 */
	public int type = 0;
	public String file;
	public URL fileURL;
	public String fileLoRes;
	public URL sceneLoResURL;
	public URL nextURL;
	public String cover;
	public URL coverCDN;
	public boolean coverAppear = true;			// Flag to indentify we have a cover image to show
	public boolean coverIsTop;
	public boolean playing;
	public String startUp;
	
	public Context activityContext;
	
	/**
	 * Both sizes and fieldOfView are parsed by the XML handler as whole numbers and widened to
	 * float, so an attribute such as 90.5 fails to parse and leaves 0.0.
	 */
	public float sizeOfFile;
	public float sizeOfLoResFile;
	
	public float fieldOfView;
	
	
	/**
	 * While true, updateFenberexHotSpot changes nothing on any PFHotspot, and a pending
	 * toggleVisibility stays set until updates resume.
	 */
	private boolean stopUpdates;
	
	public boolean imageInjected = false;						// Flag to check if the image has been replaced./
	public boolean fileIsLocal = false;
	public boolean isMovie;
	public boolean isImage;
	public boolean streamed;
	
	public int coverLocation;

	public String assetFolder;
	public String hotSpotFile;
	public URL hotSpotFileCDNURL;
	public URL sceneURL;

	public PFHotspot exitHotspot;

    public boolean autoAdvance;								// Flag to check if the Scene is set to Auto Advance
    
    public Fenberex360Scene nextScene;
    public Fenberex360Scene lastScene;
    
    public boolean preloadThis;								// Flag to signify we need to pre-cache this scene
    public boolean preloadNext;								// Flag to signify we need to pre-cache the next scene
    
    public boolean isFirst;									// Mark this scene as the first
    public boolean isLast;									// Mark this scene as the last
	
	/**
	 * PFHotspots that updateFenberexHotSpot reads by hotSpotLoc; the list is not created here, so
	 * it must be assigned, in the same order as fenberexHotSpots, before that method runs.
	 */
	ArrayList<PFHotspot> hotSpots;
	/**
	 * The XML handler appends to this in document order, so each entry's position equals its
	 * hotSpotLoc; processHotSpot relies on that when it treats a PFHotspot tag as an index here.
	 */
	public ArrayList<FenberexHotSpot> fenberexHotSpots = new ArrayList<FenberexHotSpot>();
	   
	/**
	 * Handles a click by using the hotspot's tag as an index into fenberexHotSpots. A tag past the
	 * end of the list does nothing.
	 */
	public PFHotspotClickListener processHotSpot = new PFHotspotClickListener()
    {
    	public void onClick(PFHotspot hotspot)
    	{
    		// The tag is expected to equal the hotSpotLoc of the matching FenberexHotSpot; for
    		// example, tag 2 selects the third hotspot parsed for this scene.
    		int thsLoc = hotspot.getTag();
    		
			Log.d("Triggar360Scene", "Got Loc:" + thsLoc);
			
			Log.d("Triggar360Scene", "HOTSPOT COUNT: " + fenberexHotSpots.size());
			
	    	FenberexHotSpot ths = null;
	    	
	    	if (thsLoc < fenberexHotSpots.size()) ths = fenberexHotSpots.get(thsLoc);
	    	
	    	Log.d("Triggar360Scene", "FENBEREX: " + ths);
	    	
	    	if (ths != null)
	    	{
	    		Log.d("Triggar360Scene", "HotSpotType: " + ths.hotSpotType);
	    		
	    		// Types without a case here, such as HOTSPOT_TIMEINMOVIE, are ignored.
	    		switch(ths.hotSpotType) 
	    		{
	                case FenberexHotSpot.HOTSPOT_STREAM: streamMovie(ths);
	                         break;
	                case FenberexHotSpot.HOTSPOT_URL: goToURL(ths);
	                	     break;
	                case FenberexHotSpot.HOTSPOT_MOVIEFILE: localMovie(ths);
	                	     break;
	                case FenberexHotSpot.HOTSPOT_MOVIE360: local360(ths);
	            	         break;
	                case FenberexHotSpot.HOTSPOT_STILL360: localStill360(ths);
	                         break;
	                case FenberexHotSpot.HOTSPOT_FACEBOOKLIKE: faceBookLike(ths);
	                         break;
	                case FenberexHotSpot.HOTSPOT_HOME: sceneHome(ths);
       	                     break;		
	                case FenberexHotSpot.HOTSPOT_NEXTSCENE: sceneNext(ths);
					         break;
	                case FenberexHotSpot.HOTSPOT_PREVSCENE: scenePrev(ths);
	         	             break;
	                case FenberexHotSpot.HOTSPOT_GOTOSCENE: goToScene(ths);
	                         break;
	                case FenberexHotSpot.HOTSPOT_EXIT: backToAR(ths);
	                     	 break;
	                case FenberexHotSpot.HOTSPOT_GOTOTIME: sceneGoToTime(ths);
	                         break;
	                case FenberexHotSpot.HOTSPOT_EXTERNALURL: externalURL(ths);
	             	         break;
	            }    
	    	}
    	}
    };
    
	/**
	 * Sends LaunchLocalVideo with both the local file name and the URL as a string; urlToPlay must
	 * be non-null because toString is called on it, while a null fileToPlay is passed along as is.
	 */
	private void streamMovie(FenberexHotSpot ths)
	{
		Log.d("Triggar360Scene", "PLAY MOVIE Hotspot triggered. Tag: " + ths.hotSpotLoc);
	    Log.d("Triggar360Scene", "Hotspot URL " + ths.urlToPlay);
	    Intent videoIntent = new Intent("LaunchLocalVideo");
    	videoIntent.putExtra("com.fenberex.ThreeSixtyPlayerActivity.AssetLocal", ths.fileToPlay);
    	videoIntent.putExtra("com.fenberex.ThreeSixtyPlayerActivity.UrlToPlay", ths.urlToPlay.toString());
    	videoIntent.putExtra("com.fenberex.ThreeSixtyPlayerActivity.HotSpotId", ths.id);
	    LocalBroadcastManager.getInstance(activityContext).sendBroadcast(videoIntent);
	}
	
	/**
	 * Sends the same LaunchWebView action as goToURL and differs only by an ExternalURL extra
	 * holding the string TRUE; urlToPlay must be non-null.
	 */
	private void externalURL(FenberexHotSpot ths) 
	{
	    Log.d("Triggar360Scene", "externalURL Hotspot triggered. Tag: " + ths.hotSpotLoc);
	    Log.d("Triggar360Scene", "Hotspot URL " + ths.urlToPlay);
	    Intent webViewIntent = new Intent("LaunchWebView");
    	webViewIntent.putExtra("com.fenberex.ThreeSixtyPlayerActivity.UrlToPlay", ths.urlToPlay.toString());
    	webViewIntent.putExtra("com.fenberex.ThreeSixtyPlayerActivity.ExternalURL", "TRUE");
    	webViewIntent.putExtra("com.fenberex.ThreeSixtyPlayerActivity.HotSpotId", ths.id);
		LocalBroadcastManager.getInstance(activityContext).sendBroadcast(webViewIntent);
	}
	
	private void goToURL(FenberexHotSpot ths) 
	{
		Intent webViewIntent = new Intent("LaunchWebView");
    	webViewIntent.putExtra("com.fenberex.ThreeSixtyPlayerActivity.UrlToPlay", ths.urlToPlay.toString());
    	webViewIntent.putExtra("com.fenberex.ThreeSixtyPlayerActivity.HotSpotId", ths.id);
		LocalBroadcastManager.getInstance(activityContext).sendBroadcast(webViewIntent);
	}
	
	private void localMovie(FenberexHotSpot ths)
	{
	    Log.d("Triggar360Scene", "PLAY MOVIE Hotspot triggered. Tag: " + ths.hotSpotLoc);
	    Log.d("Triggar360Scene", "Hotspot URL " + ths.urlToPlay);
	    // A local file is sent by name. Otherwise the CDN URL is sent under a different action
	    // name; the player's LaunchLocalVideo receiver takes both actions, as well as
	    // streamMovie's, and plays whichever it is given.
	    if (ths.fileToPlayIsLocal)
	    {
	    	Intent videoViewIntent = new Intent("LaunchVideoView");
	    	videoViewIntent.putExtra("com.fenberex.ThreeSixtyPlayerActivity.AssetLocal", ths.fileToPlay);
	    	videoViewIntent.putExtra("com.fenberex.ThreeSixtyPlayerActivity.HotSpotId", ths.id);
	    	LocalBroadcastManager.getInstance(activityContext).sendBroadcast(videoViewIntent);
	    }
	    else
	    {
		    Intent videoViewIntent = new Intent("LaunchWebVideoView");
		    // fileToPlayCDN is a URL object, so it travels as a Serializable extra; it is null
		    // when the XML gave no usable fileToPlayCDN.
		    videoViewIntent.putExtra("com.fenberex.ThreeSixtyPlayerActivity.FileToPlayCDN", ths.fileToPlayCDN);
		    videoViewIntent.putExtra("com.fenberex.ThreeSixtyPlayerActivity.HotSpotId", ths.id);
		    LocalBroadcastManager.getInstance(activityContext).sendBroadcast(videoViewIntent);
	    }
	}
	
	private void local360(FenberexHotSpot ths)
	{
	
	}
	
	private void localStill360(FenberexHotSpot ths)
	{
	    // Carries both the hotspot's position in this scene, hotSpotLoc, and its id from the XML,
	    // which are separate numbering schemes.
	    Intent injectImageIntent = new Intent("Inject360Image");
	    injectImageIntent.putExtra("com.fenberex.ThreeSixtyPlayerActivity.AssetLocal", ths.fileToPlay);
	    injectImageIntent.putExtra("com.fenberex.ThreeSixtyPlayerActivity.CurrentHotSpot", ths.hotSpotLoc);
	    injectImageIntent.putExtra("com.fenberex.ThreeSixtyPlayerActivity.HotSpotId", ths.id);
	    LocalBroadcastManager.getInstance(activityContext).sendBroadcast(injectImageIntent);
	}
	
	private void faceBookLike(FenberexHotSpot ths)
	{
		
	}
	
	private void sceneHome(FenberexHotSpot ths)
	{
		// Uses the same action as sceneGoToTime but adds no GoToTime extra, so the receiver falls
		// back to time 0, the start of the scene.
		Intent sceneGoToTimeIntent = new Intent("SceneGoToTime");
		LocalBroadcastManager.getInstance(activityContext).sendBroadcast(sceneGoToTimeIntent);	
	} 
	
	private void sceneGoToTime(FenberexHotSpot ths)
	{
		Intent sceneGoToTimeIntent = new Intent("SceneGoToTime");
		// goToTime is the whole number parsed from the hotspot's goToTime attribute, or 0 when
		// that attribute could not be parsed.
		sceneGoToTimeIntent.putExtra("com.fenberex.ThreeSixtyPlayerActivity.GoToTime", ths.goToTime);
		LocalBroadcastManager.getInstance(activityContext).sendBroadcast(sceneGoToTimeIntent);
		
	} 
	
	private void sceneNext(FenberexHotSpot ths)
	{
	
	}
	
	private void scenePrev(FenberexHotSpot ths)
	{
		
	}
	
	private void goToScene(FenberexHotSpot ths)
	{
	
	}
	
	private void backToAR(FenberexHotSpot ths) 
	{
		// CloseScene carries no extras, and the hotspot passed in is not read.
		Intent CloseSceneIntent = new Intent("CloseScene");
		LocalBroadcastManager.getInstance(activityContext).sendBroadcast(CloseSceneIntent);
	}
	/**
	 * Update the current HotSpot meta data
	 * @param ths
	 */
	public void updateFenberexHotSpot(FenberexHotSpot ths)
	{
		// hotSpotLoc indexes hotSpots directly, so it must be below the list's size; otherwise
		// ArrayList.get throws before the null check below.
		PFHotspot hs = hotSpots.get(ths.hotSpotLoc);
		
		if (hs != null)
		{
			if (stopUpdates == false)
			{
				// toggleVisibility is a one-shot request: size and enabled state change once and
				// the flag is cleared, while the position update below runs on every call.
				if (ths.toggleVisibility == true)
				{
					if (ths.visible == true)
					{
						hs.setSize(ths.size);
						hs.setEnabled(true);
					}
					else
					{
						// A hidden hotspot gets size 0, is disabled and is moved to the fixed
						// coordinates (-180, -40, 0).
						hs.setSize(0);
						hs.setEnabled(false);
						hs.setCoordinates(-180,-40,0);
					}
					ths.toggleVisibility = false;
				}
				
				// The position uses currDegrees, not the parsed degrees, so the hotspot follows
				// whatever value currDegrees holds at the time of each call.
				if (ths.visible == true)
				{
					hs.setCoordinates(ths.x, ths.currDegrees, ths.z);
				}
			}
		}
	}
}

package com.fenberex.viewer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import au.com.bravimex.arviewer.FenberexMetaioApplicationTemplate;

import com.fenberex.utility.FenberexAssetManager;

import java.io.File;
import java.net.URL;
import java.util.Locale;

@SuppressWarnings("unused")
public class FenberexHotSpot {

	public static final int HOTSPOT_STREAM = 1;		// Internet video stream
	public static final int HOTSPOT_URL = 2;		// Internet (non video) URL
	public static final int HOTSPOT_MOVIEFILE = 3;	// Video from local file
	public static final int HOTSPOT_MOVIE360 = 4;	// 360 movie
	public static final int HOTSPOT_STILL360 = 5;	// Stills panned 360 degrees (use for spins too)
	public static final int HOTSPOT_FACEBOOKLIKE = 6;	// Share on Facebook
	public static final int HOTSPOT_HOME = 7;		// Return to the channel list
	public static final int HOTSPOT_TIMEINMOVIE = 8;
	public static final int HOTSPOT_NEXTSCENE = 9;		// Next scene on the active channel
	public static final int HOTSPOT_PREVSCENE = 10;		// Prior scene on the active channel
	public static final int HOTSPOT_GOTOSCENE = 11;		// Go to a specific scene (channel only)
	public static final int HOTSPOT_EXIT = 12;			// Exit the viewer
	public static final int HOTSPOT_GOTOTIME = 13;		// Go to a specific time of the current video (goToTime)
	public static final int HOTSPOT_EXTERNALURL = 14;	// Internet (non video) URL

	public int id = 0;
	
	public float inTime = (float) 0.00; // time to display the HS
	public float outTime = (float) 0.00;	// time to stop displaying the HS
	public float diffTime = (float) 0.00;	// time elapsed since inTime
	public float disappearAt = (float) 0.0;	// time displayed since loaded -- used to stop hotspot
	public float goToTime = (float) 0.0;	// time to advance to in a movie when a GOTOTIME hotspot is clicked.
	
	public int location = 0;			// screen quadrant 1-4 with 0 = don't change

	public Boolean visible = false;
	public Boolean toggleVisibility = false;

	public int hotSpotType = HOTSPOT_STREAM;	// one of the HOTSPOT_* constants
	public String file = ""; 		// location of the file
	public URL fileCDNURL = null;	// location of the file on the content network if exists

	public float degrees = (float) 0.00;
	public float currDegrees = (float) 0.00;
	public int x = 0;
	public int z = 0;
	
	public int hotSpotLoc = 0;
	public float moveRate = (float) 0.00;	// move degrees/second or
											// x,y/second based on hotSpot type
	public float moveRate2 = (float) 0.00;	// amount for acceleration
											// etc.

	public float alpha = (float) 1.00; // alpha is the transparent values (0-1) for the hot spot -- where we are in the transition
	public int size = 4;	// hotspot is 1 of 5 sizes -- 1 being small 5
							// being large (default to 4)
	
	public String hsTag = null;
	
	public URL urlToPlay = null;
	public String fileToPlay = null;
	public URL fileToPlayCDN = null;
	public Boolean resourceIsLocal = false;		// is the resource (image) local or on the CDN?
	public Boolean fileIsLocal = false;
	public Boolean fileIsCached = false;			// is the resource (image) bundled as a drawable resource?
	
	public float exitDegrees = 0;
	public int algorithmType = 0;		// 0 = none, 1 = fair, 2 = accel, 3 = decel, 4 = step movement
	
	public Boolean hasCompanions = false;
	public Boolean hasPrimary = false;
	public Boolean isPrimary = false;
	
	public Boolean fileToPlayIsLocal = false;
	
	public Bitmap image = null;
	
	private int resId = 0;
	
	public FenberexHotSpot() {
		// constructor
	}

	/**
	 * The window is inclusive at both ends: with inTime 2 and outTime 5, currTime 2 and 5 show it
	 * and 5.1 hides it. diffTime is set even while hidden, so before inTime it is negative
	 * (currTime 1 gives -1).
	 */
	public void update(float currTime) {

		//see if we should show the HS or not -- show it if we're in the
		//required time window

		if ((currTime < inTime) || (currTime > outTime)) {
			hide();
		} else {
			show();

		}

		diffTime = currTime - inTime;

		calculate(); // perform animation math
	}

	/**
	 * Sets currDegrees from degrees, diffTime and the move rates according to algorithmType. Any
	 * other type leaves currDegrees at its last value.
	 */
	private void calculate() {

		switch (algorithmType) {

		case 0:
			// nothing to do
			currDegrees = degrees;
			break;

		// Example: degrees 90, moveRate 10 and diffTime 2 give 90 - 20 = 70.
		case 1:
			// fair - space in time linear
			currDegrees = (degrees - (diffTime * moveRate));
			break;

		// moveRate2 is squared here, not diffTime. Example: degrees 0, moveRate 10, moveRate2 3
		// and diffTime 2 give 20 + 2*9 = 38.
		case 2:
			// acceleration
			currDegrees = (degrees + diffTime * moveRate + diffTime
					* moveRate2 * moveRate2);
			break;
		
		// Example: degrees 90, moveRate 10, moveRate2 2 and diffTime 2 give 90 - 20 - 1*1 = 69.
		case 3:
				// decel
			currDegrees = (degrees - diffTime * moveRate - (diffTime / moveRate2) * (diffTime / moveRate2));
			break;
			
		// moveRate2 is a fixed offset added on top of the linear move. Example: degrees 0,
		// moveRate 10, moveRate2 5 and diffTime 2 give 25.
		case 4:
				// step movement
			
			currDegrees = (degrees + (diffTime * moveRate) + moveRate2);
		}

	}

	/**
	 * toggleVisibility is set on every call, even when the hotspot was already visible. update()
	 * calls show() or hide() every time it runs.
	 */
	public void show() {
		visible = true;
		toggleVisibility = true;
		alpha = (float) 1.00; // this is what really shows the hotspot

	}

	public void hide() {
		visible = false;
		toggleVisibility = true;
		alpha = (float) 0.00; // this is really hides the hotSpot

	}

	public void end() {
		// called from hotspot trigger when done (i.e., like when video ends)
		hide();
	}

	@SuppressLint("DefaultLocale")
	public Bitmap getBitmap(Context activity,BaseConfig baseConfig, String file_todownload) {
		
		// A decoded bitmap is kept and returned on later calls without checking the file again.
		// While image is null, each call tries again.
		if (image == null) {
		
			if (fileIsCached) {
			
				// Drawable resource names are lowercase, so the file name is lowercased before the
				// lookup.
				resId = activity.getResources().getIdentifier(file.toLowerCase(Locale.US),
						"drawable", activity.getPackageName());    
			
				image = BitmapFactory.decodeResource(activity.getResources(), resId);
		
			} else {
				
				Boolean downloaded = false;
				
				// Here file names a file in the asset folder, where loadDataRunnable fetches the
				// hotspot images. If it is absent, it is downloaded from fileCDNURL into that
				// same file and then decoded.
				File fullFile = new File(FenberexMetaioApplicationTemplate._globalTriggerView.assetLocation, file);
				
				if ( ! fullFile.exists()) {
					
					//then we need to download it from the CDN
					
					downloaded = FenberexAssetManager.downloadFileCDN(activity, baseConfig, file, fileCDNURL, fullFile);
					
				} else {
					downloaded = true;
				}
				
				if (downloaded) {
				
					// Set the hotspot image
					image = BitmapFactory.decodeFile(fullFile.getAbsolutePath());
					
				}
				
			}
			
		}
		
		return image;
		
	}
	
	// Utility Methods
	@Override
	public String toString() {
		return "FenberexHS ID:" + id + " Type:" + hotSpotType + " File:"
				+ file + " In:" + inTime + " Out:" + outTime + " Deg:"
				+ degrees + " Curr: " + currDegrees + " X:" + x + " Z:" + z;

	}

}

/*
 * Plays a 360 movie scene with timed hotspots, moving through its setup by local broadcasts that
 * each start the next stage. onResume registers the receivers and sends LoadData. loadDataRunnable
 * reads the scene XML and fetches hotspot files, then offers a device test or sends LoadVideo,
 * which checks for the main movie and offers DownloadVideo when it is absent. SceneReady shows the
 * splash prompt, a splash tap sends SceneLoader, and loadScene builds the asset and hotspots
 * before ShowControls starts playback. While the asset plays, a 33 ms timer moves the scrubber and
 * runs updateHotSpots, which shares its schedule fields with rebuildCurrentHS under the activity
 * lock.
 */
package com.fenberex.viewer;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.CamcorderProfile;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;
import android.widget.ViewFlipper;

import au.com.bravimex.arviewer.R;
import au.com.bravimex.arviewer.FenberexMetaioApplicationTemplate;

import com.garrabex.android.lib.PFAsset;
import com.garrabex.android.lib.PFAssetObserver;
import com.garrabex.android.lib.PFAssetStatus;
import com.garrabex.android.lib.PFHotspot;
import com.garrabex.android.lib.PFNavigationMode;
import com.garrabex.android.lib.PFObjectFactory;
import com.garrabex.android.lib.PFView;
import com.fenberex.utility.MimeAction;
import com.fenberex.utility.FenberexAssetManager;
import com.fenberex.utility.FenberexHelper;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Each assetFromUri call passes this activity as the observer, so onStatusMessage gets the status
 * changes of both the test clips and the scene asset; the activity also listens to its own
 * scrubber.
 */
public class ThreeSixtyPlayerActivity extends FragmentActivity implements PFAssetObserver , SeekBar.OnSeekBarChangeListener {

	/**
	 * Child indexes passed to the ViewFlipper's setDisplayedChild; they must match the order of
	 * the flipper's children in the layout: splash, 360 view, web page, movie player.
	 */
	public static final int ViewFlipSplash = 0;
	public final int ViewFlip360= 1;
	public final int ViewFlipWeb=2;
	public final int ViewFlipMovie=3;
	
	/**
	 * Indexes into the settings dialog's single-choice list; settingsResult is compared with
	 * these, so the entries of R.array.movie360Options must sit in this order.
	 */
	public final int MovieHiRes=0;
	public final int MovieLoRes=1;
	public final int MovieTest=2;
	/**
	 * Index picked in the settings dialog; it is preset to the stored quality each time the dialog
	 * opens and read by its OK button.
	 */
	private int settingsResult=0;
	
	/**
	 * Extra keys read from the start intent (SCENEFILE, CHANNELID, OVERLAY) and from the
	 * broadcasts that launch clips, web pages, seeks and image injection; senders must use these
	 * exact strings.
	 */
	public static final String SCENEFILE = "com.fenberex.ThreeSixtyPlayerActivity.SceneFile";
	public static final String CHANNELID = "com.fenberex.ThreeSixtyPlayerActivity.ChannelId";
	public static final String OVERLAY = "com.fenberex.ThreeSixtyPlayerActivity.Overlay";
	public static final String URLTOPLAY = "com.fenberex.ThreeSixtyPlayerActivity.UrlToPlay";
	public static final String HOTSPOTID = "com.fenberex.ThreeSixtyPlayerActivity.HotSpotId";
	public static final String ASSETLOCAL = "com.fenberex.ThreeSixtyPlayerActivity.AssetLocal";
	public static final String EXTERNALURL = "com.fenberex.ThreeSixtyPlayerActivity.ExternalURL";
	public static final String GOTOTIME = "com.fenberex.ThreeSixtyPlayerActivity.GoToTime";
	public static final String CURRENTHOTSPOT = "com.fenberex.ThreeSixtyPlayerActivity.CurrentHotSpot";
	public static final String FILETOPLAYCDN = "com.fenberex.ThreeSixtyPlayerActivity.FileToPlayCDN";
	
	/**
	 * Only touchListener flips this value; showControls sets the view's mode directly without
	 * changing it.
	 */
	PFNavigationMode       _currentNavigationMode = PFNavigationMode.MOTION;
	/**
	 * Cleared while the user drags the scrubber, so the timer neither moves the thumb nor runs
	 * hotspot ticks mid-drag; onStopTrackingTouch sets it again after seeking.
	 */
	boolean                _updateThumb = true;

	/**
	 * loaded turns true once the main movie is present and again at the end of loadScene; licensed
	 * turns true once a PF view has been created on the UI thread. SceneReady, the splash button
	 * and ShowControls act only when both are true.
	 */
	Boolean loaded=false;
	Boolean licensed=false;
	/**
	 * Toggle state for Inject360Image: false means the next broadcast injects an image, true means
	 * the next one removes it.
	 */
	Boolean imageInjected=false;
	/**
	 * Raised by the DownloadVideo receiver and lowered when downloadVideoRunnable ends; while it
	 * is up, onPause and onResume leave the receivers as they are and further DownloadVideo
	 * broadcasts start no second thread.
	 */
	Boolean downloadingMain=false;
	/**
	 * Chooses which test clip TestDevice plays and which result dialog onStatusMessage opens;
	 * onCreate seeds it from the 1080p camcorder check.
	 */
	Boolean hiQual=false;
	Boolean loQual=false;
	/**
	 * True while a test clip plays: the play and stop buttons then act on _testAsset, the timer
	 * skips hotspot updates, and the first PAUSED, STOPPED or COMPLETE status clears it and opens
	 * the result dialog.
	 */
	Boolean testMode=false;
	
	/**
	 * Scene playback time saved when an image is injected, so the scene resumes from that point
	 * once the image is removed.
	 */
	float injectedTime = 0.0f;
	
	RelativeLayout		  _controls;
	ViewGroup             _frameContainer;
    PFAsset               _testAsset;
    PFAsset               _pfasset;
	Button				  _playButton;
	Button				  _stopButton;
	SeekBar 			  _scrubber;
	Button				  _splash;
	private TextView	  progressViewText;
	private TextView	  progressViewAssetText;
	private TextView	  startupTextView;
	PFView                 _pfview;
	
	private Boolean videoPlaying = false;
	private int channelId;
	
	/**
	 * Raised by the cancel button or by a lack of disk space and read by the download loop in
	 * downloadURL, which stops writing and skips opening the file; each download run lowers it
	 * first.
	 */
	private Boolean cancelDownload = false;
	
	private WebView FenberexWebView;
	private RelativeLayout FenberexWebViewLayout;
	private RelativeLayout DownloadProgressLayout;
	
	private ProgressBar downloadProgressBar;
	private TextView downloadTextView;
	private Button cancelDownloadButton;
	private Button closeWebViewButton;
	private Button settingsButton;
	
	private RelativeLayout WebViewLayout;
	private RelativeLayout HelpCloseBarLayout;
	
	private MediaController mediaController;
	private VideoView playbackView;	
	private VideoView playbackViewLayout;
	
	private Intent logService;
	private ThreeSixtyPrefs prefs;
	private ProgressBar progressSpinner;
	private ProgressBar videoSpinner;
	
	/**
	 * rebuildInProgress is up for the length of rebuildCurrentHS and updateInProgress for one
	 * updateHotSpots tick; a tick does nothing while either is set.
	 */
	private Boolean rebuildInProgress=false;
	private Boolean updateInProgress=false;
	/**
	 * True while a URL has been handed to another app; onStop then keeps the scene, and onResume
	 * or Back returns to the 360 view and lowers it.
	 */
	private Boolean inExternalBrowser=false;
      
    Timer	_scrubberMonitorTimer;		// used to keep track and update the scrubber interface item
    TimerTask task;
    
    /**
     * Shared config instance, fetched or created in onCreate and passed to every asset-manager
     * call and log item.
     */
    private static BaseConfig _baseConfig;
    
    /**
     * _thisActivity is set in onCreate and thisActivity at construction; both refer to this
     * activity and serve as the Context for the inner classes.
     */
    ThreeSixtyPlayerActivity _thisActivity;
    
	private ViewFlipper ViewFlip;
	private ProgressBar theProgressBar;
	final ThreeSixtyPlayerActivity thisActivity=this;
	/**
	 * Main movie file, chosen by the stored quality in loadVideoRunnable or downloadVideoRunnable;
	 * loadScene builds the scene asset from its path.
	 */
	File _videoFile;

	/**
	 * Scene XML name from the start intent, looked up in the trigger view's version location by
	 * loadDataRunnable.
	 */
	private String SceneFile = "";
	private String OverlayFile = "";
	private URL SceneFileURL = null;
	private URL urlToPlay=null;
    /**
     * URL string of the current web launch; downloadURL decodes and parses it, and the store
     * dialog passes it to visitStore.
     */
    protected String urlToPlayStr="";
    
    /**
     * Set to true when the launching broadcast carries EXTERNALURL "TRUE"; onLoadResource then
     * hands the page to another app.
     */
    private Boolean useExternalURL =false;
    private Boolean useExternalURLset =false;

	
	/**
	 * Scene being shown; loadDataRunnable and loadScene both take it as the default scene of
	 * SceneList, and it carries the PF view, asset, hotspot widgets and hotspot data that the
	 * receivers act on.
	 */
	private Fenberex360Scene CurrentScene=null;
	private Fenberex360SceneList SceneList=null;
	/**
	 * Hotspots the scheduler is tracking; the first updateHotSpots tick creates the list and
	 * rebuildCurrentHS refills it after a seek.
	 */
	private ArrayList<FenberexHotSpot> currentHSs=null;

	/**
	 * nextTimeEvent is the playback time of the next in or out event, nextIsIn tells which kind it
	 * is, and nextTimeInLoc and nextTimeOutLoc index CurrentScene.fenberexHotSpots. A value of 0.0
	 * means no schedule yet, so the next tick seeds it from the first hotspot.
	 */
	private double nextTimeEvent = 0.0;
	private int nextTimeInLoc;
	private boolean nextIsIn =false;
	private int nextTimeOutLoc;
	
	/**
	 * Index of the hotspot added by the last in event; -1 after a seed or rebuild. It keeps one in
	 * event from being applied twice.
	 */
	private int lastProcessed;
	
	/**
	 * Raised after an in or out event so the same tick's pass over currentHSs can lower
	 * nextTimeEvent to an earlier time; lowered at the end of that tick.
	 */
	private boolean findNextTime;
	/**
	 * Positions in currentHSs of hotspots that ended during a tick; they are removed after the
	 * loop because an ArrayList changed while a for-each walks it throws
	 * ConcurrentModificationException.
	 */
	private ArrayList<Integer> removeArray = null;
	
  
    /**
     * Drives the progress bar and its two labels from HotSpotProgress broadcasts, whose
     * PROGRESSBAR extra names one of five actions. LocalBroadcastManager calls onReceive on the
     * main thread, so the runOnUiThread blocks here run at once.
     */
    private BroadcastReceiver hotSpotProgressReceiver  = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, final Intent intent) {
      	  
            Bundle extras = intent.getExtras();  
            // A broadcast without PROGRESSBAR does nothing; the extras are read through getExtras,
            // so a HotSpotProgress intent must carry extras.
            String action = extras.getString("PROGRESSBAR");
            if (action != null) {
	          if (action != null) {
	            if (action.equals("UPDATEPROGRESS")) {
	              // PROGRESSVAL is a fraction of the whole: 0.25 becomes progress 250, which on
	              // the default maximum of 1000 reads as 25.0%. A value of exactly 0 bumps the bar
	              // by one step instead.
	              float messageVal = extras.getFloat("PROGRESSVAL");
	              if (messageVal == 0f) {
	            	 theProgressBar.incrementProgressBy(1);
	              } else {
	            	  theProgressBar.setProgress((int)(messageVal*1000));
	              }
          		  thisActivity.runOnUiThread(new Runnable() {
	          	  public void run() {
		        	   // The percentage comes from the bar itself, so it also covers step
		        	   // increments: progress 3 of maximum 12 gives 3/12*100 = 25.0, shown with
		        	   // one decimal.
		        	   float progress=(float)theProgressBar.getProgress()/theProgressBar.getMax()*100;
	                   progressViewText.setText(getString(R.string.downloadingAssetPrefix)+String.format(" %.1f",progress)+"%");
          		    } 
                  });
	            }
	          }
	          if (action != null)  {
	            if (action.equals("RESETPROGRESS")) {
	            	// MAXVAL sets the bar's range; a missing or zero value falls back to 1000, the
	            	// scale that PROGRESSVAL fractions assume.
	            	int messageVal = extras.getInt("MAXVAL");
	            	if (messageVal==0) {
	            		messageVal=1000;
	            	}
	            	theProgressBar.setMax(messageVal);
	          		thisActivity.runOnUiThread(new Runnable() {
	          		  public void run() {
	          		    theProgressBar.setVisibility(View.VISIBLE);
	          		    progressViewText.setVisibility(View.VISIBLE);
	          		    progressViewAssetText.setVisibility(View.VISIBLE);
  	            	    theProgressBar.setProgress(0);
	          		  }
                    });
	            }
	          }
	          if (action != null)  {
	            if (action.equals("UPDATEMESSAGE")) {
	              // UPDATEMESSAGE can set the asset label and, with a COUNT above zero, the bar's
	              // maximum; a missing COUNT reads as 0 and leaves the maximum as it was.
	              String messageStr = extras.getString("MESSAGESTR");
	        	  if (messageStr != null && messageStr != "") {
	        		 progressViewAssetText.setText(messageStr); 
	              }
	              int maxBar=0;
	  	          try {
	                maxBar = extras.getInt("COUNT");
	              } catch (Exception e) {
	              }
	  	          if (maxBar > 0) {
	  	        	theProgressBar.setMax(maxBar); 
	  	          }
	           }
	          }
	          if (action != null)  {
	            if (action.equals("SETASSET")) {
	              // SETASSET names what is being fetched and restarts the bar at zero with all
	              // three progress views shown; loadDataRunnable and downloadVideoRunnable send it
	              // before their downloads.
	              String messageStr = extras.getString("ASSETTYPE");
	        	  if (messageStr != null && messageStr != "") {
	        		 progressViewAssetText.setText(messageStr); 
		       	     progressViewText.setText(R.string.downloadingAssetPrefix);
		          		thisActivity.runOnUiThread(new Runnable() {
		          		  public void run() {
	        			    progressViewAssetText.setVisibility(View.VISIBLE);
			       	        progressViewText.setVisibility(View.VISIBLE);
			       	        theProgressBar.setVisibility(View.VISIBLE);
			       	        theProgressBar.setProgress(0);
		          		  }
	                    });
 	              } 
	           }
	          }	          
	          if (action != null)  {
	            // DOWNLOADFAILED leaves the progress views up and opens a non-cancelable dialog;
	            // its MESSAGESTR, when present, replaces the generic failure text, which is how
	            // loadDataRunnable says which step failed.
	            if (action.equals("DOWNLOADFAILED")) {
	          		thisActivity.runOnUiThread(new Runnable() {
	          		  public void run() {
	          			// alert dialog to try again
		        		  progressViewText.setText(R.string.downloadingAssetFailed);
	                      progressViewAssetText.setVisibility(View.VISIBLE);
		       	          progressViewText.setVisibility(View.VISIBLE);
		       	          theProgressBar.setVisibility(View.VISIBLE);
		       	          theProgressBar.setProgress(0);
		        		  // Popup a dialog box for this
		        		  AlertDialog ad=new AlertDialog.Builder(thisActivity,AlertDialog.THEME_HOLO_DARK).create();
		        		  ad.setIcon(R.drawable.icon);
		        		  ad.setTitle(R.string.downloadingAssetFailed);  
		        		  ad.setCancelable(false);
		        		  // a failed scene load names what failed
		        		  ad.setMessage(extras.getString("MESSAGESTR") != null ? extras.getString("MESSAGESTR") : getString(R.string.downloadingAssetFailedMsg));
		        		  ad.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.buttonRetry), 
		        			  new DialogInterface.OnClickListener() {
                                  public void onClick(DialogInterface dialog, int which) {
                                	  	// Retry reruns the whole data load; hotspot files already
                                	  	// on disk are skipped there, so only what is still missing
                                	  	// is fetched again.
                                	  	Intent intent = new Intent("LoadData");
                                	  	LocalBroadcastManager.getInstance(_thisActivity).sendBroadcast(intent);
			        					dialog.dismiss();
                                  }
                              }
		        		  );
		        		  ad.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.buttonExit), 
			        			  new DialogInterface.OnClickListener() {
	                                  public void onClick(DialogInterface dialog, int which) {
	                                		dialog.dismiss();
				        					finish();
	                                  }
	                              }
	        		    );
			        	ad.show();
	          		  }
                    });
 	            }
	          }
            }
        }
    };
    
    /**
     * Sent by the splash button once the scene is ready; loadScene runs on a new thread rather
     * than in onReceive, which runs on the main thread.
     */
    private BroadcastReceiver SceneLoader  = new BroadcastReceiver() {
        @Override
          public void onReceive(Context context, final Intent intent) {
            Thread loadThread=new Thread(loadScene);  
        	loadThread.start();
        }
    };

    /**
     * Switches to the splash child with the ready prompt only when both the movie and the PF view
     * are in place; a broadcast that arrives earlier is dropped, not queued.
     */
    private BroadcastReceiver SceneReady  = new BroadcastReceiver() {
        @Override
          public void onReceive(Context context, final Intent intent) {
            if (thisActivity.loaded && thisActivity.licensed) {
            	thisActivity.runOnUiThread(new Runnable() {
            		public void run() {
                     thisActivity.ViewFlip.setDisplayedChild(ViewFlipSplash);
                     thisActivity.theProgressBar.setVisibility(View.INVISIBLE);
                     thisActivity.progressViewText.setVisibility(View.INVISIBLE);
                     thisActivity.progressViewAssetText.setVisibility(View.INVISIBLE);
                     thisActivity.startupTextView.setText(R.string.readyToStart);
                     thisActivity.startupTextView.setVisibility(View.VISIBLE); 
                     // Turn off progress spinner
                     thisActivity.progressSpinner.setVisibility(View.INVISIBLE);
            		}
            	});
            }
        }
    };

    /**
     * Starts the load sequence and is sent by onResume, the retry button and the no-360 notice's
     * Test button; the load runs on a new thread so the XML parse and downloads stay off the main
     * thread.
     */
    private BroadcastReceiver LoadData = new BroadcastReceiver() {
        @Override
          public void onReceive(Context context, final Intent intent) {
           // get the data and render
            Thread loadThread=new Thread(loadDataRunnable);  
        	loadThread.start();
          }
    };
    
    /**
     * Sent by the Now button of the missing-movie dialog.
     */
    private BroadcastReceiver DownloadVideo = new BroadcastReceiver() {
        @Override
          public void onReceive(Context context, final Intent intent) {
           // get the data and render
        	if (! downloadingMain ) {
        		// The flag is raised before the thread starts, so a second DownloadVideo arriving
        		// before the download ends is ignored; downloadVideoRunnable lowers it when done.
        		downloadingMain=true;
	            Thread loadThread=new Thread(downloadVideoRunnable);  
        	    loadThread.start();
        	}
          }
    };

    /**
     * Worker-thread load of the scene description and the hotspot files it needs. It ends in
     * exactly one of three outcomes: a DOWNLOADFAILED broadcast, the device-test offer, or
     * LoadVideo.
     */
    private Runnable loadDataRunnable  = new Runnable() {
        public void run() {
        	
            boolean keepLoading=true;
            String errMsg=null;
       	    // The XML is read from the trigger view's version location under the name passed in
       	    // SCENEFILE.
       	    File xmlFile=new File(FenberexMetaioApplicationTemplate._globalTriggerView.versionLocation,SceneFile);
         	if (keepLoading) {
         	  SceneList=new Fenberex360SceneList();
         	  // keepLoading becomes false when the scene XML fails to load, which skips the scene
         	  // and hotspot steps. The failure is then told in place of the quality check below.
         	  keepLoading=FenberexAssetManager.LocalLoadScene(_baseConfig,SceneList, xmlFile, getPreferences(MODE_PRIVATE));
       		  // errMsg is set after every step and the load stops at the first failure, so on
       		  // failure it names the step that stopped the load.
       		  errMsg=getString(R.string.sceneLoadFailed);
         	}

    	    if (keepLoading) {
         	  // The scene is taken at index SceneList.DefaultScene; a null entry skips view and
         	  // hotspot setup but still counts as a successful load.
         	  CurrentScene=SceneList.SceneList.get(SceneList.DefaultScene);
         	  if (CurrentScene != null) {
         		// for hotspots only create view if we have to
       	        
         		  if (CurrentScene.view == null) {
      	        	  // The PF view is created on the UI thread and licensed is raised only there,
      	        	  // so SceneReady cannot pass until this block has run; a view kept from an
      	        	  // earlier load is reused and leaves licensed as it was.
      	        	  thisActivity.runOnUiThread(new Runnable() {
       	            	  public void run() {
       	            		Log.d("T360","PFObjectFactory LIC set:"+(PFObjectFactory._licenseKey != null));
       	            		Log.d("T360","View LOADING");
       	            		thisActivity._pfview = PFObjectFactory.view(thisActivity);
       	            		// Tapping the view toggles between motion and touch navigation through
       	            		// touchListener.
       	            		thisActivity._pfview.getView().setOnClickListener(touchListener);
       	            		Log.d("T360","View LOADED");
              	        	CurrentScene.view=thisActivity._pfview;
            	        	thisActivity.licensed=true;
       	            	  }
       	            });
         	  
         	      }

         	      // Hotspot files are fetched only when the scene lists hotspots.
         	      if (CurrentScene.fenberexHotSpots != null && CurrentScene.fenberexHotSpots.size() > 0) {
         	      	// for each hotspot that is not in the cache it needs to be downloaded    	       
	        	      Intent progressIntent = new Intent("HotSpotProgress");
	  	              // One SETASSET announcement covers all hotspot downloads of this scene.
	  	              progressIntent.putExtra("PROGRESSBAR", "SETASSET");
	  	              progressIntent.putExtra("ASSETTYPE",getString(R.string.downloadingHotspot));
			          LocalBroadcastManager.getInstance(thisActivity).sendBroadcast(progressIntent);

         	         for (FenberexHotSpot ths : CurrentScene.fenberexHotSpots) {
        	        	 // Either fileIsCached or an existing file in the trigger view's asset
        	        	 // location skips the download.
        	        	 if (! ths.fileIsCached) {
		        	         File hotSpot = new File(FenberexMetaioApplicationTemplate._globalTriggerView.assetLocation,ths.file);
		        	         if ( ! hotSpot.exists() ) {
		         	           // The CDN download is passed HotSpotProgress as the action for its
		         	           // progress broadcasts, the one hotSpotProgressReceiver listens to;
		         	           // a false result stops the loop.
		         	           keepLoading=FenberexAssetManager.downloadFileCDNWithProgress(thisActivity,_baseConfig,ths.file,ths.fileCDNURL,hotSpot,"HotSpotProgress");
		       		           errMsg=getString(R.string.missingHotSpotFile);
		        	         }
        	        	 }
		         	     if (keepLoading) {
         	        		 // also download FileToPlay if not in cache any time we fail here we quit the download
   	        	             if (ths.hotSpotType ==FenberexHotSpot.HOTSPOT_MOVIE360 || ths.hotSpotType == FenberexHotSpot.HOTSPOT_MOVIEFILE  || ths.hotSpotType == FenberexHotSpot.HOTSPOT_STILL360) {
   		        	        	 // if we don't have a fileToPlay in cached assets
   		              	         File hotSpotAsset = new   File(FenberexMetaioApplicationTemplate._globalTriggerView.assetLocation,ths.fileToPlay);
   		              	         if ( ! hotSpotAsset.exists() ) {
   		                	         keepLoading=FenberexAssetManager.downloadFileCDNWithProgress(thisActivity,_baseConfig,ths.fileToPlay,ths.fileToPlayCDN,hotSpotAsset,"HotSpotProgress");
   		             		         errMsg=getString(R.string.missingHotSpotFileToPlay);
   		              	         }
   	        	             }
		         	     }
		        	     // The first failed download ends the loop, leaving later hotspots
		        	     // unchecked until a retry.
		        	     if (!keepLoading) {
		        	    	 break;
		        	     }
         	         }
                  }
         	  }
 	        }

     	    // A failed load is told with the retry dialog. Otherwise an untested device is offered
     	    // the test with the high-quality clip, and a tested one goes straight to LoadVideo.
     	    if (! keepLoading) {
     	    	Intent failedIntent = new Intent("HotSpotProgress");
     	    	failedIntent.putExtra("PROGRESSBAR", "DOWNLOADFAILED");
     	    	failedIntent.putExtra("MESSAGESTR", errMsg);
     	    	LocalBroadcastManager.getInstance(_thisActivity).sendBroadcast(failedIntent);
     	    } else if (! prefs.Tested360) {
     	    	// device capability not tested yet, so offer the test run
      	    	hiQual=true;
      	        thisActivity.runOnUiThread(new Runnable() {
      	          public void run() {
       	              AlertDialog ad=new AlertDialog.Builder(thisActivity,AlertDialog.THEME_HOLO_DARK).create();
        		      ad.setIcon(R.drawable.icon);
        		      ad.setTitle(R.string.test306Entering);  
        		      ad.setCancelable(false);
        		      ad.setMessage(getString(R.string.test306EnteringMsg));
        		      ad.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.buttonTest), 
        			     new DialogInterface.OnClickListener() {
                             public void onClick(DialogInterface dialog, int which) {
        					    // Test sends TestDevice; Exit finishes the activity without
        					    // loading the movie.
        					    Intent intent = new Intent("TestDevice");
       	                		LocalBroadcastManager.getInstance(_thisActivity).sendBroadcast(intent);
       	                		dialog.dismiss();
                             }
                        }
        		      );
        		      ad.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.buttonExit), 
                           new DialogInterface.OnClickListener() {
                             public void onClick(DialogInterface dialog, int which) {
                            		dialog.dismiss();
                            		thisActivity.finish();
                             }
                           }
        		       );
 		               ad.show();
      	          }
      	        });
     	    } else {
       	        // The device is already rated, so the flow goes straight to checking the main
       	        // movie at the stored quality.
       	        Intent intent = new Intent("LoadVideo");
                LocalBroadcastManager.getInstance(_thisActivity).sendBroadcast(intent);
     	    }
        }
    };

    /**
     * Sent after a data load, after a test result is accepted and when low quality is chosen in
     * settings; the file check runs on its own thread.
     */
    private BroadcastReceiver LoadVideo = new BroadcastReceiver() {
      @Override
        public void onReceive(Context context, final Intent intent) {
         // get the data and render
          Thread loadThread=new Thread(loadVideoRunnable);  
          loadThread.start();
        }
    };

    /**
     * Picks the main movie file by the stored quality and asks checkAssetDownloaded whether it is
     * present; loaded takes the result, which leads to SceneReady or to a dialog offering the
     * download.
     */
    private Runnable loadVideoRunnable  = new Runnable() {
      public void run() {
       	if (prefs.HiQual360) {
       	    thisActivity._videoFile = new File(FenberexMetaioApplicationTemplate._globalTriggerView.assetLocation,CurrentScene.file);
	        loaded=FenberexAssetManager.checkAssetDownloaded(thisActivity,_baseConfig,CurrentScene.file,CurrentScene.sceneURL,_videoFile,"HotSpotProgress");
       	} else {
       	    thisActivity._videoFile = new File(FenberexMetaioApplicationTemplate._globalTriggerView.assetLocation,CurrentScene.fileLoRes);
	        loaded=FenberexAssetManager.checkAssetDownloaded(thisActivity,_baseConfig,CurrentScene.file,CurrentScene.sceneLoResURL,_videoFile,"HotSpotProgress");
       	}
       	if (!loaded) {
    	  // The progress views are cleared before asking, so the dialog is the only prompt shown.
    	  thisActivity.runOnUiThread(new Runnable() {
        	  public void run() {
                    progressViewText.setVisibility(View.INVISIBLE);
                    progressViewAssetText.setVisibility(View.INVISIBLE);
                    progressViewAssetText.setText("");
                    theProgressBar.setVisibility(View.INVISIBLE);

        	      // ask the user to download the main movie
             	      AlertDialog ad=new AlertDialog.Builder(thisActivity,AlertDialog.THEME_HOLO_DARK).create();
        		      ad.setIcon(R.drawable.icon);
        		      ad.setTitle(R.string.sceneNotLoadedTitle);  
        		      ad.setCancelable(false);
        		      if (prefs.HiQual360) {
                          // sceneNotLoadedMsg is a format string that takes the size of the file
                          // that the stored quality would download.
                          ad.setMessage(String.format(thisActivity.getString(R.string.sceneNotLoadedMsg),CurrentScene.sizeOfFile));
        		      } else {
                          ad.setMessage(String.format(thisActivity.getString(R.string.sceneNotLoadedMsg),CurrentScene.sizeOfLoResFile));
        		      }
        		      ad.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.buttonNow), 
        		    	      new DialogInterface.OnClickListener() {
        					     public void onClick(DialogInterface dialog, int which) {
				                  		// pump an intent to start the download
        		    	        	theProgressBar.setVisibility(View.VISIBLE);
        		    	        	// This range of 100 holds until a RESETPROGRESS or
        		    	        	// UPDATEMESSAGE broadcast sets another.
        		    	        	theProgressBar.setMax(100);
        		    	        	progressViewText.setVisibility(View.VISIBLE);
        		    	        	progressViewAssetText.setVisibility(View.VISIBLE);
		        					Intent intent = new Intent("DownloadVideo");
		                    		LocalBroadcastManager.getInstance(_thisActivity).sendBroadcast(intent);
 			        				dialog.dismiss();
        					    }
      	                   }
                      );
        		      ad.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.buttonCancel), 
        				      new DialogInterface.OnClickListener() {
                             public void onClick(DialogInterface dialog, int which) {
                                  dialog.dismiss();
 		  				          // Cancel leaves the player, since the scene cannot run without
 		  				          // its movie.
 		  				          finish();
                             }
                          }
        		      );
        		      ad.show();
        	    }
          });
       	} else {
     		// we're ready to go return the message back to the main window
  	          Intent sceneReadyIntent = new Intent("SceneReady");
  	          LocalBroadcastManager.getInstance(_thisActivity).sendBroadcast(sceneReadyIntent);

       	}
      }
    };

    /**
     * Plays a hotspot's clip full screen in the VideoView; the receiver is registered for
     * LaunchLocalVideo, LaunchVideoView and LaunchWebVideoView. The clip is the file in the asset
     * location named by ASSETLOCAL unless URLTOPLAY, or failing that FILETOPLAYCDN, gives a URL.
     */
    private BroadcastReceiver LaunchLocalVideo = new BroadcastReceiver() {
    	  @Override
    	  public void onReceive(Context context, final Intent intent) {
              String movieToPlay=intent.getExtras().getString(ASSETLOCAL);
              String urlToPlay=intent.getExtras().getString(URLTOPLAY);
              // FILETOPLAYCDN is read as a Serializable and turned into text with toString, so a
              // URL or URI object works as well as a String.
              if (urlToPlay == null && intent.getSerializableExtra(FILETOPLAYCDN) != null) urlToPlay=intent.getSerializableExtra(FILETOPLAYCDN).toString();
    		  int hotSpot = intent.getExtras().getInt(HOTSPOTID);
          	  // Each hotspot action is logged through FenberexLoggerService with the channel and
          	  // the hotspot id.
          	  FenberexLogItem tli=new FenberexLogItem(channelId,hotSpot,_baseConfig.screenIsSmall);
          	  logService.putExtra("FenberexLogItem", (Parcelable) tli);
          	  startService(logService);	
          	  thisActivity.runOnUiThread(new Runnable() {
	        	  public void run() {
                	  // The scene is paused before the flipper leaves it; Back resumes the scene
                	  // when it closes the clip, while completion only flips back.
                	  CurrentScene.asset.pause();
                  	  ViewFlip.setInAnimation(thisActivity, R.anim.none);
                      ViewFlip.setOutAnimation(thisActivity,R.anim.out_to_bottom);
      			      ViewFlip.setDisplayedChild(ViewFlipMovie);
        	      }      
    	      });
    		  playbackView.setVisibility(View.VISIBLE);
    		  // Keep the screen on for the playback view
    		  playbackView.setKeepScreenOn(true);
    		  // videoPlaying tells onKeyDown that Back should close the clip rather than the
    		  // activity.
    		  videoPlaying=true; 
    		  // A new MediaController is made for each launch and anchored to the playback view.
    		  mediaController= new MediaController(thisActivity);
    		  mediaController.setMediaPlayer(playbackView);
    		  mediaController.setAnchorView(playbackView);
    		  playbackView.setMediaController(mediaController);
    		  // An empty or missing URL falls back to the local file.
    		  if (urlToPlay == null || urlToPlay.length() == 0) {
    		    File movieFile = new File(FenberexMetaioApplicationTemplate._globalTriggerView.assetLocation,movieToPlay);
        		playbackView.setVideoURI(Uri.parse(movieFile.getAbsolutePath()));
    		  } else {
    			  playbackView.setVideoURI(Uri.parse(urlToPlay));
    		  }
    		  playbackView.requestFocus();
    	      playbackView.forceLayout();
    		  playbackView.postInvalidate();
    		  // The playback surface is put above the window's other surfaces so the 360 view
    		  // cannot cover it; onCompletion and Back undo this.
    		  playbackView.setZOrderOnTop(true);
    		  playbackView.start();
    	  }
      };

      /**
       * Opens a hotspot's URL either in another app through an ACTION_VIEW intent or in the in-app
       * WebView, with MimeAction choosing the path from the URL. A missing or empty URLTOPLAY
       * returns before anything, logging included.
       */
      private BroadcastReceiver LaunchWebView = new BroadcastReceiver() {
      	  @Override
      	  public void onReceive(Context context, final Intent intent) {
                String urlToPlay=intent.getExtras().getString(URLTOPLAY);
                if (urlToPlay == null || urlToPlay.length() == 0) {
                	return;
                }
                
                String externalURL=intent.getExtras().getString(EXTERNALURL);
        		int hotSpotNum = intent.getExtras().getInt(HOTSPOTID);
              	FenberexLogItem tli=new FenberexLogItem(channelId,hotSpotNum,_baseConfig.screenIsSmall);
              	logService.putExtra("FenberexLogItem", (Parcelable) tli);
              	startService(logService);	
        		// EXTERNALURL equal to "TRUE" sends the page out to another app once its first
        		// resource loads; a missing value lowers the flag.
        		if (  externalURL == null || externalURL.length() < 0) {
        			useExternalURL=false;
        		} else {
        			if (externalURL.contentEquals("TRUE")) {
        				useExternalURL=true;
        			}
           	    }
                // first pause the object
              	thisActivity.runOnUiThread(new Runnable() {
        	      public void run() {
                      CurrentScene.asset.pause();
        	      }      
                });
                Log.d("PreviewList", "You Clicked on a movie: "+urlToPlay);
                ViewFlip.setInAnimation(thisActivity, R.anim.none);
                ViewFlip.setOutAnimation(thisActivity,R.anim.out_to_bottom);
                ViewFlip.setDisplayedChild(ViewFlipWeb);
                WebViewLayout.setVisibility(View.VISIBLE);
                FenberexWebView.loadUrl("");
                Bundle extras=intent.getExtras();
                if (extras != null ) {
            	  // get the data
            	  urlToPlayStr=extras.getString(URLTOPLAY);
            	  Log.d("launchURLAction","URL: "+urlToPlayStr);
            	  MimeAction ma = new MimeAction(urlToPlayStr);
  	        	  // URLs that MimeAction does not route to a browser go to another app: a
  	        	  // downloadable type points at the download folder, any other at MimeAction's own
  	        	  // URI.
  	        	  if (! ma.useBrowser) { 
                    // inExternalBrowser is set before leaving, so onStop keeps the scene and
                    // onResume returns to the 360 view.
                    inExternalBrowser=true;
        		    Intent browseFile=new Intent(Intent.ACTION_VIEW,Uri.parse(urlToPlayStr));
        		
        		    if (ma.downloadable) {
        		    	// file //sdcard/download
        		    	browseFile.setDataAndType(Uri.parse("file://sdcard/download/"+ma.file),ma.mimeType);
        		    } else {
        		    	// remote
        		    	browseFile.setDataAndType(ma.uri,ma.mimeType);
        		    }
		    	    // How do we handle the possibility of no default intent for the file type? We pop up a dialog
        		    if (FenberexHelper.isCallable(thisActivity.getApplicationContext(), browseFile)) {
        		    	if (ma.streamable) {
        		    		startActivity(browseFile);
        		    	} else {
        		    		downloadURLThenStart(browseFile);
        		    	}
        		    } else {
        		        AlertDialog.Builder adb = new AlertDialog.Builder(thisActivity, AlertDialog.THEME_HOLO_DARK);		    
                        adb.setCancelable(false);
		    	        adb.setTitle(R.string.noDefaultIntentTitle);
		    	        adb.setIcon(R.drawable.playstore);
		    	        adb.setMessage(getString(R.string.noDefaultIntent));  
		    	        adb.setPositiveButton(getString(R.string.noDefaultIntentActionDownload),
		    		      new DialogInterface.OnClickListener() {
                             public void onClick(DialogInterface dialog,int id) {
                            	 FenberexHelper.visitStore(thisActivity, thisActivity.urlToPlayStr);
                             }
		    		      });
		    	        adb.setNegativeButton(getString(R.string.noDefaultIntentActionLater),
		    	          new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                   dialog.cancel();
                            }
		    	          });
		    	        AlertDialog alertDialog = adb.create();
		    	        alertDialog.show();
        		    }
        		  } else {
			           // Browser URLs load in the in-app WebView: its layouts are shown and
			           // raised, JavaScript, plugins and file access are enabled, and the client
			           // below tracks the page state.
			           WebViewLayout.setVisibility(View.VISIBLE);
			           HelpCloseBarLayout.setVisibility(View.VISIBLE);
			           FenberexWebViewLayout.setVisibility(View.VISIBLE);
			           FenberexWebView.setVisibility(View.VISIBLE);
			           WebViewLayout.bringToFront();
			           HelpCloseBarLayout.bringToFront();
			           FenberexWebViewLayout.bringToFront();
			           FenberexWebView.bringToFront();
			           FenberexWebView.getSettings().setJavaScriptEnabled(true);
			           FenberexWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
			           FenberexWebView.getSettings().setPluginsEnabled(true);
			           
			           FenberexWebView.getSettings().setLoadWithOverviewMode(true);
			           FenberexWebView.getSettings().setAllowFileAccess(true);
			           FenberexWebView.getSettings().setGeolocationEnabled(true);
			           FenberexWebView.setWebChromeClient(new WebChromeClient());
			           // A new client is set on every launch, so its page state starts at
			           // NOTSTARTED and its dialog starts fresh for each URL.
			           FenberexWebView.setWebViewClient(new WebViewClient() {
			        	    // Values of webViewPreviousState; onPageFinished closes the loading
			        	    // dialog only from STARTED or REDIRECTED, so once a page goes external
			        	    // (LOADED) it leaves the dialog alone.
			        	    private final int PAGE_NOTSTARTED=0;
			        	    private final int PAGE_STARTED=1;
			        	    private final int PAGE_REDIRECTED=2;
			        	    private final int PAGE_LOADED=3;
			        	    private int webViewPreviousState=PAGE_NOTSTARTED;
			        	    private boolean externalBrowser=false;
			        	    // Loading dialog shown by onPageStarted; it is nulled once dismissed
			        	    // so a later page can show a new one.
			        	    private ProgressDialog dialog = new ProgressDialog(thisActivity);
			      	    	
			      	        @Override
			      	        public void onLoadResource(WebView view, String url) {
			      	        	// This is called for every resource it loads
			      	        	if (!inExternalBrowser) {
			      	                if (url.contains("swf") || useExternalURL ) {
			      	                	// hand flash content or forced external URLs over to the native browser
			      	                Log.d("onLoadResorce","Loading a nasty - leave it to native browser");
									WebViewLayout.setVisibility(View.GONE);
			      	                if (!url.startsWith("https://") && !url.startsWith("http://")){
			      	                    url = "http://" + url;
			      	                }
			      	    			inExternalBrowser = true;
			      	                // The other app gets the launch URL, urlToPlayStr, not the URL
			      	                // of the resource that triggered the hand-off.
			      	                Intent openUrlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlToPlayStr));
			      	                startActivity(openUrlIntent);
			      	                }
			      	            }
			      	        }

				      	    @Override 
				      	    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) { 
				                     // Show error and give the chance to close. 
				      	    	     Log.d("onReceivedError","Failing On:"+failingUrl);
		        		        	 AlertDialog.Builder adb = new AlertDialog.Builder(thisActivity, AlertDialog.THEME_HOLO_DARK);		    
		        		             adb.setCancelable(false);
						    	     adb.setTitle(R.string.urlNotLiveTitle);
						    	     adb.setIcon(R.drawable.icon);
						    	     adb.setMessage(getString(R.string.urlNotLive));  
						    	     adb.setPositiveButton(getString(R.string.noDefaultIntentActionLater),
						    	         new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog,int id) {
                                                   dialog.cancel();
                                            }
						    	         });
						    	     AlertDialog alertDialog = adb.create();
						    	     alertDialog.show();		      	    	
				      	    	 }
				      	       
			      	    	 @Override 
				             public boolean shouldOverrideUrlLoading(WebView view, String url) {
			      	    		Log.d("LaunchURL","SHOULD OVERRIDE");
			      	    		
			      	    		
			      	    		MimeAction mma=new MimeAction(url);
			      	    		
			        	        if (! mma.useBrowser )  {
			        	        	// Launch the onboard downloader stuff
			        	        	Log.d("LaunchURL","SHOULD OVERRIDE - Download BETTER");
	 	        	                // Launch the onboard downloader to add in download progress animation etc
			        	            // instead of passing the download to the native download app
			        	            try {
										// A malformed URL leaves urlToPlay unchanged, and the
										// broadcast is still sent with the raw string.
										thisActivity.urlToPlay=new URL(url);
									} catch (IOException e) {
									}
				  	                Intent intent = new Intent("LaunchURLAction");
				  	                intent.putExtra("URL", url);
				  	                LocalBroadcastManager.getInstance(thisActivity).sendBroadcast(intent);
			        	        } else {
                                    Log.d("LaunchURL","SHOULD OVERRIDE - USE BROWSER");
			        	        	webViewPreviousState=PAGE_REDIRECTED;
			        	        	view.loadUrl(url);
			        	        }
			    		        // handled here only when the URL is not for the browser
			        	        return ! mma.useBrowser;
				            }

			      	    	@SuppressLint("NewApi")
							@Override 
				            public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon){
			      	            Log.d("LaunchURL","PAGE STARTED - URL:"+url);
			      	    		MimeAction mma=new MimeAction(url);
 			        	        if ( mma.useBrowser )  {
 			        	        	Log.d("LaunchURL","PAGE STARTED - USE BROWSER :"+url);
 			        	        	// Only the first page moves NOTSTARTED to STARTED; a
 			        	        	// REDIRECTED state set by shouldOverrideUrlLoading is kept.
 			        	        	if (webViewPreviousState==PAGE_NOTSTARTED) {
				                          webViewPreviousState=PAGE_STARTED;
			        	        	}
				                    if ( mma.useExtBrowser ) {
								        inExternalBrowser = true;
								        // LOADED keeps onPageFinished away from the dialog, which
								        // is dismissed here instead.
								        webViewPreviousState=PAGE_LOADED;
								        Intent openUrlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
								        startActivity(openUrlIntent);
								        view.stopLoading();
								        view.setVisibility(View.GONE);
								        // shut down the Dialog safely
				            			if (dialog != null)  {
				            			   dialog.dismiss();
				            			   dialog=null;
				            			}
				                    }  
				                } else {
				                    webViewPreviousState=PAGE_STARTED;
			        	            Log.d("LaunchURL","PAGE STARTED - DOWNLOAD");
						  	        WebViewLayout.setVisibility(View.GONE);
				  	                // Launch the onboard downloader to add in download progress animation etc
				  	                // instead of passing the download to the native download app
				  	                try {
										// Here stopLoading and the broadcast sit inside the try,
										// so a malformed URL sends nothing.
										thisActivity.urlToPlay=new URL(url);
										view.stopLoading();
					  	                Intent intent = new Intent("LaunchURLAction");
					  	                intent.putExtra("URL", url);
					  	                LocalBroadcastManager.getInstance(thisActivity).sendBroadcast(intent);
									} catch (IOException e) {
									}
				                }
			      	    		// Pages that went to an external app get no dialog; the cancel
			      	    		// listener is empty, so cancelling only closes the dialog.
			      	    		if (! mma.useExtBrowser ) {
			      	    		  if (!(dialog != null && dialog.isShowing())) {
			      	    			dialog = ProgressDialog.show(thisActivity, "", "Loading...", true, true,
					                   new DialogInterface.OnCancelListener() {
								        public void onCancel(DialogInterface dialog) {
								        }
							       });
			      	    		  }
			      	    		}
				            }

			      	    	@Override 
				            public void onPageFinished(WebView view, String url){
			      	    		// shut down the Dialog safely
			      	    		Log.d("LaunchURL","PAGE FINISHED - FINISHED");
			      	            // This runs for every finished page, redirects included; the
			      	            // dialog is dismissed once and nulled, so later calls skip it.
			      	            if (webViewPreviousState == PAGE_STARTED || webViewPreviousState == PAGE_REDIRECTED ) {
			            			if (dialog != null)  {
			            			   dialog.dismiss();
			            			   dialog=null;
			            			}
			      	            }
				            } 
				         });
				         FenberexWebView.clearView();
				         FenberexWebView.loadUrl(urlToPlayStr);
				         FenberexWebView.invalidate();
				         Log.d("launchURLAction","Leaving");
				         WebViewLayout.postInvalidate();
				         FenberexWebViewLayout.postInvalidate();
				         HelpCloseBarLayout.postInvalidate();
				         FenberexWebView.bringToFront();
				         WebViewLayout.requestFocus();
				         HelpCloseBarLayout.bringToFront();
				         HelpCloseBarLayout.requestFocus();
				         WebViewLayout.bringToFront();
        		  }
          	    }
            }
      };

    // An exit-type hotspot (HOTSPOT_EXIT) closes the player, which returns to the AR view.
    private BroadcastReceiver CloseScene = new BroadcastReceiver() {
        @Override
          public void onReceive(Context context, final Intent intent) {
            finish();
          }
    };

    /**
     * Seeks the scene to GOTOTIME, clamped to the asset's duration, then makes sure it plays: with
     * a duration of 120, GOTOTIME 150 seeks to 120. A missing extra reads as 0 and seeks to the
     * start. onReceive runs on the main thread, so pause, seek and play happen in that order.
     */
    private BroadcastReceiver SceneGoToTime = new BroadcastReceiver() {
        @Override
          public void onReceive(Context context, final Intent intent) {
          thisActivity.runOnUiThread(new Runnable() {
      	    public void run() {
                if (CurrentScene.asset.getStatus() == PFAssetStatus.PLAYING) {
                  CurrentScene.asset.pause();
                }
              }      
         });
        	float TimeTo=intent.getFloatExtra(GOTOTIME, 0f);
        	if (TimeTo < CurrentScene.asset.getDuration()) {
        	   CurrentScene.asset.setPLaybackTime(TimeTo);
        	} else {
        	  CurrentScene.asset.setPLaybackTime(CurrentScene.asset.getDuration());
        	}
     	    thisActivity.runOnUiThread(new Runnable() {
     	      public void run() {
                   if (CurrentScene.asset.getStatus() != PFAssetStatus.PLAYING) {
                       CurrentScene.asset.play();
                   }
     	      }      
     	    });   
        }
    };
    
    /**
     * Toggles a still image over the 360 view for a hotspot. The first broadcast pauses the scene,
     * disables all scene hotspots and moves the exit hotspot onto the chosen one; the next removes
     * the image, re-enables hotspots by their visible flag and resumes from the saved time.
     * CURRENTHOTSPOT indexes fenberexHotSpots; HOTSPOTID only feeds the log item.
     */
    private BroadcastReceiver Inject360Image = new BroadcastReceiver() {
        @Override
          public void onReceive(Context context, final Intent intent) {
        	int currentHotSpot = intent.getExtras().getInt(CURRENTHOTSPOT);
        	
        	if (! ( currentHotSpot <= CurrentScene.fenberexHotSpots.size() ) ) {
        	   return;
        	}
     		int hotSpot = intent.getExtras().getInt(HOTSPOTID);
         	FenberexLogItem tli=new FenberexLogItem(channelId,hotSpot,_baseConfig.screenIsSmall);
         	logService.putExtra("FenberexLogItem", (Parcelable) tli);
         	startService(logService);	

   	        // Get the object that is coming in
        	FenberexHotSpot ths=CurrentScene.fenberexHotSpots.get(currentHotSpot);
                	
            if (ths != null) {
              if (imageInjected==false) {
       	         // The time is read before pausing, so the resume point is where the scene stood
       	         // when the hotspot fired.
       	         injectedTime=CurrentScene.asset.getPlaybackTime();
                 thisActivity.runOnUiThread(new Runnable() {
                   public void run() {
                       if (CurrentScene.asset.getStatus() == PFAssetStatus.PLAYING) {
                           CurrentScene.asset.pause();
                       }
         	        }      
                 });   
                 // Move the exit hotspot for the scene to this hotspot
                 for (PFHotspot hotspot : CurrentScene.hotSpots) {
          	        // Scene hotspots are disabled so only the exit hotspot can be tapped while the
          	        // image shows.
          	        hotspot.setEnabled(false);
                 }
          
                 CurrentScene.exitHotspot.setEnabled(true);

                 // The hotspot's exitDegrees is used as the second coordinate, and its hotSpotLoc
                 // becomes the exit hotspot's tag.
                 CurrentScene.exitHotspot.setCoordinates(ths.x,ths.exitDegrees, ths.z);
                 CurrentScene.exitHotspot.setSize(ths.size);
                 CurrentScene.exitHotspot.setTag(ths.hotSpotLoc);
                 
        	     BitmapFactory.Options options = new BitmapFactory.Options();
        	     // ARGB_8888 keeps full colour and alpha; the image is the hotspot's fileToPlay in
        	     // the asset location, which the data load fetches for 360-still hotspots.
        	     options.inPreferredConfig = Bitmap.Config.ARGB_8888;
      	 	     File injectImageFile = new  File(FenberexMetaioApplicationTemplate._globalTriggerView.assetLocation,ths.fileToPlay);    // Read in the corresponding Image overlay
                
        	     Bitmap bitmap=BitmapFactory.decodeFile(injectImageFile.getAbsolutePath(), options);
                 CurrentScene.view.injectImage(bitmap);
                 imageInjected=true;
              } else {
                 // Remove image from display route from here
      	         FenberexHotSpot lths=null;
                 for (PFHotspot pfh : CurrentScene.hotSpots) {
                   // Each widget's tag is the hotSpotLoc that loadScene set, used here to find its
                   // FenberexHotSpot.
                   int thsLoc=pfh.getTag();
                   if (thsLoc <= CurrentScene.fenberexHotSpots.size()) {
                     lths=CurrentScene.fenberexHotSpots.get(thsLoc);
                   }
                   if (lths.visible) {
                 	pfh.setEnabled(true);
                    pfh.setSize(lths.size);
                   } else {
                    pfh.setEnabled(false);
                   }
                 }
          
                 CurrentScene.exitHotspot.setEnabled(false);
                 // The exit hotspot is parked disabled with size 0 and tag 99, the tag loadScene
                 // gave it.
                 CurrentScene.exitHotspot.setCoordinates(180, -40, -40);
                 CurrentScene.exitHotspot.setSize(0.0f);
                 CurrentScene.exitHotspot.setTag(99);
          
                 CurrentScene.view.injectImage(null);
                 imageInjected=false;
                 // Playback resumes from injectedTime only when the scene is not already playing.
                 thisActivity.runOnUiThread(new Runnable() {
 	                public void run() {
	                  if (CurrentScene.asset.getStatus() != PFAssetStatus.PLAYING) {
	    	            CurrentScene.asset.setPLaybackTime(injectedTime);
	                    CurrentScene.asset.play();
	                  }
                    }      
                });
              }
            }
        }
     };
 
    /**
     * Runs the device test: hides the settings button, plays the bundled low- or high-resolution
     * clip chosen by hiQual in the scene's PF view, and shows instructions. The result dialog
     * comes later from onStatusMessage when the clip pauses, stops or completes.
     */
    private BroadcastReceiver TestDevice = new BroadcastReceiver() {
        @Override
          public void onReceive(Context context, final Intent intent) {

        	thisActivity.runOnUiThread(new Runnable() {
          	   public void run() {
          	     progressViewAssetText.setVisibility(View.INVISIBLE);
          	     progressViewText.setVisibility(View.INVISIBLE);

                 // hide the settings button and move the stop button to the right edge
          	     settingsButton.setVisibility(View.GONE);
                 // With the settings button hidden, the stop button's LEFT_OF rule is cleared with
                 // anchor 0 and it is aligned to the parent's right edge; the result dialog puts
                 // the old rule back.
                 RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) _stopButton.getLayoutParams();
                 params.addRule(RelativeLayout.LEFT_OF, 0);  // reset the rule!!
                 params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT); 
                 _stopButton.setLayoutParams(params); //causes layout update
          	     // Now we switch
          	     if (! hiQual ) {
                    if (_testAsset != null) {
                        _testAsset.stop();
                        _testAsset = null;
                    }
               	    // The clip is read from the app's raw resources through an android.resource
               	    // URI.
               	    _testAsset = PFObjectFactory.assetFromUri(_thisActivity, Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.test360lores),_thisActivity);
          	     } else {
                   if (_testAsset != null) {
                       _testAsset.stop();
                       _testAsset = null;
                   }
               	   _testAsset = PFObjectFactory.assetFromUri(_thisActivity, Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.test360hires),_thisActivity);
          	     }
          	
          	     // A view is created here when the load has not made one yet.
          	     if (CurrentScene.view == null) {
          		    CurrentScene.view = PFObjectFactory.view(thisActivity);
          	     } 
          	     CurrentScene.view.displayAsset(_testAsset);
                 // The cover bitmap goes into the blind spot once per scene; coverIsLoaded keeps
                 // it from being set again.
                 if ( CurrentScene.coverAppear &&  ! CurrentScene.coverIsLoaded)  {
	               Bitmap cover=	BitmapFactory.decodeResource(thisActivity.getResources(), R.drawable.amwaycover);
 	               CurrentScene.view.setBlindSpotImage(cover);
	               CurrentScene.view.setBlindSpotScale(1.5f);
	               CurrentScene.view.setBlindSpotPosition(1);
 	               CurrentScene.coverIsLoaded=true;
                 }

          	     // A field of view of zero or less in the scene falls back to 90.
          	     if (CurrentScene.fieldOfView > 0.0f)
          	        CurrentScene.view.setFieldOfView(CurrentScene.fieldOfView);
          	     else
          		    CurrentScene.view.setFieldOfView(90.0f); 			  

                 Log.d("LoadVideo","Child Count:"+_frameContainer.getChildCount());
      	         // The container starts with one child, so the PF view is added at index 0,
      	         // beneath it, only once; later calls see two children and skip.
      	         if (_frameContainer.getChildCount() == 1) { 
            	     _frameContainer.addView(CurrentScene.view.getView(),0); 	 
                 }
            	 ViewFlip.setDisplayedChild(ViewFlip360);

            	 // set only now: stopping the previous test asset above must not end this test
            	 testMode=true;
            	 _testAsset.play();
            	 	     
          	     thisActivity.runOnUiThread(new Runnable() {
            	    public void run() {
        	      	   Context context = getApplicationContext();
        	      	   CharSequence text = thisActivity.getString(R.string.test360Instruct);
        	      	   int duration = Toast.LENGTH_LONG;
        	      	   Toast toast = Toast.makeText(context, text, duration);
        	      	   toast.show();
         	        }
         	    });
        	 }
		   });
        }
    };
    
    /**
     * Downloads the main movie at the stored quality on a worker thread. Success marks loaded and
     * sends SceneReady; failure sends DOWNLOADFAILED, whose Retry reruns the whole data load.
     * downloadingMain is lowered in both cases.
     */
    private Runnable downloadVideoRunnable  = new Runnable() {
      public void run() {
        // _videoFile is normally set by loadVideoRunnable; it is chosen here only when that has
        // not happened.
        if ( thisActivity._videoFile == null) {
        	if (prefs.HiQual360) {
              thisActivity._videoFile = new File(FenberexMetaioApplicationTemplate._globalTriggerView.assetLocation,CurrentScene.file);
        	} else {
                thisActivity._videoFile = new File(FenberexMetaioApplicationTemplate._globalTriggerView.assetLocation,CurrentScene.fileLoRes);
        	}
        }
      	Intent progressIntent = new Intent("HotSpotProgress");
  	    progressIntent.putExtra("PROGRESSBAR", "SETASSET");
  	    progressIntent.putExtra("ASSETTYPE",getString(R.string.downloadingmain360Movie));
	    LocalBroadcastManager.getInstance(thisActivity).sendBroadcast(progressIntent);

       	boolean keepLoading=true;
      	if (prefs.HiQual360) {
       	  keepLoading=FenberexAssetManager.downloadFileCDNWithProgress(thisActivity, _baseConfig, CurrentScene.file,CurrentScene.sceneURL, thisActivity._videoFile,"HotSpotProgress");
      	} else {
       	  keepLoading=FenberexAssetManager.downloadFileCDNWithProgress(thisActivity, _baseConfig, CurrentScene.fileLoRes,CurrentScene.sceneLoResURL, thisActivity._videoFile,"HotSpotProgress");
      	}
      	if (keepLoading) {
      		loaded=true;
             // we're ready to go return the message
      	    Intent sceneReadyIntent = new Intent("SceneReady");
      	    LocalBroadcastManager.getInstance(_thisActivity).sendBroadcast(sceneReadyIntent);
      	} else {
      	    // the called download never reports failure itself: offer the retry dialog
      	    progressIntent = new Intent("HotSpotProgress");
      	    progressIntent.putExtra("PROGRESSBAR", "DOWNLOADFAILED");
      	    LocalBroadcastManager.getInstance(_thisActivity).sendBroadcast(progressIntent);
      	}
      	downloadingMain=false;
      }
    };

    /**
     * Sets the ready scene up for playback. On the UI thread it replaces any test clip with the
     * scene asset, shows it in the PF view and attaches the view; on this thread it builds the
     * exit hotspot and one widget per scene hotspot. It ends by marking loaded and sending
     * ShowControls.
     */
    private Runnable loadScene  = new Runnable() {
        public void run() {
          boolean keepLoading=true;
         	thisActivity.runOnUiThread(new Runnable() {
          	  public void run() {
                  if (_testAsset != null) {
                      _testAsset.stop();
                      _testAsset = null;
                  }
             	  // This activity is passed as the observer, so the scene asset's status also
             	  // reaches onStatusMessage.
             	  CurrentScene.asset=PFObjectFactory.assetFromUri(_thisActivity, Uri.parse(_videoFile.getAbsolutePath()),_thisActivity); 
         	      CurrentScene.view.displayAsset(CurrentScene.asset);
                  if ( CurrentScene.coverAppear &&  ! CurrentScene.coverIsLoaded)  {
   	               Bitmap cover=	BitmapFactory.decodeResource(thisActivity.getResources(), R.drawable.amwaycover);
   	               CurrentScene.view.setBlindSpotImage(cover);
   	               CurrentScene.view.setBlindSpotScale(1.5f);
                   CurrentScene.view.setBlindSpotPosition(1);
   	               CurrentScene.coverIsLoaded=true;
                  }

         	      if (CurrentScene.fieldOfView > 0.0f)
         	        CurrentScene.view.setFieldOfView(CurrentScene.fieldOfView);
         	      else
         		    CurrentScene.view.setFieldOfView(90.0f); 			  
         	      ViewFlip.setDisplayedChild(ViewFlip360);
                  Log.d("LoadVideo","Child Count:"+_frameContainer.getChildCount());
         	      if (	_frameContainer.getChildCount() == 1) { 
          		     _frameContainer.addView(CurrentScene.view.getView(),0); 	 
         	      }
          	 	  licensed=true;
          	}
          });
          if (keepLoading) {
       	    // Load all the hotspots
        	  CurrentScene=SceneList.SceneList.get(SceneList.DefaultScene);
        	  if (CurrentScene != null) {
               // The widgets are kept in hotSpots so Inject360Image can enable them and onStop can
               // remove them from the view.
               CurrentScene.hotSpots=new ArrayList<PFHotspot>();
         	   // exit hotspot, enabled while an image is injected
         	   Bitmap image = BitmapFactory.decodeResource(thisActivity.getResources(), R.drawable.jumpto);
               // The exit hotspot uses the jump-to image and the scene's processHotSpot listener,
               // like the scene hotspots; it starts disabled with tag 99.
               CurrentScene.exitHotspot = CurrentScene.view.createHotspot(image); 
               CurrentScene.exitHotspot.setClickListener(CurrentScene.processHotSpot);
               CurrentScene.exitHotspot.setTag(99);
               CurrentScene.exitHotspot.setCoordinates(-180, -40, -40);
               CurrentScene.exitHotspot.setEnabled(false);
               
        	  	if (CurrentScene.fenberexHotSpots != null && CurrentScene.fenberexHotSpots.size() > 0) {        		  
        	      for (FenberexHotSpot ths : CurrentScene.fenberexHotSpots) {
                    PFHotspot pfhs=CurrentScene.view.createHotspot(ths.getBitmap(thisActivity,_baseConfig,"360ProgressIntent"));
                    // Each scene hotspot starts parked, disabled and with size -1. Its tag is
                    // hotSpotLoc, which Inject360Image uses to find it in fenberexHotSpots.
                    pfhs.setCoordinates(-180, -40, -40);
                    pfhs.setEnabled(false);
                    pfhs.setSize(-1.0f);
                    pfhs.setClickListener(CurrentScene.processHotSpot);
                    pfhs.setTag(ths.hotSpotLoc);	        	    
         	        CurrentScene.hotSpots.add(pfhs);
        	       }
        	    }
         	  }
          }
     	  loaded=true;
     	  // ShowControls is sent after loaded is set, so its loaded and licensed check can pass.
     	  Intent intent = new Intent("ShowControls");
    	  LocalBroadcastManager.getInstance(_thisActivity).sendBroadcast(intent);
        }
    };

	// ShowControls
	  private BroadcastReceiver ShowControls = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, final Intent intent) {
	        // Nothing happens until both flags are set; an early broadcast is dropped.
	        if (loaded && licensed) {
	        	// posted, so it runs after the asset setup that loadScene posted before sending this
	        	ViewFlip.post(new Runnable() {
	            	public void run() {
			          showControls(true);
	            	}
	        	});
	        }
	    }
	  };

    /**
     * AsyncTask that sends MovieLoader from its background step and ShowControls on the main
     * thread once that step returns.
     */
    private class LoadMovieOperation extends AsyncTask<String, Void, String> {

      @Override
      protected String doInBackground(String... params) {
    	// Place a call to send to indicator on completion
    	Intent intent = new Intent("MovieLoader");
    	LocalBroadcastManager.getInstance(_thisActivity).sendBroadcast(intent);
        return "Executed";
      }

      @Override
      protected void onPostExecute(String result) {
   	    Intent intent = new Intent("ShowControls");
   	    LocalBroadcastManager.getInstance(_thisActivity).sendBroadcast(intent);
      }

      @Override
      protected void onPreExecute() {
      }

      @Override
      protected void onProgressUpdate(Void... values) {
      }
    }     
	
    /**
     * Play and pause for the scene; during a test, pressing it pauses the test clip, which ends
     * the test through the PAUSED status.
     */
    private View.OnClickListener playListener = new View.OnClickListener() {
      public void onClick(View view) {
    	  if (testMode) {
    		  _testAsset.pause();
    		  return;
    	  }
    	  // Outside a test the button acts on the asset's current status; the PLAYING and PAUSED
    	  // callbacks swap its pause and play images.
    	  if (CurrentScene.asset.getStatus() == PFAssetStatus.PLAYING) {
            CurrentScene.asset.pause();
          } else { 
            CurrentScene.asset.play();
          }
       }
    };
    
    /**
     * Closes the in-app page only while its layout is visible, flips back to the 360 view and
     * resumes the scene.
     */
    private View.OnClickListener closeWebListener  = new View.OnClickListener() {
        public void onClick(View view) {
        	if (WebViewLayout.getVisibility() == View.VISIBLE) {
	        	WebViewLayout.setVisibility(View.GONE);
	        	FenberexWebView.loadUrl("");
	        	Log.d("playbackView", "WebPage Completed");
                ViewFlip.setInAnimation(thisActivity, R.anim.none);
                ViewFlip.setOutAnimation(thisActivity,R.anim.out_to_bottom);
			    ViewFlip.setDisplayedChild(ViewFlip360);
                CurrentScene.asset.play();
       	    }
        }
     };

     /**
      * Pauses the scene and opens a quality dialog preselected to the stored quality. OK compares
      * the chosen index with MovieHiRes, MovieLoRes and MovieTest: a quality already tested and in
      * use just resumes, high quality or Test reruns the device test, and low quality is stored at
      * once and the movie reloaded through LoadVideo. RETURN resumes.
      */
     private View.OnClickListener showSettingsListener  = new View.OnClickListener() {
        public void onClick(View view) {
        	// If the video asset is running pause it
       	    if (CurrentScene != null && CurrentScene.asset != null) {
       	    	CurrentScene.asset.pause();
       	    }
       	  	AlertDialog.Builder ad=new AlertDialog.Builder(thisActivity,AlertDialog.THEME_HOLO_DARK);
      		ad.setIcon(R.drawable.icon);
       		ad.setTitle(R.string.test360Again);  
       		ad.setCancelable(false);
       		int currentRes=MovieHiRes;
       		if (prefs.HiQual360) {
       			currentRes=MovieHiRes;
       		} else {
       			currentRes=MovieLoRes;
       		}
       		settingsResult=currentRes;
       		ad.setSingleChoiceItems(R.array.movie360Options,currentRes,
       			new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int index) {
                	   settingsResult=index;
                   }
       			}
       		);
       		ad.setPositiveButton("OK", 
         		new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
            	     if (settingsResult==MovieHiRes) {
           	    	  // High quality that is tested and in use stays; an untested device, or one
           	    	  // on low quality, must pass the high-resolution test first.
           	    	  if (prefs.Tested360 && prefs.HiQual360) {
		    		      Toast.makeText(_thisActivity,thisActivity.getString(R.string.test360StayHi),
		    		          Toast.LENGTH_LONG).show();
		    		      if (CurrentScene != null && CurrentScene.asset != null) {
		   	    	        testMode=false;
		    		        CurrentScene.asset.play();
		    		      }
           			  }  else {
           				prefs.Tested360=false;
           		    	hiQual=true;
		        		Intent testDevice = new Intent("TestDevice");
			            // The scene asset is stopped before the test so only the test clip plays;
			            // testMode is still false, so this STOPPED opens no dialog.
			            CurrentScene.asset.stop();
			          	LocalBroadcastManager.getInstance(_thisActivity).sendBroadcast(testDevice);  
           			  }
            	    }
            	    if (settingsResult==MovieLoRes) {
           			  if (prefs.Tested360 && !prefs.HiQual360) {
		    		      Toast.makeText(_thisActivity,thisActivity.getString(R.string.test360StayLo),
			    		          Toast.LENGTH_LONG).show();
			    		  if (CurrentScene != null && CurrentScene.asset != null) {
			   	    	    testMode=false;
			    		    CurrentScene.asset.play();
			    		  }			    			
           			  } else {
		    		      Toast.makeText(_thisActivity,thisActivity.getString(R.string.test360GoLo),
		    		          Toast.LENGTH_LONG).show();
                          ViewFlip.setDisplayedChild(ViewFlipSplash);
           				  // Low quality needs no test, so it is stored as tested and the
           				  // low-resolution movie is checked or downloaded through LoadVideo.
           				  prefs.Tested360=true;
		    		   	  prefs.setHiQual(false);
		    		      CurrentScene.asset.stop();
          		          Intent loadVideo = new Intent("LoadVideo");
         			      LocalBroadcastManager.getInstance(_thisActivity).sendBroadcast(loadVideo);  
           			  }
            	    }
            	    if (settingsResult==MovieTest) {
	        			  // Test lowers the tested flag and restarts from the high-resolution
	        			  // clip.
	        			  prefs.Tested360=false;
	       	    	      hiQual=true;
	            	      CurrentScene.asset.stop();
	    				  Intent testDevice = new Intent("TestDevice");
		        		  LocalBroadcastManager.getInstance(_thisActivity).sendBroadcast(testDevice);  
            	    }
        		    dialog.dismiss();
            	
                    }
         		}
            );
        	ad.setNegativeButton("RETURN", 
               new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int which) {
           	              if (CurrentScene != null && CurrentScene.asset != null) {
           	            	testMode=false;
           	            	CurrentScene.asset.play();
           	              }
                          dialog.dismiss();
                  }
                }
            );
        	ad.show();
        }
    };
    
    private View.OnClickListener stopListener = new View.OnClickListener() {
      public void onClick(View view) {
    	  // During a device test the scene asset may not exist yet: stop ends the test, as the
    	  // play button does, and the STOPPED status brings up the result dialog.
    	  if (testMode) {
    		  _testAsset.stop();
    		  return;
    	  }
    	// if we're still playing and live pause
  	    if ( CurrentScene.asset.getStatus() == PFAssetStatus.PLAYING) {
  	      Toast.makeText(thisActivity,thisActivity.getString(R.string.reloadingPleaseWait),
  	          Toast.LENGTH_LONG).show();
  	      // Seek back to zero and pause
  	      CurrentScene.asset.setPLaybackTime(0.0f);
  	      // The hotspots are rescheduled from time 0, so those shown before are hidden and the
  	      // first in event comes again.
  	      rebuildCurrentHS(0);
  	      CurrentScene.asset.pause();
  	    } else {
  		// if we're at the end of a session (indicated by a pause) then finish the activity
    	  finish();
  	    }
      }
    };
    
    /**
     * Flips _currentNavigationMode between TOUCH and MOTION and applies it to _pfview; does
     * nothing before the view exists.
     */
    private View.OnClickListener touchListener = new View.OnClickListener() {
      public void onClick(View view)  {
    	if (_pfview != null) {
         if (_currentNavigationMode == PFNavigationMode.TOUCH) {
	  	    _currentNavigationMode = PFNavigationMode.MOTION;
	     } else
	     {
		    _currentNavigationMode = PFNavigationMode.TOUCH;
	     }
		 _pfview.setNavigationMode(_currentNavigationMode);
       }
     }
   };    

   /**
    * The splash button starts the scene only once SceneReady's conditions hold; earlier taps do
    * nothing.
    */
   private View.OnClickListener splashListener = new View.OnClickListener() {
     public void onClick(View view) {
    	// if the data and video is ready then immediately launch and send message to control buttons 
    	if ( loaded && licensed ) {
    	   Intent intent = new Intent("SceneLoader");
      	   LocalBroadcastManager.getInstance(_thisActivity).sendBroadcast(intent);
    	}
      }
   };
    
   /**
    * Changes the button image and raises cancelDownload, which the download loop in downloadURL
    * reads between buffers.
    */
   private View.OnClickListener cancelDownloadListener  = new View.OnClickListener() {
          public void onClick(View view) {
        	  cancelDownloadButton.setBackgroundResource(R.drawable.canceldown);
        	  cancelDownload = true;
          }
    };
    
    /**
     * Sets up prefs and config, finds the views and attaches listeners; loading is left to onStart
     * and onResume.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        removeArray=new ArrayList<Integer>();
        // ThreeSixtyPrefs reads this activity's own preferences; BaseConfig is shared and made
        // only when no instance exists yet.
        ThreeSixtyPrefs.initInstance(thisActivity, thisActivity.getPreferences(MODE_PRIVATE));
        prefs=ThreeSixtyPrefs.getInstance();
        _baseConfig=BaseConfig.getInstance();
        if (_baseConfig==null) {
          BaseConfig.initInstance(thisActivity, thisActivity.getSharedPreferences("FENBEREX",MODE_PRIVATE));	
          _baseConfig=BaseConfig.getInstance();
        }
        // An untested device whose camera 0 has a 1080p camcorder profile is rated high quality
        // and marked tested, so no test is offered; otherwise hiQual stays false until
        // loadDataRunnable raises it.
        if (! prefs.Tested360) {
            hiQual=CamcorderProfile.hasProfile(0, CamcorderProfile.QUALITY_1080P );
            if (hiQual) {
            	prefs.setHiQual();
            	prefs.setTested360();
            }
        }
        
        // requestWindowFeature must come before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
		  WindowManager.LayoutParams.FLAG_FULLSCREEN, 
		  WindowManager.LayoutParams.FLAG_FULLSCREEN
		);

        setContentView(R.layout.fenberex360);

        // Landscape either way round, following the sensor.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

        _controls = (RelativeLayout) findViewById(R.id.controls);
        _splash = (Button) findViewById(R.id.splash);
        _frameContainer = (FrameLayout) findViewById(R.id.framecontainer);
        _frameContainer.setBackgroundColor(Color.BLACK);

        _playButton = (Button) findViewById(R.id.playbutton);
        _stopButton = (Button) findViewById(R.id.stopbutton);
        closeWebViewButton = (Button) findViewById(R.id.WebViewCloseButton);
        cancelDownloadButton = (Button) findViewById(R.id.cancel360Download);
        settingsButton = (Button) findViewById(R.id.settingsButton);
        
        _scrubber = (SeekBar) findViewById(R.id.scrubber);
        theProgressBar = (ProgressBar) findViewById(R.id.progressView360);
        progressSpinner = (ProgressBar) findViewById(R.id.progressSpinner);
        progressSpinner.setVisibility(View.VISIBLE);
        videoSpinner = (ProgressBar) findViewById(R.id.videoSpinner);
        videoSpinner.setVisibility(View.VISIBLE);
        
        progressViewText = (TextView) findViewById(R.id.progressView360Text);
        progressViewAssetText = (TextView) findViewById(R.id.progressViewDownloadText);
        startupTextView = (TextView) findViewById(R.id.readyToStart);

        _playButton.setOnClickListener(playListener);
        _stopButton.setOnClickListener(stopListener);   
        _splash.setOnClickListener(splashListener);
        cancelDownloadButton.setOnClickListener(cancelDownloadListener);
        closeWebViewButton.setOnClickListener(closeWebListener);
        settingsButton.setOnClickListener(showSettingsListener);
        
        // The scrubber stays disabled until the first PLAYING status enables it.
        _scrubber.setOnSeekBarChangeListener(this);
        _scrubber.setEnabled(false);
        _thisActivity=this;
        
        ViewFlip=(ViewFlipper) findViewById(R.id.viewFlipper);
        
        // Set up the WebView Layout for Launch Web
        WebViewLayout=(RelativeLayout) findViewById(R.id.WebScreenLayout);
        WebViewLayout.setVisibility(View.GONE);
        HelpCloseBarLayout=(RelativeLayout) findViewById(R.id.HelpCloseBar);
        HelpCloseBarLayout.setVisibility(View.GONE);
        FenberexWebView=(WebView) findViewById(R.id.FenberexWebView);
        FenberexWebView.setVisibility(View.GONE);
        FenberexWebViewLayout=(RelativeLayout) findViewById(R.id.FenberexWebViewLayout);
        FenberexWebViewLayout.setVisibility(View.GONE);
            		
        // Set up the layout and stuff for the download window
      	DownloadProgressLayout=(RelativeLayout) findViewById(R.id.downloadProgressLayout);
      	// The download panel starts hidden; downloadURL's loop advances downloadProgressBar by one
      	// step per buffer written.
      	DownloadProgressLayout.setVisibility(View.GONE);
      	downloadTextView = (TextView) findViewById(R.id.downloadProgressText);
      	downloadTextView.setTextColor(Color.parseColor("#00447b"));
      	downloadTextView.setVisibility(View.VISIBLE);
      	downloadTextView.setText(getString(R.string.connecting));
      	downloadProgressBar = (ProgressBar) findViewById(R.id.downloadProgressBar);
      	
      	downloadProgressBar.setVisibility(View.VISIBLE);	
 
        playbackView=(VideoView) findViewById(R.id.playbackView);    
      	// Clip completion undoes what LaunchLocalVideo set up and flips back to the 360 view;
      	// unlike Back, it does not restart the scene asset.
      	playbackView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {   
          	  playbackView.stopPlayback();
          	  playbackView.setZOrderOnTop(false);
         	  playbackView.setVisibility(View.GONE);
        	  playbackView.setKeepScreenOn(false);
        	  Log.d("playbackView", "Video Completed");
              ViewFlip.setInAnimation(thisActivity, R.anim.none);
              ViewFlip.setOutAnimation(thisActivity,R.anim.out_to_bottom);
			  ViewFlip.setDisplayedChild(ViewFlip360);
			  videoPlaying=false;
          }
      	});
      	
      	playbackView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				// The video spinner is hidden once a clip is prepared.
				videoSpinner.setVisibility(View.GONE);				
			}
      	});
    }
    
    @Override
    public void onStart() {
        // Each start rereads the scene name, overlay and channel id from the start intent and
        // shows the splash child.
        super.onStart();
        // Keeps the screen on while the activity is started; onStop clears the flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
       	Intent startIntent = getIntent();
       	SceneFile=startIntent.getStringExtra(SCENEFILE);
        OverlayFile=startIntent.getStringExtra(OVERLAY);
		// The channel id defaults to 0 when the intent has none; every log item carries it.
		channelId=startIntent.getIntExtra(CHANNELID, 0);
		ViewFlip.setDisplayedChild(ViewFlipSplash);
        startupTextView.setVisibility(View.VISIBLE);
		// The log Intent is reused for every hotspot event. Each handler replaces its
		// FenberexLogItem extra before starting the service.
		if (logService==null) {
		  logService = new Intent(thisActivity,FenberexLoggerService.class);
		}
    }
    
	@Override
	public void onResume() {
        // Returns from an external app, registers the receivers unless a main-movie download kept
        // them, then pauses an existing scene, shows the no-360 notice, or starts the load with
        // LoadData.
        super.onResume();
        if (inExternalBrowser) {
        	WebViewLayout.setVisibility(View.GONE);
        	Log.d("playbackView", "WebPage Completed");
            ViewFlip.setInAnimation(thisActivity, R.anim.none);
            ViewFlip.setOutAnimation(thisActivity,R.anim.out_to_bottom);
			ViewFlip.setDisplayedChild(ViewFlip360);
			inExternalBrowser=false;
		}
        // During a main-movie download onPause left the receivers registered, so they are not
        // registered a second time here.
        if (! downloadingMain ) {
          LocalBroadcastManager.getInstance(this).registerReceiver(SceneLoader, new IntentFilter("SceneLoader"));
          LocalBroadcastManager.getInstance(this).registerReceiver(SceneReady, new IntentFilter("SceneReady"));
          LocalBroadcastManager.getInstance(this).registerReceiver(ShowControls, new IntentFilter("ShowControls"));
          LocalBroadcastManager.getInstance(this).registerReceiver(LoadData, new IntentFilter("LoadData"));
          LocalBroadcastManager.getInstance(this).registerReceiver(hotSpotProgressReceiver, new IntentFilter("HotSpotProgress"));
          LocalBroadcastManager.getInstance(this).registerReceiver(DownloadVideo, new IntentFilter("DownloadVideo"));
          LocalBroadcastManager.getInstance(this).registerReceiver(LaunchLocalVideo, new IntentFilter("LaunchLocalVideo"));
          // One receiver takes three actions; the single unregisterReceiver call in onPause
          // removes it from all of them.
          LocalBroadcastManager.getInstance(this).registerReceiver(LaunchLocalVideo, new IntentFilter("LaunchVideoView"));
          LocalBroadcastManager.getInstance(this).registerReceiver(LaunchLocalVideo, new IntentFilter("LaunchWebVideoView"));
          LocalBroadcastManager.getInstance(this).registerReceiver(LaunchWebView, new IntentFilter("LaunchWebView"));
          LocalBroadcastManager.getInstance(this).registerReceiver(SceneGoToTime, new IntentFilter("SceneGoToTime"));
          LocalBroadcastManager.getInstance(this).registerReceiver(Inject360Image, new IntentFilter("Inject360Image"));
          LocalBroadcastManager.getInstance(this).registerReceiver(CloseScene, new IntentFilter("CloseScene"));
          LocalBroadcastManager.getInstance(this).registerReceiver(TestDevice, new IntentFilter("TestDevice"));
          LocalBroadcastManager.getInstance(this).registerReceiver(LoadVideo, new IntentFilter("LoadVideo"));
          
          // A playing scene is left alone and an existing asset is paused; no asset at all means a
          // fresh load, which follows every onStop since onStop drops the asset.
          if (CurrentScene == null || CurrentScene.asset == null || CurrentScene.asset.getStatus() != PFAssetStatus.PLAYING) {   	           	   
         	    if (CurrentScene != null && CurrentScene.asset != null) { 
         	    	CurrentScene.asset.pause();
         	    } else {
                    // A device tested and rated without 360 support gets a notice instead: Cancel
                    // leaves, and Test clears the ratings, sets high quality and reloads, which
                    // offers the test again.
                    if ( prefs.Tested360 && prefs.No360 ) {
        	            AlertDialog ad=new AlertDialog.Builder(thisActivity,AlertDialog.THEME_HOLO_DARK).create();
            		    ad.setIcon(R.drawable.icon);
            		    ad.setTitle(R.string.sceneNotLoadedTitle);  
            		    ad.setCancelable(false);
            		    ad.setMessage(getString(R.string.no360Support));
            		    ad.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.buttonCancel), 
        				  new DialogInterface.OnClickListener() {
                             public void onClick(DialogInterface dialog, int which) {
                                   dialog.dismiss();
 		  				           finish();
                             }
                          }
            		     );
                	   ad.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.buttonTest), 
        			     new DialogInterface.OnClickListener() {
                          public void onClick(DialogInterface dialog, int which) {
    					     prefs.Tested360=false;
    		       	         prefs.HiQual360=true;
    					     prefs.No360=false;
        					 dialog.dismiss();
        		  			 Intent intent = new Intent("LoadData");
   	                	     LocalBroadcastManager.getInstance(_thisActivity).sendBroadcast(intent);
                          }
                         }
        		       );
        		       ad.show();
                    } else {
	                    Intent intent = new Intent("LoadData");
  	                    LocalBroadcastManager.getInstance(_thisActivity).sendBroadcast(intent);
                    }
                }
           }
        }
    }
    
    @Override
    public void onStop() {
        // Drops the scene asset, hotspot widgets and PF view unless the user is in an external
        // app, so onResume's null-asset check starts a full reload.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (!inExternalBrowser && CurrentScene != null) {
           if (CurrentScene.asset != null) {
      	     if (CurrentScene != null && CurrentScene.asset != null) { 
      	    	CurrentScene.asset.stop();
      	     }
      	     CurrentScene.asset=null;
           }
            
           // Scene hotspots are removed from the view before both lists are cleared, so a reload
           // builds them again from nothing. The scene's list is replaced rather than emptied, so a
           // load still going through it runs on to its end.
           if (CurrentScene.fenberexHotSpots.size() > 0) {
        	      if (CurrentScene.hotSpots != null && CurrentScene.hotSpots.size() > 0) {
        	    	  for (PFHotspot phs : CurrentScene.hotSpots) {
        	    		  CurrentScene.view.removeHotspot(phs);
        	    	  }
        	    	  CurrentScene.hotSpots.clear(); 
        	      }
        	      CurrentScene.fenberexHotSpots=new ArrayList<FenberexHotSpot>();
        	      // the reloaded scene's hotspots are scheduled anew from its first tick
        	      if (currentHSs != null) {
        	    	  currentHSs.clear();
        	      }
        	      nextTimeEvent=0.0;
        	 }
            
        	// Removing the PF view returns the container to one child, so the next load adds a new
        	// view again.
        	if(CurrentScene.view != null) {     		  
        	    _frameContainer.removeView(CurrentScene.view.getView());
        	    CurrentScene.view=null;
        	}	
        }
        super.onStop();	
    }
    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the topmost layer first: the external-app return, then the in-app page, then
		// a local clip, each flipping back to the 360 view and resuming the scene; only with none
		// of these does Back finish. Every path returns false.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (inExternalBrowser) {
				  	Log.d("playbackView", "WebPage Completed");
				  	FenberexWebViewLayout.setVisibility(View.GONE);
				  	FenberexWebView.setVisibility(View.GONE);
	                ViewFlip.setInAnimation(thisActivity, R.anim.none);
	                ViewFlip.setOutAnimation(thisActivity,R.anim.out_to_bottom);
	          	    ViewFlip.setDisplayedChild(ViewFlip360);
	          	    inExternalBrowser=false;
	          	    CurrentScene.asset.play();
			        return false;
			}
	        // No video to see let's check web
	        if (WebViewLayout.getVisibility() == View.VISIBLE) {
	          WebViewLayout.setVisibility(View.GONE);
	          FenberexWebView.loadUrl("");
	          Log.d("playbackView", "WebPage Completed");
              ViewFlip.setInAnimation(thisActivity, R.anim.none);
              ViewFlip.setOutAnimation(thisActivity,R.anim.out_to_bottom);
			  ViewFlip.setDisplayedChild(ViewFlip360);
              CurrentScene.asset.play();
 		      return false;
	        }
	        // Not sure if we're playing back a movie
	        if ( videoPlaying ) {
		       	playbackView.stopPlayback();
		       	playbackView.setZOrderOnTop(false);
		       	playbackView.setVisibility(View.GONE);
		       	playbackView.setKeepScreenOn(false);
		       	Log.d("playbackView", "Video Completed");
	            ViewFlip.setInAnimation(thisActivity, R.anim.none);
	            ViewFlip.setOutAnimation(thisActivity,R.anim.out_to_bottom);
				ViewFlip.setDisplayedChild(ViewFlip360);
	            CurrentScene.asset.play();
				videoPlaying=false;
			    return false;
		    }
			finish();	
		} 
		if (keyCode == KeyEvent.KEYCODE_HOME) {
			finish();	
		}
		return false;
	}

    /**
     * Shows or hides the play, stop and scrubber controls, chooses motion navigation when a
     * gyroscope exists and touch otherwise, and starts the scene asset.
     */
    public void showControls(boolean bShow)
    {
	  int visibility = View.GONE;
	  if (bShow)
	  {
	    visibility = View.VISIBLE;
	  }
	  _playButton.setVisibility(visibility);
	  _stopButton.setVisibility(visibility);
	  _scrubber.setVisibility(visibility);
	  _controls.setVisibility(visibility);

		SensorManager mSensorManager= (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		
		// motion navigation needs a gyroscope
		if ( mSensorManager==null || (mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE)==null)) {
          CurrentScene.view.setNavigationMode(PFNavigationMode.TOUCH);
          thisActivity.runOnUiThread(new Runnable() {
      		public void run() {
		      Context context = getApplicationContext();
		      CharSequence text = "Motion not supported - use touch to navigate";
		      int duration = Toast.LENGTH_LONG;
		      Toast toast = Toast.makeText(context, text, duration);
		      toast.show();
          }});
		} else {
		  CurrentScene.view.setNavigationMode(PFNavigationMode.MOTION);
		}
		
	  // The scene asset starts playing here, and its PLAYING status then starts the timer.
	  CurrentScene.asset.play();
    } 

   @Override
   public void onStatusMessage(final PFAsset asset, PFAssetStatus status){ 
       boolean showAlert=false;
	 switch (status)
	 {
	   case LOADED:
		 Log.d("SimplePlayer", "Loaded");
		 break;
	   case PLAYING:
		 Log.d("SimplePlayer", "Playing");
		 _scrubber.setEnabled(true);
		 // The scrubber range is the duration cut to an int; progress uses the units of
		 // getPlaybackTime, which seeks feed back in.
		 _scrubber.setMax((int)asset.getDuration());
		 _playButton.setBackgroundResource(R.drawable.button360pause);
		   
		 // Any running timer is cancelled first, so a repeated PLAYING never leaves two timers
		 // ticking.
		 if (_scrubberMonitorTimer != null) {
            _scrubberMonitorTimer.cancel();
            _scrubberMonitorTimer.purge();
             _scrubberMonitorTimer = null;
          }
		 _scrubberMonitorTimer = new Timer();
		 TimerTask taskTimer = new TimerTask() {
              @Override
              public void run()
              {
              	if (_updateThumb) {
              	  _scrubber.setProgress((int)asset.getPlaybackTime());
                  if (! testMode)
                   updateHotSpots();
              	}
              }
		 };
		 // First tick at once, then every 33 ms, about 30 a second; the task runs on the Timer's
		 // own thread.
		 _scrubberMonitorTimer.schedule(taskTimer,0,33);
		 break;
	   case PAUSED:
		 Log.d("SimplePlayer", "Paused");
		 if (testMode) {
		   showAlert=true;
		   testMode=false;
		 }
		 if (_scrubberMonitorTimer != null) {
            _scrubberMonitorTimer.cancel();
            _scrubberMonitorTimer.purge();
             _scrubberMonitorTimer = null;
          }
		 _playButton.setBackgroundResource(R.drawable.button360play);
		 break;
	   case STOPPED:
		 Log.d("SimplePlayer", "Stopped");
		 if (testMode) {
		   showAlert=true;
		   testMode=false;
		 }
		 _playButton.setBackgroundResource(R.drawable.button360play);
		 if (_scrubberMonitorTimer != null) {
	        _scrubberMonitorTimer.cancel();
	        _scrubberMonitorTimer.purge();
	        _scrubberMonitorTimer = null;
		 }
		 // STOPPED also resets and disables the scrubber; PAUSED and COMPLETE keep its position.
		 _scrubber.setProgress(0);
		 _scrubber.setEnabled(false);
		 break;
	   case COMPLETE:
		 Log.d("SimplePlayer", "Complete");
		 if (testMode) {
		   showAlert=true;
		   testMode=false;
		 }
		 _playButton.setBackgroundResource(R.drawable.button360play);
		 if (_scrubberMonitorTimer != null) {
	        _scrubberMonitorTimer.cancel();
	        _scrubberMonitorTimer.purge();
	        _scrubberMonitorTimer = null;
		 }
		 break;
     case DOWNLOADED:
		    Log.d("SimplePlayer", "Downloaded to " + asset.getUrl());
		    break;
     case DOWNLOADCANCELLED:
		    Log.d("SimplePlayer", "Download cancelled");
		    break;
     case ERROR:
		    Log.d("SimplePlayer", "Error");
		    break;    
	 default:
		 break;
	 }
	 if (showAlert) {
		// Either get back to the user with the results or just tell me to keep 360 alive
		// if capable
    	 if (hiQual) {
   	        thisActivity.runOnUiThread(new Runnable() {
    	      public void run() {
  	               AlertDialog ad=new AlertDialog.Builder(thisActivity,AlertDialog.THEME_HOLO_DARK).create();
   		          ad.setIcon(R.drawable.icon);
   		          ad.setTitle(R.string.test360Hi);  
   		          ad.setCancelable(false);
   		          ad.setMessage(getString(R.string.test360HiMsg));
   		          ad.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.test360useHiQalButton), 
   			         new DialogInterface.OnClickListener() {
                         public void onClick(DialogInterface dialog, int which) {
   					        // Accepting stores the rating, brings back the splash child and
   					        // settings button, stops any scene asset and reloads the movie at that
   					        // quality through LoadVideo.
   					        prefs.setHiQual();
   		    		   	    prefs.setTested360();
   		    		   	    prefs.setNo360(false);
                            ViewFlip.setDisplayedChild(ViewFlipSplash);
            		   	    // Restore the settings button
                		    settingsButton.setVisibility(View.VISIBLE);
                		    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) _stopButton.getLayoutParams();
                		    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);  // reset the rule!!
                		    params.addRule(RelativeLayout.LEFT_OF, R.id.settingsButton); 
                		    _stopButton.setLayoutParams(params); //causes layout update
                		    
                		    // testMode was lowered before this dialog, so stopping the scene asset
                		    // here opens no second dialog.
                		    if (CurrentScene != null && CurrentScene.asset != null) {
            	              CurrentScene.asset.stop();
                		    }
            		        Intent intent = new Intent("LoadVideo");
                    		LocalBroadcastManager.getInstance(_thisActivity).sendBroadcast(intent);
                    		dialog.dismiss();
                        }
                    }
   		          );
		          ad.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.test360testLoQalButton), 
      			         new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
        			        // Trying low quality reruns TestDevice, which now plays the
        			        // low-resolution clip.
        			        hiQual=false;
       		           	    Intent intent = new Intent("TestDevice");
       		           	    LocalBroadcastManager.getInstance(_thisActivity).sendBroadcast(intent);
          		        	dialog.dismiss();

                            }
                         }
   		          );
 			      ad.show();
    	        }
    	     });
    	 } else {
     	    thisActivity.runOnUiThread(new Runnable() {
    	      public void run() {
		           AlertDialog ad=new AlertDialog.Builder(thisActivity,AlertDialog.THEME_HOLO_DARK).create();
		    	   ad.setIcon(R.drawable.icon);
		          ad.setTitle(R.string.test360Hi);  
		          ad.setCancelable(false);
		          ad.setMessage(getString(R.string.test360LoMsg));
		          ad.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.test360useLoQalButton), 
			         new DialogInterface.OnClickListener() {
                         public void onClick(DialogInterface dialog, int which) {
					        testMode=false;
					        prefs.setHiQual(false);
		    		   	    prefs.setTested360();
		    		   	    prefs.setNo360(false);
	        		   	    ViewFlip.setDisplayedChild(ViewFlipSplash);
        		   	        // Restore the settings button
                		    settingsButton.setVisibility(View.VISIBLE);
                		    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) _stopButton.getLayoutParams();
                		    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);  // reset the rule!!
                		    params.addRule(RelativeLayout.LEFT_OF, R.id.settingsButton); 
         		   	        _stopButton.setLayoutParams(params); //causes layout update
                		    if (CurrentScene != null && CurrentScene.asset != null) {
           	                  CurrentScene.asset.stop();
                		    }
                		    
      		        	    Intent intent = new Intent("LoadVideo");
                    		LocalBroadcastManager.getInstance(_thisActivity).sendBroadcast(intent);
           		        	dialog.dismiss();
  		                }
                  }
		         );
		         ad.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.buttonExit), 
		        	 new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int which) {
                    	      // Exit records that the device has no 360 support, which the notice
                    	      // in onResume depends on.
                    	      prefs.setNo360();
	                    	  finish();
  		    		   	      dialog.dismiss();
                       }
                   });
		           ad.show();
    	        }
    	     });
  	  	 }
      }
    }


    /**
     * Rebuilds the hotspot schedule after a seek to currTime: hides hotspots shown so far, refills
     * currentHSs with every hotspot whose out time is later than currTime, and sets the next event
     * to the earliest in or out time among them. With A (in 5, out 10) and B (in 12, out 20) and a
     * seek to 11, only B is kept and the next event is its in at 12, index 1.
     */
    private synchronized void rebuildCurrentHS(int currTime) {
  	  // Timer ticks wait for the lock while the current list is emptied and refilled; the flag
  	  // is set for that time as well.
  	  rebuildInProgress=true;
  	  if (currentHSs != null && currentHSs.size() > 0) {
  		for (FenberexHotSpot chs : currentHSs) {
            if (chs.visible) {
            	chs.hide();
      	    	thisActivity.CurrentScene.updateFenberexHotSpot(chs);
            }
  		}
  		currentHSs.clear();
  	  }
  	  
      int seconds = currTime;
      // The minimum searches start above any time, so the earliest in and out are found; with
      // no hotspot left, no event comes.
      int earliestIn = 0;
      float earliestInTime = Float.MAX_VALUE;
      int earliestOut = 0;
      float earliestOutTime = Float.MAX_VALUE;
      int loopPos=0;
      nextTimeEvent = Float.MAX_VALUE;
      for (FenberexHotSpot ths : CurrentScene.fenberexHotSpots) {
            // rebuild to next: every hotspot not yet out, those in their window at the new time too
            if (ths.outTime > seconds) {                   	
              currentHSs.add(ths);
              if (ths.inTime < earliestInTime) {
            	earliestInTime = ths.inTime;
            	earliestIn=loopPos;
              }
              if (ths.inTime < nextTimeEvent) {
                nextTimeEvent=ths.inTime;
                nextIsIn=true;
              }
              if (ths.outTime < earliestOutTime) {
                earliestOutTime=ths.outTime;
                earliestOut=loopPos;
              }
              if (ths.outTime < nextTimeEvent) {
                nextTimeEvent=ths.outTime;
                nextIsIn=false;
              }
            }
          loopPos++;
        }
      
        // These indexes count positions in fenberexHotSpots (loopPos), not in currentHSs.
        nextTimeInLoc=earliestIn;
        nextTimeOutLoc=earliestOut;
      	rebuildInProgress=false;
      	// -1 lets the next in event run even when it is the one at index 0.
      	lastProcessed=-1;
    }
    
    /**
     * One scheduler tick: seeds the schedule on the first tick, applies at most one in or out
     * event whose time has passed, then updates every tracked hotspot, ending those past their out
     * time and dropping them from currentHSs.
     */
    private synchronized void updateHotSpots() {

      float seconds = 0;
      int loopPos=0;
 	  // This runs on the scrubber Timer thread, not the UI thread. It holds the activity's lock, as
 	  // rebuildCurrentHS does on the UI thread, so a tick never overlaps a seek rebuild or a
 	  // previous tick, and nothing is scheduled while the asset is not playing.
 	  if (! rebuildInProgress &&  ! updateInProgress  && CurrentScene.asset.getStatus() == PFAssetStatus.PLAYING) {
          seconds = CurrentScene.asset.getPlaybackTime();

          updateInProgress=true;
            
          // With a 0.0 schedule the first scene hotspot's in time becomes the first event; an in
          // time of 5 means nothing happens until playback passes 5. An empty hotspot list leaves
          // the schedule at 0.0 and currentHSs null, so the rest of the tick does nothing.
          if (nextTimeEvent == 0.0) {
        	FenberexHotSpot currHS=thisActivity.CurrentScene.fenberexHotSpots.isEmpty() ? null : thisActivity.CurrentScene.fenberexHotSpots.get(0);
        	if (currHS!=null) {
  			  if ( currentHSs == null ) {
    	        currentHSs=new ArrayList<FenberexHotSpot>();
  			  }
              lastProcessed=-1;
              nextTimeInLoc=0;
              nextTimeEvent = currHS.inTime;
              nextIsIn=true;
              nextTimeInLoc=0;
              nextTimeOutLoc=0;
        	}
          }
          
          // An event fires on the first tick after playback passes its time, so up to one 33 ms
          // tick late; lastProcessed keeps an in event at the same index from firing twice.
          if ( nextTimeEvent > 0.0 && seconds > nextTimeEvent && lastProcessed != nextTimeInLoc) {
           if (nextIsIn) {
             FenberexHotSpot currHS=CurrentScene.fenberexHotSpots.get(nextTimeInLoc);
             currentHSs.add(CurrentScene.fenberexHotSpots.get(nextTimeInLoc));
             Log.d("updateHotSpots","ADDING:"+currHS.toString());
             lastProcessed=nextTimeInLoc;
             // After the last hotspot's in event the index stays put and nextTimeEvent keeps its
             // old value, so lastProcessed blocks any further in events.
             if (nextTimeInLoc < CurrentScene.fenberexHotSpots.size()-1) {
               nextTimeInLoc++;
               FenberexHotSpot nextInHS=CurrentScene.fenberexHotSpots.get(nextTimeInLoc);
               Log.d("NEXT IN",nextInHS.toString());
               nextTimeEvent=nextInHS.inTime;
               findNextTime=true;
             }
           } else {
             FenberexHotSpot currHS=CurrentScene.fenberexHotSpots.get(nextTimeOutLoc);
             Log.d("updateHotSpots","NEXT OUT:"+currHS.toString());
             currHS.end();
      	     thisActivity.CurrentScene.updateFenberexHotSpot(currHS);
             currentHSs.remove(currHS);
             // nextTimeOutLoc is a scene-list index: the hotspot itself leaves the current list,
             // and the next event is the next in again, lowered below to any earlier out.
             nextTimeEvent=CurrentScene.fenberexHotSpots.get(nextTimeInLoc).inTime;
             nextIsIn=true;
             findNextTime=true;
           }
          }
          
          if (currentHSs != null && currentHSs.size() > 0) {
            loopPos=0;
            for (FenberexHotSpot ths : currentHSs) {
              // A hotspot at or past its out time is ended and its position noted; the others are
              // updated to the current time and passed on while visible.
              if (ths.outTime <= seconds) {
                ths.end();
       	        CurrentScene.updateFenberexHotSpot(ths);
                Log.d("updateHotSpots","REMOVE:"+ths.toString());
                removeArray.add(loopPos);
              } else {
                if ( findNextTime) {
                  // Look for the next in
                  if (ths.inTime < nextTimeEvent)
                  {
                  	nextTimeEvent=ths.inTime;
                  	nextIsIn=true;
                  }
                  if (ths.outTime < nextTimeEvent) {
                  	nextTimeEvent=ths.outTime;
                  	nextIsIn=false;
                  }
                }
                ths.update(seconds);
                if (ths.visible) {
          	      CurrentScene.updateFenberexHotSpot(ths);
                }
              }
              loopPos++;
            }
          }
          if ( findNextTime ) {
            findNextTime=false;
          }
          if (removeArray.size() > 0) {
      		int removeDecrement=0;
      		for (Integer pos : removeArray) {
              // Positions were noted in ascending order and each removal shifts later items down
              // one, so the offset grows by one each time: noted positions 1 and 3 remove index 1,
              // then index 3-1 = 2.
              int arrayPos=pos-removeDecrement;
              removeDecrement++;
              currentHSs.remove(arrayPos);
              Log.d("updateHotSpots","REMOVED:"+arrayPos);
            }
      	    removeArray.clear();
          }
          updateInProgress=false;
 	  }
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.fenberex360, menu);
		return true;
	}
	
	 @Override
	 public void onPause() {
         // Pauses a playing scene and unregisters the receivers, except during a main-movie
         // download, when both are skipped so the download's SETASSET, SceneReady or
         // DOWNLOADFAILED broadcasts still arrive.
         super.onPause();
         if (! downloadingMain ) {
          if (CurrentScene != null && CurrentScene.asset != null) {
         	if (CurrentScene.asset.getStatus() == PFAssetStatus.PLAYING) { 
    	       CurrentScene.asset.pause();
         	}
          }
          LocalBroadcastManager.getInstance(this).unregisterReceiver(SceneLoader);
          LocalBroadcastManager.getInstance(this).unregisterReceiver(SceneReady);
          LocalBroadcastManager.getInstance(this).unregisterReceiver(ShowControls);
          LocalBroadcastManager.getInstance(this).unregisterReceiver(LoadData);
          LocalBroadcastManager.getInstance(this).unregisterReceiver(hotSpotProgressReceiver);
          LocalBroadcastManager.getInstance(this).unregisterReceiver(DownloadVideo);
          LocalBroadcastManager.getInstance(this).unregisterReceiver(LaunchLocalVideo);
          LocalBroadcastManager.getInstance(this).unregisterReceiver(LaunchWebView);
          LocalBroadcastManager.getInstance(this).unregisterReceiver(SceneGoToTime);
          LocalBroadcastManager.getInstance(this).unregisterReceiver(Inject360Image);
          LocalBroadcastManager.getInstance(this).unregisterReceiver(CloseScene);
          // onResume registers these two again, so they go too (a left player must not run tests)
          LocalBroadcastManager.getInstance(this).unregisterReceiver(TestDevice);
          LocalBroadcastManager.getInstance(this).unregisterReceiver(LoadVideo);
         }
	 }
	   
	  @Override
	  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser){
	  }

	  @Override
	  public void onStartTrackingTouch(SeekBar seekBar){
		// Dragging keeps the timer from moving the thumb or running hotspot ticks until the drag
		// ends.
		_updateThumb = false;
	  }
 
	  @Override
	  public void onStopTrackingTouch(SeekBar seekBar){
		// On release the asset seeks to the thumb position and the hotspot schedule is rebuilt for
		// that time before ticks resume.
		CurrentScene.asset.setPLaybackTime(seekBar.getProgress());
        rebuildCurrentHS(seekBar.getProgress());
		_updateThumb = true;
	  }
	  	  
	  /**
	   * Downloads urlToPlayStr into the external cache directory on a new thread and, unless
	   * cancelled, opens the file with an ACTION_VIEW intent typed by MimeAction. A file already
	   * there with the server's length is reused; a reply other than 200, too little space or any
	   * exception ends in a dialog.
	   */
	  private void downloadURL(Intent intentToStart) {
		    class OneShotTask implements Runnable {
		    	Intent startIntent=null;
		    	
			    OneShotTask(Intent intent) {
			    	startIntent=intent;
			    }
			    
			    public void run() {
		    	     thisActivity.cancelDownload=false;

                     try {
                        // The stored string is URL-decoded before parsing; a parse failure clears
                        // both urlToPlay and urlToPlayStr and skips the download with only a log
                        // line.
                        thisActivity.urlToPlay=new URL(URLDecoder.decode(urlToPlayStr,"UTF-8"));
                     } catch (Exception e){
                    	 Log.d("FenberexXMLHandle","Exception creating the Tracking File Image CDN URL :"+e.getMessage());
                    	 thisActivity.urlToPlay=null;
                    	 urlToPlayStr="";
                     }
                     
			         if (thisActivity.urlToPlay != null ) {
			         	Log.d("downloadURL","Starting Download");
			         	HttpURLConnection connection=null;
			         	try {
			         	  Log.d("downloadURL","Download File URL: "+thisActivity.urlToPlay.getFile());
			         	  Log.d("downloadURL","Download FULL URL: "+thisActivity.urlToPlay.toString());
			              File path = thisActivity.getExternalCacheDir();
			         	  Log.d("downloadURL","Download EXT to: "+path);

			              // The cache directory is created when missing; a plain file in its place
			              // is deleted and replaced by the directory.
			              if (!path.exists()) {
			                  path.mkdirs();
			              } else if (!path.isDirectory()) {
			                  // We first delete the file and then we create the full directory path
			                  path.delete();
			                  path.mkdirs();
			              }

			              // The name is the decoded URL's last path segment: a URL ending in
			              // /files/Guide%20A.pdf gives the name Guide A.pdf.
			              String fileName=URLDecoder.decode(thisActivity.urlToPlay.toString(),"UTF-8");
	     			      MimeAction ma=new MimeAction(fileName);
			              fileName=fileName.substring(fileName.lastIndexOf('/')+1,fileName.length());

	      	              File fileToGet=new File(path,fileName);
	      	              // The canonical parent must be the cache directory itself, so a name
	      	              // such as .. that resolves outside it raises an IOException and ends in
	      	              // the downloadFault dialog.
	      	              File fileToGetParent=fileToGet.getCanonicalFile().getParentFile();
	      	              if (fileToGetParent == null || !fileToGetParent.equals(path.getCanonicalFile())) {
	      	                  throw new IOException("Invalid download file name: "+fileName);
	      	              }
			              Log.d("downloadURL","Download File to: "+fileToGet.getAbsolutePath());
				          boolean download=true;
				          connection=(HttpURLConnection)thisActivity.urlToPlay.openConnection();
				          connection.setRequestMethod("GET");
				          connection.connect();
		
				          int status=connection.getResponseCode();
		      	          Log.d("downloadURL","Connection Status :"+status);
		      	          // Any status other than 200 shows the not-live dialog with the URL's
		      	          // path and downloads nothing.
		      	          if (status !=HttpURLConnection.HTTP_OK) {
		      	            	 // cannot find on server to download notification 
				      	         thisActivity.runOnUiThread(new Runnable() {
						  	       public void run() {
		  	            	          AlertDialog ad=new AlertDialog.Builder(thisActivity,AlertDialog.THEME_HOLO_DARK).create();
		  	    		              ad.setIcon(R.drawable.icon);
		  	    		              ad.setTitle(R.string.urlNotLiveTitle);  
		  	    		              ad.setCancelable(false);
		  	    		              ad.setMessage(getString(R.string.urlNotLive)+thisActivity.urlToPlay.getFile());
		  	    		              ad.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
		  	    		                new DialogInterface.OnClickListener() {
		  	 	 	   			          public void onClick(DialogInterface dialog, int which) {
		  	    					        dialog.dismiss();
		  	 	 	   			          }
		  	    		                }
		  	    		              );
		  	    		              ad.show();
		  	            	       }
	  	                         });
		      	          } else {
				   		         long lengthOfFile = connection.getContentLength();
				   		         if (fileToGet.exists()) {
					   		         // does the size of my existing file equal the size of the file I have
				   		        	 Log.d("DownloadURL","File Length :"+fileToGet.length());
				   		        	 Log.d("DownloadURL","Length to DL:"+lengthOfFile);
				   		        	 
				   		         	// A content length of -1, meaning unknown, never equals an
				   		         	// existing file's length, so such a file is fetched again.
				   		         	if (lengthOfFile != fileToGet.length()) {
				   		         		// size differs, so discard the existing file
				   		         		fileToGet.delete();
				   		         	} else { 
				   		         		download=false;
				   		         	}
				   		         }
				   		         // Free space is compared with the reported length; the cancel
				   		         // flag raised here also keeps the file from being opened
				   		         // afterwards.
				   		         if (path.getFreeSpace() < lengthOfFile) {
				   		            // Not enough disk space for the file	
				   		          	thisActivity.cancelDownload=true;
				   		         	download=false;
				             	    thisActivity.runOnUiThread(new Runnable() {
							  	      public void run() {
			  	            	         AlertDialog ad=new AlertDialog.Builder(thisActivity,AlertDialog.THEME_HOLO_DARK).create();
			  	    		             ad.setIcon(R.drawable.icon);
			  	    		             ad.setTitle(R.string.noSpaceTitle);  
			  	    		             ad.setCancelable(false);
			  	    		             ad.setMessage(getString(R.string.noSpace));
			  	    		             ad.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
			  	    		                new DialogInterface.OnClickListener() {
			  	 	 	   			           public void onClick(DialogInterface dialog, int which) {
			  	    					        dialog.dismiss();
			  	 	 	   			           }
			  	    		                }
			  	    		             );
			  	    		             ad.show();
			  	            	      }
		  	                         });
				   		         }
				   		         if (download) {
					                 // Build a download message string
					    	        // both streams are closed on every path, failures included
					    	        try (BufferedOutputStream gotFile = new BufferedOutputStream(new FileOutputStream(fileToGet));
					    	             InputStream in = connection.getInputStream()) {
					                byte[] buffer = new byte[1024];
					                int bytesRead = 0;
					                // size in kilobytes, also the number of buffer reads
					                int loops=(int)(lengthOfFile/1024);
					                String sizeStr;
					                // loops is in kilobytes, so each tier divides by 1024 once
					                // more: 5,242,880 bytes gives 5120, which is above 1024, and
					                // 5120/1024 = 5 shows as 5.0Mb). The closing parenthesis pairs
					                // with the (Size: in the message.
					                if (loops > 1024*1024*1024) {
					                    sizeStr=String.format("%.1f",(float)(loops/(1024*1024*1024)))+"Tb)";		
					                } else if (loops > 1024*1024) {
					                    sizeStr=String.format("%.1f",(float)(loops/(1024*1024)))+"Gb)";		
					                } else if (loops > 1024) {
					                    sizeStr=String.format("%.1f",(float)(loops/(1024)))+"Mb)";		
					                } else {
					                	sizeStr=loops+"Kb)";
					                }
					                
					                // The DOWNLOADMESSAGE broadcast goes to the
					                // ProgressBarReciever action with the message text and COUNT
					                // set to loops.
					                Intent loadingIntent = new Intent("ProgressBarReciever");
					          	    loadingIntent.putExtra("PROGRESSBAR", "DOWNLOADMESSAGE");
					          	    loadingIntent.putExtra("MESSAGESTR", getString(R.string.downloadingPrefix)+": "+fileName+" (Size:"+sizeStr);
					          	    loadingIntent.putExtra("COUNT", loops);
					          	    LocalBroadcastManager.getInstance(thisActivity).sendBroadcast(loadingIntent);  
	 
					                // Each buffer is written and flushed, and the download bar
					                // steps by one from the UI thread; a raised cancelDownload
					                // stops the loop before the next write.
					                while ((bytesRead = in.read(buffer)) > 0) {
					              	  if (thisActivity.cancelDownload) {
					              	 	  break;
					              	  }
					                  gotFile.write(buffer, 0, bytesRead);
					                  gotFile.flush();
        			    	          thisActivity.runOnUiThread(new Runnable() {
            		                      public void run() {
  					            		  downloadProgressBar.incrementProgressBy(1);
            		                        }
			    	                   });
					                }
					                gotFile.flush();
					                gotFile.close();
					    	        }
				   		         }
				      	         // The file opens only when nothing cancelled the download and a
				      	         // start intent was given; a new ACTION_VIEW intent with the file
				      	         // URI and MimeAction's type is built for it.
				      	         if (! thisActivity.cancelDownload && startIntent != null) {
				      	        	 // launch external activity
			      	        		 Log.d("downloadURL","URI:"+Uri.fromFile(fileToGet)+":");
				         		     Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(fileToGet));
					         	     myIntent.setDataAndType(Uri.fromFile(fileToGet),ma.mimeType);
					         	     startActivity(myIntent);
				      	         }
		      	          }
			         	} catch (Exception e) {
				              // Any failure on the way, including the name check and network
				              // errors, shows the downloadFault dialog.
				              Log.d("FenberexAssetManager",e.getMessage());
				              thisActivity.runOnUiThread(new Runnable() {
				            	  public void run() {
		  	            	         AlertDialog ad=new AlertDialog.Builder(thisActivity,AlertDialog.THEME_HOLO_DARK).create();
		  	    		             ad.setIcon(R.drawable.icon);
		  	    		             ad.setTitle(R.string.downloadFaultTitle);  
		  	    		             ad.setCancelable(false);
		  	    		             ad.setMessage(getString(R.string.downloadFault));
		  	    		             
		  	    		             ad.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
		  	    		                new DialogInterface.OnClickListener() {
		  	 	 	   			          public void onClick(DialogInterface dialog, int which) {
		  	    					        dialog.dismiss();
		  	 	 	   			          }
		  	    		                }
		  	    		             );
		  	    		             ad.show();
		  	            	      }
	  	                        });
			         	} finally {
	  				          // Once the URL has parsed, this runs on every path, success or
	  				          // failure: the connection is closed and DOWNLOADHIDE is sent.
	  				          if (connection != null) {
	  				        	  connection.disconnect();
	  				          }
	  				          Intent loadingIntent = new Intent("ProgressBarReciever");
					          loadingIntent.putExtra("PROGRESSBAR", "DOWNLOADHIDE");
					          LocalBroadcastManager.getInstance(thisActivity).sendBroadcast(loadingIntent);  
			         	}
			         }
			    }
		   };
		   Thread t = new Thread(new OneShotTask(intentToStart));
		   t.start();
	  }
	  
	  private void downloadURLThenStart(Intent intent) {
		  // Passes the start intent through, so downloadURL opens the fetched file when it is
		  // done.
		  downloadURL(intent);
	  }
}

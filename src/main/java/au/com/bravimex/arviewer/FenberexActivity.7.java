package au.com.bravimex.arviewer;

import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Parcelable;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;
import android.widget.ViewFlipper;
import com.fenberex.viewer.ARViewActivity;
import com.fenberex.viewer.BaseConfig;
import com.fenberex.viewer.ThreeSixtyPlayerActivity;
import com.fenberex.viewer.Fenberex;
import com.fenberex.viewer.FenberexLogItem;
import java.io.File;

public class FenberexActivity extends ARViewActivity {

	private Animation			fadeOut;
	private TextView			autoFocusMsg;
	private TextView			offlineMsg;
	private ImageView QRCodeUIView;	
	private RelativeLayout ButtonBarLayout;
	private boolean cancelDownload = true;
	private boolean videoPlaying = false;
	
	/**
	 * Lets the anonymous listeners below refer to the activity, where this would mean the
	 * listener.
	 */
	final FenberexActivity thisActivity = this;
	private String loadingMovie = null;
	private String moviePlane = null;
	private String imagePlane = null;
	private String loadingImage = null;

	private ProgressBar videoPrepSpinner;
	private ViewFlipper ViewFlip;
	
	private Button helpButton, offlineModeButton;
	private RelativeLayout WebViewLayout; 
	private RelativeLayout HelpCloseBarLayout; 
	private RelativeLayout FenberexWebViewLayout;
	private WebView FenberexWebView;
	private Button qrCodeButton;
	private Button channelButton;
	private TextView channelDisplayTitle;
	private ImageView channelImageSelect;
	private TextView channelNameTextView;
	
	private boolean qrcodeOn = false;
	private boolean channelModeOn = false;
	
	private boolean qrcodeOnWhileHelpOn = false;
	
	private VideoView playbackView;
	private MediaController mediaController;
	
	/**
	 * Static, so the same config is shared by every instance of this activity.
	 */
	private static BaseConfig _baseConfig;
	private TextView offlineInstructionsText;	
	private File assetFolder;
	private Button cancelDownloadButton;
	private Intent logService;
	
	private ListView PreviewList;
	private Button previewListButton;
	private RelativeLayout MoviePreviewLayout;
	private RelativeLayout LoadingScreenLayout;
	private Button helpCloseButton;

	/**
	 * Looks up the views and attaches all button, list and video listeners. It must run after the
	 * layout is set, because every lookup goes through findViewById.
	 */
	private void createViews(){
		ButtonBarLayout = (RelativeLayout)findViewById(R.id.ButtonBar);
		
		ViewFlip = (ViewFlipper)findViewById(R.id.flipperLayout);
		autoFocusMsg = (TextView) findViewById(R.id.focusMessage);
		offlineMsg = (TextView) findViewById(R.id.offlineMessage);
		
		videoPrepSpinner = (ProgressBar)findViewById(R.id.videoPrepSpinner);
		videoPrepSpinner.setVisibility(View.INVISIBLE);
		
		((TextView) findViewById(R.id.screenSizeText)).setVisibility(View.GONE);

		fadeOut = AnimationUtils.loadAnimation(thisActivity, R.anim.fade_out);
		// When the fade ends, both the focus and offline messages are removed from layout.
		fadeOut.setAnimationListener(new Animation.AnimationListener()
		{
			public void onAnimationEnd(Animation animation)
			{
				autoFocusMsg.setVisibility(View.GONE);
				offlineMsg.setVisibility(View.GONE);
			}

			public void onAnimationRepeat(Animation animation)
			{
			}

			public void onAnimationStart(Animation animation)
			{
			}
		});

		// QR Code Button
		qrCodeButton = (Button) findViewById(R.id.qrCodeBtn);
		qrCodeButton.setOnClickListener(new View.OnClickListener()
		{	
			@Override
			public void onClick(View v)
			{
				// Taps are ignored while the loading screen is visible. The same guard is used by
				// the help, settings and preview buttons.
				if(LoadingScreenLayout.getVisibility() != View.VISIBLE) 
				{
					// QR mode and channel mode are exclusive, so the other mode is turned off
					// before toggling.
					if(channelModeOn)
					{
						turnChannelModeOff();
					}
					toggleQrCode();
					mGUIView.postInvalidate();
					mUnifeyeSurfaceView.postInvalidate();
				}
			}
		});
		qrCodeButton.setVisibility(View.VISIBLE);

		//Channel Name
		channelDisplayTitle = (TextView)findViewById(R.id.channelDisplayTitle);
		
		channelImageSelect = (ImageView)findViewById(R.id.channelSelect);
		
		// Channel Button
		channelButton = (Button) findViewById(R.id.channelBtn);
		channelButton.setVisibility(View.VISIBLE);
		channelButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(LoadingScreenLayout.getVisibility() != View.VISIBLE) 
				{
					if(qrcodeOn)
					{
						turnQrCodeOff();
					}
					toggleChannelMode();
				}
			}
		});
		
		//Channel Button Inner Layout Button Select
		final Button channelButtonSelector = (Button)findViewById(R.id.channelButtonSelector);
		channelButtonSelector.setOnClickListener(new View.OnClickListener() {
        	@Override
			public void onClick(View v) {
        		turnChannelModeOff();
           		FenberexMetaioApplicationTemplate._globalChannelList.setDisplayToCurrent();
 
            	// Reload only when the committed channel differs from the last loaded one.
            	// LastChannel is updated before the load, so a second press on the same channel
            	// does nothing.
            	if( FenberexMetaioApplicationTemplate._globalChannelList.LastChannel != FenberexMetaioApplicationTemplate._globalChannelList.CurrentChannel)
            	{
            		FenberexMetaioApplicationTemplate._globalChannelList.LastChannel = FenberexMetaioApplicationTemplate._globalChannelList.CurrentChannel;
            	
            		//Load the new currentChannel
	    	    	runChannelLoad();
        			channelDisplayTitle.setText(FenberexMetaioApplicationTemplate._globalChannelList.Channels.get(FenberexMetaioApplicationTemplate._globalChannelList.CurrentChannel).channelTitle);
	    	    	// This view may be absent, so it is null-checked every time it is used.
	    	    	if(channelNameTextView != null)
	    	    	{
	    	    		channelNameTextView.setText(FenberexMetaioApplicationTemplate._globalChannelList.Channels.get(FenberexMetaioApplicationTemplate._globalChannelList.CurrentChannel).channelName);
	    	    	}
            	}
			}});
		
		//Channel Button Inner Layout Image Select
		final ImageView channelButtonSelect = (ImageView)findViewById(R.id.channelSelect);
		// The channel image commits the selection exactly as the select button does, so both
		// handlers must change together.
		channelButtonSelect.setOnClickListener(new View.OnClickListener() {
			
			
        	@Override
			public void onClick(View v) {

        		turnChannelModeOff();

           		FenberexMetaioApplicationTemplate._globalChannelList.setDisplayToCurrent();
 
            	if( FenberexMetaioApplicationTemplate._globalChannelList.LastChannel != FenberexMetaioApplicationTemplate._globalChannelList.CurrentChannel)
            	{
            		FenberexMetaioApplicationTemplate._globalChannelList.LastChannel = FenberexMetaioApplicationTemplate._globalChannelList.CurrentChannel;
            	
            		//Load the new currentChannel
	    	    	runChannelLoad();
        			channelDisplayTitle.setText(FenberexMetaioApplicationTemplate._globalChannelList.Channels.get(FenberexMetaioApplicationTemplate._globalChannelList.CurrentChannel).channelTitle);
	    	    	if(channelNameTextView != null)
	    	    	{
	    	    		channelNameTextView.setText(FenberexMetaioApplicationTemplate._globalChannelList.Channels.get(FenberexMetaioApplicationTemplate._globalChannelList.CurrentChannel).channelName);
	    	    	}
	    	    	
            	}	
	    	}
		});
		
		
		final Button channelButtonPrevious = (Button)findViewById(R.id.channelPrevious);
		// Previous and next move only DisplayChannel, the one being browsed. CurrentChannel
		// changes only through the select handlers, for example a channelImage of "a.png" under an
		// assetFolder of "/x/assets" shows "/x/assets/a.png".
		channelButtonPrevious.setOnClickListener(new View.OnClickListener() {
        	@Override
			public void onClick(View v) {
        		
        		
        		//move to previous item in list 
        		FenberexMetaioApplicationTemplate._globalChannelList.displayPrev();
        		
        		//set the image for display to channel
        		channelButtonSelect.setImageURI(Uri.parse(assetFolder.getAbsolutePath() + "/" + FenberexMetaioApplicationTemplate._globalChannelList.Channels.get(FenberexMetaioApplicationTemplate._globalChannelList.DisplayChannel).channelImage));
        		
	    	}
		});
		
		
		final Button channelButtonNext = (Button)findViewById(R.id.channelNext);
		channelButtonNext.setOnClickListener(new View.OnClickListener() {
        	@Override
			public void onClick(View v) {
        		//move to next item in list 
        		FenberexMetaioApplicationTemplate._globalChannelList.displayNext();
        		
        		//set the image for display to channel
        		channelButtonSelect.setImageURI(Uri.parse(assetFolder.getAbsolutePath() + "/" + FenberexMetaioApplicationTemplate._globalChannelList.Channels.get(FenberexMetaioApplicationTemplate._globalChannelList.DisplayChannel).channelImage));
        		
	    	}
		});

		
    	
		
		channelNameTextView = (TextView)findViewById(R.string.channelNameText);
    	if(channelNameTextView != null)
    	{
    		channelNameTextView.setText(R.string.experienceTitle);
    	}

    	helpButton = (Button) findViewById(R.id.helpButton);
		helpButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				if(LoadingScreenLayout.getVisibility() != View.VISIBLE) 
				{
					// QR mode is remembered so that closing help or settings can turn it back on.
					if(qrcodeOn)
					{
						turnQrCodeOff();
						qrcodeOnWhileHelpOn = true;
					}
					// Keeps the AR surface region transparent under the flipper so the camera view
					// still shows through.
					ViewFlip.getParent().requestTransparentRegion(mUnifeyeSurfaceView);  //transparency
					// Movie textures are paused while an overlay covers the AR view.
					mMobileSDK.pauseAllMovieTextures();
					if (Configuration.FEATURE_OFFLINE_MODE_ALT) {
						offlineModeButton.setBackgroundResource(R.drawable.roundedcorneroffline);
						offlineInstructionsText.setVisibility(View.GONE);
					} else {
						if (_baseConfig.OfflineMode) {
							offlineModeButton.setBackgroundResource(R.drawable.roundedcornerselected);
						} else {
							offlineModeButton.setBackgroundResource(R.drawable.roundedcorneroffline);
						}
						offlineInstructionsText.setVisibility(View.INVISIBLE);
					}
					// The settings screen starts with the pending offline state equal to the
					// current one, so closing it without pressing the offline button changes
					// nothing.
					_baseConfig.offlineModePending = _baseConfig.OfflineMode;
					ViewFlip.setInAnimation(thisActivity, R.anim.in_from_bottom);
					ViewFlip.setOutAnimation(thisActivity, R.anim.none);
					// Flipper children used here are 0 main, 1 help web page, 2 settings and 3
					// video playback.
					ViewFlip.setDisplayedChild(2);
				}
			}
		});
		
		helpCloseButton = (Button)findViewById(R.id.HelpCloseBtn);
		helpCloseButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// When the trigger view's type is 2, the QR overlay is shown again on return.
				if(FenberexMetaioApplicationTemplate._globalTriggerView.type == 2)
				{
					QRCodeUIView.setVisibility(View.VISIBLE);
				}
				if(qrcodeOnWhileHelpOn)
				{
					turnQrCodeOn();
					qrcodeOnWhileHelpOn = false;
				}
				// Undoes the tracking freeze set when a preview item was picked.
				mMobileSDK.setFreezeTracking(false);
				WebViewLayout.postInvalidate();
				HelpCloseBarLayout.postInvalidate();
				FenberexWebViewLayout.postInvalidate();
				FenberexWebView.postInvalidate();
				ButtonBarLayout.requestFocus();
				ButtonBarLayout.postInvalidate();
				ViewFlip.setInAnimation(thisActivity, R.anim.none);
				ViewFlip.setOutAnimation(thisActivity, R.anim.out_to_bottom);
				ViewFlip.setDisplayedChild(0);
			}
		});
		
		cancelDownloadButton = (Button)findViewById(R.id.cancelDownload);
		cancelDownloadButton.setVisibility(View.VISIBLE);
		cancelDownloadButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				cancelDownloadButton.setBackgroundResource(R.drawable.canceldown);
				cancelDownload = true;
			}
		});
		
		
		Button helpButtonOpen = (Button)findViewById(R.id.HelpButtonOpen);
		helpButtonOpen.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				if(LoadingScreenLayout.getVisibility() != View.VISIBLE) 
				{
					if(qrcodeOn)
					{
						turnQrCodeOff();
						qrcodeOnWhileHelpOn = true;
					}
					ViewFlip.getParent().requestTransparentRegion(mUnifeyeSurfaceView);  //transparency
					mMobileSDK.pauseAllMovieTextures();
					WebViewLayout.setVisibility(View.VISIBLE);
					HelpCloseBarLayout.setVisibility(View.VISIBLE);
					FenberexWebViewLayout.setVisibility(View.VISIBLE);
					FenberexWebView.setVisibility(View.VISIBLE);
					FenberexWebView.setWebViewClient(new WebViewClient() {
						@Override
						public boolean shouldOverrideUrlLoading(WebView view, String url) 
						{
							view.loadUrl(url);
							return false;
						}
					});
					FenberexWebView.clearView();
					if(_baseConfig.screenIsSmall == false)
					{
						// The help page depends on screen size.
						FenberexWebView.loadUrl(getString(R.string.helpFiles));
					}
					else
					{
						FenberexWebView.loadUrl(getString(R.string.helpFilesMobile));
					}
					if (Configuration.FEATURE_OFFLINE_MODE_ALT) {
						offlineInstructionsText.setVisibility(View.GONE);
					} else {
						// Opening help also applies any pending offline change, the same way the
						// settings close button does.
						if (_baseConfig.offlineModePending != _baseConfig.OfflineMode) {
							if (_baseConfig.offlineModePending) {
								_baseConfig.setOffline();
							} else {
								_baseConfig.cancelOffline();
								runStartup();
							}
						}
					}

					ViewFlip.setInAnimation(thisActivity, R.anim.none);
					ViewFlip.setOutAnimation(thisActivity, R.anim.out_to_bottom);
					ViewFlip.setDisplayedChild(1);
				}
			}
		});
		
		Button settingsScreenClose = (Button)findViewById(R.id.SettingScreenCloseButton);
		settingsScreenClose.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(FenberexMetaioApplicationTemplate._globalTriggerView.type == 2)
				{
					QRCodeUIView.setVisibility(View.VISIBLE);
				}
				if(qrcodeOnWhileHelpOn)
				{
					turnQrCodeOn();
					qrcodeOnWhileHelpOn = false;
				}
				mMobileSDK.setFreezeTracking(false);
				WebViewLayout.postInvalidate();
				HelpCloseBarLayout.postInvalidate();
				FenberexWebViewLayout.postInvalidate();
				FenberexWebView.postInvalidate();
				ButtonBarLayout.requestFocus();
				ButtonBarLayout.postInvalidate();
				// Pending offline changes take effect only when the settings screen closes. Going
				// offline needs only setOffline, while coming back online also reruns startup.
				if (_baseConfig.offlineModePending != _baseConfig.OfflineMode) {
					if (_baseConfig.offlineModePending) {
						_baseConfig.setOffline();
					} else {
						_baseConfig.cancelOffline();
						runStartup();
					}
				}
				ViewFlip.setInAnimation(thisActivity, R.anim.none);
				ViewFlip.setOutAnimation(thisActivity, R.anim.out_to_bottom);
				ViewFlip.setDisplayedChild(0);
			}
		});		
		
		offlineInstructionsText = (TextView)findViewById(R.id.OfflineInstructions);
		offlineInstructionsText.setVisibility(View.VISIBLE);
		
		offlineModeButton = (Button)findViewById(R.id.OfflineModeButton);
		offlineModeButton.setOnClickListener(new View.OnClickListener()
		{	             
			 @Override
			 public void onClick(View v)
			 {
				// The pending flag flips on every press. In the alternate offline mode the press
				// instead leaves offline mode if it is active, reruns startup and returns to the
				// main view whatever the pending value is.
				_baseConfig.offlineModePending = !_baseConfig.offlineModePending;
				if (Configuration.FEATURE_OFFLINE_MODE_ALT) {
					if (_baseConfig.OfflineMode) {
						_baseConfig.cancelOffline();
					}
					runStartup();
					ViewFlip.setInAnimation(thisActivity, R.anim.none);
					ViewFlip.setOutAnimation(thisActivity, R.anim.out_to_bottom);
					ViewFlip.setDisplayedChild(0);
				} else {
					if (_baseConfig.offlineModePending) {
						offlineModeButton.setBackgroundResource(R.drawable.roundedcornerselected);
						if (!_baseConfig.OfflineMode) {
							offlineInstructionsText.setText(R.string.offlinModeGoingOffline);
							offlineInstructionsText.setVisibility(View.VISIBLE);
						} else {
							offlineInstructionsText.setVisibility(View.INVISIBLE);
						}
					} else {
						offlineModeButton.setBackgroundResource(R.drawable.roundedcorneroffline);
						if (_baseConfig.OfflineMode) {
							offlineInstructionsText.setText(R.string.offlinModeGoingOnline);
							offlineInstructionsText.setVisibility(View.VISIBLE);
						} else {
							offlineInstructionsText.setVisibility(View.INVISIBLE);
						}
					}
				}
			 }	
		});
		
		MoviePreviewLayout = (RelativeLayout)findViewById(R.id.MoviePreview);
		
		PreviewList = (ListView)findViewById(R.id.MoviePreviewList);
		PreviewList.setVisibility(View.GONE);
		TextView headerTitle = new TextView(thisActivity);
		headerTitle.setText(R.string.previewListHeader);
		headerTitle.setBackgroundColor(Color.parseColor("#FF31A5CC"));
		headerTitle.setTextColor(Color.WHITE);
		headerTitle.setShadowLayer(1, 0, 0, Color.DKGRAY);
		headerTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		// The left padding reuses the seek bar height dimension.
		headerTitle.setPadding((int)getResources().getDimension(R.dimen.seekBarHeight),5,5,5);
		headerTitle.setGravity(Gravity.CENTER_VERTICAL);
		// The header is row 0, so adapter rows start at position 1.
		PreviewList.addHeaderView(headerTitle);
		PreviewList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@SuppressWarnings("deprecation")
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The lookup uses the adapter's item id, not the row position, so the header row
				// added above does not shift the key; a null result, such as for the header row,
				// only hides the list.
				Fenberex trig = FenberexMetaioApplicationTemplate._globalTriggerView.fenberexHash.get((int)id);
				if(trig == null)
				{
					PreviewList.setVisibility(View.GONE);
				}
				else
				{
					// Every picked entry is logged through the log service before it is shown,
					// even types that are neither 1 nor 7.
					FenberexLogItem tli = new FenberexLogItem(trig,_baseConfig.screenIsSmall);
					logService.putExtra("FenberexLogItem", (Parcelable) tli);
					thisActivity.startService(logService);
					
					// Type 1 plays in the in-app video view on flipper child 3. Type 7 opens the
					// 360 player. Other types are only logged and the list is hidden.
					if(trig.fenberexType == 1)
					{
						// Tracking stays frozen until playback completes or a close button
						// unfreezes it.
						mMobileSDK.setFreezeTracking(true);
						videoPrepSpinner.setVisibility(View.VISIBLE);
						Log.d("PreviewList","You Clicked on a movie: "+trig.experienceName);
						ViewFlip.setInAnimation(thisActivity, R.anim.none);
						ViewFlip.setOutAnimation(thisActivity, R.anim.out_to_bottom);
						ViewFlip.setDisplayedChild(3);
						ViewFlip.getParent().requestTransparentRegion(mUnifeyeSurfaceView);
						Log.d("PreviewList","Movie to play: "+trig.overlayLocal);
						File overlayFile = new File(FenberexMetaioApplicationTemplate._globalTriggerView.assetLocation,trig.overlayLocal);
						
						//INIT PLAYBACK VIEWS
						playbackView.setVisibility(View.VISIBLE);
						playbackView.setKeepScreenOn(true);
						videoPlaying = true;
						
						
			    		//SETUP MOVIE PLAYER
			    		mediaController = new MediaController(thisActivity);
			    		mediaController.setMediaPlayer(playbackView);
			    		mediaController.setAnchorView(playbackView);
			    		playbackView.setMediaController(mediaController);
						playbackView.setVideoURI(Uri.parse(overlayFile.getAbsolutePath()));
						playbackView.requestFocus();
						playbackView.forceLayout();
						playbackView.postInvalidate();
						// Draws the video surface above the AR surface. Completion turns this off
						// again.
						playbackView.setZOrderOnTop(true);
						playbackView.start();
					}
					else if(trig.fenberexType == 7)
					{
						mMobileSDK.setFreezeTracking(true);
						Intent openThreeSixtyIntent = new Intent(thisActivity, ThreeSixtyPlayerActivity.class);
						final String THREESIXTYSCENEFILE = "com.fenberex.ThreeSixtyPlayerActivity.SceneFile";
						final String OVERLAY = "com.fenberex.ThreeSixtyPlayerActivity.Overlay";
						
						openThreeSixtyIntent.putExtra(THREESIXTYSCENEFILE, trig.sceneFile);
            			// The overlay extra is added only when overlayLocal is non-null and
            			// non-empty.
            			if ((trig.overlayLocal != null) && (trig.overlayLocal.length() > 0)) {
            				openThreeSixtyIntent.putExtra(OVERLAY, trig.overlayLocal);
            			}
            			try {
	        				// The flag is set before startActivity and cleared if the launch
	        				// throws, so it stays true only after a launch that did not fail.
	        				launching360 = true;
	        				startActivity(openThreeSixtyIntent);
            			} catch (Exception e) {
            				launching360 = false;
            				Log.d("Fenberex Activity","Exception:" + e.getMessage());
            			}

					}
					PreviewList.setVisibility(View.GONE);
				}
			}
		});
		
		
		previewListButton = (Button) findViewById(R.id.previewButton);
		previewListButton.setOnClickListener(new View.OnClickListener()
		{	
			@Override
			public void onClick(View v)
			{
				// The button toggles the list; opening it follows the same loading guard and QR
				// handling as help.
				if( PreviewList.getVisibility() != View.VISIBLE)
				{	
					if(LoadingScreenLayout.getVisibility() != View.VISIBLE) 
					{
						if(qrcodeOn)
						{
							turnQrCodeOff();
							qrcodeOnWhileHelpOn = true;
						}
						mMobileSDK.pauseAllMovieTextures();
						PreviewList.setVisibility(View.VISIBLE);
						PreviewList.bringToFront();
						PreviewList.requestFocus();
						PreviewList.postInvalidate();
					}
				}
				else
				{
					PreviewList.setVisibility(View.GONE);
				}
				
			}
		});
		// The preview button is shown only when the feature flag is on.
		if (Configuration.FEATURE_ALWAYSHOWPREVIEW) {
			previewListButton.setVisibility(View.VISIBLE);
		} else {
			previewListButton.setVisibility(View.GONE);}
		
		//INIT PLAYBACK VIEWS
    	playbackView = (VideoView) findViewById(R.id.playbackView);

		
		// Completion reverses the state set up when the video was picked: it restores z-order,
		// visibility and screen-on, returns to child 0 and unfreezes tracking.
		playbackView.setOnCompletionListener(new MediaPlayer.OnCompletionListener () {
			@Override
			public void onCompletion(MediaPlayer mp) {
				playbackView.stopPlayback();
				playbackView.setZOrderOnTop(false);
				playbackView.setVisibility(View.GONE);
				playbackView.setKeepScreenOn(false);
				Log.d("playbackView", "Video Completed");
				ViewFlip.setInAnimation(thisActivity, R.anim.none);
				ViewFlip.setOutAnimation(thisActivity, R.anim.out_to_bottom);
				ViewFlip.setDisplayedChild(0);
				ViewFlip.getParent().requestTransparentRegion(mUnifeyeSurfaceView);
				mMobileSDK.setFreezeTracking(false);
				videoPlaying = false;
			}
		});
		
		playbackView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				// Hides the spinner that was shown when the movie was picked.
				videoPrepSpinner.setVisibility(View.GONE);
				
			}
		});
		
		// Loading messages
		loadingMovie = getString(R.string.LoadingMovie);
		// Loading messages are read once here and kept in fields.
		moviePlane = getString(R.string.LoadingMoviePlane);
		imagePlane = getString(R.string.LoadingImagePlane);
		loadingImage = getString(R.string.LoadingImage);
		
	}
            
}

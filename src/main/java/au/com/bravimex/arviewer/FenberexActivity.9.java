package au.com.bravimex.arviewer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;
import android.widget.ViewFlipper;

import com.metaio.unifeye.UnifeyeDebug;
import com.metaio.unifeye.ndk.IUnifeyeMobileCallback;
import com.metaio.unifeye.ndk.IUnifeyeMobileGeometry;
import com.metaio.unifeye.ndk.Pose;
import com.metaio.unifeye.ndk.PoseVector;
import com.metaio.unifeye.ndk.Vector3d;
import com.fenberex.viewer.ARViewActivity;
import com.fenberex.viewer.BaseConfig;
import com.fenberex.viewer.ThreeSixtyPlayerActivity;
import com.fenberex.viewer.Fenberex;
import com.fenberex.viewer.FenberexLogItem;
import com.fenberex.viewer.FenberexLoggerService;
import com.fenberex.viewer.FenberexView;
import java.net.URL;

// Handles geometry touches and tracking events for triggers: movie playback,
// animations, full screen switching, and opening links.
public class FenberexActivity extends ARViewActivity {


	private static BaseConfig _baseConfig = null;
	
	private boolean helped = false;
	/* This variable keeps track of the whether that application is in test mode.
	 */
	private int testModeCount = 0;
	
	private int fullScreenCos = 0;
	private TextView  channelDisplayTitle;

	private RelativeLayout ButtonBarLayout;
	private ViewFlipper ViewFlip;
	private ProgressBar videoPrepSpinner;
	private boolean videoPlaying = false;
	
	// View used for viewing the video
	private VideoView playbackView;
	// Media controller class used for setting the play back controls.
	private MediaController mediaController;
	
	// Makes a "This" object available within an event handler for a button click
	final FenberexActivity thisActivity = this;
	private URL downloadURL = null;
		

	@Override
	/**
	 * THis event is fired when a user touches the object the is visible on the screen.
	 */
	protected void onGeometryTouched(IUnifeyeMobileGeometry model){
		
		Log.d("onGeometryTouched", "GeometryTouched: START");
		
		FenberexView _ltriggarView = FenberexMetaioApplicationTemplate._globalTriggerView;
		
		// helped guards against handling the touch while it is already being handled
		if(!helped)
		{	
			helped = true;
			Fenberex localFenberex = null;
		   // A full screen movie has been moved to COS 0, so its own getCos() no longer finds the
		   // trigger; the stored fullScreenCos is used instead.
		   if(fullScreenCos == 0)
		   {
		   	localFenberex = (Fenberex) _ltriggarView.getFenberexHash().get(model.getCos());
		   	Log.d("onGeometryTouched", "GOT MODEL");
		   }
		   else
		   {
		   	localFenberex = (Fenberex) _ltriggarView.getFenberexHash().get(fullScreenCos);
		   	Log.d("onGeometryTouched", "GOT FROM FULL SCREEN");
		   }
			
		
			if(localFenberex != null)
			{
				switch(localFenberex.fenberexType)
				{
				
				case 1:
				{
					// Loook to see if the movie is full screen. If it is not 
					// Reset it to nearly full screen
					if(localFenberex.movieFullScreen == false)
					{	
						// When a movie if made full screen it detaches from the COS
						// Now you need to ensure that it is attached to the default COS
						localFenberex.geometry.setCos(0);
						
						// The base for scaling
						int trueWidth = 384;
						// Small screens use half the base width, so the same surface width gives
						// twice the scale.
						if(_baseConfig.screenIsSmall)
						{
							trueWidth = 192;	
						}
						// This gets the resolution of the screen.
					    int width = mUnifeyeSurfaceView.getWidth();
 					    // Scale is screen width over the base width, e.g. a 768 pixel wide surface
 					    // with base 384 gives 2.0.
 					    float scale = (float)width / (float)trueWidth;					    
					    
					    // As our movies 4:3. This will give the natural height given the original width of the movie.
					    int naturalheight = (int)((float)trueWidth * 0.75 * scale);
					    
					    // This variable is to set the movie scale to 85% of the screen.
					    int screenHeight = (int)((float)width * 0.85);
					    // With width 768 and scale 2.0, naturalheight is 384 * 0.75 * 2 = 576 and
					    // screenHeight is 652, so Y becomes 652 / 576 * 2, about 2.26.
					    float scaleFactorY = (float)screenHeight / (float)naturalheight * scale ;
					    // Z is pushed back by 64 per unit of scale, e.g. 128 at scale 2.0, and
					    // used as a negative translation below.
					    float scaleFactorZ = 64 * scale;

					    // Handles the scaling
					    Vector3d scaleVector = new Vector3d(scale,scaleFactorY,1);
					    model.setMoveScale(scaleVector,false);
					    
					    // This handles the log values
					    Log.d("onGeometryTouched", "SCALING X: " + scale);
					    Log.d("onGeometryTouched", "SCALING Y: " + scaleFactorY);	
					    Log.d("onGeometryTouched", "SCALING Z: " + scaleFactorZ);
					    
					    // These are the original offsets shifted to the movie
					    float originalXOffset = localFenberex.xOffset / localFenberex.scaleX + 72;
					    float originalYOffset = localFenberex.yOffset / localFenberex.scaleY - 15;

					    
					    // Current the screen needs to be cantered or it will looks off
					    // The width and the height of the movie has changed
					    // This vector handles the positioning
					    float posX = 5 + (10 * scale);
					    float posY = -10;
					    
					    // This handles the log values
					    Log.d("onGeometryTouched", "POSX: " + posX);
					    Log.d("onGeometryTouched", "POSY: " + posY);    


					    Vector3d movieTranslationVector = new Vector3d(posX, -10, -scaleFactorZ);
					    model.setMoveTranslation(movieTranslationVector, false);
					    
					    // Mark the movie as full screen
					    localFenberex.movieFullScreen = true;
					    // A non-zero fullScreenCos means one movie is full screen; touches, movie
					    // end and tracking all read it to find and restore that trigger.
					    fullScreenCos = localFenberex.cosId;
					     
						// Ensure that it is on from whenever it has gone
						Log.d("onGeometryTouched", "fullScreenCos: " + fullScreenCos);
					    model.setVisible(true);
						
					    ButtonBarLayout.setVisibility(View.GONE);
					}
					else
					{
						// You then have to add it back into the CCS. Widthout doing this is will be invisible
					    model.setCos(fullScreenCos);
					    
						// Ensure that it is on from whenever it has gone
					    model.setVisible(true);
					    
					    // Alter the movie to have the initial scale and position
					    model.setMoveScale(new Vector3d(localFenberex.scaleX,localFenberex.scaleY,localFenberex.scaleZ), false);
					    model.setMoveTranslation(new Vector3d(localFenberex.posX,localFenberex.posY,localFenberex.posZ), false);
	
					    localFenberex.movieFullScreen = false;

					    // Look to see if the movie was required to stop
					    // If it was then stop it
					    if(localFenberex.movieShouldStop)
					    {
					    	model.stopMovieTexture();
							localFenberex.moviePlaying = false;
					    }					    	
					    	
					   
					    ButtonBarLayout.setVisibility(View.VISIBLE);
					    // Set the full screen COS to 0
					    fullScreenCos = 0;
					}
					break;
				}
					
				case 3:
				{
					if(localFenberex.animations != null)
					{
						// Touches step through the animations after the start animation has
						// played, e.g. with three names the order is 1, 2, then back to 0.
						if(localFenberex.currentAnimation < localFenberex.animations.length - 1 && localFenberex.animationStartPlayed)
						{
							localFenberex.currentAnimation = localFenberex.currentAnimation + 1;
						}
						else
						{
							localFenberex.currentAnimation = 0;
							// Restarting at 0 also unpauses, which matters when the start
							// animation was paused on detection because autoAnimate is off.
							localFenberex.geometry.pauseAnimation(false);
							Log.d("onGeometryTouched", "Play Start Animation" );
							localFenberex.animationStartPlayed = true;
						}
						localFenberex.geometry.startAnimation(localFenberex.animations[localFenberex.currentAnimation], localFenberex.animationLoop);
					}
				
					break;
				}
				
				// If not move or an animation it will be an action so handle accordingly
				// One of the action is to open a link
				default:
				{
					
					// Only open a URL if the user has indicated that they want to open it
					if(localFenberex.hasTouchAction == true)
					{

						if(localFenberex.fenberexType ==1)
						{
							model.stopMovieTexture();	
						}
						model.setVisible(false);
						
						 
						try
						{
							Log.d("onTrackingEvent", "End d :" + localFenberex.triggaredURL.toString());
						    Intent i = new Intent("LaunchURLAction");
							i.putExtra("URL", localFenberex.triggaredURL.toString()  );
							LocalBroadcastManager.getInstance(thisActivity).sendBroadcast(i);
							// Tracking stays frozen after a link is opened; in this class only the
							// invalid QR dialog's OK button unfreezes it.
							mMobileSDK.setFreezeTracking(true);
						}
						catch(Exception ex)
						{            				
							Log.d("onTrackingEvent", "URL Extacted was not valid :" + ex.getMessage());
						}
					}
				}
				
				
				}
			}
			
		Log.d("onGeometryTouched", "GeometryTouched : END");

		// The flag is cleared only after all handling above has finished.
		helped = false;
		}
	}

	private Intent logService = null;
	private final class MobileSDKCallbackHandler extends IUnifeyeMobileCallback {
		@Override
		public void onAnimationEnd(IUnifeyeMobileGeometry geometry, String animationName)
		{
			UnifeyeDebug.log("MobileSDKCallbackHandler.onAnimationEnd: " + animationName);
		}

		@Override
		public void onMovieEnd(IUnifeyeMobileGeometry geometry, String movieName)
		{
			int modelCos = 0;
			if(geometry != null)
			{
				modelCos = geometry.getCos();
			}
			movieStopped = true;
			soundStopped = true;

			// COS 0 means the movie had been detached to full screen, so the trigger is looked up
			// by fullScreenCos.
			if(modelCos == 0)
			{
				modelCos = fullScreenCos;
			}	
			
			Fenberex localFenberex = FenberexMetaioApplicationTemplate._globalTriggerView.fenberexHash.get(modelCos);
			
			// Views may only be changed on the UI thread, so the change is posted there from this
			// callback.
			thisActivity.runOnUiThread(new Runnable() {
                public void run() {
                	ButtonBarLayout.setVisibility(View.VISIBLE);
                }
         	});
			
			// Triggers that are still loading, or never loaded, are left untouched.
			if(localFenberex.loaded && !localFenberex.loading)
			{
				// Looping movies keep moviePlaying true after each pass.
				if(localFenberex.loopMovie == false)
				{
					localFenberex.moviePlaying = false;
				}	
				
				// If the movie has the ability to be followed, and it has not been made full screen it will be visible
				// The this needs to be followed.
				if(localFenberex.hasEndAction && (geometry.getIsVisible() || localFenberex.movieFullScreen)  )
				{				
					// You know that this model has gone past its initial loop and the flag to follow was set.
					if(localFenberex.movieFullScreen)
					{
						// Make sure that the full screen flag is turned off
						localFenberex.movieFullScreen  =false;
						localFenberex.movieShouldStop = false;
						// You then have to add it back into the CCS. Widthout doing this is will be invisible
						geometry.setCos(modelCos);
					    
						// Ensure that it is on from whenever it has gone
						geometry.setVisible(true);
					    
					    // Alter the movie to have the initial scale and position
					    geometry.setMoveScale(new Vector3d(localFenberex.scaleX,localFenberex.scaleY,localFenberex.scaleZ), false);
					    geometry.setMoveTranslation(new Vector3d(localFenberex.posX,localFenberex.posY,localFenberex.posZ), false);


					    fullScreenCos = 0;
					}
					    
					// The end action opens the trigger's URL through a local broadcast, the same
					// way as touch actions and QR codes.
					Intent i = new Intent("LaunchURLAction");
					i.putExtra("URL", localFenberex.triggaredURL.toString()  );
					LocalBroadcastManager.getInstance(thisActivity).sendBroadcast(i);
				}
				// Otherwise return a full screen movie to its trigger
				else if(localFenberex.movieFullScreen)
				{
					Vector3d s0 = new Vector3d(localFenberex.scaleX,localFenberex.scaleY,localFenberex.scaleZ);
					Vector3d p0 = new Vector3d(localFenberex.posX,localFenberex.posY,localFenberex.posZ);
					Vector3d r0 = new Vector3d((float)Math.PI / 2.0f,(float)Math.PI / 2.0f,(float)Math.PI );
					geometry.setCos(localFenberex.cosId);
					geometry.setMoveScale(s0, false);
					geometry.setMoveTranslation(p0, false);
					geometry.setMoveRotation(r0,false);
					localFenberex.movieFullScreen  =false;
				}
			}
			
		}
		
		/*
		 * This function fired on the pose of the trigger changing
		 */
		@Override
		public void onTrackingEvent(PoseVector poses)
		{
		
			Boolean isAnythingVisible = false;
			// Attempt to cycle through the Poses and quality to work out the active
			// triggerable object
			for (int i = 0; i < poses.size(); i++) 
			{			
				// A quality of 1.0 means the trigger is tracked
				if( poses.get(i).getQuality() == 1 )
				{
					isAnythingVisible = true;
					// Type 1 views map each tracked COS to a trigger; type 2 views read a URL from
					// a QR code.
					if(FenberexMetaioApplicationTemplate._globalTriggerView.type == 1)
					{
						final Fenberex drawnFenberex =  FenberexMetaioApplicationTemplate._globalTriggerView.fenberexHash.get(poses.get(i).getCosID());
						final IUnifeyeMobileGeometry geometry = drawnFenberex.geometry;
							
						// If the movie is being tracked and it should be playing
						// Then play the movie
						if(poses.get(i).isDetected())
						{
							if(!drawnFenberex.movieFullScreen)
							{
								// Tell the last movie to stop
								if(fullScreenCos != 0)
								{		
									Fenberex lastFenberex =  FenberexMetaioApplicationTemplate._globalTriggerView.fenberexHash.get(fullScreenCos);
									IUnifeyeMobileGeometry ageometry = lastFenberex.geometry;
									
									ageometry.stopMovieTexture();
									
									ageometry.setCos(fullScreenCos);
	
									lastFenberex.movieFullScreen = false;
									
									fullScreenCos = 0;
								}
								drawnFenberex.tracked = true;
	
								// This is used to log the event
								if(logService == null)
								{
			            	  		logService = new Intent(thisActivity, FenberexLoggerService.class);
			            		}
			            			
			            		// Create the log item and make it available through a parcelable extra
			            		FenberexLogItem tli = new FenberexLogItem(drawnFenberex, _baseConfig.screenIsSmall);
			         	    	logService.putExtra("FenberexLogItem",  (Parcelable) tli);
			         	    	thisActivity.startService(logService);
			            		
			            		switch(drawnFenberex.fenberexType)
								{
									case 1:
									{
										// Movies are reset to no rotation, while models use their
										// trigger's stored rotation.
										drawnFenberex.geometry.setMoveRotation(new Vector3d(0f,0f,0f), false);
										drawnFenberex.geometry.setMoveScale(new Vector3d(drawnFenberex.scaleX,drawnFenberex.scaleY,drawnFenberex.scaleZ),false);
										drawnFenberex.geometry.setMoveTranslation(new Vector3d(drawnFenberex.posX,drawnFenberex.posY,drawnFenberex.posZ),false);
										
										// Start playing the movie
										drawnFenberex.moviePlaying = true;
										drawnFenberex.geometry.playMovieTexture();
										drawnFenberex.movieShouldStop = false;
										drawnFenberex.geometry.setVisible(true);
										
										soundStopped = false;
										movieStopped = false;
										break;
									}
									
									case 3:
									{
										drawnFenberex.geometry.setMoveRotation(new Vector3d(drawnFenberex.rotateX,drawnFenberex.rotateY,drawnFenberex.rotateZ),false);
										drawnFenberex.geometry.setMoveScale(new Vector3d(drawnFenberex.scaleX,drawnFenberex.scaleY,drawnFenberex.scaleZ),false);
										drawnFenberex.geometry.setMoveTranslation(new Vector3d(drawnFenberex.posX,drawnFenberex.posY,drawnFenberex.posZ),false);
										drawnFenberex.geometry.setVisible(true);
										drawnFenberex.currentAnimation = 0;
										// Animations start here only when more than one is listed;
										// with one or none nothing starts until a touch.
										if(drawnFenberex.animations!= null && drawnFenberex.animations.length > 1)
										{
											drawnFenberex.geometry.startAnimation(drawnFenberex.animations[drawnFenberex.currentAnimation],drawnFenberex.animationLoop);
											// Without autoAnimate the first animation is started
											// then paused, and animationStartPlayed stays false so
											// the next touch plays it from 0.
											if(!drawnFenberex.autoAnimate)
											{
												drawnFenberex.geometry.pauseAnimation(true);	
												drawnFenberex.animationStartPlayed = false;
											}
											else
											{
												
												drawnFenberex.animationStartPlayed = true;
											}
										}
										
										thisActivity.runOnUiThread(new Runnable() {
							                public void run() {
							                	channelDisplayTitle.setText(R.string.modelInstruct);
							                }
							         	});
										
										break;
									}
									
									case 7:
									{
										if(drawnFenberex.sceneFile != null)
										{
											launching360 = true;
											// Tracking is frozen before the 360 player opens.
											mMobileSDK.setFreezeTracking(true);
											Intent tintent = new Intent(thisActivity, ThreeSixtyPlayerActivity.class);
											tintent.putExtra("com.fenberex.ThreeSixtyPlayerActivity.SceneFile", drawnFenberex.sceneFile);
											// The overlay extra is added only for a non-empty
											// local overlay.
											if(drawnFenberex.overlayLocal != null && drawnFenberex.overlayLocal.length() > 0)
											{
												tintent.putExtra("com.fenberex.ThreeSixtyPlayerActivity.Overlay", drawnFenberex.overlayLocal);
											}

											startActivity(tintent);
										}
										break;
									}
									
									case 8:
									{
										
										if(drawnFenberex.overlayRemoteCDN != null)
										{
											// Tracking is frozen while the remote video plays in
											// the playback view.
											mMobileSDK.setFreezeTracking(true);
								    		videoPrepSpinner.setVisibility(View.VISIBLE);
								    		Log.d("PreviewList", "You Clicked on a movie: " + drawnFenberex.experienceName);

										    ViewFlip.setInAnimation(thisActivity,R.anim.none);                                                   
										    ViewFlip.setOutAnimation(thisActivity,R.anim.out_to_bottom);    
										    
										    ViewFlip.setDisplayedChild(3);
										    
										    ViewFlip.getParent().requestTransparentRegion(mUnifeyeSurfaceView);
							
							    			playbackView.setVisibility(View.VISIBLE);
							
							    			// This keeps the video on the screen if no input has been received
							    			playbackView.setKeepScreenOn(true);
							
								    		videoPlaying = true;
								    		
								    		// Used for controlling the video
								    		mediaController = new MediaController(thisActivity);
								    		mediaController.setMediaPlayer(playbackView);
								    		mediaController.setAnchorView(playbackView);
								    		playbackView.setMediaController(mediaController);
								    			
								    		playbackView.setVideoURI(Uri.parse(drawnFenberex.overlayRemoteCDN.toString() ));
								    		playbackView.requestFocus();
								    		playbackView.forceLayout();
								    		playbackView.postInvalidate();
								    		
								    		// The playback view is placed above the camera surface
								    		// so the video is not hidden behind it.
								    		playbackView.setZOrderOnTop(true);
								    		// Starts the playback
								    		playbackView.start();
										}
										
																						
										break;
									}
									
									
									}	
								}
							}
							
						}
					else if(FenberexMetaioApplicationTemplate._globalTriggerView.type == 2)
					{
						// The tracked pose carries a QR code holding a URL
						Pose currPose = poses.get(i);
						String URLStr = currPose.getAdditionalValues();
						Log.d("onTrackingEvent", "QR CODE extracted :" + URLStr);
						// The tracker prefixes QR content with "QR_CODE::", so for example
						// "QR_CODE::abc" becomes "abc" before parsing.
						URLStr = URLStr.replaceFirst("QR_CODE::", "");
						if(currPose.isDetected())
						{
							try
							{
								// Text that is not a valid URL throws here and leads to the dialog
								// below instead of a broadcast.
								downloadURL = new URL(URLStr);
								Log.d("onTrackingEvent", "QR CODE extracted :" + downloadURL.toString());
								mMobileSDK.setFreezeTracking(true);
								Intent urlIntent = new Intent("LaunchURLAction");
								urlIntent.putExtra("URL", downloadURL.toString());
								LocalBroadcastManager.getInstance(thisActivity).sendBroadcast(urlIntent);
							}
							catch(Exception ex)
							{
								// Tracking is frozen on both paths so the same code is not handled
								// again on every frame while the dialog shows.
								mMobileSDK.setFreezeTracking(true);
								Log.d("onTrackingEvent", "URL Extacted was not valid :" + ex.getMessage());
								thisActivity.runOnUiThread(new Runnable() {
					                public void run() {
					                	AlertDialog ad = new AlertDialog.Builder(thisActivity).create();
					                	ad.setIcon(R.drawable.icon);
					                	ad.setTitle(R.string.notURLTitle);
					                	// The dialog cannot be cancelled, so OK is the only way to
					                	// close it and resume tracking.
					                	ad.setCancelable(false);
					                	ad.setMessage(getString(R.string.notURL));
					                	ad.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
					                		public void onClick(DialogInterface dialog, int which) {
					                			// Resume tracking once the message is dismissed
					                			mMobileSDK.setFreezeTracking(false);
					                			dialog.dismiss();
					                		}
					                	});
					                	ad.show();
					                }
					         	});
							}
						}
					}
					
				}
				
			   
				// When quality is 0.0 the pattern is out of screen
				else if (poses.get(i).getQuality() == 0)
				{
					final Fenberex drawnFenberex =  FenberexMetaioApplicationTemplate._globalTriggerView.fenberexHash.get(poses.get(i).getCosID());
					final IUnifeyeMobileGeometry geometry = drawnFenberex.geometry;
					drawnFenberex.tracked = false;	
					// Handles the Pause of movie playback
					if (poses.get(i).isLost())
					{
						Fenberex fenberex =  FenberexMetaioApplicationTemplate._globalTriggerView.fenberexHash.get(poses.get(i).getCosID());
						IUnifeyeMobileGeometry triggaredGeometry = fenberex.geometry;
			
							// A playing movie on its trigger is paused when lost; in every other
							// case it is marked to stop once it leaves full screen.
							if(fenberex.fenberexType  ==1 && fenberex.moviePlaying && !fenberex.movieFullScreen)
							{
								// This looks like it need to be here
								triggaredGeometry.pauseMovieTexture();
								fenberex.moviePlaying= false;
							}
							else
							{
								fenberex.movieShouldStop = true;
							}
							
							if(fenberex.fenberexType  ==3)
							{
								
								thisActivity.runOnUiThread(new Runnable() {
					                public void run() {
					                	// Leaving a model restores the title of the current
					                	// channel.
					                	channelDisplayTitle.setText(FenberexMetaioApplicationTemplate._globalChannelList.Channels.get(FenberexMetaioApplicationTemplate._globalChannelList.CurrentChannel).channelTitle);
					                }
					         	});			
								
							}
							
							if(fenberex.fenberexType  ==9)
							{
								// This looks like it need to be here
								triggaredGeometry.pauseMovieTexture();
								fenberex.moviePlaying= false;
								
								// The count moves only from 1 to 2 here; any other value is left
								// unchanged.
								if(testModeCount == 1)
								{
									testModeCount++;
								}
							}
					}
					
				}
			}

		}
	}
}

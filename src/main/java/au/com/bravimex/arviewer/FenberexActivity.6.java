package au.com.bravimex.arviewer;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;
import android.widget.ViewFlipper;

import com.metaio.unifeye.UnifeyeDebug;
import com.fenberex.utility.MimeAction;
import com.fenberex.utility.FenberexAssetManager;
import com.fenberex.viewer.ARViewActivity;
import com.fenberex.viewer.BaseConfig;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.List;

/**
 * The main Activity of the Viewer.
 * 
 * @see BaseConfig
 */

public class FenberexActivity extends ARViewActivity
{
	private static BaseConfig _baseConfig;
	/**
	 * This starts true, and the task sets it false when it begins. Setting it true stops the copy
	 * at the next chunk and suppresses opening the file.
	 */
	private boolean cancelDownload = true;
	private boolean videoPlaying = false;

	private TextView downloadTextView;
	private TextView progressTextView;
	private ProgressBar downloadProgressBar;
	private RelativeLayout LoadingScreenLayout;

	private RelativeLayout ChannelControlLayout;
	private RelativeLayout HelpCloseBarLayout;
	private RelativeLayout HelpScreenLayout;

	private VideoView playbackView;
	private ViewFlipper ViewFlip;

	final FenberexActivity thisActivity = this;
	private URL downloadURL =null;

	private RelativeLayout FenberexWebViewLayout;
	private WebView FenberexWebView;
	private boolean channelModeOn = false;

	private void downloadURL(final Intent intentToStart) {
		class OneShotTask implements Runnable {
			   Intent startIntent = null;
			   OneShotTask(Intent intentToStart) { startIntent = intentToStart; }
			   public void run() {
					cancelDownload = false;
									
					if (downloadURL != null) {
						Log.d("downloadURL","Starting Download");	
						try {
							Log.d("downloadURL","Download File URL: " + downloadURL.getFile());
							Log.d("downloadURL","Download FULL URL: " + downloadURL.toString());
							
							File pathToStore = thisActivity.getExternalCacheDir();
							Log.d("downloadURL","Download EXT to: " + pathToStore);
							
			    	        // If the cache path exists but is not a directory, it is deleted and
			    	        // recreated as one.
			    	        if (!pathToStore.exists()) {
			    	        	pathToStore.mkdirs();
			    	        } else
			    	        	if (!pathToStore.isDirectory()) {
			    	        		pathToStore.delete();
				    	        	pathToStore.mkdirs();
			    	        	}
			    	        
							// take all text after the last / as the file name
							String destFile = URLDecoder.decode(downloadURL.toString(), "UTF-8");
							// MimeAction gets the full decoded URL, before it is trimmed to the
							// last path segment.
							MimeAction ma = new MimeAction(destFile);
							destFile = destFile.substring(destFile.lastIndexOf('/')+1,destFile.length());
							File fileToGet = new File(pathToStore,destFile);
							// The canonical parent must be the cache directory itself, so names
							// containing ".." segments are rejected. A URL ending in '/' gives an
							// empty name whose file is the directory itself, and that is rejected
							// too.
							if (!pathToStore.getCanonicalPath().equals(fileToGet.getCanonicalFile().getParent())) {
								throw new IOException("Invalid download file name: " + destFile);
							}
							Log.d("downloadURL","Download File to: " + fileToGet.getAbsolutePath());
							HttpURLConnection urlConnection = (HttpURLConnection)downloadURL.openConnection();
							urlConnection.setRequestMethod("GET");
							urlConnection.connect();
							int status = urlConnection.getResponseCode();
							Log.d("downloadURL","Connection Status :"+ status);
					        if (status != HttpURLConnection.HTTP_OK) {  
					        	thisActivity.runOnUiThread(new Runnable() {
					                public void run() {
										AlertDialog ad = new AlertDialog.Builder(thisActivity).create();
										ad.setIcon(R.drawable.icon);
										ad.setTitle(R.string.urlNotLiveTitle);
										ad.setCancelable(false);
										ad.setMessage(getString(R.string.urlNotLive) + downloadURL.getFile());
										ad.setButton(AlertDialog.BUTTON_POSITIVE,"OK", new AlertDialog.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) 
										{dialog.dismiss(); }    });
										   ad.show();      
					                  } });
					        } else {
					        
					        	long lengthOfFile = urlConnection.getContentLength();
					        	boolean doDownload = true;

					        	if (fileToGet.exists()) {
					        		Log.d("DownloadURL", "File Length :" + fileToGet.length());
					        		Log.d("DownloadURL", "Length to DL:" + lengthOfFile);
					        		// A cached file is reused only when its length equals the
					        		// reported Content-Length. Any other length is deleted and
					        		// fetched again.
					        		if (lengthOfFile != fileToGet.length())
					        			fileToGet.delete();
					        		else 
					        			doDownload = false;
					        	}

					        	// getContentLength() is -1 when the server sends no length. Free
					        	// space is then never below it, and the download proceeds
					        	// unchecked.
					        	if (pathToStore.getFreeSpace() < lengthOfFile) {
					        		cancelDownload = true;
					        		doDownload = false;
						        	thisActivity.runOnUiThread(new Runnable() {
						                public void run() {
											AlertDialog ad = new AlertDialog.Builder(thisActivity).create();
											ad.setIcon(R.drawable.icon);
											ad.setTitle(R.string.noSpaceTitle);
											ad.setCancelable(false);
											ad.setMessage(getString(R.string.noSpace));
											ad.setButton(AlertDialog.BUTTON_POSITIVE,"OK", new AlertDialog.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) 
											{dialog.dismiss(); }    });
											ad.show();      
						                  } });
					        	} 

					     		if (doDownload ) {
					        		
						        BufferedOutputStream gotFile = new BufferedOutputStream (new FileOutputStream(fileToGet));
						    	InputStream in = urlConnection.getInputStream();
				    	        byte[] buffer = new byte[1024];
				    	        int len1 = 0;
				    			String sizeStr = "(Size:";

				    	        // loops is the size in KB and is also sent as the progress bar
				    	        // COUNT. For example, 5,242,880 bytes gives 5120, and since that
				    	        // is over 1024 it shows "(Size:5.0Mb)".
				    	        int loops = (int) (lengthOfFile / 1024);
				    	        if (loops > 1024 * 1024 * 1024)
				    	        	sizeStr = "(Size:"+String.format("%.1f",loops / (1024f * 1024 * 1024)) + "Tb)";
				    	        else if (loops > 1024 * 1024)
				    	        	sizeStr = "(Size:"+String.format("%.1f",loops / (1024f * 1024)) + "Gb)";
				    	        else if (loops > 1024)
				    	        	sizeStr = "(Size:"+String.format("%.1f",loops / 1024f) + "Mb)";
				    	        else 
				    	        	sizeStr = "(Size:"+loops + "Kb)";
				        		Intent msg = new Intent("ProgressBarReciever");
					    		msg.putExtra("PROGRESSBAR", "DOWNLOADMESSAGE");
					    		msg.putExtra("MESSAGESTR", getString(R.string.downloadingPrefix) + ": " + destFile + " " + sizeStr);
					    		msg.putExtra("COUNT", loops);
					    		LocalBroadcastManager.getInstance(thisActivity).sendBroadcast(msg);
					    		
				    	        // The loop stops at end of stream (-1), on a zero-length read, or
				    	        // when cancelDownload is set. It advances the progress bar once
				    	        // per chunk of up to 1024 bytes.
				    	        while ((len1 = in.read(buffer)) > 0) {
				    	        	if (cancelDownload) {
				    	        		break;
				    	        	}
				    	        	gotFile.write(buffer, 0, len1);
					    	        gotFile.flush();
					    	        // update the progress bar
					    	        thisActivity.runOnUiThread(new Runnable() {
					                    public void run() {
					                    	downloadProgressBar.incrementProgressBy(1);
					                    } });
				    	      	    }		        
					    	    gotFile.flush();
					    	    gotFile.close();
				    	        
				    	        }
					     		// This is reached only for an HTTP 200. An existing file of
					     		// matching length sets doDownload false but leaves cancelDownload
					     		// false, so it is opened without being fetched again. The no-space
					     		// path sets cancelDownload, so no viewer starts.
					     		if(!cancelDownload && startIntent != null) {
					     			
				        			// open the downloaded file with a viewer for its mime type
					     			Log.d("downloadURL", "URI:" + Uri.fromFile(fileToGet)+":");
						        	// survivePause is set before leaving for the viewer activity.
						        	// The back key clears it before finish().
						        	survivePause = true;

					     			Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(fileToGet));
					     		   myIntent.setDataAndType(Uri.fromFile(fileToGet), ma.mimeType);
					                thisActivity.startActivity(myIntent);	
					     		}
					        }
						} catch	(Exception e) {
							Log.d("FenberexAssetManager", e.getMessage());
				        	thisActivity.runOnUiThread(new Runnable() {
				                public void run() {
									AlertDialog ad = new AlertDialog.Builder(thisActivity).create();
									ad.setIcon(R.drawable.icon);
									ad.setTitle(R.string.downloadFaultTitle);
									ad.setCancelable(false);
									ad.setMessage(getString(R.string.downloadFault));
									ad.setButton(AlertDialog.BUTTON_POSITIVE,"OK", new AlertDialog.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) 
									{dialog.dismiss(); }    });
									   ad.show();      
				                  } });
						}
						finally {
			    			// The hide message is sent on every path, including non-200 responses
			    			// and exceptions.
			    			Intent msg = new Intent("ProgressBarReciever");
					    	msg.putExtra("PROGRESSBAR", "DOWNLOADHIDE");
				    	    LocalBroadcastManager.getInstance(thisActivity).sendBroadcast(msg);
						} 					
					}

		   }
		}
		// A new thread is started for each call so network and file work stay off the UI thread.
		// Dialogs and progress updates are posted back with runOnUiThread.
		Thread t = new Thread(new OneShotTask(intentToStart));
		t.start();	
	}
	
	
	/**
	 * This is true when at least one activity handles the intent in the default category.
	 */
	private boolean isCallable(Intent intent) {
	    List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
	    return list.size() > 0;
	}
	
	private void downloadURLThenStart(final Intent intentToStart) {
		// the download runs in a separate thread
		downloadURL( intentToStart);
	}
	
	/**
	 * downloadURL must be set before this is called. Nothing happens unless the MIME action is
	 * valid and downloadable.
	 */
	private void visitStore() {
		// which store, if any does the mime type belong to?
		MimeAction ma = new MimeAction(downloadURL.toString());
		if (ma.isValid && ma.downloadable == true) {
		
			TypedArray mimeTypes = getResources().obtainTypedArray(R.array.apps);
			int len = mimeTypes.length();
			String actionStr = "";
			for (int index=0;index<len;index++) {
				// Each apps entry is matched on MIME type or extension. The text after its first
				// '|' is used as the store package id. An entry with no '|' is used whole, because
				// indexOf gives -1.
				String typeString = mimeTypes.getString(index);
				if (typeString.contains(ma.mimeType) || typeString.contains(ma.mimeType) ||typeString.contains(ma.extension)) {
					actionStr = typeString.substring(typeString.indexOf("|")+1, typeString.length());
					break;
				}
			}
			
			if (actionStr.length() > 0) {
				try {
					   // The market: scheme needs a store app. Without one, the same query opens
					   // as a web URL.
					   startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" +actionStr)));
				} catch (android.content.ActivityNotFoundException anfe) {
					   startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" +actionStr)));
				}
			} else {
				// search the store by the file extension
				try {
					   startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=" +ma.extension)));
				} catch (android.content.ActivityNotFoundException anfe) {
					   startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/search?q=" +ma.extension)));
				}
			}
		}
	}
	
	private ImageView adRotorImageView;
	private ProgressBar theProgressBar;
	private ProgressBar theFileProgressBar;
	private RelativeLayout ChannelControlButtonLayout;
	private RelativeLayout WebViewLayout;
	private ImageView QRCodeUIView;
	private RelativeLayout DownloadProgressLayout;
	
	/**
	 * Passing true hides the loading components with GONE, and passing false shows them.
	 */
	private void blankDisplay(Boolean blank) {
		// show or hide the loading screen components
		Log.d("blankDisplay","Displaying");
		int visible = (blank) ? View.GONE : View.VISIBLE;
		adRotorImageView.setVisibility( visible);
		LoadingScreenLayout.setVisibility( visible);
		ChannelControlLayout.setVisibility( visible);
		theProgressBar.setVisibility( visible);
		progressTextView.setVisibility( visible);
	}
	
	/**
	 * This binds every view field, so it must run before anything that reads them, such as
	 * blankDisplay or onKeyDown.
	 */
	private void startDisplay() {
		// setup all the screen components
		LoadingScreenLayout = (RelativeLayout) findViewById(R.id.LoadingScreenLayout);
		LoadingScreenLayout.setVisibility( View.VISIBLE);
		
		progressTextView = (TextView) findViewById(R.id.progressText);
		progressTextView.setTextColor(Color.parseColor("#00447b"));
		progressTextView.setVisibility(View.VISIBLE);
		progressTextView.setText( getString(R.string.connecting));
		
		theProgressBar = (ProgressBar) findViewById(R.id.progressBar1);
		theProgressBar.setVisibility(View.VISIBLE);
		
		theFileProgressBar = (ProgressBar) findViewById(R.id.progressBar2);
		theFileProgressBar.setVisibility(View.GONE);
		
		ChannelControlLayout = (RelativeLayout) findViewById(R.id.ChannelControlContainer);
		ChannelControlLayout.setVisibility( View.GONE);
		
		ChannelControlButtonLayout = (RelativeLayout) findViewById(R.id.ChannelControlButtonLayout);
		ChannelControlButtonLayout.setVisibility( View.GONE);
		
		adRotorImageView = (ImageView) findViewById(R.id.adRotorView);
		adRotorImageView.setVisibility( View.GONE);
		
		WebViewLayout = (RelativeLayout) findViewById(R.id.WebScreenLayout);
		WebViewLayout.setVisibility( View.GONE);
		
		HelpCloseBarLayout = (RelativeLayout) findViewById(R.id.HelpCloseBar);
		HelpCloseBarLayout.setVisibility( View.GONE);
		
		FenberexWebViewLayout = (RelativeLayout) findViewById(R.id.FenberexWebViewLayout);
		FenberexWebViewLayout.setVisibility( View.GONE);
		
		FenberexWebView = (WebView) findViewById(R.id.FenberexWebView);
		FenberexWebView.setVisibility( View.GONE);
		
		QRCodeUIView = (ImageView) findViewById(R.id.qrCodeUI);
		QRCodeUIView.setVisibility(View.GONE);
		
		DownloadProgressLayout = (RelativeLayout) findViewById(R.id.downloadProgressLayout);
		DownloadProgressLayout.setVisibility( View.GONE);
		
		downloadTextView = (TextView) findViewById(R.id.downloadProgressText);
		downloadTextView.setTextColor(Color.parseColor("#00447b"));
		downloadTextView.setVisibility(View.VISIBLE);
		downloadTextView.setText( getString(R.string.connecting));
		
		downloadProgressBar = (ProgressBar) findViewById(R.id.downloadProgressBar);
		downloadProgressBar.setVisibility(View.VISIBLE);
		
		HelpScreenLayout = (RelativeLayout) findViewById(R.id.HelpScreenLayout);
		HelpScreenLayout.setVisibility( View.GONE);
		
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// An RTC alarm relaunches this activity's own intent 1.5 s later, and the current instance
		// finishes. A restart therefore always yields a fresh instance. RTC does not wake a
		// sleeping device.
		AlarmManager mgr = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		mgr.set(AlarmManager.RTC, System.currentTimeMillis()+1500, 
				PendingIntent.getActivity(getBaseContext(), 0, new Intent(getIntent()), getIntent().getFlags()));
		finish();
	}

	@Override
	protected void onStop()
	{
		// Assets are cleaned on stop unless launching360 is set or the config is offline. Nothing
		// is cleaned before _baseConfig exists.
		if(!launching360 && _baseConfig!=null) {
			if(_baseConfig.offline==false)
				FenberexAssetManager.cleanAssetsAndVersions(thisActivity, _baseConfig, false);
		}
		super.onStop();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes one layer at a time, in this order: the web view, then playing video, then
		// channel mode, and only then the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (WebViewLayout.getVisibility() == View.VISIBLE) {
				WebViewLayout.setVisibility(View.GONE);
				FenberexWebView.loadUrl("");
				// The QR overlay returns only when the global trigger view's type is 2.
				if (FenberexMetaioApplicationTemplate._globalTriggerView.type == 2 )
					QRCodeUIView.setVisibility(View.VISIBLE);
				mMobileSDK.setFreezeTracking(false);
			} else
				if (videoPlaying) {
			        playbackView.stopPlayback();
			        playbackView.setZOrderOnTop(false);
			        playbackView.setVisibility(View.GONE);
			        playbackView.setKeepScreenOn(false);
			        Log.d("playbackView","Video Completed");
			        
			        ViewFlip.setInAnimation(thisActivity, R.anim.none);
			        ViewFlip.setOutAnimation(thisActivity, R.anim.out_to_bottom); 
		
			        ViewFlip.setDisplayedChild(0);
			        
			        // The surface view's transparent region is requested again once the video view
			        // is hidden.
			        ViewFlip.getParent().requestTransparentRegion(mUnifeyeSurfaceView);
			        
			        mMobileSDK.setFreezeTracking(false);
		
			        videoPlaying = false;
			    
				} else {
					if (channelModeOn) {
			    		turnChannelModeOff();
			    	} else {
					    survivePause = false;
					    // this kills this activity early
						finish();
			    	}
				}
			
		} 
		if (keyCode == KeyEvent.KEYCODE_HOME) {
		    this.finish();
		}
		
		return false; //to enable back button
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
	}
	
	public void onLowMemory() {
	    UnifeyeDebug.log(Log.WARN, "TrackingApplication.onLowMemory");
		Log.d("APPLICATION","!!!!!!!!!!!!!! onLowMemory !!!!!!!!!!!");
		AlertDialog ad = new AlertDialog.Builder(thisActivity).create();
		ad.setIcon(R.drawable.icon);
		ad.setTitle("LOW MEMORY");
		ad.setCancelable(false);
		ad.setMessage("Your device is getting low on memory - please exit some other applications and try again.");
		ad.setButton(AlertDialog.BUTTON_POSITIVE,"OK", new AlertDialog.OnClickListener() {
		// Dismissing the low-memory dialog also finishes the activity.
		public void onClick(DialogInterface dialog, int which) 
		{dialog.dismiss(); finish();
		}    });
		ad.show();       
	}

	@Override
	protected void onStart()
	{
		super.onStart();		
		// The started flag keeps view binding and startup to the first onStart only.
		if (!started) {
			startDisplay();
			createViews();
			runStartup();
			started = true;
		}
	}
}

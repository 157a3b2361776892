package au.com.bravimex.arviewer;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;
import com.fenberex.utility.MimeAction;
import com.fenberex.viewer.ARViewActivity;
import com.fenberex.viewer.AdRotorList;
import com.fenberex.viewer.ChannelList;
import com.fenberex.viewer.FenberexView;
import java.io.IOException;
import java.net.URL;

public class FenberexActivity extends ARViewActivity
{
	private RelativeLayout WebViewLayout;
	private RelativeLayout HelpCloseBarLayout;
	private RelativeLayout FenberexWebViewLayout;
	private WebView FenberexWebView;
	private ImageView QRCodeUIView;
	private ViewFlipper ViewFlip;

	private URL downloadURL = null;

	private RelativeLayout LoadingScreenLayout;
	private TextView progressTextView;
	private ProgressBar theProgressBar;
	private ImageView adRotorImageView;

	private AdRotorList adRotorList;
	private Handler adRotorHandler;
	private Handler coreDataHandler;
	private Handler channelHandler;
	/**
	 * Anonymous listeners and clients below use this field, because inside them "this" is the
	 * inner object.
	 */
	final FenberexActivity thisActivity = this;

	private boolean qrcodeOn = false;
	private boolean channelModeOn = false;
	private boolean qrcodeOnWhileHelpOn = false;

	/**
	 * The same layout is also set directly in onCreate.
	 */
	@Override
	protected int getGUILayout()
	{
		return R.layout.triggarview;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.triggarview);

		// The receivers match by exact action string, including the spellings "AdRotorReciver" and
		// "ProgressBarReciever". Senders must use the same strings.
		LocalBroadcastManager.getInstance(this).registerReceiver(
				AREngineReceiver, new IntentFilter("AREngineReceiver"));
		LocalBroadcastManager.getInstance(this).registerReceiver(
				AssetLoadingReceiver, new IntentFilter("AllAssetsLoaded"));
		LocalBroadcastManager.getInstance(this).registerReceiver(
				launchURLAction, new IntentFilter("LaunchURLAction"));
		LocalBroadcastManager.getInstance(this).registerReceiver(
				AdRotorReciver, new IntentFilter("AdRotorReciver"));
		LocalBroadcastManager.getInstance(this).registerReceiver(
						ProgressBarReciever,
						new IntentFilter("ProgressBarReciever"));

		// Keeps any callback handler that is already set and creates one only when none exists.
		if (mMobileSDKCallbackHandler == null)
			mMobileSDKCallbackHandler = new MobileSDKCallbackHandler();

		adRotorHandler = new Handler();
		coreDataHandler = new Handler();
		channelHandler = new Handler();

		// Each onCreate replaces these application-wide globals with fresh instances.
		FenberexMetaioApplicationTemplate._globalTriggerView = new FenberexView();
		FenberexMetaioApplicationTemplate._globalChannelList = new ChannelList();
		adRotorList = new AdRotorList();
		// The activity and the global slot share the same AdRotorList instance.
		FenberexMetaioApplicationTemplate._globalAdRotorList = adRotorList;
	}

	protected void runStartup()
	{
		Thread loadingThread = new Thread(loadCoreDataRunnable);
		loadingThread.start();
	}

	/**
	 * This touches views before starting the worker, so it must be called on the UI thread.
	 */
	protected void runChannelLoad() {
		Thread loadingThread = new Thread(channelRunnable);
		LoadingScreenLayout.setVisibility(View.VISIBLE);
		progressTextView.setVisibility(View.VISIBLE);
		theProgressBar.setVisibility(View.VISIBLE);
		adRotorImageView.setVisibility(View.VISIBLE);

		LoadingScreenLayout.bringToFront();
		LoadingScreenLayout.invalidate();
		LoadingScreenLayout.requestFocus();

		loadingThread.start();
	}

	protected void runChannelCheck() {
		Thread checkThread = new Thread(channelCheckRunnable);
		checkThread.start();
	}

	/** Receiver that opens a URL either in a matching app or in the in-app web view. **/
	private BroadcastReceiver launchURLAction = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
					Log.d("launchURLAction", "Entered");
					mMobileSDK.pauseAllMovieTextures();
					QRCodeUIView.setVisibility(View.GONE);
					Bundle extras = intent.getExtras();
					// With no extras, only the movie pause and the QR hide above take effect.
					if(extras!=null)
					{

						String _URLStr = extras.getString("URL");
						Log.d("launchURLAction","URL: " + _URLStr);
						MimeAction ma = new MimeAction(_URLStr);
						if(!ma.useBrowser)
						{
							Intent broadCast = new Intent(Intent.ACTION_VIEW,Uri.parse(_URLStr));
							if(ma.downloadable) {
								// setDataAndType replaces the data given to the constructor.
								// Downloadable content points at the local download path built
								// from ma.file.
								broadCast.setDataAndType(Uri.parse("file://sdcard/download/"+ma.file), ma.mimeType);
							} else {
								broadCast.setDataAndType(ma.uri, ma.mimeType);
							}


							// This only proceeds if some activity can handle the intent.
							// Streamable content opens at once; anything else is downloaded first.
							if(isCallable(broadCast)) {
								if(ma.streamable) {
									startActivity(broadCast);
								} else {
									downloadURLThenStart(broadCast);
								}
							} else {
								// When no app can handle the type, both buttons unfreeze tracking,
								// so the AR view resumes whichever is chosen.
								AlertDialog.Builder adb=new AlertDialog.Builder(thisActivity);
								adb.setCancelable(false);
								adb.setTitle(R.string.noDefaultIntentTitle);
								adb.setIcon(R.drawable.playstore);
								adb.setMessage(getString(R.string.noDefaultIntent));
								adb.setPositiveButton(getString(R.string.noDefaultIntentActionDownload),new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int id) {
											mMobileSDK.setFreezeTracking(false);
											visitStore();
										}
								});
								adb.setNegativeButton(getString(R.string.noDefaultIntentActionLater), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int id) {
												mMobileSDK.setFreezeTracking(false);
												dialog.cancel();
										}
								});
								AlertDialog alertDialog = adb.create();
								alertDialog.show();
							}
						} else {
							// Both animations are set to none so the flip to the web view is
							// immediate.
							ViewFlip.setInAnimation(thisActivity, R.anim.none);
							ViewFlip.setOutAnimation(thisActivity, R.anim.none);
							ViewFlip.showNext();
							// Asks the parent to recompute the transparent region of the AR
							// surface now that the web view layout is drawn over it.
							WebViewLayout.getParent().requestTransparentRegion(mUnifeyeSurfaceView);
							mMobileSDK.pauseAllMovieTextures();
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

							FenberexWebView.getSettings().setAllowFileAccess(false);
							FenberexWebView.getSettings().setGeolocationEnabled(true);


							FenberexWebView.setWebChromeClient(new WebChromeClient());

							FenberexWebView.setWebViewClient(new WebViewClient()
							{

								private final int PAGE_NOTSTARTED = 0;
								private final int PAGE_STARTED = 1;
								private final int PAGE_REDIRECTED = 2;
								private final int PAGE_LOADED = 3;
								private int webViewPreviousState = PAGE_NOTSTARTED;
								private ProgressDialog dialog = new ProgressDialog(thisActivity);



								@Override
								public void onLoadResource(WebView view, String url) {
									// Any resource whose URL contains "swf" is handed to an
									// external app, and the web view layout is hidden.
									if (url.contains("swf")) {
										Log.d("onLoadResorce","Loading a nasty - leave it to native browser" );
										WebViewLayout.setVisibility(View.GONE);
										if (!url.startsWith("https://") && !url.startsWith("http://")){

													url = "http://" + url;

										}

										Intent openUrlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
										startActivity(openUrlIntent);

									}
								}


								@Override
     							public void onReceivedError (WebView view, int errorCode, String description, String failingUrl)
								{
									Log.d("onReceivedError","Failing On:" + failingUrl );
									AlertDialog.Builder adb=new AlertDialog.Builder(thisActivity);
									adb.setCancelable(false);
									adb.setTitle(R.string.urlNotLiveTitle);
									adb.setIcon(R.drawable.icon);
									adb.setMessage(getString(R.string.urlNotLive));
									adb.setPositiveButton(getString(R.string.noDefaultIntentActionLater), new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int id) {
												mMobileSDK.setFreezeTracking(false);
												dialog.cancel();
											}
									});

									AlertDialog alertDialog = adb.create();
									alertDialog.show();

								}

								@Override
								public boolean shouldOverrideUrlLoading (WebView view, String url)
								{
									Log.d("LaunchURL","SHOULD OVERRIDE");
									MimeAction mma = new MimeAction(url);
										if (!mma.useBrowser)
										{
											Log.d("LaunchURL","SHOULD OVERRIDE - Download BETTER");
											try
											{
												downloadURL = new URL(url);
											}
											catch (IOException e)
											{

											}

											// The URL goes back to launchURLAction, where the
											// non-browser branch picks the app or download
											// handling.
											Intent intent = new Intent("LaunchURLAction");
											intent.putExtra("URL", url);
											LocalBroadcastManager.getInstance(thisActivity).sendBroadcast(intent);
										}
										else
										{
											Log.d("LaunchURL","SHOULD OVERRIDE - USE BROWSER");
											// Set before loadUrl so that onPageStarted keeps this
											// state and onPageFinished still dismisses the
											// progress dialog for the redirected load.
											webViewPreviousState = PAGE_REDIRECTED;
											view.loadUrl(url);
										}

									// Returning true stops the web view from loading the URL. Only
									// non-browser URLs take that path, and they have already been
									// rebroadcast to this receiver.
									return !mma.useBrowser;
								}

								/**
								 * If the page is a download, it is handed back to the receiver;
								 * if it can be displayed in the web view, it is shown there
								 * (or in the external browser when required).
								 */
								@SuppressLint("NewApi")
								@Override
								public void onPageStarted(WebView view, String url, Bitmap favicon)
								{
									Log.d("LaunchURL","PAGE STARTED - URL:" + url);

									MimeAction mma = new MimeAction(url);
									if (mma.useBrowser)
									{
										Log.d("LaunchURL","PAGE STARTED - USE BROWSER :" + url);
										//The page is a browser page and still being viewed rather than downloaded
										if (webViewPreviousState == PAGE_NOTSTARTED)
										{
											webViewPreviousState = PAGE_STARTED;
										}
										if(mma.useExtBrowser)
										{
											webViewPreviousState = PAGE_LOADED;
											Intent openUrlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
											startActivity(openUrlIntent);
											view.stopLoading();
											view.destroy();

										}

									}
									else
									{
										// A download page is never shown: loading is stopped and
										// the URL is sent back to launchURLAction.
										webViewPreviousState = PAGE_STARTED;
										Log.d("LaunchURL","PAGE STARTED - DOWNLOAD");
										//The page is a download: stop loading it and send the URL back to the receiver
										WebViewLayout.setVisibility(View.GONE);
										try
										{
											downloadURL = new URL(url);
											view.stopLoading();
											Intent intent = new Intent("LaunchURLAction");
											intent.putExtra("URL", url);
											LocalBroadcastManager.getInstance(thisActivity).sendBroadcast(intent);
										}
										catch (IOException e)
										{

										}

									}
									// Redirects call onPageStarted again. This check stops a
									// second progress dialog being stacked over one that is
									// already showing.
									if (dialog==null || !dialog.isShowing()) {
										dialog = ProgressDialog.show(thisActivity, "",
													"Loading...", true, true, new DialogInterface.OnCancelListener(){

														@Override
														public void onCancel(DialogInterface dialog) {
														}

												});

									}
								}

								@Override
								public void onPageFinished(WebView view, String url)
								{
									Log.d("LaunchURL","PAGE FINISHED - FINISHED");
									// The dialog is dismissed only from the STARTED or REDIRECTED
									// states. After the external browser has taken the page, the
									// state is PAGE_LOADED.
									if ((webViewPreviousState == PAGE_STARTED)||(webViewPreviousState == PAGE_REDIRECTED))
									{
										if (dialog!=null){
											dialog.dismiss();
											dialog=null;
										}
									}
								}
							});




							// Clears the previous page so it is not shown while the new URL loads.
							FenberexWebView.clearView();
							FenberexWebView.loadUrl(_URLStr);
							FenberexWebView.invalidate();
							Log.d("launchURLAction", "Leaving");

							mGUIView.invalidate();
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
}

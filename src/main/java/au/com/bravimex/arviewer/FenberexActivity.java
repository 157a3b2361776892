/*
 * Runs the AR viewer screen. On start it builds the views, then a background thread loads the base
 * configuration, the ad rotor and the channel list, and reports the outcome through local
 * broadcasts; the receivers in this class turn each outcome into a dialog or the next load step. A
 * successful core load starts a second thread that fetches the current channel's fenberex file,
 * tracking file and per-trigger assets, and its TRACKINGCOMPLETE message queues
 * loadUnifeyeContents to build one geometry per trigger. Tracking callbacks and touches then play
 * movies, step model animations, open the 360 player or send URLs to launchURLAction. State is
 * shared through the static globals in FenberexMetaioApplicationTemplate and the static
 * _baseConfig.
 */
package au.com.bravimex.arviewer;

import static au.com.bravimex.arviewer.FenberexMetaioApplicationTemplate._globalAdRotorList;
import static au.com.bravimex.arviewer.FenberexMetaioApplicationTemplate._globalChannelList;
import static au.com.bravimex.arviewer.FenberexMetaioApplicationTemplate._globalTriggerView;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.animation.Animation;
import android.webkit.WebView;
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
import com.fenberex.viewer.AdRotorItem;
import com.fenberex.viewer.AdRotorList;
import com.fenberex.viewer.BaseConfig;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import android.content.Context;
import android.os.Build;
import android.os.Parcelable;
import android.util.Log;
import com.fenberex.utility.FenberexAssetManager;
import com.fenberex.viewer.ChannelItem;
import com.fenberex.viewer.FenberexLogItem;
import com.fenberex.viewer.FenberexLoggerService;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import com.fenberex.utility.ModelFilter;
import com.fenberex.utility.FenberexHelper;
import com.fenberex.utility.Zipper;
import com.fenberex.viewer.Fenberex;
import com.fenberex.viewer.FenberexView;
import java.util.Enumeration;
import java.util.Hashtable;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.os.Bundle;
import com.fenberex.utility.HashMapAdapter;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;
import com.fenberex.utility.MimeAction;
import com.fenberex.viewer.ChannelList;
import java.io.IOException;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.KeyEvent;
import com.metaio.unifeye.UnifeyeDebug;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.util.List;
import android.media.MediaPlayer;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import com.fenberex.viewer.ThreeSixtyPlayerActivity;
import com.metaio.unifeye.ndk.IGeometryVector;
import com.metaio.unifeye.ndk.IUnifeyeMobileCallback;
import com.metaio.unifeye.ndk.IUnifeyeMobileGeometry;
import com.metaio.unifeye.ndk.Vector3d;
import com.metaio.unifeye.ndk.Pose;
import com.metaio.unifeye.ndk.PoseVector;

/**
 * This class provides the start up interface for an ARE application
 * 
 * The main Activity of the Viewer.
 * 
 * AR viewer screen that switches between trigger tracking (view type 1) and QR-code tracking (view
 * type 2), shows channel and web overlays, and loads one geometry per trigger.
 * Handles geometry touches and tracking events for triggers: movie playback,
 * animations, full screen switching, and opening links.
 *
 * @see BaseConfig
 */
public class FenberexActivity extends ARViewActivity
{


	/** fields */
	private boolean handlingTouch = false;
	/**
	 * Set when the TRACKINGCOMPLETE message arrives, and cleared when channelRunnable restarts a
	 * stopped ad rotor. While it is false, AdRotorReciver keeps re-posting the rotor even after
	 * TIMEDCOMPLETE, so the loading screen stays up until the channel's assets are ready.
	 */
	private boolean allLoaded = false;
	/**
	 * Set by the UNIFYLOADED engine message and not cleared in this class; once it is true,
	 * adRotorRunable stops counting displays toward MinDisplay and every tick reports
	 * TIMEDCOMPLETE.
	 */
	private boolean engineLoaded = false;
	/**
	 * Starts true and is only cleared by loadCoreDataRunnable, either for a list of exactly one
	 * channel or when two neighbouring channel entries share an id. CORECOMPLETE then hides the
	 * channel button instead of filling in the channel title and image.
	 */
	private boolean multiChannel = true;
	/**
	 * Starts true. The download task clears it when it begins, and the cancel button or a lack of
	 * free space sets it again, which ends the read loop and stops the downloaded file from being
	 * opened.
	 */
	private boolean cancelDownload = true;
	/**
	 * True while playbackView shows a previewed or streamed movie. The Back key checks it to stop
	 * playback before it would close channel mode or the activity, and the completion listener
	 * clears it.
	 */
	private boolean videoPlaying = false;
	/* This variable keeps track of the whether that application is in test mode.
	 */
	private int testModeCount = 0;
	/**
	 * Cos id of the movie trigger currently shown full screen, or 0 when there is none. A
	 * full-screen movie's geometry sits on cos 0, so touches, movie-end callbacks and QR mode use
	 * this value to find its trigger in fenberexHash and to put it back on its own cos.
	 */
	private int fullScreenCos = 0;

	/**
	 * Lets the anonymous listeners below refer to the activity, where this would mean the
	 * listener.
	 */
	// Makes a "This" object available within an event handler for a button click
	final FenberexActivity thisActivity = this;

	/**
	 * Created from the trigger view's versionLocation in loadCoreDataRunnable, which makes the
	 * folder when it is missing and copies the bundled Versions files into it.
	 */
	private File versionFolder;
	/**
	 * Set in loadCoreDataRunnable before anything is copied. The ad rotor, the channel receiver
	 * and the selector buttons build image URIs from its absolute path, so they only work after a
	 * core load has assigned it.
	 */
	private File assetFolder;
	/**
	 * These four strings are read from resources in createViews. loadUnifeyeContents appends
	 * loadingMovie, loadingImage and imagePlane to the asset location, as placeholder textures and
	 * as the default image panel, when a trigger's own file is missing or has no name.
	 */
	private String loadingMovie = null;
	private String moviePlane = null;
	private String imagePlane = null;
	private String loadingImage = null;

	/**
	 * Static, so one config is shared by every instance and outlives the activity.
	 * loadCoreDataRunnable replaces it with BaseConfig.getInstance() on each startup, and most
	 * handlers here dereference it, which assumes a startup has already run.
	 */
	private static BaseConfig _baseConfig;

	/**
	 * The channel selector panel. blankDisplay hides it along with the loading screen, and the
	 * channel-mode methods use its visibility together with channelModeOn as their guard.
	 */
	private RelativeLayout ChannelControlLayout;
	private RelativeLayout FenberexWebViewLayout;
	private RelativeLayout ChannelControlButtonLayout;
	// Download Progress Screen Parts
	private RelativeLayout DownloadProgressLayout;
	// Loading Screen Content
	private RelativeLayout LoadingScreenLayout;
	/**
	 * Brought to the front after the engine loads and whenever channel mode changes, so this
	 * layout stays above the button bar.
	 */
	private RelativeLayout MoviePreviewLayout;
	private RelativeLayout ButtonBarLayout;
	/**
	 * Overall loading progress. Its maximum comes from RESETPROGRESS or from an UPDATEMESSAGE
	 * carrying a positive COUNT, and channelRunnable steps it once per trigger. theFileProgressBar
	 * is the per-file bar, which stays hidden until RESETFILEPROGRESS arrives.
	 */
	private ProgressBar theProgressBar;
	private ProgressBar theFileProgressBar;
	// View used for viewing the video
	private VideoView playbackView;
	// Media controller class used for setting the play back controls.
	private MediaController mediaController;

	/**
	 * Progress of a link download. The download task sets its maximum to the file size in whole KB
	 * and adds one step per buffer read from the connection.
	 */
	private ProgressBar downloadProgressBar;
	private TextView downloadTextView;

	/**
	 * Both messages fade out through fadeOut once the ad rotor finishes with everything loaded.
	 * offlineMsg only animates in offline mode, showing the stale-cache text when one was built;
	 * otherwise it is hidden directly.
	 */
	private TextView autoFocusMsg;
	private TextView offlineMsg;

	// Button Screen Content
	private Button channelButton;
	private ImageView channelImageSelect;
	/**
	 * Made invisible after a core load when the config is offline, and visible otherwise.
	 */
	private Button qrCodeButton;

	private TextView offlineInstructionsText;

	private WebView FenberexWebView;

	private Button helpCloseButton;

	private TextView progressTextView;
	private TextView channelNameTextView;
	/**
	 * The page for links and help. onKeyDown checks its visibility first, so an open page is
	 * closed before anything else.
	 */
	private RelativeLayout WebViewLayout;

	/**
	 * Shown while a previewed or streamed movie prepares; the VideoView's prepared listener hides
	 * it.
	 */
	private ProgressBar videoPrepSpinner;

	private Button helpButton;
	private ImageView QRCodeUIView;

	private RelativeLayout HelpScreenLayout;
	private RelativeLayout HelpCloseBarLayout;

	/**
	 * The same object is stored in the static _globalAdRotorList in onCreate, so channelRunnable's
	 * running check and this activity's rotor code read one shared state.
	 */
	private AdRotorList adRotorList;
	private ListView PreviewList;
	/**
	 * Children by index: 0 is returned to on every close, 1 is shown by the help-open button, 2 by
	 * the help button and 3 for movie playback. launchURLAction moves with showNext rather than by
	 * index.
	 */
	private ViewFlipper ViewFlip;
	private Animation fadeOut;
	private Button previewListButton;

	private TextView channelDisplayTitle;
	/**
	 * One intent is reused for every log. Each use replaces its FenberexLogItem extra before
	 * startService, so the service receives only the latest item. The preview list assumes a
	 * startup has already created this intent.
	 */
	private Intent logService;

	private Button offlineModeButton;
	private Button closeMoviePreviewButton;

	// MESSAGE values of the AllAssetsLoaded broadcast
	private static final String OFFLINEMODEOFFEROFFLINE = "OFFLINEOFFEROFFLINEACTION";
	/**
	 * The senders and AssetLoadingReceiver both use these constants, so only their string values
	 * travel in the MESSAGE extra. They share the AllAssetsLoaded action with literal messages
	 * such as TRACKINGFAILED and CORECOMPLETE.
	 */
	private static final String OFFLINEMODENOCHANNELS = "OFFLINEMODENOCHANNELS";
	private static final String OFFLINESTALE = "OFFLINESTALEACTION";
	private static final String OFFLINENEWVERSION = "OFFLINENEWVERSIONACTION";
	/**
	 * Created in onCreate on the main thread, so adRotorRunable always runs on the UI thread, even
	 * when it is posted from the loading thread.
	 */
	private Handler adRotorHandler;
	private ImageView adRotorImageView;

	/**
	 * The last URL taken from launchURLAction, a web view callback or a QR code. The download task
	 * and visitStore read it, so it must be set before they run; a URL that fails to parse leaves
	 * the previous value in place.
	 */
	private URL downloadURL = null;

	/**
	 * Checked with contains() before each download, so it must be assigned before any load
	 * reaches a download step.
	 */
	private ArrayList<String> bundledFileList = null;
	
	// Shows the current ad rotor image, advances to the next one and broadcasts
	// whether the minimum number of displays has been reached.
	private Runnable adRotorRunable = new Runnable() {
		@Override
		public void run() {
			try {
				adRotorList.running = true;
				// CurrentImage is the index to show, and it wraps to 0 on reaching MaxImages. With
				// MaxImages 3 and FirstDisplay 1, the order is 1, 2, 0, 1 and so on.
				int index = adRotorList.CurrentImage;
				AdRotorItem ari = adRotorList.AdRotorItems.get(index);
				adRotorImageView.setVisibility(View.VISIBLE);
				// The image file name is joined to the asset folder, so the rotor needs
				// assetFolder set by the core load and the image present on disk.
				// loadCoreDataRunnable checks every image before the first post.
				adRotorImageView.setImageURI(Uri.parse(assetFolder.getAbsolutePath() + "/" + ari.adImage));
				adRotorList.CurrentImage++;
				if(adRotorList.CurrentImage >= adRotorList.MaxImages)
				{
					adRotorList.CurrentImage = 0;
				}
				Intent intent = new Intent("AdRotorReciver");
				// Displays are counted only while the engine has not loaded. With TotalDisplayed
				// starting at 0 and MinDisplay 2, the first two ticks send TIMED and later ticks
				// send TIMEDCOMPLETE, after which the receiver stops the rotor once allLoaded is
				// true.
				if(adRotorList.TotalDisplayed < adRotorList.MinDisplay && !engineLoaded)
				{
					adRotorList.TotalDisplayed++;
					intent.putExtra("MESSAGE", "TIMED");
				}
				else
				{
					intent.putExtra("MESSAGE", "TIMEDCOMPLETE");
				}
				// The next tick is not posted here. AdRotorReciver posts it after DisplayTime
				// seconds, so this broadcast is what keeps the rotor going.
				LocalBroadcastManager.getInstance(thisActivity).sendBroadcast(intent);
			}
			catch(Exception err)
			{
				// On any failure, such as an index past the item list, the index returns to 0 and
				// no broadcast is sent. The rotor then stops with running still true until
				// something posts it again.
				adRotorList.CurrentImage = 0;
			}
		}
	};
	
	/**
	 * Runnable to loading all core assets in the application.
	 */
	private Runnable loadCoreDataRunnable = new Runnable() {

		// Runs on a thread started by runStartup. Each path sends exactly one AllAssetsLoaded
		// broadcast: the early offline and no-channel exits send their own and return, and every
		// other path, including a caught exception, falls through to the single send at the end.
		public void run() {

			// abortLoad skips the remaining steps and selects a failure message. newVersion turns
			// that failure into NEWVERSION instead of TRACKINGFAILED. lastFailed carries the
			// previous config's failure flag across the reinitialisation below.
			boolean abortLoad = false, newVersion = false, lastFailed = false;
			Intent intent = new Intent("AllAssetsLoaded");
			String exitMsg = "";

			try {

				Log.d("loadCoreData", "STARTING");
				// View changes are posted to the UI thread because this code runs on the loading
				// thread; the post may run after later steps have begun.
				thisActivity.runOnUiThread(new Runnable() {
					public void run() {
						LoadingScreenLayout.setVisibility(View.VISIBLE);
						progressTextView.setVisibility(View.VISIBLE);
						theProgressBar.setVisibility(View.VISIBLE);
					}
				});

				// preserve previous LastFailed status 
				if (_baseConfig != null) {
					// Read before initInstance and getInstance run. Below, it is used only to keep
					// allowOffline from being set for a cache that is neither old enough to warn
					// nor stale.
					lastFailed = _baseConfig.LastFailed;
				}

				// Initiate or retrieve a new base configuration and obtain preferences.
				BaseConfig.initInstance(thisActivity, thisActivity.getSharedPreferences("FENBEREX", Context.MODE_PRIVATE));
				_baseConfig = BaseConfig.getInstance();

				// Background touch loading of all assets.
				if (_baseConfig.TouchEverything) {

					FenberexAssetManager.touchEverything(thisActivity);
					_baseConfig.setTouched();

				}

				Log.d("DATE CHECK", "Cached Date:"+_baseConfig.OfflineCacheDate);

				// Offline handling runs when the user chose offline mode or the config reports no
				// connection. It decides from the cache age whether the cached channels may be
				// used.
				if (_baseConfig.OfflineMode || _baseConfig.offline){


					if (_baseConfig.cachedChannels){

						// warnDate is 30 days before now, staleDate is 60 days before now, and
						// predictStale is the cache date plus 60 days. A cache 45 days old lies
						// between the two and warns, one 70 days old is stale, and one 10 days old
						// is used without a message.
						Calendar cal = Calendar.getInstance();
						cal.add(Calendar.DATE, -30);
						long warnDateM = cal.getTimeInMillis();
						Date warnDate = new Date(warnDateM);
						cal.add(Calendar.DATE, -30);
						long staleDateM = cal.getTimeInMillis();
						Date staleDate = new Date(staleDateM);
						cal.setTime(_baseConfig.OfflineCacheDate);
						cal.add(Calendar.DATE, 60);
						Date predictStale = new Date(cal.getTimeInMillis());
						
						if (_baseConfig.OfflineCacheDate.before(warnDate) && _baseConfig.OfflineCacheDate.after(staleDate)){

							// The days left before the cache turns stale, truncated to whole days.
							// For a cache 45 days old the difference is 15 days, and predictStale
							// gives the date on which it reaches 60.
							long difference = _baseConfig.OfflineCacheDate.getTime() - staleDateM;
							long days = TimeUnit.MILLISECONDS.toDays(difference);
							_baseConfig.showStaleMsg = true;
							DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(getApplicationContext());
							
							_baseConfig.staleMsg = String.format(thisActivity.getString(R.string.offlineModeGettingStale),days,dateFormat.format(predictStale));
							_baseConfig.allowOffline = true;

						} else {

							// A cache older than 60 days aborts with OFFLINESTALE, and the
							// receiver's OK cancels offline mode and starts again. A younger cache
							// outside the warning band is used, unless the last load failed.
							if (_baseConfig.OfflineCacheDate.before(staleDate)){

								exitMsg = getString(R.string.offlineModeStale);
								_baseConfig.allowOffline = false;
								abortLoad = true;
								intent.putExtra("MESSAGE", OFFLINESTALE);
								intent.putExtra("MESSAGESTR", thisActivity.getString(R.string.offlineModeStale));

							} else {

								//Use the cached configuration and version
								if (!lastFailed) _baseConfig.allowOffline = true;

							}
						}

					} else {

						// No cached channels. In offline mode this gives the no-channels message,
						// while a device that is merely offline gets TRACKINGFAILED with the
						// config error. In both cases cancelOffline is called.
						exitMsg = getString(R.string.offlineModeNoChannels);
						_baseConfig.allowOffline = false;
						abortLoad = true;
						if (_baseConfig.OfflineMode) {
							intent.putExtra("MESSAGE", OFFLINEMODENOCHANNELS);
							intent.putExtra("MESSAGESTR", thisActivity.getString(R.string.offlineModeNoChannels));
						} else {
							intent.putExtra("MESSAGE", "TRACKINGFAILED");
							intent.putExtra("MESSAGESTR", thisActivity.getString(R.string.baseConfigError));
						}
						_baseConfig.cancelOffline();

					}
				}
				
				// Online, with offline mode on and a cached version that differs from the current
				// one: abort and ask whether to go online or keep the cache. At most one of these
				// message checks fires, because this one and the next both need allowOffline,
				// which the stale and no-channel branches clear, and the two differ on
				// OfflineMode.
				if (_baseConfig.online && _baseConfig.allowOffline && _baseConfig.OfflineMode && !_baseConfig.Version.equals(_baseConfig.OfflineVersion)){
					
					exitMsg = getString(R.string.offlineNewVersion);
					abortLoad = true;
					intent.putExtra("MESSAGE", OFFLINENEWVERSION);
					intent.putExtra("MESSAGESTR", getString(R.string.offlineNewVersion));
					
				}
				
				// Offline without having chosen offline mode, but with a usable cache: abort and
				// offer to switch to offline mode.
				if (_baseConfig.allowOffline && _baseConfig.cachedChannels && _baseConfig.offline && !_baseConfig.OfflineMode){
					
					exitMsg = getString(R.string.offlineModeOffer);
					abortLoad = true;
					intent.putExtra("MESSAGE", OFFLINEMODEOFFEROFFLINE);
					intent.putExtra("MESSAGESTR", thisActivity.getString(R.string.offlineModeOfferOffline));
							
				} 

				// These exits send their own message now and return, skipping the end-of-run
				// message that would otherwise replace it with TRACKINGFAILED.
				if (abortLoad){

					LocalBroadcastManager.getInstance(thisActivity).sendBroadcast(intent);
					return;

				}

				if (_baseConfig.allowOffline){
					
					// In offline mode, the rest of the load runs against the cached version.
					if (_baseConfig.OfflineMode) _baseConfig.Version = _baseConfig.OfflineVersion;

				}

				// Online without a loaded config is a failure. The steps below still compute the
				// screen size and start the log service before abortLoad is acted on.
				if (!_baseConfig.OfflineMode && !_baseConfig.loaded){

					exitMsg = getString(R.string.baseConfigError);
					abortLoad = true;

				}

				// screenIsSmall is cleared when the display is at least 800 px wide or the
				// platform is Gingerbread or later; otherwise it keeps the config's value. It
				// selects the bundled asset set, the help page and the full-screen movie scale.
				int width = getWindowManager().getDefaultDisplay().getWidth();

				if (width >= 800 || Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {

					_baseConfig.screenIsSmall = false;

				}

				if (logService == null) {

					logService = new Intent(thisActivity,FenberexLoggerService.class);

				}

				// The log intent is created once and reused; this first item carries only the
				// screen size.
				FenberexLogItem tli = new FenberexLogItem(_baseConfig.screenIsSmall);
				logService.putExtra("FenberexLogItem", (Parcelable) tli);

				thisActivity.startService(logService);

				// Runs only when the config's CodeAppVersion differs from this build's string and
				// nothing has aborted yet. Both must read major.minor.patch. The patch is parsed
				// only to prove it is a number, and versions compare as major*10+minor, so 2.3.1
				// gives 23 and 1.12.0 gives 22.
				String codeAppVersion = getString(R.string.CodeAppVersion);
				String appVersion = _baseConfig.CodeAppVersion;

				if (!_baseConfig.CodeAppVersion.equals(codeAppVersion) && !abortLoad) {
					try{
						int firstPlace = codeAppVersion.indexOf(".");
						int lastPlace = codeAppVersion.lastIndexOf(".");
						Integer majorV = Integer.parseInt(codeAppVersion.substring(0, firstPlace));
						Integer minorV = Integer.parseInt(codeAppVersion.substring(firstPlace + 1, lastPlace));
						Integer.parseInt(codeAppVersion.substring(lastPlace + 1, codeAppVersion.length()));
						int codeVer = majorV * 10 + minorV;

						firstPlace = appVersion.indexOf(".");
						lastPlace = appVersion.lastIndexOf(".");
						majorV = Integer.parseInt(appVersion.substring(0, firstPlace));
						minorV = Integer.parseInt(appVersion.substring(firstPlace + 1, lastPlace));
						Integer.parseInt(appVersion.substring(lastPlace + 1, appVersion.length()));
						int appVer = majorV * 10 + minorV;

						// Loading goes on only when this build's value is higher than the config's
						// and the config allows a transition. Any other outcome aborts and leads
						// to NEWVERSION, including a parse failure such as "2.3", where the single
						// dot makes substring(2, 1) throw.
						if (codeVer > appVer && _baseConfig.Transition) abortLoad = false;
						else abortLoad = true;

					}catch(Exception e){

						abortLoad = true;

					}

					// newVersion is set whichever way the check went; it only changes the outcome
					// when the load later aborts.
					newVersion = true;
					exitMsg = getString(R.string.newVersionText);

				}

				if (!abortLoad) {

					// Filesystem folders for local data
					FenberexMetaioApplicationTemplate._globalTriggerView.setFolders(_baseConfig);

					try {

						assetFolder = new File(FenberexMetaioApplicationTemplate._globalTriggerView.assetLocation);
						if (!assetFolder.exists()) {

						    assetFolder.mkdirs();

						}
						Log.d("loadingCoreData", "Asset Folder Path: " + FenberexMetaioApplicationTemplate._globalTriggerView.assetLocation);

						versionFolder = new File(FenberexMetaioApplicationTemplate._globalTriggerView.versionLocation);
						if (!versionFolder.exists()) {

						    versionFolder.mkdirs();

						}
						Log.d("loadingCoreData", "Version Folder Path: " + FenberexMetaioApplicationTemplate._globalTriggerView.versionLocation);

					} catch (Exception e) {

						// A failure creating the folders only logs and sets exitMsg, without
						// setting abortLoad. The later steps still run, and a later failure
						// message replaces this one.
						e.printStackTrace();
						exitMsg = "An internal error occured in the application - please restart or reinstall.";
						Log.d("loadingCoreData",String.valueOf(e.getMessage()));

					}

					thisActivity.runOnUiThread(new Runnable() {
						public void run() {
							progressTextView.setText(R.string.configuringString);
						}
					});

					// Start by copying in the bundled media and version files
					if (_baseConfig.screenIsSmall) {

						// Small screens copy only the small bundle. Larger screens copy the small
						// bundle and then the large one over it, but bundledFileList keeps only
						// the names returned for the large set, to which the shared set is added.
						bundledFileList = FenberexAssetManager.copyBundledAssets(thisActivity.getAssets(), "Bundled/small", assetFolder);

					} else {

						FenberexAssetManager.copyBundledAssets(thisActivity.getAssets(),"Bundled/small", assetFolder);
						bundledFileList = FenberexAssetManager.copyBundledAssets(thisActivity.getAssets(),"Bundled/large", assetFolder);

					}

					// The loops below skip downloading a missing file whose name is in this list.
					// The Versions files go to the version folder and are not recorded.
					bundledFileList.addAll(FenberexAssetManager.copyBundledAssets(thisActivity.getAssets(),"Bundled/shared", assetFolder));
					FenberexAssetManager.copyBundledAssets(thisActivity.getAssets(),"Versions", versionFolder);

					thisActivity.runOnUiThread(new Runnable() {
						public void run() {
							progressTextView.setText(R.string.checkingString);
						}
					});

					// load ad rotor
					File adRotorFile = new File(FenberexMetaioApplicationTemplate._globalTriggerView.versionLocation,_baseConfig.AdRotorFile);

					// The ad rotor file is fetched only when absent, and the download's result is
					// not checked; LocalLoadAdRotor on the file decides whether loading continues.
					if (!adRotorFile.exists()) {

						FenberexAssetManager.downloadFileCDN(thisActivity, _baseConfig, _baseConfig.AdRotorFile, _baseConfig.AdRotorFileCDN, adRotorFile);

					}

					abortLoad = !FenberexAssetManager.LocalLoadAdRotor(_baseConfig, adRotorList, adRotorFile);

					// CurrentImage doubles as the loop index here, so it is reset before the check
					// and set to FirstDisplay afterwards.
					adRotorList.CurrentImage = 0;

					while (adRotorList.CurrentImage < adRotorList.MaxImages && !abortLoad) {

						Log.d("loadingCoreData","Ad Rotor Element :" + adRotorList.CurrentImage);

						AdRotorItem ari = adRotorList.AdRotorItems.get(adRotorList.CurrentImage);

						File adRotorImageFile = new File(FenberexMetaioApplicationTemplate._globalTriggerView.assetLocation, ari.adImage);
						if (!adRotorImageFile.exists()) {
							// A missing image is downloaded unless its name is in the bundled
							// list; a bundled name that is missing on disk is skipped. The first
							// failed download ends the loop.
							if (!bundledFileList.contains(ari.adImage)) {
								abortLoad = !FenberexAssetManager.downloadFileCDN(thisActivity, _baseConfig, ari.adImage, ari.adImageCDN, adRotorImageFile);
							}

						}

						adRotorList.CurrentImage++;

					}

					if (abortLoad) {

						exitMsg = getString(R.string.missingAssetsError);

					} else {

						// The rotor starts at FirstDisplay. Posting to adRotorHandler runs it on
						// the UI thread while this thread goes on to the channels.
						adRotorList.CurrentImage = adRotorList.FirstDisplay;
						thisActivity.adRotorHandler.post(adRotorRunable);

					}

					// load channels here

					File channelFile = new File(FenberexMetaioApplicationTemplate._globalTriggerView.versionLocation,_baseConfig.ChannelFile);

					// The channel file is fetched only when it is absent and nothing has aborted.
					// exitMsg is set in advance, so a failed channel load reports missing assets.
					if (!abortLoad && !channelFile.exists()) {

						FenberexAssetManager.downloadFileCDN(thisActivity, _baseConfig, _baseConfig.ChannelFile, _baseConfig.ChannelFileCDN, channelFile);
						exitMsg = getString(R.string.missingAssetsError);

					}

					// The OR keeps an earlier ad rotor failure, but LocalLoadChannels still runs
					// either way.
					abortLoad = !FenberexAssetManager.LocalLoadChannels(_baseConfig,FenberexMetaioApplicationTemplate._globalChannelList, channelFile,thisActivity.getPreferences(Context.MODE_PRIVATE)) || abortLoad;
					FenberexMetaioApplicationTemplate._globalChannelList.CurrentChannel = 0;

					// Check that there are some channels! If not cancel offline
					if (FenberexMetaioApplicationTemplate._globalChannelList.ChannelCount < 1){

						// With no channels in offline mode, offline is cancelled and the
						// no-channels message is sent. Outside offline mode, loading carries on.
						if (_baseConfig.OfflineMode){

							_baseConfig.cancelOffline();
							exitMsg = getString(R.string.offlineModeNoChannels);
							_baseConfig.allowOffline = false;
							abortLoad = true;
							intent.putExtra("MESSAGE", OFFLINEMODENOCHANNELS);
							intent.putExtra("MESSAGESTR", thisActivity.getString(R.string.offlineModeNoChannels));
							// Sent here, like the early exits above, so the generic failure at the
							// end does not replace it.
							LocalBroadcastManager.getInstance(thisActivity).sendBroadcast(intent);
							return;

						}

					} else if (FenberexMetaioApplicationTemplate._globalChannelList.ChannelCount == 1) {

						// With a single channel, the channel selector is hidden when CORECOMPLETE
						// arrives.
						multiChannel = false;

					}

					// lastChannelId starts at 0, so a first channel with id 0 also clears
					// multiChannel. Only neighbouring duplicates are found: ids 4, 4 clear it, but
					// 4, 7, 4 do not.
					int lastChannelId = 0;

					while (FenberexMetaioApplicationTemplate._globalChannelList.CurrentChannel < FenberexMetaioApplicationTemplate._globalChannelList.MaxChannels && !abortLoad) {

						Log.d("Startup Activity", "Channel Element :" + FenberexMetaioApplicationTemplate._globalChannelList.CurrentChannel);

						ChannelItem chi = FenberexMetaioApplicationTemplate._globalChannelList.Channels.get(FenberexMetaioApplicationTemplate._globalChannelList.CurrentChannel);

						if (chi.channelId == lastChannelId) {

							multiChannel = false;

						} else {

							lastChannelId = chi.channelId;

						}

						File channelImageFile = new File(FenberexMetaioApplicationTemplate._globalTriggerView.assetLocation, chi.channelImage);

						// Same rule as the ad rotor images: a missing channel image is downloaded
						// unless it is bundled, and a failed download ends the loop.
						if (!channelImageFile.exists()) {

							if (!bundledFileList.contains(chi.channelImage)) {

								abortLoad = !FenberexAssetManager.downloadFileCDN(thisActivity, _baseConfig, chi.channelImage, chi.channelImageCDN,channelImageFile);

							}

						}

						FenberexMetaioApplicationTemplate._globalChannelList.CurrentChannel++;

					}

					// The loop used CurrentChannel as its index, so it is set to DefaultChannel
					// afterwards.
					FenberexMetaioApplicationTemplate._globalChannelList.CurrentChannel = FenberexMetaioApplicationTemplate._globalChannelList.DefaultChannel;

					if (abortLoad) {

						exitMsg = getString(R.string.missingAssetsError);

					}
					
					// The trigger view takes the default channel's id. channelRunnable reloads
					// when its ids differ or loaded is false, so with matching ids the first
					// channel load depends on loaded being false.
					FenberexMetaioApplicationTemplate._globalTriggerView.channelId = FenberexMetaioApplicationTemplate._globalChannelList.Channels.get(FenberexMetaioApplicationTemplate._globalChannelList.DefaultChannel).channelId;

				}

			} catch (Exception e) {

				// Any exception, such as an out-of-range channel index, aborts the load. A message
				// already chosen by an earlier step is kept; otherwise the config error is shown.
				abortLoad = true;
				if (exitMsg.length() == 0) exitMsg = getString(R.string.baseConfigError);

			}
			
			if (!abortLoad){

				// CORECOMPLETEMISSINGCH loads the channel just as CORECOMPLETE does, and also
				// shows the missing-channel dialog. It is chosen from the channel list's
				// lastChannelRequired and lastChannelFound flags.
				if ((FenberexMetaioApplicationTemplate._globalChannelList.lastChannelRequired) && (!FenberexMetaioApplicationTemplate._globalChannelList.lastChannelFound)){

					intent.putExtra("MESSAGE", "CORECOMPLETEMISSINGCH");

				} else {

					intent.putExtra("MESSAGE", "CORECOMPLETE");

				}

			} else {

				// A version failure shows NEWVERSION with the store button. Every other failure
				// shows TRACKINGFAILED, whose OK restarts the core load.
				if (newVersion){

					intent.putExtra("MESSAGE", "NEWVERSION");

				} else {

					intent.putExtra("MESSAGE", "TRACKINGFAILED");

				}

				intent.putExtra("MESSAGESTR", exitMsg);


			}

			LocalBroadcastManager.getInstance(thisActivity).sendBroadcast(intent);

		}

	};

	/**
	 * Used to run in background loading up assets required before tracking can
	 * begin
	 */
	private Runnable channelRunnable = new Runnable() {

		// Runs on a thread from runChannelLoad for the channel at CurrentChannel. Each step sets
		// keepLoading and exitMsg, and a false keepLoading skips the rest, so exitMsg names the
		// last step tried. It ends with an UPDATEMESSAGE and then TRACKINGCOMPLETE or
		// TRACKINGFAILED, except for the early NO360SUPPORT return.
		public void run() {

			boolean keepLoading = true;
			String exitMsg = "";
			String methodName = "channelRunnable";
			File localFile;
			Intent responseMsg;
			// Simple shorthand for address of global
			// view
			FenberexView lFenberexView = _globalTriggerView;

			// Do we really need to reload?
			if (lFenberexView.channelId != _globalChannelList.Channels
					.get(_globalChannelList.CurrentChannel).channelId
					|| !lFenberexView.loaded) {
				// When the channel is unchanged and already loaded, this block is skipped and the
				// success messages are sent at once, so loadUnifeyeContents rebuilds the
				// geometries from the view already in memory.
				lFenberexView.channelId = _globalChannelList.Channels
						.get(_globalChannelList.CurrentChannel).channelId;

				// Set up progress bar and ad
				thisActivity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// Views are found by id inside the UI task; these are the same ids
						// startDisplay binds to progressTextView and theProgressBar.
						TextView progressText = (TextView) findViewById(R.id.progressText);
						progressText.setVisibility(View.VISIBLE);
						ProgressBar myProgress = (ProgressBar) findViewById(R.id.progressBar1);
						myProgress.setProgress(0);
					}
				});
				// The rotor is restarted only if it has stopped. Clearing allLoaded keeps it
				// cycling until TRACKINGCOMPLETE arrives.
				if (!_globalAdRotorList.running) {
					thisActivity.adRotorHandler.post(adRotorRunable);
					allLoaded = false;
				}
				// Cleared before any step, so any failure below leaves the view marked as not
				// loaded.
				_globalTriggerView.loaded = false;

				// Load Fenberex data file...
				localFile = new File(lFenberexView.versionLocation,
						_globalChannelList.Channels
								.get(_globalChannelList.CurrentChannel).fenberexFile);
				Log.d(methodName, "Configuration File : "
						+ localFile.getAbsolutePath());
				// Online, the fenberex file is downloaded without checking the disk first;
				// offline, it must already exist. With neither flag set, keepLoading stays true
				// and the step passes.
				if (_baseConfig.online && keepLoading) {
					keepLoading = FenberexAssetManager.downloadFileCDN(
									thisActivity,
									_baseConfig,
									_globalChannelList.Channels
											.get(_globalChannelList.CurrentChannel).fenberexFile,
									_globalChannelList.Channels
											.get(_globalChannelList.CurrentChannel).fenberexFileCDN,
									localFile);
					exitMsg = getString(R.string.baseConfigError);
				} else if (_baseConfig.offline && keepLoading) {
					keepLoading = localFile.exists();
					exitMsg = getString(R.string.baseConfigError);
				}
				// Type 2 views skip parsing the fenberex file and the per-fenberex loop; their
				// channelId is later set to -1, so the next run reloads unless a channel really
				// has id -1.
				if (keepLoading && lFenberexView.type != FenberexView.QRCODE) {
					// LocalLoadFenberex fills the view's trigger table and trackingFile, which the
					// next step reads. QR views keep whatever trackingFile they had.
					keepLoading = FenberexAssetManager.LocalLoadFenberex(
							_baseConfig, lFenberexView, localFile);
					exitMsg = getString(R.string.missingAssetsError);
				}
				// Load tracking image file...
				localFile = new File(lFenberexView.versionLocation,
						lFenberexView.trackingFile);
				Log.d(methodName, "Tracking File: " + lFenberexView.trackingFile);
				// The tracking file follows the same online and offline rule as the fenberex file.
				if (_baseConfig.online && keepLoading) {
					keepLoading = FenberexAssetManager.downloadFileCDN(
							thisActivity, _baseConfig,
							lFenberexView.trackingFile,
							lFenberexView.trackingFileCDN, localFile);
					exitMsg = getString(R.string.missingAssetsError);
				} else if (_baseConfig.offline && keepLoading) {
					keepLoading = localFile.exists();
					exitMsg = getString(R.string.missingAssetsError);
				}
				if (keepLoading
						&& _globalTriggerView.type != FenberexView.QRCODE) {
					// Load each fenberex into memory
					Hashtable<Integer, Fenberex> currentTriggars = lFenberexView
							.getFenberexHash();
					if (currentTriggars == null) {
						keepLoading = false;
						exitMsg = getString(R.string.missingAssetsError);
					}
					/**
					 * Tell Main Activity loading is about to commence
					 */
					Intent loadingIntent = new Intent(
							"ProgressBarReciever");
					// COUNT sets theProgressBar's maximum to the number of triggers, and the loop
					// adds one step per trigger.
					loadingIntent.putExtra("PROGRESSBAR", "UPDATEMESSAGE");
					loadingIntent.putExtra("MESSAGESTR",
							getString(R.string.LoadingMovies));
					loadingIntent.putExtra("COUNT", currentTriggars.size());
					LocalBroadcastManager.getInstance(thisActivity)
							.sendBroadcast(loadingIntent);
					// Hashtable key order is not defined, so triggers are fetched in no set order;
					// the loop stops at the first failure.
					Enumeration<Integer> fenberexEnum = currentTriggars.keys();

					// For each trigger...
					while (fenberexEnum.hasMoreElements() && keepLoading) {
						Fenberex fenberex = currentTriggars.get(fenberexEnum
								.nextElement());
						Log.d(methodName,
								"Fenberex Element :" + fenberex.fenberexImage);
						// A trigger image is looked for in the current version folder, then copied
						// from the prior version folder, and only then downloaded. An image that
						// did not change between versions is therefore not fetched again.
						localFile = new File(lFenberexView.versionLocation,
								fenberex.fenberexImage);
						// Is the file in with this version?
						if (keepLoading && !localFile.exists()) {
							Log.d(methodName,
									"Fenberex PriorVersion :"
											+ lFenberexView.priorVersionLocation);
							boolean copied = false;
							// Does it exist in a prior version
							if (lFenberexView.priorVersionLocation != null) {
								File priorVersionImage = new File(
										lFenberexView.priorVersionLocation,
										fenberex.fenberexImage);
								if (priorVersionImage.exists()) {
									copied = FenberexAssetManager.copyFile(
											priorVersionImage, localFile);
								}
							}
							// If not then download
							if (!copied) {
								// Offline, an image that is in neither folder fails the load.
								// Online, a bundled name is skipped without a download.
								if (_baseConfig.online) {
									Log.d(methodName, "Downloading File");
									// If file is in list of files already
									// downloaded then skip it!
									if (!bundledFileList
											.contains(fenberex.fenberexImage)) {
										keepLoading = FenberexAssetManager.downloadFileCDN(
														thisActivity,
														_baseConfig,
														fenberex.fenberexImage,
														fenberex.fenberexImageCDN,
														localFile);
										exitMsg = getString(R.string.missingAssetsError);
									}
								} else {
									keepLoading = false;
									exitMsg = "Missing a required asset - please try online";
								}
							}
						} else {
							keepLoading = true;
						}
						// Load overlay into memory
						if (fenberex.overlayLocal.length() > 0) {
							// Online, an overlay that is not bundled is passed to downloadFileCDN
							// without checking the disk first; offline, it must already exist. A
							// trigger with an empty overlay name skips this step.
							File overlayFile = new File(
									_globalTriggerView.assetLocation,
									fenberex.overlayLocal);
							if (_baseConfig.online && keepLoading) {
								if (!bundledFileList
										.contains(fenberex.overlayLocal)) {
									keepLoading = FenberexAssetManager
											.downloadFileCDN(thisActivity,
													_baseConfig,
													fenberex.overlayLocal,
													fenberex.overlayRemoteCDN,
													overlayFile);
									exitMsg = getString(R.string.missingAssetsError);
								}
							} else {
								if (_baseConfig.offline) {
									if (!overlayFile.exists()) {
										keepLoading = false;
									}
								}
							}
						}
						/*
						 * Unzip overlay model if required
						 */
						if (keepLoading
								&& fenberex.fenberexType == Fenberex.MODEL) {
							// A zipped model is first matched against models already in the asset
							// folder by the start of its name. For "robot.zip", indexOf('.') is 5,
							// so the prefix is "robo", and the first listed file containing it is
							// used instead of unzipping.
							if (fenberex.overlayLocal.matches(".*\\.zip$")) {
								String fileWithoutExt = fenberex.overlayLocal
										.substring(0,
												fenberex.overlayLocal
														.indexOf(".") - 1);
								boolean found = false;
								File assetDir = new File(
										_globalTriggerView.assetLocation);
								String[] listFiles = assetDir
										.list(new ModelFilter());
								for (String filename : listFiles) {
									if (filename.contains(fileWithoutExt)) {
										fenberex.overlayLocal = filename;
										found = true;
										break;
									}
								}
								// Without a match, the zip is extracted and overlayLocal becomes
								// the extracted name. An empty name fails the load, while null
								// leaves keepLoading true.
								if (!found) {
									Zipper zipFile = new Zipper(
											fenberex.overlayLocal,
											_globalTriggerView.assetLocation);
									fenberex.overlayLocal = zipFile.unzipModel();
									if (fenberex.overlayLocal != null
											&& fenberex.overlayLocal.length() == 0) {
										keepLoading = false;
										exitMsg = "Error extracting model for fenberex";
									}
								}
							}
						}
						if (keepLoading
								&& fenberex.fenberexType == Fenberex.MOVIE360) {
							// On API 14 and below a 360 fenberex ends the whole run here:
							// NO360SUPPORT is sent, loaded stays false and neither final broadcast
							// is sent.
							if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
								final Intent allLoadedMsg = new Intent(
										"AllAssetsLoaded");
								allLoadedMsg.putExtra("MESSAGE", "NO360SUPPORT");
								allLoadedMsg.putExtra("MESSAGESTR",
										getString(R.string.no360Support));
								LocalBroadcastManager.getInstance(
										thisActivity).sendBroadcast(allLoadedMsg);
								return;
							} else {
								Log.d(methodName, "Downloading Scene File");
								File currentSceneFile = new File(
										lFenberexView.versionLocation,
										fenberex.sceneFile);
								// On platforms above the API 14 cut-off, the trigger's scene file
								// is downloaded when it is missing from the version folder and not
								// bundled.
								if (!currentSceneFile.exists()) {
									if (!bundledFileList
											.contains(fenberex.sceneFile)) {
										keepLoading = FenberexAssetManager.downloadFileCDN(
														thisActivity,
														_baseConfig,
														fenberex.sceneFile,
														fenberex.sceneFileCDN,
														currentSceneFile);
										exitMsg = getString(R.string.missingSceneFile);
									}
								}
							}
						}
						/*
						 * Increase progress bar
						 */
						thisActivity.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								// One step per trigger handled, whether or not its steps
								// succeeded.
								ProgressBar myProgress = (ProgressBar) findViewById(R.id.progressBar1);
								myProgress.incrementProgressBy(1);
							}
						});
					}
				}
				if (_globalTriggerView.type == FenberexView.QRCODE) {
					lFenberexView.channelId = -1;
				}
				// Set only when every step succeeded, so a later run for the same channel after a
				// failure loads it again.
				lFenberexView.loaded = keepLoading;
				_globalTriggerView = lFenberexView;
				// showPreview is reset from the feature flag on each load; loadUnifeyeContents
				// later sets it true when the channel has a 360 trigger.
				_globalTriggerView.showPreview =
						Configuration.FEATURE_ALWAYSHOWPREVIEW;

				// Update cached list of loaded channels
				if (keepLoading) {
					// Only a successful online load is recorded in the channel cache that offline
					// mode and the background check rely on.
					if (_baseConfig.online) {
						_baseConfig.cacheChannel(_globalChannelList.Channels.get(_globalChannelList.CurrentChannel).channelId);
					}
				}
			}

			/*
			 * Tell Main Activity loading has finished
			 */
			responseMsg = new Intent("ProgressBarReciever");
			responseMsg.putExtra("PROGRESSBAR", "UPDATEMESSAGE");
			// On failure, the progress text reads halting and TRACKINGFAILED carries the last
			// exitMsg. The receiver's OK sets LastFailed and restarts the core load.
			if (!keepLoading) {
				responseMsg.putExtra("MESSAGESTR", getString(R.string.halting));
				LocalBroadcastManager.getInstance(thisActivity).sendBroadcast(
						responseMsg);
				/*
				 * Tell the fenberex loop that loading failed
				 */
				final Intent allLoadedMsg = new Intent("AllAssetsLoaded");
				allLoadedMsg.putExtra("MESSAGE", "TRACKINGFAILED");
				allLoadedMsg.putExtra("MESSAGESTR", exitMsg);

				LocalBroadcastManager.getInstance(thisActivity).sendBroadcast(
						allLoadedMsg);
				Log.d(methodName, "Thread FAILED");
			} else {
				/*
				 * Start the FenberexLogging service
				 */
				if (logService == null) {
					logService = new Intent(thisActivity,
							FenberexLoggerService.class);
				}
				// This log item also records the channel id, unlike the one sent by the core load.
				FenberexLogItem tli = new FenberexLogItem(
						_globalChannelList.Channels.get(_globalChannelList.CurrentChannel).channelId, _baseConfig.screenIsSmall);
				logService.putExtra("FenberexLogItem",(Parcelable) tli);
				thisActivity.startService(logService);
				responseMsg.putExtra("MESSAGESTR",
						getString(R.string.startingTxt));
				LocalBroadcastManager.getInstance(thisActivity).sendBroadcast(
						responseMsg);
				/*
				 * Tell the fenberex loop that the assets are loaded and tracking
				 * can being
				 */
				final Intent allLoadedMsg = new Intent("AllAssetsLoaded");
				// The receiver sets allLoaded, which lets the ad rotor finish, and queues
				// loadUnifeyeContents through the surface view.
				allLoadedMsg.putExtra("MESSAGE", "TRACKINGCOMPLETE");
				LocalBroadcastManager.getInstance(thisActivity).sendBroadcast(
						allLoadedMsg);

				Log.d(methodName, "Thread COMPLETEED");
			}
		}
	};

	/**
	 * Refreshes cached channels other than the current one whose check is due. It loads into its
	 * own FenberexView so the global view stays untouched, and uses background downloads except for
	 * the channel's fenberex file and scene files.
	 */
	private Runnable channelCheckRunnable = new Runnable() {

		public void run() {
			String methodName = "channelCheckRunnable";
			boolean keepLoading = true;
			File localFile;
			// Simple shorthand for # Channels
			int numberOfChannels = _globalChannelList.ChannelCount;

			// Need Channels and Cache to exist...
			if (numberOfChannels == 1) {
				// There is nothing to do with a single channel, or when the config has no cached
				// channels to compare against.
				return;
			}
			if (_baseConfig.cachedChannels == false
					|| _baseConfig.LoadedChannels == null
					|| _baseConfig.LoadedChannels.length() == 0) {
				return;
			}
			// A separate view shares the folders of the global one but gets its own trigger table,
			// so checking other channels leaves the channel on screen untouched.
			FenberexView checkFenberexView = new FenberexView();
			checkFenberexView.assetLocation = _globalTriggerView.assetLocation;
			checkFenberexView.versionLocation = _globalTriggerView.versionLocation;
			checkFenberexView.priorVersionLocation = FenberexHelper
					.PriorVersionFolder(_baseConfig);

			// startChecking, checkedChannel and commitCheckedChannels are called in that order;
			// the list is committed only if no channel failed.
			_baseConfig.startChecking();
			// The channel on screen is loaded in the new version in the foreground, so it stays in
			// the list that is committed.
			_baseConfig.checkedChannel(_globalChannelList.Channels.get(_globalChannelList.CurrentChannel).channelId);
			for (int checkChannel = 0; checkChannel < numberOfChannels; checkChannel++) {
				// Each channel other than the current one is checked when checkThisChannel reports
				// it due.
				ChannelItem checkCh = _globalChannelList.Channels
						.get(checkChannel);
				/*
				 * If:- current channel isn't the checked channel or it hasn't
				 * been loaded and the channel needs to be checked.. i.e. has
				 * the expiry time been reached?
				 */
				if ((_globalChannelList == null
						|| _globalChannelList.CurrentChannel >= _globalChannelList.Channels
								.size() || checkCh.channelId != _globalChannelList.Channels
						.get(_globalChannelList.CurrentChannel).channelId)
						&& _baseConfig.checkThisChannel(checkCh.channelId)) {

					// Load Fenberex data file...
					localFile = new File(_globalTriggerView.versionLocation,
							checkCh.fenberexFile);
					Log.d(methodName, "Configuration File : "
							+ localFile.getAbsolutePath());
					// The fenberex file is downloaded in the foreground, and a missing name or CDN
					// address fails the step. Once keepLoading is false, the next due channel
					// reaches the break, so one failure ends the whole check and skips the commit.
					if (keepLoading) {
						if (checkCh != null && checkCh.fenberexFile != null
								&& checkCh.fenberexFile.length() > 0
								&& checkCh.fenberexFileCDN != null) {
							keepLoading = FenberexAssetManager.downloadFileCDN(
											thisActivity, _baseConfig,
											checkCh.fenberexFile,
											checkCh.fenberexFileCDN, localFile);
						} else {
							keepLoading = false;
						}
					}
					if (!keepLoading) {
						break;
					}
					// Loading into checkFenberexView fills its trackingFile and trigger table for
					// the steps below.
					keepLoading = FenberexAssetManager.LocalLoadFenberex(
							_baseConfig, checkFenberexView, localFile);

					if (keepLoading) {

						// Load tracking image file...
						localFile = new File(
								checkFenberexView.versionLocation,
								checkFenberexView.trackingFile);
						Log.d(methodName, "Tracking File: "
								+ checkFenberexView.trackingFile);
						// Tracking images, trigger images and overlays use the background
						// download.
						keepLoading = FenberexAssetManager
								.downloadFileCDNBackground(thisActivity,
										_baseConfig,
										checkFenberexView.trackingFile,
										checkFenberexView.trackingFileCDN,
										localFile);
					}
					// Load each fenberex into memory
					if (keepLoading) {
						Hashtable<Integer, Fenberex> currentTriggars = checkFenberexView
								.getFenberexHash();
						if (currentTriggars == null) {
							keepLoading = false;
						}
						Enumeration<Integer> fenberexEnum = currentTriggars
								.keys();

						// For each trigger...
						while (fenberexEnum.hasMoreElements() && keepLoading) {
							Fenberex fenberex = currentTriggars
									.get(fenberexEnum.nextElement());
							Log.d(methodName, "Fenberex Element :"
									+ fenberex.fenberexImage);
							// Entries without an image name are skipped, and such a trigger does
							// not mark its channel as checked.
							if (fenberex != null && fenberex.fenberexImage != null
									&& fenberex.fenberexImage.length() != 0) {
								localFile = new File(checkFenberexView.versionLocation,
										fenberex.fenberexImage);
								// Is the file in with this version?
								if (keepLoading && !localFile.exists()) {
									Log.d(methodName,
											"Fenberex PriorVersion :" + checkFenberexView.priorVersionLocation);
									// As in channelRunnable, a missing image is copied from the
									// prior version folder before falling back to a download.
									boolean copied = false;
									// Does it exist in a prior version
									if (checkFenberexView.priorVersionLocation != null) {
										File priorVersionImage = new File(
												checkFenberexView.priorVersionLocation,
												fenberex.fenberexImage);
										if (priorVersionImage.exists()) {
											copied = FenberexAssetManager
													.copyFile(priorVersionImage, localFile);
										}
									}
									// If not then download
									if (!copied) {
										Log.d(methodName,
												"Downloading File");
										if (fenberex.fenberexImage != null
												&& fenberex.fenberexImage
														.length() > 0
												&& fenberex.fenberexImageCDN != null) {
											keepLoading = FenberexAssetManager
															.downloadFileCDNBackground(
																	thisActivity,
																	_baseConfig,
																	fenberex.fenberexImage,
																	fenberex.fenberexImageCDN,
																	localFile);
										} else {
											keepLoading = false;
										}
									}
								} else {
									keepLoading = true;
								}

								// Load overlay into memory
								if (keepLoading
										&& fenberex.overlayLocal != null
										&& fenberex.overlayLocal.length() > 0
										&& fenberex.overlayRemoteCDN != null) {
									File overlayFile = new File(
											checkFenberexView.assetLocation,
											fenberex.overlayLocal);
									keepLoading = FenberexAssetManager
											.downloadFileCDNBackground(
													thisActivity,
													_baseConfig,
													fenberex.overlayLocal,
													fenberex.overlayRemoteCDN,
													overlayFile);
								}
								/*
								 * Unzip overlay model if required
								 */
								if (keepLoading
										&& fenberex.fenberexType == Fenberex.MODEL) {
									// Same model lookup as in channelRunnable: an already
									// extracted model whose name contains the zip's prefix is
									// reused; otherwise the zip is extracted.
									if (fenberex.overlayLocal
											.matches(".*\\.zip$")) {
										String fileWithoutExt = fenberex.overlayLocal
												.substring(
														0,
														fenberex.overlayLocal
																.indexOf(".") - 1);
										boolean found = false;
										File assetDir = new File(
												checkFenberexView.assetLocation);
										String[] listFiles = assetDir
												.list(new ModelFilter());
										for (String filename : listFiles) {
											if (filename
													.contains(fileWithoutExt)) {
												fenberex.overlayLocal = filename;
												found = true;
												break;
											}
										}
										if (!found) {
											Zipper zipFile = new Zipper(
													fenberex.overlayLocal,
													checkFenberexView.assetLocation);
											fenberex.overlayLocal = zipFile
													.unzipModel();
											if (fenberex.overlayLocal != null
													&& fenberex.overlayLocal
															.length() == 0) {
												keepLoading = false;
											}
										}
									}
								}
								if (keepLoading
										&& fenberex.fenberexType == Fenberex.MOVIE360) {
									// Scene files are handled only when a prior version folder
									// exists. A missing one is copied from that folder when
									// present and otherwise downloaded in the foreground, unless
									// it is bundled.
									if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
										Log.d("channelRunnable", "Downloading Scene File");
										if (checkFenberexView.priorVersionLocation != null) {
											File currentSceneFile = new File(
													checkFenberexView.versionLocation,
													fenberex.sceneFile);
											if (!currentSceneFile
													.exists()) {
												if (!bundledFileList
														.contains(fenberex.sceneFile)) {
													File existingSceneFile = new File(
															checkFenberexView.priorVersionLocation,
															fenberex.sceneFile);
													boolean copied = false;
													if (existingSceneFile
															.exists()) {
														copied = FenberexAssetManager
																.copyFile(
																		existingSceneFile,
																		currentSceneFile);
													}
													// If not then download
													if (!copied) {
														Log.d(methodName,
																"Downloading File");
														if (fenberex.sceneFile != null
																&& fenberex.sceneFile
																		.length() > 0
																&& fenberex.sceneFileCDN != null) {
															keepLoading = FenberexAssetManager
																			.downloadFileCDN(
																					thisActivity,
																					_baseConfig,
																					fenberex.sceneFile,
																					fenberex.sceneFileCDN,
																					currentSceneFile);
														} else {
															keepLoading = false;
														}
													}
												}
											}
										}
									}
								}
								// Called once per fenberex that passes, so a channel whose fenberex
								// table is empty is never marked checked.
								if (keepLoading) {
									_baseConfig.checkedChannel(checkCh.channelId);
								}
							}
						}
					}
				}
			}

			// Any failure leaves keepLoading false, so the whole check is discarded rather than
			// partly committed.
			if (keepLoading) {
				_baseConfig.commitCheckedChannels();
			}
		}
	};
	/**
	 * True while QR tracking is on. turnQrCodeOn and turnQrCodeOff change it together with the
	 * trigger view's type, and act only when the two agree.
	 */
	private boolean qrcodeOn = false;

	private BroadcastReceiver ProgressBarReciever = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// LocalBroadcastManager delivers on the main thread, so the runOnUiThread wrappers
			// below run at once. The checks are separate ifs, but each compares PROGRESSBAR with a
			// different word, so one branch runs per message.
			int messageVal;
			Bundle extras = intent.getExtras();
			String message = extras.getString("PROGRESSBAR");

			if (message != null) {
				if (message.equals("UPDATEFILEPROGRESS")) {
					thisActivity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							theFileProgressBar.incrementProgressBy(1);
						}
					});
				}
				if (message.equals("UPDATEPROGRESS")) {
					thisActivity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							theProgressBar.incrementProgressBy(1);
						}
					});
				}
				if (message.equals("RESETPROGRESS")) {

					// A missing MAXVAL reads as 0.
					messageVal = extras.getInt("MAXVAL");

					theProgressBar.setMax(messageVal);

					thisActivity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							theProgressBar.setProgress(0);
						}
					});
				}

				if (message.equals("RESETFILEPROGRESS")) {

					messageVal = extras.getInt("MAXVAL");

					theFileProgressBar.setMax(messageVal);
					theFileProgressBar.setVisibility(View.VISIBLE);

					thisActivity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							theFileProgressBar.setProgress(0);
						}
					});
				}
				if (message.equals("HIDEFILEPROGRESS")) {
					thisActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							theFileProgressBar.setVisibility(View.GONE);
						}
					});
				}
				if (message.equals("UPDATEMESSAGE")) {
					String tmpStr = extras.getString("MESSAGESTR");
					// An empty or missing text leaves the label as it is. A missing COUNT reads as
					// 0, which leaves the maximum unchanged.
					if (tmpStr != null && !tmpStr.isEmpty()) {
						progressTextView.setText(extras
								.getString("MESSAGESTR"));
					}
					messageVal = 0;
					try {
						messageVal = extras.getInt("COUNT");
					} catch (Exception e) {

					}
					if (messageVal > 0) {
						theProgressBar.setMax(messageVal);
					}
				}
				// Shows the download panel with its text and restarts its bar; sent by the
				// download task once the size is known.
				if (message.equals("DOWNLOADMESSAGE")) {
					String tmpStr = extras.getString("MESSAGESTR");
					if (tmpStr != null && !tmpStr.isEmpty()) {
						DownloadProgressLayout.setVisibility(View.VISIBLE);
						downloadTextView.setText(extras
								.getString("MESSAGESTR"));
					}
					messageVal = 0;

					try {
						messageVal = extras.getInt("COUNT");
					} catch (Exception e) {

					}
					if (messageVal > 0) {
						downloadProgressBar.setMax(messageVal);
					}
					downloadProgressBar.setProgress(0);
				}

				// Sent from the download task's finally block, so it arrives after success,
				// failure or cancel. It hides the panel, shows the QR overlay and resumes
				// tracking.
				if (message.equals("DOWNLOADHIDE")) {
					DownloadProgressLayout.setVisibility(View.GONE);
					QRCodeUIView.setVisibility(View.VISIBLE);
					mMobileSDK.setFreezeTracking(false);
				}
			}

		}
	};

	private BroadcastReceiver AREngineReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle extras = intent.getExtras();
			String message = extras.getString("MESSAGE");
			if (message != null) {
				// Sent by loadUnifeyeContents when the geometries are loaded, even after an error
				// there.
				if (message.equals("UNIFYLOADED")) {
					engineLoaded = true;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {

							// The preview list is rebuilt from the current trigger table only when
							// showPreview is set.
							if (FenberexMetaioApplicationTemplate._globalTriggerView.showPreview) {
								previewListButton.setVisibility(View.VISIBLE);
								HashMapAdapter adapter = new HashMapAdapter(
										thisActivity,
										FenberexMetaioApplicationTemplate._globalTriggerView.fenberexHash);
								PreviewList.setAdapter(adapter);
							} else {
								previewListButton.setVisibility(View.GONE);
							}

							// While the rotor is still running, the loading screen stays;
							// AdRotorReciver hides it when the rotor finishes.
							if (!adRotorList.running) {
								blankDisplay(true);
							}

							// Requesting transparent regions lets these GUI views show over the
							// engine surface.
							mGUIView.bringToFront();
							channelDisplayTitle.getParent()
									.requestTransparentRegion(
											mUnifeyeSurfaceView);
							ButtonBarLayout.getParent()
									.requestTransparentRegion(
											mUnifeyeSurfaceView);
							MoviePreviewLayout.bringToFront();
						}
					});
				}
			}
			Log.d("ArEngineReceiver", "Loading Screen Hide");
		}
	};

	private BroadcastReceiver AssetLoadingReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d("AssetLoadingReceiver", "Entered");
			Bundle extras = intent.getExtras();
			String message = extras.getString("MESSAGE");
			if (message != null) {
				// Both core-complete messages fill in the channel views and then start the channel
				// load; the missing-channel variant also shows a dialog.
				if (message.equals("CORECOMPLETE") || message.equals("CORECOMPLETEMISSINGCH")) {
					Log.d("AssetLoadingReceiver", message);
					// With one channel the selector is hidden, and so is the title unless offline
					// mode is on.
					if (multiChannel == false) {
						thisActivity.channelButton.setVisibility(View.GONE);
						if (!_baseConfig.OfflineMode) {
							thisActivity.channelDisplayTitle
									.setVisibility(View.GONE);
						}
					} else {
						thisActivity.channelDisplayTitle
								.setText(FenberexMetaioApplicationTemplate._globalChannelList.Channels
										.get(FenberexMetaioApplicationTemplate._globalChannelList.CurrentChannel).channelTitle);
						// On a first run, the name view shows the generic title instead of the
						// channel name.
						if (FenberexMetaioApplicationTemplate._globalTriggerView.firstTime) {
							if (channelNameTextView != null) {
								channelNameTextView
										.setText(R.string.experienceTitle);
							}
						} else {
							if (channelNameTextView != null) {
								channelNameTextView
										.setText(FenberexMetaioApplicationTemplate._globalChannelList.Channels
												.get(FenberexMetaioApplicationTemplate._globalChannelList.CurrentChannel).channelName);
							}
						}

						thisActivity.channelImageSelect
								.setImageURI(Uri
										.parse(assetFolder.getAbsolutePath()
												+ "/"
												+ FenberexMetaioApplicationTemplate._globalChannelList.Channels
														.get(FenberexMetaioApplicationTemplate._globalChannelList.CurrentChannel).channelImage));

						// Makes the selector start on the current channel.
						FenberexMetaioApplicationTemplate._globalChannelList.DisplayChannel = FenberexMetaioApplicationTemplate._globalChannelList.CurrentChannel;

					}

					if (_baseConfig.offline) {
						thisActivity.qrCodeButton.setVisibility(View.INVISIBLE);
					} else {
						thisActivity.qrCodeButton.setVisibility(View.VISIBLE);
					}
					if (message.equals("CORECOMPLETEMISSINGCH")) {
						Log.d("AssetLoadingReceiver", message);
						AlertDialog ad = new AlertDialog.Builder(thisActivity)
								.create();
						ad.setIcon(R.drawable.icon);
						ad.setTitle(R.string.lastChannelMissingTitle);
						ad.setCancelable(false);
						ad.setMessage(getString(R.string.lastChannelMissing));

						ad.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								});
						ad.show();
					}

					// The channel load starts without waiting for the missing-channel dialog.
					runChannelLoad();

					// The background check runs only when online with a cache, and only when the
					// cached version differs from the current one.
					if (_baseConfig.online
							&& _baseConfig.cachedChannels
							&& !_baseConfig.OfflineVersion
									.equals(_baseConfig.Version)) {
						runChannelCheck();
					}
				}

				// A stale cache: OK calls cancelOffline and starts the core load again.
				if (message.equals(OFFLINESTALE)) {
					Log.d("AssetLoadingReceiver", "OFFLINESTALE");
					AlertDialog ad = new AlertDialog.Builder(thisActivity)
							.create();
					ad.setIcon(R.drawable.icon);
					ad.setTitle(R.string.offlineModeStaleTitle);
					ad.setCancelable(false);
					ad.setMessage(extras.getString("MESSAGESTR"));

					ad.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									_baseConfig.cancelOffline();
									runStartup();
									dialog.dismiss();
								}
							});
					ad.show();

				}

				// OK calls cancelOffline and starts the core load again.
				if (message.equals(OFFLINEMODENOCHANNELS)) {
					Log.d("AssetLoadingReceiver", "OFFLINEMODENOCHANNELS");
					AlertDialog ad = new AlertDialog.Builder(thisActivity)
							.create();
					ad.setIcon(R.drawable.icon);
					ad.setTitle(R.string.offlineModeNoChannelsTitle);
					ad.setCancelable(false);
					ad.setMessage(thisActivity
							.getString(R.string.offlineModeNoChannels));

					ad.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									Log.d("No Channels cached", "Clicked OK");
									_baseConfig.cancelOffline();
									Log.d("No Channels cached",
											"cancel offline");
									runStartup();
									Log.d("No Channels cached", "StartUp");
									dialog.dismiss();

								}
							});
					ad.show();
				}

				// Go offline calls setOffline before restarting; ignore restarts with the config
				// unchanged.
				if (message.equals(OFFLINEMODEOFFEROFFLINE)) {
					Log.d("AssetLoadingReceiver", "OFFLINEMODEOFFEROFFLINE");
					AlertDialog ad = new AlertDialog.Builder(thisActivity)
							.create();
					ad.setIcon(R.drawable.icon);
					ad.setTitle(R.string.offlineModeOfferOfflineTitle);
					ad.setCancelable(false);
					ad.setMessage(thisActivity
							.getString(R.string.offlineModeOfferOffline));

					ad.setButton(
							AlertDialog.BUTTON_POSITIVE,
							thisActivity
									.getString(R.string.offlineModeGoOfflineButton),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									_baseConfig.setOffline();
									runStartup();
									dialog.dismiss();

								}
							});

					ad.setButton(
							AlertDialog.BUTTON_NEGATIVE,
							thisActivity
									.getString(R.string.offlineModeIgnoreButton),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									runStartup();
									dialog.dismiss();
								}
							});
					ad.show();
				}

				// Go Online cancels offline mode before restarting. Ignore keeps offline mode and
				// sets Version back to the cached version before restarting.
				if (message.equals(OFFLINENEWVERSION)) {
					Log.d("AssetLoadingReceiver", "OFFLINENEWVERSION");
					AlertDialog ad = new AlertDialog.Builder(thisActivity)
							.create();
					ad.setIcon(R.drawable.icon);
					ad.setTitle(R.string.offlineNewVersionTitle);
					ad.setCancelable(false);
					ad.setMessage(extras.getString("MESSAGESTR"));

					ad.setButton(AlertDialog.BUTTON_POSITIVE, "Go Online",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									_baseConfig.cancelOffline();
									runStartup();
									dialog.dismiss();
								}
							});

					ad.setButton(AlertDialog.BUTTON_NEGATIVE, "Ignore",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									_baseConfig.OfflineMode = true;
									_baseConfig.Version = _baseConfig.OfflineVersion;
									runStartup();
									dialog.dismiss();
								}
							});
					ad.show();

				}

				// Used by both the core load and the channel load. OK sets LastFailed, which the
				// next core load reads, cancels offline mode if it is on, and restarts the core
				// load.
				if (message.equals("TRACKINGFAILED")) {
					Log.d("AssetLoadingReceiver", "TRACKINGFAILED");
					AlertDialog ad = new AlertDialog.Builder(thisActivity)
							.create();
					ad.setIcon(R.drawable.icon);
					ad.setTitle(R.string.startingErrorTitle);
					ad.setCancelable(false);
					ad.setMessage(extras.getString("MESSAGESTR"));

					ad.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									_baseConfig.LastFailed = true;
									if (_baseConfig.OfflineMode) {
										_baseConfig.cancelOffline();
									}
									runStartup();
									dialog.dismiss();
								}
							});
					ad.show();

				}

				// The channel load stopped on a 360 trigger. OK hides the loading screen, leaves
				// QR mode and toggles channel mode so another channel can be picked.
				if (message.equals("NO360SUPPORT")) {
					AlertDialog ad = new AlertDialog.Builder(thisActivity)
							.create();
					ad.setIcon(R.drawable.icon);
					ad.setTitle(R.string.no360SupportTitle);
					ad.setCancelable(false);
					ad.setMessage(getString(R.string.no360Support));

					ad.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									LoadingScreenLayout
											.setVisibility(View.GONE);
									if (qrcodeOn) {
										turnQrCodeOff();
									}
									toggleChannelMode();
								}
							});
					ad.show();
				}

				// NEWVERSION has one button, which opens the store page for this package.
				if (message.equals("NEWVERSION")) {
					Log.d("AssetLoadingReceiver", "NEWVERSION");
					AlertDialog ad = new AlertDialog.Builder(thisActivity)
							.create();
					ad.setTitle(R.string.newVersionTitle);
					ad.setIcon(R.drawable.icon);
					ad.setCancelable(false);
					ad.setMessage(extras.getString("MESSAGESTR"));

					ad.setButton(
							AlertDialog.BUTTON_POSITIVE,
							getString(R.string.noDefaultIntentActionDownload),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// Fall back to the web store when no market app is installed
									try {
										startActivity(new Intent(
												Intent.ACTION_VIEW,
												Uri.parse("market://details?id="
														+ thisActivity
																.getApplicationContext()
																.getPackageName())));
									} catch (ActivityNotFoundException error) {
										startActivity(new Intent(
												Intent.ACTION_VIEW,
												Uri.parse("http://play.google.com/store/apps/details?id="
														+ thisActivity
																.getApplicationContext()
																.getPackageName())));
									}
								}
							});
					ad.show();
				}

				// allLoaded lets AdRotorReciver end the rotor; geometry loading is queued through
				// the surface view.
				if (message.equals("TRACKINGCOMPLETE")) {
					Log.d("AssetLoadingReceiver", "TRACKINGCOMPLETE");
					allLoaded = true;
					mUnifeyeSurfaceView.queueEvent(new Runnable() {
						@Override
						public void run() {
							loadUnifeyeContents();
						}
					});

				}
			}
			Log.d("AssetLoadingReceiver", "Leaving");
		}
	};

	private BroadcastReceiver AdRotorReciver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle extras = intent.getExtras();
			String message = extras.getString("MESSAGE");
			if (message != null) {
				// The next image shows after DisplayTime seconds; for example, DisplayTime 4 posts
				// with a 4000 ms delay.
				if (message.equals("TIMED")) {
					adRotorHandler.postDelayed(adRotorRunable,
							adRotorList.DisplayTime * 1000);
				}

				if (message.equals("TIMEDCOMPLETE")) {
					// Until the channel load completes, the rotor keeps cycling. After that, the
					// messages fade, running is cleared and the loading screen is hidden, and
					// nothing posts the rotor again.
					if (!allLoaded) {
						adRotorHandler.postDelayed(adRotorRunable,
								adRotorList.DisplayTime * 1000);
					} else {
						autoFocusMsg.startAnimation(fadeOut);
						if (_baseConfig.OfflineMode) {
							if (_baseConfig.showStaleMsg) {
								offlineMsg.setText(_baseConfig.staleMsg);
							}

							offlineMsg.startAnimation(fadeOut);
						} else {
							offlineMsg.setVisibility(View.GONE);
						}
						adRotorList.running = false;
						Log.d("AdRotor", "Unblanking");
						blankDisplay(true);
					}
				}
			}
		}
	};
	private Handler coreDataHandler;
	private Handler channelHandler;
	private boolean channelModeOn = false;
	/**
	 * Set when help or the preview list turns QR mode off, so that closing help or settings turns
	 * it back on.
	 */
	private boolean qrcodeOnWhileHelpOn = false;

	@Override
	protected int getGUILayout()
	{
		return R.layout.triggarview;
	}

	/**
	 * Registers the five local receivers and resets the shared globals. The views and the core
	 * load start later, in onStart, so every receiver exists before the first broadcast.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.triggarview);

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

		// The callback handler is created once and returned to the base class through
		// getMobileSDKCallbackHandler.
		if (mMobileSDKCallbackHandler == null)
			mMobileSDKCallbackHandler = new MobileSDKCallbackHandler();

		adRotorHandler = new Handler();
		coreDataHandler = new Handler();
		channelHandler = new Handler();

		// Each new activity replaces the shared trigger view and channel list, and stores its ad
		// rotor list in the global that channelRunnable reads.
		FenberexMetaioApplicationTemplate._globalTriggerView = new FenberexView();
		FenberexMetaioApplicationTemplate._globalChannelList = new ChannelList();
		adRotorList = new AdRotorList();
		FenberexMetaioApplicationTemplate._globalAdRotorList = adRotorList;
	}

	/**
	 * Each call starts a new loading thread; the offline, stale and failure dialogs call it again
	 * after the user answers.
	 */
	protected void runStartup()
	{
		Thread loadingThread = new Thread(loadCoreDataRunnable);
		loadingThread.start();
	}

	/**
	 * Must run on the UI thread, since it shows the loading screen and the rotor image before the
	 * thread starts.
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

	/**
	 * Runs channelCheckRunnable on its own thread; it relies on the core load's bundledFileList
	 * and folders.
	 */
	protected void runChannelCheck() {
		Thread checkThread = new Thread(channelCheckRunnable);
		checkThread.start();
	}

	/** Receiver that opens a URL either in a matching app or in the in-app web view. **/
	private BroadcastReceiver launchURLAction = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
					Log.d("launchURLAction", "Entered");
					// Movie textures pause and the QR overlay hides, whichever way the link is
					// opened.
					mMobileSDK.pauseAllMovieTextures();
					QRCodeUIView.setVisibility(View.GONE);
					Bundle extras = intent.getExtras();
					if(extras!=null)
					{

						String _URLStr = extras.getString("URL");
						Log.d("launchURLAction","URL: " + _URLStr);
						// MimeAction decides from the URL whether it goes to the web view
						// (useBrowser) or to another app.
						MimeAction ma = new MimeAction(_URLStr);
						if(!ma.useBrowser)
						{
							// The download and the store page work from this link.
							try
							{
								// MalformedURLException is an IOException, so a URL that fails to
								// parse leaves downloadURL as it was.
								downloadURL = new URL(_URLStr);
							}
							catch (IOException e)
							{
							}
							Intent viewIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(_URLStr));
							// A downloadable link points the intent at the file's expected place
							// in the device download folder; otherwise it points at MimeAction's
							// URI. Both cases use MimeAction's mime type.
							if(ma.downloadable) {
								viewIntent.setDataAndType(Uri.parse("file:///sdcard/download/"+ma.file), ma.mimeType);
							} else {
								viewIntent.setDataAndType(ma.uri, ma.mimeType);
							}


							// When an app handles the intent, streamable content opens directly
							// and anything else is downloaded first. When no app handles it, a
							// dialog offers the store, and both of its buttons resume tracking.
							if(isCallable(viewIntent)) {
								if(ma.streamable) {
									startActivity(viewIntent);
								} else {
									downloadURLThenStart(viewIntent);
								}
							} else {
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
							// The web view branch flips to the next page without animation and
							// shows the web layouts over the engine surface.
							ViewFlip.setInAnimation(thisActivity, R.anim.none);
							ViewFlip.setOutAnimation(thisActivity, R.anim.none);
							ViewFlip.showNext();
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

							// JavaScript, plugins and geolocation are on; file access is off.
							FenberexWebView.getSettings().setJavaScriptEnabled(true);
							FenberexWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
							FenberexWebView.getSettings().setPluginsEnabled(true);
							FenberexWebView.getSettings().setLoadWithOverviewMode(true);

							FenberexWebView.getSettings().setAllowFileAccess(false);
							FenberexWebView.getSettings().setGeolocationEnabled(true);


							FenberexWebView.setWebChromeClient(new WebChromeClient());

							FenberexWebView.setWebViewClient(new WebViewClient()
							{

								// Page states: NOTSTARTED until the first page starts, STARTED
								// while a page or download is handled, REDIRECTED after a link is
								// loaded into the view, and LOADED once the external browser has
								// taken the page. onPageFinished closes the dialog only in STARTED
								// or REDIRECTED.
								private final int PAGE_NOTSTARTED = 0;
								private final int PAGE_STARTED = 1;
								private final int PAGE_REDIRECTED = 2;
								private final int PAGE_LOADED = 3;
								private int webViewPreviousState = PAGE_NOTSTARTED;
								// Replaced by ProgressDialog.show in onPageStarted, and set to
								// null once dismissed.
								private ProgressDialog dialog = new ProgressDialog(thisActivity);



								@Override
								public void onLoadResource(WebView view, String url) {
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


								// A load error shows a dialog whose button resumes tracking; the
								// web layout stays as it is.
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

								// A link that is not a browser page goes back through
								// launchURLAction, and the view does not load it (true is
								// returned). A browser page is loaded into the view, with the
								// state set to REDIRECTED.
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

											Intent intent = new Intent("LaunchURLAction");
											intent.putExtra("URL", url);
											LocalBroadcastManager.getInstance(thisActivity).sendBroadcast(intent);
										}
										else
										{
											Log.d("LaunchURL","SHOULD OVERRIDE - USE BROWSER");
											webViewPreviousState = PAGE_REDIRECTED;
											view.loadUrl(url);
										}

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
									// A page that must go to the external browser is opened there
									// and stopped in the view; the LOADED state keeps the progress
									// dialog from showing.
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
											view.clearView();

										}

									}
									else
									{
										// A download page is never shown: loading is stopped and
										// the URL is sent back to launchURLAction. A URL that
										// java.net.URL rejects, such as the empty page that Back
										// loads, is not sent.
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
									// already showing, and none is shown for a page that the
									// external browser has taken.
									if (webViewPreviousState != PAGE_LOADED && (dialog==null || !dialog.isShowing())) {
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
									// The dialog closes only for pages handled in the view; after
									// a handoff to the external browser, it was never shown.
									if ((webViewPreviousState == PAGE_STARTED)||(webViewPreviousState == PAGE_REDIRECTED))
									{
										if (dialog!=null){
											dialog.dismiss();
											dialog=null;
										}
									}
								}
							});




							// The view is cleared and the URL loaded after the client is set, so
							// the client sees the first page.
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

	/**
	 * Runs each download on a new thread. It stores the link's file in the external cache, reusing
	 * a file of the same length, reports progress through ProgressBarReciever, and opens the file
	 * with a viewer for its mime type unless the download was cancelled.
	 */
	private void downloadURL(final Intent intentToStart) {
		class OneShotTask implements Runnable {
			   Intent startIntent = null;
			   OneShotTask(Intent intentToStart) { startIntent = intentToStart; }
			   public void run() {
					// Cleared at the start, so a cancel pressed before the download began has no
					// effect on this run.
					cancelDownload = false;
									
					// With no URL nothing is done, and DOWNLOADHIDE is not sent.
					if (downloadURL != null) {
						Log.d("downloadURL","Starting Download");	
						try {
							Log.d("downloadURL","Download File URL: " + downloadURL.getFile());
							Log.d("downloadURL","Download FULL URL: " + downloadURL.toString());
							
							File pathToStore = thisActivity.getExternalCacheDir();
							Log.d("downloadURL","Download EXT to: " + pathToStore);
							
			    	        // A plain file in the cache folder's place is deleted and replaced by
			    	        // a folder.
			    	        if (!pathToStore.exists()) {
			    	        	pathToStore.mkdirs();
			    	        } else
			    	        	if (!pathToStore.isDirectory()) {
			    	        		pathToStore.delete();
				    	        	pathToStore.mkdirs();
			    	        	}
			    	        
							// take all text after the last / as the file name
							String destFile = URLDecoder.decode(downloadURL.toString(), "UTF-8");
							// MimeAction reads the decoded URL. For example,
							// .../files/My%20Guide.pdf gives the file name My Guide.pdf.
							MimeAction ma = new MimeAction(destFile);
							destFile = destFile.substring(destFile.lastIndexOf('/')+1,destFile.length());
							File fileToGet = new File(pathToStore,destFile);
							// The file's canonical parent must be the cache folder. A name of ..
							// resolves to the cache's parent, and a URL ending in / gives an empty
							// name that resolves to the folder itself; both throw and end in the
							// download-fault dialog.
							if (!pathToStore.getCanonicalPath().equals(fileToGet.getCanonicalFile().getParent())) {
								throw new IOException("Invalid download file name: " + destFile);
							}
							Log.d("downloadURL","Download File to: " + fileToGet.getAbsolutePath());
							HttpURLConnection urlConnection = (HttpURLConnection)downloadURL.openConnection();
							urlConnection.setRequestMethod("GET");
							urlConnection.connect();
							int status = urlConnection.getResponseCode();
							Log.d("downloadURL","Connection Status :"+ status);
					        // Any status other than 200 shows a dialog and writes nothing;
					        // DOWNLOADHIDE still follows from the finally block.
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
					        
					        	// getContentLength is -1 when the server sends no length. An
					        	// existing file then never matches and is deleted, and the size
					        	// label reads (Size:0Kb).
					        	long lengthOfFile = urlConnection.getContentLength();
					        	boolean doDownload = true;

					        	// A file of exactly the expected length is reused without
					        	// downloading, and is still opened below.
					        	if (fileToGet.exists()) {
					        		Log.d("DownloadURL", "File Length :" + fileToGet.length());
					        		Log.d("DownloadURL", "Length to DL:" + lengthOfFile);
					        		if (lengthOfFile != fileToGet.length())
					        			fileToGet.delete();
					        		else 
					        			doDownload = false;
					        	}

					        	// Too little free space sets cancelDownload, so the file is
					        	// neither written nor opened.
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
				    	        int bytesRead = 0;
				    			String sizeStr = "(Size:";

				    	        // loops is the size in whole KB, and it also sets the bar's
				    	        // maximum. 5,000,000 bytes give 4882 KB, which is over 1024, so
				    	        // the label reads (Size:4.8Mb).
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
					    		
				    	        // Reads until the end of the stream or a cancel. A cancelled
				    	        // download leaves a partial file, which the next attempt deletes
				    	        // when its length differs from the server's.
				    	        while ((bytesRead = in.read(buffer)) > 0) {
				    	        	if (cancelDownload) {
				    	        		break;
				    	        	}
				    	        	gotFile.write(buffer, 0, bytesRead);
					    	        gotFile.flush();
					    	        // update the progress bar
					    	        thisActivity.runOnUiThread(new Runnable() {
					                    public void run() {
					                    	downloadProgressBar.incrementProgressBy(1);
					                    } });
				    	      	    }		        
					    	    gotFile.flush();
					    	    gotFile.close();
					    	    in.close();
				    	        
				    	        }
					     		// survivePause is set before the viewer starts, and onResume
					     		// clears it.
					     		if(!cancelDownload && startIntent != null) {
					     			
				        			// open the downloaded file with a viewer for its mime type
					     			Log.d("downloadURL", "URI:" + Uri.fromFile(fileToGet)+":");
						        	survivePause = true;

					     			Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(fileToGet));
					     		   myIntent.setDataAndType(Uri.fromFile(fileToGet), ma.mimeType);
					                thisActivity.startActivity(myIntent);	
					     		}
					        }
						} catch	(Exception e) {
							// Any failure, including the file name check, shows the download-fault
							// dialog.
							Log.d("FenberexAssetManager", String.valueOf(e.getMessage()));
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
			    			// DOWNLOADHIDE is sent whatever happened, hiding the panel and
			    			// resuming tracking.
			    			Intent msg = new Intent("ProgressBarReciever");
					    	msg.putExtra("PROGRESSBAR", "DOWNLOADHIDE");
				    	    LocalBroadcastManager.getInstance(thisActivity).sendBroadcast(msg);
						} 					
					}

		   }
		}
		Thread t = new Thread(new OneShotTask(intentToStart));
		t.start();	
	}
	
	
	/**
	 * True when at least one activity accepting the default category matches the intent.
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
	 * Uses downloadURL, so a link must have been stored first; only valid, downloadable types get
	 * a store page.
	 */
	private void visitStore() {
		// which store, if any does the mime type belong to?
		MimeAction ma = new MimeAction(downloadURL.toString());
		if (ma.isValid && ma.downloadable == true) {
		
			TypedArray mimeTypes = getResources().obtainTypedArray(R.array.apps);
			int len = mimeTypes.length();
			String actionStr = "";
			for (int index=0;index<len;index++) {
				// Entries in the apps array are matched by containing the mime type or the
				// extension, and the text after the first | is taken as the package. For example,
				// an entry application/pdf|org.example.reader gives org.example.reader.
				String typeString = mimeTypes.getString(index);
				if (typeString.contains(ma.mimeType) || typeString.contains(ma.extension)) {
					actionStr = typeString.substring(typeString.indexOf("|")+1, typeString.length());
					break;
				}
			}
			
			// With a package, the store opens its page; otherwise the store is searched by
			// extension. Each falls back to the web store when no store app handles the market
			// link.
			if (actionStr.length() > 0) {
				try {
					   startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" +actionStr)));
				} catch (ActivityNotFoundException anfe) {
					   startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" +actionStr)));
				}
			} else {
				// search the store by the file extension
				try {
					   startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=" +ma.extension)));
				} catch (ActivityNotFoundException anfe) {
					   startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/search?q=" +ma.extension)));
				}
			}
		}
	}
	
	/**
	 * blank true hides the rotor image, loading screen, channel panel, progress bar and progress
	 * text; false shows them all.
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
	 * Binds the loading, web, QR and download views and sets their first visibility. onStart calls
	 * it before runStartup because the loading thread and the receivers use these fields.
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
		// A restarted instance is replaced: an RTC alarm relaunches a copy of the same intent 1500
		// ms later, and this instance finishes.
		AlarmManager mgr = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		mgr.set(AlarmManager.RTC, System.currentTimeMillis()+1500, 
				PendingIntent.getActivity(getBaseContext(), 0, new Intent(getIntent()), PendingIntent.FLAG_IMMUTABLE));
		// The finished instance no longer loads channels when the fresh one's core data is loaded.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(AssetLoadingReceiver);
		finish();
	}

	@Override
	protected void onStop()
	{
		// Assets are cleaned on stop unless launching360 is set or the config is offline, and the
		// external cache (link downloads) unless launching360 is set. Nothing is cleaned before
		// _baseConfig exists.
		if(!launching360 && _baseConfig!=null) {
			FenberexAssetManager.cleanCache(thisActivity, false);
			if(_baseConfig.offline==false)
				FenberexAssetManager.cleanAssetsAndVersions(thisActivity, _baseConfig, false);
		}
		super.onStop();
	}

	/**
	 * Back closes the first open layer, in this order: the web page, then a playing movie, then
	 * channel mode. With none open, the activity finishes with survivePause cleared. The result is
	 * false on every path.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (WebViewLayout.getVisibility() == View.VISIBLE) {
				WebViewLayout.setVisibility(View.GONE);
				ViewFlip.setDisplayedChild(0);
				// Loading an empty URL clears the page.
				FenberexWebView.loadUrl("");
				if (FenberexMetaioApplicationTemplate._globalTriggerView.type == FenberexView.QRCODE )
					QRCodeUIView.setVisibility(View.VISIBLE);
				mMobileSDK.setFreezeTracking(false);
			} else
				if (videoPlaying) {
			        // Stopping playback here repeats the completion listener's steps: the player
			        // hides, the flipper returns to child 0 and tracking resumes.
			        playbackView.stopPlayback();
			        playbackView.setZOrderOnTop(false);
			        playbackView.setVisibility(View.GONE);
			        playbackView.setKeepScreenOn(false);
			        Log.d("playbackView","Video Completed");
			        
			        ViewFlip.setInAnimation(thisActivity, R.anim.none);
			        ViewFlip.setOutAnimation(thisActivity, R.anim.out_to_bottom); 
		
			        ViewFlip.setDisplayedChild(0);
			        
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

	@Override
	protected void onDestroy()
	{
		// The receivers registered in onCreate go with this instance, so a closed viewer does not
		// act on the broadcasts of the next one.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(AREngineReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(AssetLoadingReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(launchURLAction);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(AdRotorReciver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(ProgressBarReciever);
		super.onDestroy();
	}
	
	/**
	 * Shows a warning whose OK finishes the activity.
	 */
	public void onLowMemory() {
	    UnifeyeDebug.log(Log.WARN, "TrackingApplication.onLowMemory");
		Log.d("APPLICATION","!!!!!!!!!!!!!! onLowMemory !!!!!!!!!!!");
		AlertDialog ad = new AlertDialog.Builder(thisActivity).create();
		ad.setIcon(R.drawable.icon);
		ad.setTitle("LOW MEMORY");
		ad.setCancelable(false);
		ad.setMessage("Your device is getting low on memory - please exit some other applications and try again.");
		ad.setButton(AlertDialog.BUTTON_POSITIVE,"OK", new AlertDialog.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) 
		{dialog.dismiss(); finish();
		}    });
		ad.show();       
	}

	/**
	 * The base class's started flag makes the views, listeners and core load run once per
	 * instance, not on every start.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();		
		if (!started) {
			startDisplay();
			createViews();
			runStartup();
			started = true;
		}
	}
	private Button cancelDownloadButton;

	/**
	 * Binds the GUI views and attaches every listener. onStart runs it after startDisplay and
	 * before runStartup, so the receivers find these fields set.
	 */
	private void createViews(){
		ButtonBarLayout = (RelativeLayout)findViewById(R.id.ButtonBar);
		
		ViewFlip = (ViewFlipper)findViewById(R.id.flipperLayout);
		autoFocusMsg = (TextView) findViewById(R.id.focusMessage);
		offlineMsg = (TextView) findViewById(R.id.offlineMessage);
		
		videoPrepSpinner = (ProgressBar)findViewById(R.id.videoPrepSpinner);
		videoPrepSpinner.setVisibility(View.INVISIBLE);
		
		findViewById(R.id.screenSizeText).setVisibility(View.GONE);

		// One animation serves both messages; its end hides both, whichever one started it.
		fadeOut = AnimationUtils.loadAnimation(thisActivity, R.anim.fade_out);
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
				// Ignored while the loading screen shows; channel mode is closed before QR mode
				// changes.
				if(LoadingScreenLayout.getVisibility() != View.VISIBLE) 
				{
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
				// Ignored while loading; QR mode is closed before the channel panel toggles.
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
        		// Closes the panel, then loads only when CurrentChannel, after
        		// setDisplayToCurrent, differs from LastChannel; choosing the same channel again
        		// loads nothing.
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
			}});
		
		//Channel Button Inner Layout Image Select
		final ImageView channelButtonSelect = (ImageView)findViewById(R.id.channelSelect);
		channelButtonSelect.setOnClickListener(new View.OnClickListener() {
			
			
        	@Override
			public void onClick(View v) {

        		// Same handling as the select button, for taps on the channel image.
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
		// Previous and next only move DisplayChannel and show its image; nothing loads until a
		// select control is tapped.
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

		
    	
		
		// This lookup may return null, so every use of channelNameTextView checks for it.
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
				// Ignored while loading. An open QR mode is closed and remembered, so that closing
				// help turns it back on.
				if(LoadingScreenLayout.getVisibility() != View.VISIBLE) 
				{
					if(qrcodeOn)
					{
						turnQrCodeOff();
						qrcodeOnWhileHelpOn = true;
					}
					ViewFlip.getParent().requestTransparentRegion(mUnifeyeSurfaceView);  //transparency
					mMobileSDK.pauseAllMovieTextures();
					// Under the alternate offline feature, the button always shows the offline
					// style and the instructions stay hidden; otherwise the button shows the
					// current mode.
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
					// The pending choice starts from the current mode, so nothing changes unless
					// the offline button is toggled.
					_baseConfig.offlineModePending = _baseConfig.OfflineMode;
					ViewFlip.setInAnimation(thisActivity, R.anim.in_from_bottom);
					ViewFlip.setOutAnimation(thisActivity, R.anim.none);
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
				// Closing help shows the QR overlay for QR views, restores QR mode if help turned
				// it off, and returns to child 0.
				if(FenberexMetaioApplicationTemplate._globalTriggerView.type == FenberexView.QRCODE)
				{
					QRCodeUIView.setVisibility(View.VISIBLE);
				}
				if(qrcodeOnWhileHelpOn)
				{
					turnQrCodeOn();
					qrcodeOnWhileHelpOn = false;
				}
				// Undoes the tracking freeze set when a link was opened.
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
				// Only sets the flag; the download loop checks it before writing each buffer.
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
				// Opens the help web page for the screen size on child 1. Outside the alternate
				// offline feature, a pending change to the offline choice is applied now: going
				// offline only calls setOffline, while going online also restarts the core load.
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
						FenberexWebView.loadUrl(getString(R.string.helpFiles));
					}
					else
					{
						FenberexWebView.loadUrl(getString(R.string.helpFilesMobile));
					}
					if (Configuration.FEATURE_OFFLINE_MODE_ALT) {
						offlineInstructionsText.setVisibility(View.GONE);
					} else {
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
				if(FenberexMetaioApplicationTemplate._globalTriggerView.type == FenberexView.QRCODE)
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
				// Applies the pending offline choice the same way the help-open button does.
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
				// Under the alternate feature the choice applies at once: offline mode is
				// cancelled if it is on, and the core load restarts. Otherwise only the button
				// style and instructions change, and the choice is applied when the settings page
				// closes or the help page opens.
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
		headerTitle.setPadding((int)getResources().getDimension(R.dimen.seekBarHeight),5,5,5);
		headerTitle.setGravity(Gravity.CENTER_VERTICAL);
		PreviewList.addHeaderView(headerTitle);
		PreviewList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@SuppressWarnings("deprecation")
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The row id is used as a trigger key in fenberexHash; an id with no trigger just
				// hides the list.
				Fenberex trig = FenberexMetaioApplicationTemplate._globalTriggerView.fenberexHash.get((int)id);
				if(trig == null)
				{
					PreviewList.setVisibility(View.GONE);
				}
				else
				{
					FenberexLogItem tli = new FenberexLogItem(trig,_baseConfig.screenIsSmall);
					logService.putExtra("FenberexLogItem", (Parcelable) tli);
					thisActivity.startService(logService);
					
					// A local movie freezes tracking, flips to child 3 and plays the overlay file
					// in the full-screen player; the prepared and completion listeners below hide
					// the spinner and restore the view.
					if(trig.fenberexType == Fenberex.MOVIE)
					{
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
						playbackView.setZOrderOnTop(true);
						playbackView.start();
					}
					else if(trig.fenberexType == Fenberex.MOVIE360)
					{
						// A 360 trigger freezes tracking and opens the 360 player. launching360 is
						// set before starting it so that onStop keeps the assets, and it is
						// cleared again if the launch throws.
						mMobileSDK.setFreezeTracking(true);
						Intent openThreeSixtyIntent = new Intent(thisActivity, ThreeSixtyPlayerActivity.class);
						
						openThreeSixtyIntent.putExtra(ThreeSixtyPlayerActivity.SCENEFILE, trig.sceneFile);
						openThreeSixtyIntent.putExtra(ThreeSixtyPlayerActivity.CHANNELID, trig.channelId);
            			if ((trig.overlayLocal != null) && (trig.overlayLocal.length() > 0)) {
            				openThreeSixtyIntent.putExtra(ThreeSixtyPlayerActivity.OVERLAY, trig.overlayLocal);
            			}
            			try {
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
				// The button toggles the list. Opening it is ignored while loading, and closes QR
				// mode, remembering it so that help close can restore it.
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
		// The starting visibility comes from the feature flag; AREngineReceiver and the mode
		// changes later follow showPreview.
		if (Configuration.FEATURE_ALWAYSHOWPREVIEW) {
			previewListButton.setVisibility(View.VISIBLE);
		} else {
			previewListButton.setVisibility(View.GONE);}
		
		//INIT PLAYBACK VIEWS
    	playbackView = (VideoView) findViewById(R.id.playbackView);

		
		playbackView.setOnCompletionListener(new MediaPlayer.OnCompletionListener () {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// When playback ends, the player hides, the flipper returns to child 0 and
				// tracking resumes, the same steps as the Back key.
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
				videoPrepSpinner.setVisibility(View.GONE);
				
			}
		});
		
		// Loading messages
		loadingMovie = getString(R.string.LoadingMovie);
		moviePlane = getString(R.string.LoadingMoviePlane);
		imagePlane = getString(R.string.LoadingImagePlane);
		loadingImage = getString(R.string.LoadingImage);
		
	}

      private void toggleQrCode()
    {
        if (qrcodeOn)
            turnQrCodeOff();
        else
            turnQrCodeOn();
    }

    /**
     * Acts only when QR mode is off and the view is not already QR. A movie still full screen is
     * first put back on its own cos, then the QR tracking file is queued for loading. The path
     * joins versionLocation and the name with no separator, so versionLocation must end with one.
     */
    private void turnQrCodeOn()
    {
        if ((!qrcodeOn)&&(FenberexMetaioApplicationTemplate._globalTriggerView.type != FenberexView.QRCODE))
        {
            FenberexMetaioApplicationTemplate._globalTriggerView.type = FenberexView.QRCODE;
            if (channelNameTextView != null)
                channelNameTextView.setText(R.string.experienceTitle);
            channelDisplayTitle.setText(R.string.qrCodeInstruct);
            qrCodeButton.setBackgroundResource(R.drawable.qrbuttondown);
            qrcodeOn = true;
            QRCodeUIView.setVisibility(View.VISIBLE);
            previewListButton.setVisibility(View.GONE);
            PreviewList.setVisibility(View.GONE);
            QRCodeUIView.requestFocus();
            QRCodeUIView.bringToFront();
            QRCodeUIView.invalidate();
            mMobileSDK.pauseAllMovieTextures();
            if (fullScreenCos > 0)
            {
                try
                {
                    Fenberex fenberex = FenberexMetaioApplicationTemplate._globalTriggerView.getFenberexHash().get(fullScreenCos);
                    fenberex.geometry.setCos(fullScreenCos);
                    fullScreenCos = 0;
                }
                catch(Exception e)
                {
                }
            }

            mUnifeyeSurfaceView.queueEvent(new Runnable()
            {
                @Override
                public void run()
                {
                    loadTrackingData(FenberexMetaioApplicationTemplate._globalTriggerView.versionLocation + "QRCODE_TRACKING.xml");
                }
            });
        }
    }

    /**
     * Acts only when both the flag and the view type say QR. It restores the channel title and
     * name, switches the view back to triggers, and queues a reload of the trigger tracking file.
     */
    private void turnQrCodeOff()
    {
        if ((qrcodeOn)&&(FenberexMetaioApplicationTemplate._globalTriggerView.type == FenberexView.QRCODE))
        {
            qrCodeButton.setBackgroundResource(R.drawable.qrbuttonup);
            QRCodeUIView.setVisibility(View.GONE);
            qrcodeOn = false;
            if (channelNameTextView != null)
                channelNameTextView.setText(FenberexMetaioApplicationTemplate._globalChannelList.Channels.get(FenberexMetaioApplicationTemplate._globalChannelList.CurrentChannel).channelName);
            channelDisplayTitle.setText(FenberexMetaioApplicationTemplate._globalChannelList.Channels.get(FenberexMetaioApplicationTemplate._globalChannelList.CurrentChannel).channelTitle);
            FenberexMetaioApplicationTemplate._globalTriggerView.type = FenberexView.TRIGGARS;
            if (FenberexMetaioApplicationTemplate._globalTriggerView.showPreview)
                previewListButton.setVisibility(View.VISIBLE);

            mUnifeyeSurfaceView.queueEvent(new Runnable()
            {
                @Override
                public void run()
                {
                    loadTrackingData(FenberexMetaioApplicationTemplate._globalTriggerView.versionLocation + FenberexMetaioApplicationTemplate._globalTriggerView.trackingFile);
                }
            });
        }
    }

    private void toggleChannelMode()
    {
        if (channelModeOn)
            turnChannelModeOff();
        else
            turnChannelModeOn();
    }

    private void turnChannelModeOn()
    {
        // Opens the selector only when the flag is off and the panel is hidden, and hides the
        // preview list and button while the selector is open.
        if ((!channelModeOn) && (ChannelControlLayout.getVisibility() == View.GONE))
        {
            channelButton.setBackgroundResource(R.drawable.ch_button_down);
            if (channelNameTextView != null)
            {
                channelNameTextView.setTextColor(Color.WHITE);
                channelNameTextView.setText(R.string.experienceTitle);
            }
            channelDisplayTitle.setText(R.string.channelSelectorInstruct);
            ChannelControlLayout.setVisibility(View.VISIBLE);
            ChannelControlLayout.getParent().requestTransparentRegion(mUnifeyeSurfaceView);
            previewListButton.setVisibility(View.GONE);
            PreviewList.setVisibility(View.GONE);
            ChannelControlLayout.invalidate();
            channelModeOn = true;
            ButtonBarLayout.bringToFront();
            ButtonBarLayout.postInvalidate();
            ButtonBarLayout.requestFocus();
            MoviePreviewLayout.bringToFront();
        }
    }

    private void turnChannelModeOff()
    {
        // Closes only when both agree, restoring the channel title, and the preview button when
        // previews are on.
        if ((channelModeOn)&&(ChannelControlLayout.getVisibility() == View.VISIBLE))
        {
            ChannelControlLayout.setVisibility(View.GONE);
            channelModeOn = false;
            channelButton.setBackgroundResource(R.drawable.ch_button_up);
            channelDisplayTitle.setText(FenberexMetaioApplicationTemplate._globalChannelList.Channels.get(FenberexMetaioApplicationTemplate._globalChannelList.CurrentChannel).channelTitle);

            if (FenberexMetaioApplicationTemplate._globalTriggerView.showPreview)
                previewListButton.setVisibility(View.VISIBLE);
            ButtonBarLayout.bringToFront();
            ButtonBarLayout.postInvalidate();
            ButtonBarLayout.requestFocus();
            MoviePreviewLayout.bringToFront();
        }
    }

    private void turnWebViewOff()
    {
        // Hides the web layout. If the channel panel is open, it also closes channel mode and
        // restores the channel name and title.
        WebViewLayout.setVisibility(View.GONE);
        if (ChannelControlLayout.getVisibility() == View.VISIBLE)
        {
            ChannelControlLayout.setVisibility(View.GONE);
            channelModeOn = false;
            channelButton.setBackgroundResource(R.drawable.ch_button_up);
            if (channelNameTextView != null) {
                channelNameTextView.setTextColor(R.style.ChannelTextColor);
                channelNameTextView.setTextAppearance(thisActivity, R.style.ChannelTextColor);
                channelNameTextView.setText(FenberexMetaioApplicationTemplate._globalChannelList.Channels.get(FenberexMetaioApplicationTemplate._globalChannelList.CurrentChannel).channelName);
            }

            channelDisplayTitle.setText(FenberexMetaioApplicationTemplate._globalChannelList.Channels.get(FenberexMetaioApplicationTemplate._globalChannelList.CurrentChannel).channelTitle);
            if (FenberexMetaioApplicationTemplate._globalTriggerView.showPreview)
                previewListButton.setVisibility(View.VISIBLE);
            ButtonBarLayout.bringToFront();
            ButtonBarLayout.postInvalidate();
            ButtonBarLayout.requestFocus();
            MoviePreviewLayout.bringToFront();
        }
    }

    private void toggleButtonBar()
    {
        if (ButtonBarLayout.getVisibility() == View.VISIBLE)
        {
            ButtonBarLayout.setVisibility(View.GONE);
        }
        else
        {
            ButtonBarLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        // Cleared on resume, so the next pause pauses the engine again.
        survivePause = false;
        super.onResume();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Returns the handler created in onCreate; the base class passes engine callbacks to it.
     */
    @Override
    protected IUnifeyeMobileCallback getMobileSDKCallbackHandler() {
        return mMobileSDKCallbackHandler;
    }

    /**
     * Unloads the loaded geometries, loads the tracking data and the geometries of the
     * current triggers, then broadcasts that loading has finished.
     */
    @Override
    protected void loadUnifeyeContents()
    {

        Log.d("loadUnifeyeContents", "Start");

        try
        {

            // Every geometry the engine has loaded is unloaded first, with its movie texture
            // removed, so geometries from a previous channel or run do not remain. A slot that
            // throws is logged and skipped, so the rest still unload.
            IGeometryVector loadedG = mMobileSDK.getLoadedGeometries();

            if (!loadedG.isEmpty()) {
                long keyL = loadedG.capacity();
                long currKey = 0;
                while (currKey < keyL) {
                    try {
                        IUnifeyeMobileGeometry geometry = loadedG.get((int) currKey);
                        if (geometry != null) {
                            int cosId = geometry.getCos();
                            Log.d("UNLOADING COS", "Cos Id: " + cosId);
                            geometry.removeMovieTexture();
                            mMobileSDK.unloadGeometry(geometry);
                        }
                        currKey++;
                    } catch (Exception e) {
                        Log.d("UNLOADING ERROR", e.getMessage() + " currKey:" + currKey);
                        currKey++;
                    }

                }
            }

            FenberexView _ltriggarView = FenberexMetaioApplicationTemplate._globalTriggerView;
            // The tracking path joins versionLocation and the file name with no separator. A
            // failure is only logged, and the triggers are still loaded.
            boolean success = loadTrackingData(_ltriggarView.versionLocation + _ltriggarView.trackingFile);
            Log.d("tracking data", _ltriggarView.versionLocation + _ltriggarView.trackingFile);
            if (!success) {
                UnifeyeDebug.log("Loading of the tracking data failed.");
                Log.d("loadUnifeyeContents", "!!!!!!!!!! TRACKING DATA FAILED !!!!!!!!!!!!");
            } else {
                Log.d("loadUnifeyeContents", "TRACKING DATA LOADED");
            }

            // Geometries are built only for trigger views; a QR view gets its tracking data alone.
            if (_ltriggarView.type == FenberexView.TRIGGARS) {
                Enumeration<Integer> fenberexEnum = _ltriggarView.getFenberexHash().keys();
                while (fenberexEnum.hasMoreElements()) {
                    Fenberex fenberex = _ltriggarView.getFenberexHash().get(fenberexEnum.nextElement());

                    File overlayFile = new File(_ltriggarView.assetLocation, fenberex.overlayLocal);
                    // A missing overlay is fetched again here, with the result unchecked; the
                    // exists checks below then pick either the real file or a placeholder.
                    if (!overlayFile.exists()) {
                        FenberexAssetManager.downloadFileCDN(thisActivity, _baseConfig, fenberex.overlayLocal, fenberex.overlayRemoteCDN, overlayFile);
                    }
                    Log.d("loadUnifeyeContents", "Loading Fenberex : " + fenberex.fenberexImage);
                    Log.d("loadUnifeyeContents", "Fenberex Type: " + fenberex.fenberexType);
                    switch (fenberex.fenberexType) {
                        case Fenberex.MOVIE:
                            Log.d("loadUnifeyeContents", "MOVIE");
                            // A movie uses the trigger's own panel model when one is named,
                            // otherwise the default md2 panel in the asset folder.
                            if ((fenberex.overlayMoviePanel != null)&&(fenberex.overlayMoviePanel.length() > 0))
                            {
                                Log.d("LoadGeometries", "Setting Model :" + _ltriggarView.assetLocation + fenberex.overlayMoviePanel);
                                fenberex.geometry = loadGeometry(_ltriggarView.assetLocation + fenberex.overlayMoviePanel, true);
                                fenberex.geometry.setName(fenberex.overlayLocal);
                            }
                            else
                            {
                                fenberex.geometry = loadGeometry(_ltriggarView.assetLocation + "/" + "perfect4_35.md2", true);
                            }
                            Log.d("loadUnifeyeContents", "AFTER GEOMETRY");
                            // Only a movie whose file exists is marked loaded. Otherwise a looping
                            // placeholder plays, and onMovieEnd ignores triggers that are not
                            // loaded.
                            if (overlayFile.exists()) {
                                Log.d("loadUnifeyeContents", "Have Correct Movie : " + overlayFile.getAbsolutePath());
                                fenberex.geometry.setMovieTexture(overlayFile.getAbsolutePath(), fenberex.loopMovie, fenberex.hasAlpha);
                                fenberex.loaded = true;
                                fenberex.geometry.setVisible(true);
                            } else {
                                fenberex.geometry.setMovieTexture(_ltriggarView.assetLocation + loadingMovie, true, false);
                            }

                            fenberex.geometry.setMoveRotation(new Vector3d(0.0f, 0.0f, 0.0f), false);

                            // Stretch the movie panel and shift it relative to the trigger image
                            float offsetScaleY = 1.33f;
                            float offsetScaleX = 1.45f;

                            // With scaleX and scaleY of 1, the panel becomes 1.45 by 1.33. imageX
                            // 200 gives an xOffset of 200 × 0.3625 / 2 = 36.25, so posX 10 becomes
                            // 46, while yOffset ends at -15, so posY 10 becomes -5.
                            float offsetScaleXAdj = offsetScaleX / 4.0f;
                            float offsetScaleYAdj = offsetScaleY / 3.0f;

                            // Scale and position are multiplied and shifted on the trigger itself,
                            // once per trigger object: a later run of this method over the same
                            // trigger objects keeps the stored values.
                            if (!fenberex.panelPlaced) {
                                fenberex.panelPlaced = true;
                                fenberex.scaleX = fenberex.scaleX * offsetScaleX;
                                fenberex.scaleY = fenberex.scaleY * offsetScaleY;
                                fenberex.xOffset = fenberex.imageX * offsetScaleXAdj / 2.0f;
                                fenberex.yOffset = fenberex.imageY * offsetScaleYAdj / 2.0f;
                                fenberex.yOffset = -15.f;
                                fenberex.posX = (int) (fenberex.posX + fenberex.xOffset);
                                fenberex.posY = (int) (fenberex.posY + fenberex.yOffset);
                            }

                            fenberex.geometry.setMoveScale(new Vector3d(fenberex.scaleX, fenberex.scaleY, fenberex.scaleZ), false);

                            Log.d("loadUnifeyeContents", "Setting Translations : X:" + fenberex.posX + " Y:" + fenberex.posY + " Z:" + fenberex.posZ);
                            fenberex.geometry.setMoveTranslation(new Vector3d(fenberex.posX, fenberex.posY, fenberex.posZ), false);
                            // The cos id ties the geometry to its trigger; tracking events and
                            // touches find the trigger in fenberexHash by this id.
                            fenberex.geometry.setCos(fenberex.cosId);
                            Log.d("loadUnifeyeContents", "Setting Cos : " + fenberex.cosId);
                            fenberex.geometry.setVisible(true);
                            break;

                        case Fenberex.IMAGE:
                            Log.d("loadUnifeyeContents", "IMAGE");

                            if ((fenberex.overlayMoviePanel != null)&&(fenberex.overlayMoviePanel.length() > 0))
                            {
                                fenberex.geometry = loadGeometry(_ltriggarView.assetLocation + fenberex.overlayMoviePanel, true);
                            }
                            else
                            {
                                // An image without its own panel model uses the imagePlane
                                // geometry. Its texture is the overlay, or the loadingImage
                                // placeholder when the file is absent.
                                fenberex.geometry = loadGeometry(_ltriggarView.assetLocation + imagePlane, true);
                            }
                            Log.d("loadUnifeyeContents", "IMAGE Geometry is loaded");
                            if (overlayFile.exists())
                            {
                                fenberex.geometry.setTexture(overlayFile.getAbsolutePath());
                                fenberex.loaded = true;
                            } else {
                                fenberex.geometry.setTexture(_ltriggarView.assetLocation + loadingImage);
                            }
                            Log.d("loadUnifeyeContents", "IMAGE Texture is set");
                            fenberex.geometry.setMoveRotation(new Vector3d(fenberex.rotateX, fenberex.rotateY, fenberex.rotateZ), false);
                            Log.d("loadUnifeyeContents", "Setting Scale : X:" + fenberex.scaleX + " Y:" + fenberex.scaleY + " Z:" + fenberex.scaleZ);
                            fenberex.geometry.setMoveScale(new Vector3d(fenberex.scaleX, fenberex.scaleY, fenberex.scaleZ), false);
                            Log.d("loadUnifeyeContents", "Setting Translations : X:" + fenberex.posX + " Y:" + fenberex.posY + " Z:" + fenberex.posZ);
                            fenberex.geometry.setMoveTranslation(new Vector3d(fenberex.posX, fenberex.posY, fenberex.posZ), false);
                            fenberex.geometry.setCos(fenberex.cosId);
                            Log.d("loadUnifeyeContents", "Setting Cos : " + fenberex.cosId);
                            fenberex.geometry.setVisible(true);
                            break;

                        case Fenberex.MODEL:
                            Log.d("loadUnifeyeContents", "MODEL");
                            Log.d("loadUnifeyeContents", "MODEL: " + fenberex.overlayLocal);
                            Log.d("loadUnifeyeContents", "MODEL: " + overlayFile.getAbsolutePath());
                            Log.d("loadUnifeyeContents", "Exists: " + overlayFile.exists());
                            // A model with no local file leaves fenberex.geometry unassigned by
                            // this pass.
                            if (overlayFile.exists()) {
                                fenberex.geometry = loadGeometry(overlayFile.getAbsolutePath(), true);
                                fenberex.geometry.setMoveScale(new Vector3d(fenberex.scaleX, fenberex.scaleY, fenberex.scaleZ), false);
                                fenberex.geometry.setMoveRotation(new Vector3d(fenberex.rotateX, fenberex.rotateY, fenberex.rotateZ), false);

                                fenberex.geometry.setMoveTranslation(new Vector3d(fenberex.posX, fenberex.posY, fenberex.posZ), false);
                                fenberex.geometry.setCos(fenberex.cosId);
                                fenberex.geometry.setVisible(true);
                                fenberex.geometry.setAnimationSpeed(fenberex.animateFps);
                            }
                            break;

                        case Fenberex.MOVIE360:
                            Log.d("loadUnifeyeContents", "360 Movie");

                            // 360 and stream triggers get the default panel as a target for touch
                            // and tracking, and playback happens elsewhere. A 360 trigger also
                            // turns showPreview on, so the preview list can launch it.
                            fenberex.geometry = loadGeometry(_ltriggarView.assetLocation + "/" + "perfect4_35.md2", true);
                            fenberex.geometry.setCos(fenberex.cosId);
                            fenberex.geometry.setVisible(true);
                            FenberexMetaioApplicationTemplate._globalTriggerView.showPreview = true;
                            break;

                        case Fenberex.STREAMMOVIE:
                            Log.d("loadUnifeyeContents", "Stream Movie");

                            fenberex.geometry = loadGeometry(_ltriggarView.assetLocation + "/" + "perfect4_35.md2", true);

                            fenberex.geometry.setCos(fenberex.cosId);
                            fenberex.geometry.setVisible(true);


                            break;
                    }
                }
            }
        }
        catch (Exception e)
        {
            // A failure stops the remaining triggers, but UNIFYLOADED is still sent below so the
            // loading screen can clear.
            Log.d("loadUnifeyeContents", e.toString());
            Log.d("loadUnifeyeContents", "Error in Loading Geometries");
            UnifeyeDebug.printStackTrace(Log.ERROR, e);
        }

        Log.d("loadUnifeyeContents", "Sending AREngineReceiver");
        Intent doneLoadingIntent = new Intent("AREngineReceiver");
        doneLoadingIntent.putExtra("MESSAGE","UNIFYLOADED");
        LocalBroadcastManager.getInstance(this).sendBroadcast(doneLoadingIntent);
        Log.d("loadUnifeyeContents", "Finish");
    }
		

	@Override
	/**
	 * THis event is fired when a user touches the object the is visible on the screen.
	 */
	protected void onGeometryTouched(IUnifeyeMobileGeometry model){
		
		// A touch is resolved to a trigger by the touched geometry's cos, or by fullScreenCos
		// while a movie is full screen. Movies toggle full screen, models step through their
		// animations, and other types with a touch action open their URL.
		Log.d("onGeometryTouched", "GeometryTouched: START");
		
		FenberexView _ltriggarView = FenberexMetaioApplicationTemplate._globalTriggerView;
		
		// handlingTouch guards against handling the touch while it is already being handled
		if(!handlingTouch)
		{	
			handlingTouch = true;
			Fenberex localFenberex = null;
		   if(fullScreenCos == 0)
		   {
		   	localFenberex = _ltriggarView.getFenberexHash().get(model.getCos());
		   	Log.d("onGeometryTouched", "GOT MODEL");
		   }
		   else
		   {
		   	localFenberex = _ltriggarView.getFenberexHash().get(fullScreenCos);
		   	Log.d("onGeometryTouched", "GOT FROM FULL SCREEN");
		   }
			
		
			if(localFenberex != null)
			{
				switch(localFenberex.fenberexType)
				{
				
				case Fenberex.MOVIE:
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
						if(_baseConfig.screenIsSmall)
						{
							trueWidth = 192;	
						}
						// This gets the resolution of the screen.
					    int width = mUnifeyeSurfaceView.getWidth();
 					    // The full-screen size is worked out from the view width. With trueWidth
 					    // 384 and a 1152-pixel view, scale is 3.0, naturalheight is 384 × 0.75 × 3
 					    // = 864, screenHeight is 979, scaleFactorY is 979 / 864 × 3 ≈ 3.40 and
 					    // scaleFactorZ is 192.
 					    float scale = (float)width / (float)trueWidth;					    
					    
					    // As our movies 4:3. This will give the natural height given the original width of the movie.
					    int naturalheight = (int)((float)trueWidth * 0.75 * scale);
					    
					    // This variable is to set the movie scale to 85% of the screen.
					    int screenHeight = (int)((float)width * 0.85);
					    float scaleFactorY = (float)screenHeight / (float)naturalheight * scale ;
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


					    // posX is 5 + 10 × scale, which is 35 for scale 3, and z is -scaleFactorZ,
					    // which is -192 for that scale.
					    Vector3d movieTranslationVector = new Vector3d(posX, -10, -scaleFactorZ);
					    model.setMoveTranslation(movieTranslationVector, false);
					    
					    // Mark the movie as full screen
					    localFenberex.movieFullScreen = true;
					    // fullScreenCos now directs later touches and movie-end callbacks to this
					    // trigger.
					    fullScreenCos = localFenberex.cosId;
					     
						// Ensure that it is on from whenever it has gone
						Log.d("onGeometryTouched", "fullScreenCos: " + fullScreenCos);
					    model.setVisible(true);
						
					    // The button bar hides while a movie is full screen; leaving full screen,
					    // or the movie ending, shows it again.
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
	
					    // movieShouldStop is set when tracking is lost for a movie that is full
					    // screen or not playing, so leaving full screen then stops it.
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
					
				case Fenberex.MODEL:
				{
					if(localFenberex.animations != null)
					{
						// Each touch moves to the next animation. After the last one, or before
						// the start animation has played, it goes back to 0 and unpauses. With
						// three animations and the start played, touches give 1, 2, 0.
						if(localFenberex.currentAnimation < localFenberex.animations.length - 1 && localFenberex.animationStartPlayed)
						{
							localFenberex.currentAnimation = localFenberex.currentAnimation + 1;
						}
						else
						{
							localFenberex.currentAnimation = 0;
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

						if(localFenberex.fenberexType ==Fenberex.MOVIE)
						{
							model.stopMovieTexture();	
						}
						// The touched geometry is hidden before the URL is sent. A missing URL
						// throws at toString, which is logged, and the geometry stays hidden.
						model.setVisible(false);
						
						 
						try
						{
							Log.d("onTrackingEvent", "End d :" + localFenberex.triggaredURL.toString());
						    Intent i = new Intent("LaunchURLAction");
							i.putExtra("URL", localFenberex.triggaredURL.toString()  );
							LocalBroadcastManager.getInstance(thisActivity).sendBroadcast(i);
							// Tracking stays frozen after a link is opened, until its page, download or
							// dialog closes.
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

		handlingTouch = false;
		}
	}
	/**
	 * Engine callbacks for this activity; the base class gets this handler through
	 * getMobileSDKCallbackHandler.
	 */
	private final class MobileSDKCallbackHandler extends IUnifeyeMobileCallback {
		@Override
		public void onAnimationEnd(IUnifeyeMobileGeometry geometry, String animationName)
		{
			UnifeyeDebug.log("MobileSDKCallbackHandler.onAnimationEnd: " + animationName);
		}

		@Override
		public void onMovieEnd(IUnifeyeMobileGeometry geometry, String movieName)
		{
			// A full-screen movie sits on cos 0, so a cos of 0 or a null geometry falls back to
			// fullScreenCos to find the trigger.
			int modelCos = 0;
			if(geometry != null)
			{
				modelCos = geometry.getCos();
			}
			// movieStopped and soundStopped are base-class flags set on every movie end;
			// onTrackingEvent clears them when a movie starts.
			movieStopped = true;
			soundStopped = true;

			if(modelCos == 0)
			{
				modelCos = fullScreenCos;
			}	
			
			Fenberex localFenberex = FenberexMetaioApplicationTemplate._globalTriggerView.fenberexHash.get(modelCos);
			
			thisActivity.runOnUiThread(new Runnable() {
                public void run() {
                	ButtonBarLayout.setVisibility(View.VISIBLE);
                }
         	});
			
			// Only real movies act: a trigger still on its placeholder (loaded false) or marked
			// loading is left alone. With an end action, and the movie visible or full screen, a
			// full-screen movie is first returned to its cos and then the URL is sent.
			if(localFenberex.loaded && !localFenberex.loading)
			{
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
					    
					Intent i = new Intent("LaunchURLAction");
					i.putExtra("URL", localFenberex.triggaredURL.toString()  );
					LocalBroadcastManager.getInstance(thisActivity).sendBroadcast(i);
				}
				// Otherwise return a full screen movie to its trigger
				else if(localFenberex.movieFullScreen)
				{
					// Without an end action, a full-screen movie returns to its trigger's cos with
					// its stored scale and position and a fixed rotation.
					Vector3d s0 = new Vector3d(localFenberex.scaleX,localFenberex.scaleY,localFenberex.scaleZ);
					Vector3d p0 = new Vector3d(localFenberex.posX,localFenberex.posY,localFenberex.posZ);
					Vector3d r0 = new Vector3d((float)Math.PI / 2.0f,(float)Math.PI / 2.0f,(float)Math.PI );
					geometry.setCos(localFenberex.cosId);
					geometry.setMoveScale(s0, false);
					geometry.setMoveTranslation(p0, false);
					geometry.setMoveRotation(r0,false);
					localFenberex.movieFullScreen  =false;
					fullScreenCos = 0;
				}
			}
			
		}
		
		/*
		 * This function fired on the pose of the trigger changing
		 */
		@Override
		public void onTrackingEvent(PoseVector poses)
		{
		
			// Each pose is handled by its quality: exactly 1 counts as tracked and exactly 0 as
			// out of view; other values do nothing.
			Boolean isAnythingVisible = false;
			// Attempt to cycle through the Poses and quality to work out the active
			// triggerable object
			for (int i = 0; i < poses.size(); i++) 
			{			
				// A quality of 1.0 means the trigger is tracked
				if( poses.get(i).getQuality() == 1 )
				{
					isAnythingVisible = true;
					if(FenberexMetaioApplicationTemplate._globalTriggerView.type == FenberexView.TRIGGARS)
					{
						// The pose's cos id must be a key in fenberexHash.
						final Fenberex drawnFenberex =  FenberexMetaioApplicationTemplate._globalTriggerView.fenberexHash.get(poses.get(i).getCosID());
						final IUnifeyeMobileGeometry geometry = drawnFenberex.geometry;
							
						// If the movie is being tracked and it should be playing
						// Then play the movie
						if(poses.get(i).isDetected())
						{
							// Actions run only for poses reported as detected and triggers not
							// already full screen. Any other movie still full screen is stopped
							// and put back on its cos first.
							if(!drawnFenberex.movieFullScreen)
							{
								// Tell the last movie to stop
								if(fullScreenCos != 0)
								{		
									Fenberex lastFenberex =  FenberexMetaioApplicationTemplate._globalTriggerView.fenberexHash.get(fullScreenCos);
									IUnifeyeMobileGeometry lastGeometry = lastFenberex.geometry;
									
									lastGeometry.stopMovieTexture();
									
									lastGeometry.setCos(fullScreenCos);
	
									lastFenberex.movieFullScreen = false;
									
									fullScreenCos = 0;
								}
								// Each detection is logged with its trigger.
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
									case Fenberex.MOVIE:
									{
										// Movies play with zero rotation at their stored scale and
										// position.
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
									
									case Fenberex.MODEL:
									{
										drawnFenberex.geometry.setMoveRotation(new Vector3d(drawnFenberex.rotateX,drawnFenberex.rotateY,drawnFenberex.rotateZ),false);
										drawnFenberex.geometry.setMoveScale(new Vector3d(drawnFenberex.scaleX,drawnFenberex.scaleY,drawnFenberex.scaleZ),false);
										drawnFenberex.geometry.setMoveTranslation(new Vector3d(drawnFenberex.posX,drawnFenberex.posY,drawnFenberex.posZ),false);
										drawnFenberex.geometry.setVisible(true);
										drawnFenberex.currentAnimation = 0;
										// The first animation starts only when more than one is
										// named. Without autoAnimate it is paused at once, and the
										// first touch plays it.
										if(drawnFenberex.animations!= null && drawnFenberex.animations.length > 1)
										{
											drawnFenberex.geometry.startAnimation(drawnFenberex.animations[drawnFenberex.currentAnimation],drawnFenberex.animationLoop);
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
									
									case Fenberex.MOVIE360:
									{
										if(drawnFenberex.sceneFile != null)
										{
											// launching360 is set before the 360 player starts so
											// that onStop keeps the assets; tracking stays frozen.
											launching360 = true;
											mMobileSDK.setFreezeTracking(true);
											Intent tintent = new Intent(thisActivity, ThreeSixtyPlayerActivity.class);
											tintent.putExtra(ThreeSixtyPlayerActivity.SCENEFILE, drawnFenberex.sceneFile);
											tintent.putExtra(ThreeSixtyPlayerActivity.CHANNELID, drawnFenberex.channelId);
											if(drawnFenberex.overlayLocal != null && drawnFenberex.overlayLocal.length() > 0)
											{
												tintent.putExtra(ThreeSixtyPlayerActivity.OVERLAY, drawnFenberex.overlayLocal);
											}

											startActivity(tintent);
										}
										break;
									}
									
									case Fenberex.STREAMMOVIE:
									{
										
										// A stream plays its remote URL in the full-screen player
										// on child 3; the completion listener and the Back key
										// restore the view.
										if(drawnFenberex.overlayRemoteCDN != null)
										{
											mMobileSDK.setFreezeTracking(true);
											// Views may only be changed on the UI thread, and the engine reports
											// tracking on its own thread.
											thisActivity.runOnUiThread(new Runnable() {
												public void run() {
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
								    		
								    		playbackView.setZOrderOnTop(true);
								    		// Starts the playback
								    		playbackView.start();
												}
											});
										}
										
																						
										break;
									}
									
									
									}	
								}
							}
							
						}
					else if(FenberexMetaioApplicationTemplate._globalTriggerView.type == FenberexView.QRCODE)
					{
						// The tracked pose carries a QR code holding a URL
						Pose currPose = poses.get(i);
						// The pose's additional values carry the code's text after a QR_CODE::
						// prefix, which is removed. Only a detected pose acts, and tracking is
						// frozen before the URL is sent or the error is shown, so the same code is
						// not handled again in the meantime.
						String URLStr = currPose.getAdditionalValues();
						Log.d("onTrackingEvent", "QR CODE extracted :" + URLStr);
						URLStr = URLStr.replaceFirst("QR_CODE::", "");
						if(currPose.isDetected())
						{
							try
							{
								downloadURL = new URL(URLStr);
								Log.d("onTrackingEvent", "QR CODE extracted :" + downloadURL.toString());
								mMobileSDK.setFreezeTracking(true);
								Intent urlIntent = new Intent("LaunchURLAction");
								urlIntent.putExtra("URL", downloadURL.toString());
								LocalBroadcastManager.getInstance(thisActivity).sendBroadcast(urlIntent);
							}
							catch(Exception ex)
							{
								mMobileSDK.setFreezeTracking(true);
								Log.d("onTrackingEvent", "URL Extacted was not valid :" + ex.getMessage());
								thisActivity.runOnUiThread(new Runnable() {
					                public void run() {
					                	AlertDialog ad = new AlertDialog.Builder(thisActivity).create();
					                	ad.setIcon(R.drawable.icon);
					                	ad.setTitle(R.string.notURLTitle);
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
					// A pose out of view clears tracked; the steps below run only when the pose is
					// reported lost.
					final Fenberex drawnFenberex =  FenberexMetaioApplicationTemplate._globalTriggerView.fenberexHash.get(poses.get(i).getCosID());
					final IUnifeyeMobileGeometry geometry = drawnFenberex.geometry;
					drawnFenberex.tracked = false;	
					// Handles the Pause of movie playback
					if (poses.get(i).isLost())
					{
						Fenberex fenberex =  FenberexMetaioApplicationTemplate._globalTriggerView.fenberexHash.get(poses.get(i).getCosID());
						IUnifeyeMobileGeometry triggaredGeometry = fenberex.geometry;
			
							// A playing movie that is not full screen pauses. Any other trigger,
							// including a full-screen movie, is marked movieShouldStop, which the
							// next touch on a full-screen movie acts on.
							if(fenberex.fenberexType  ==Fenberex.MOVIE && fenberex.moviePlaying && !fenberex.movieFullScreen)
							{
								// This looks like it need to be here
								triggaredGeometry.pauseMovieTexture();
								fenberex.moviePlaying= false;
							}
							else
							{
								fenberex.movieShouldStop = true;
							}
							
							if(fenberex.fenberexType  ==Fenberex.MODEL)
							{
								
								// For a model, the instruction text is replaced with the channel
								// title again.
								thisActivity.runOnUiThread(new Runnable() {
					                public void run() {
					                	channelDisplayTitle.setText(FenberexMetaioApplicationTemplate._globalChannelList.Channels.get(FenberexMetaioApplicationTemplate._globalChannelList.CurrentChannel).channelTitle);
					                }
					         	});			
								
							}
							
							if(fenberex.fenberexType  ==Fenberex.TEST)
							{
								// This looks like it need to be here
								triggaredGeometry.pauseMovieTexture();
								fenberex.moviePlaying= false;
								
								// testModeCount only moves from 1 to 2 here.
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

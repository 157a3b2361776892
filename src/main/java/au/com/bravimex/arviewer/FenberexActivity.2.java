package au.com.bravimex.arviewer;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.fenberex.utility.FenberexAssetManager;
import com.fenberex.viewer.ARViewActivity;
import com.fenberex.viewer.AdRotorItem;
import com.fenberex.viewer.AdRotorList;
import com.fenberex.viewer.BaseConfig;
import com.fenberex.viewer.ChannelItem;
import com.fenberex.viewer.FenberexLogItem;
import com.fenberex.viewer.FenberexLoggerService;
import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * This class provides the start up interface for an ARE application
 * 
 */

public class FenberexActivity extends ARViewActivity {

	/**
	 * Cleared when there is exactly one channel or when consecutive channels share an id.
	 */
	private boolean multiChannel = true;

	final FenberexActivity thisActivity = this;

	private ArrayList<String> bundledFileList = null;
	
	private static BaseConfig _baseConfig;
	
	private Intent logService;

	private RelativeLayout LoadingScreenLayout;

	private Handler adRotorHandler;

	private AdRotorList adRotorList;

	private File assetFolder;

	private TextView progressTextView;

	private ProgressBar theProgressBar;

	private File versionFolder;
	
	/**
	 * Runnable to loading all core assets in the application.
	 */
	private Runnable loadCoreDataRunnable = new Runnable() {

		public void run() {

			boolean abortLoad = false, newVersion = false, lastFailed = false;
			Intent intent = new Intent("AllAssetsLoaded");
			String exitMsg = "";

			try {

				Log.d("loadCoreData", "STARTING");
				// View changes go through runOnUiThread so they work when this runs off the UI
				// thread.
				thisActivity.runOnUiThread(new Runnable() {
					public void run() {
						LoadingScreenLayout.setVisibility(View.VISIBLE);
						progressTextView.setVisibility(View.VISIBLE);
						theProgressBar.setVisibility(View.VISIBLE);
					}
				});

				// preserve previous LastFailed status 
				if (_baseConfig != null) {
					// This must be read before initInstance replaces the static config, or the
					// previous failure would be lost.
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

				if (_baseConfig.OfflineMode || _baseConfig.offline){


					if (_baseConfig.cachedChannels){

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
						
						// Cache age decides the outcome: between 30 and 60 days old shows a
						// warning but still allows offline use, and older than 60 days aborts.
						// Anything newer allows offline use unless the previous load failed.
						if (_baseConfig.OfflineCacheDate.before(warnDate) && _baseConfig.OfflineCacheDate.after(staleDate)){

							// The result depends on the order of the calendar steps: warnDate is
							// 30 days ago, staleDate is 60 days ago, and predictStale is the cache
							// date plus 60 days.
							long difference = staleDateM - _baseConfig.OfflineCacheDate.getTime();
							long days = TimeUnit.MILLISECONDS.toDays(difference);
							_baseConfig.showStaleMsg = true;
							DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(getApplicationContext());
							
							_baseConfig.staleMsg = String.format(thisActivity.getString(R.string.offlineModeGettingStale),days,dateFormat.format(predictStale));
							_baseConfig.allowOffline = true;

						} else {

							if (_baseConfig.OfflineCacheDate.before(staleDate)){

								exitMsg = getString(R.string.offlineModeStale);
								_baseConfig.allowOffline = false;
								abortLoad = true;
								intent.putExtra("MESSAGE", "OFFLINESTALEACTION");
								intent.putExtra("MESSAGESTR", thisActivity.getString(R.string.offlineModeStale));

							} else {

								//Use the cached configuration and version
								if (!lastFailed) _baseConfig.allowOffline = true;

							}
						}

					} else {

						// With no cached channels offline mode is cancelled. The message depends
						// on whether the user chose offline mode or was simply offline.
						_baseConfig.cancelOffline();
						exitMsg = getString(R.string.offlineModeNoChannels);
						_baseConfig.allowOffline = false;
						abortLoad = true;
						if (_baseConfig.OfflineMode) {
							intent.putExtra("MESSAGE", "OFFLINEMODENOCHANNELS");
							intent.putExtra("MESSAGESTR", thisActivity.getString(R.string.offlineModeNoChannels));
						} else {
							intent.putExtra("MESSAGE", "TRACKINGFAILED");
							intent.putExtra("MESSAGESTR", thisActivity.getString(R.string.baseConfigError));
						}

					}
				}
				
				// The server version differs from the cached offline copy, so the user is sent to
				// refresh instead of running stale content.
				if (_baseConfig.online && _baseConfig.allowOffline && _baseConfig.OfflineMode && !_baseConfig.Version.equals(_baseConfig.OfflineVersion)){
					
					exitMsg = getString(R.string.offlineNewVersion);
					abortLoad = true;
					intent.putExtra("MESSAGE", "OFFLINENEWVERSIONACTION");
					intent.putExtra("MESSAGESTR", getString(R.string.offlineNewVersion));
					
				}
				
				// Offline is possible but was not chosen, so this offers offline mode rather than
				// loading.
				if (_baseConfig.allowOffline && _baseConfig.cachedChannels && _baseConfig.offline && !_baseConfig.OfflineMode){
					
					exitMsg = getString(R.string.offlineModeOffer);
					abortLoad = true;
					intent.putExtra("MESSAGE", "OFFLINEOFFEROFFLINEACTION");
					intent.putExtra("MESSAGESTR", R.string.offlineModeOfferOffline);
							
				} 

				if (_baseConfig.allowOffline){
					
					// In offline mode the rest of the load uses the cached version.
					if (_baseConfig.OfflineMode) _baseConfig.Version = _baseConfig.OfflineVersion;

				}

				// Early exits send their own MESSAGE and return, so the generic result at the end
				// cannot overwrite it.
				if (abortLoad){

					LocalBroadcastManager.getInstance(thisActivity).sendBroadcast(intent);
					return;

				}

				// No return here. The steps below check abortLoad, and the version check is
				// skipped.
				if (!_baseConfig.OfflineMode && !_baseConfig.loaded){

					exitMsg = getString(R.string.baseConfigError);
					abortLoad = true;

				}

				int width = getWindowManager().getDefaultDisplay().getWidth();

				// Otherwise screenIsSmall keeps whatever the config holds.
				if (width >= 800 || Build.VERSION.SDK_INT >= 9) {

					_baseConfig.screenIsSmall = false;

				}

				// The service intent is reused across loads, and its log item is replaced each
				// time.
				if (logService == null) {

					logService = new Intent(thisActivity,FenberexLoggerService.class);

				}

				FenberexLogItem tli = new FenberexLogItem(_baseConfig.screenIsSmall);
				logService.putExtra("FenberexLogItem", (Parcelable) tli);

				thisActivity.startService(logService);

				String codeAppVersion = getString(R.string.CodeAppVersion);
				String appVersion = _baseConfig.CodeAppVersion;

				if (!_baseConfig.CodeAppVersion.equals(codeAppVersion) && !abortLoad) {
					try{
						int firstPlace = codeAppVersion.indexOf(".");
						int lastPlace = codeAppVersion.lastIndexOf(".");
						Integer majorV = Integer.parseInt(codeAppVersion.substring(0, firstPlace));
						Integer minorV = Integer.parseInt(codeAppVersion.substring(firstPlace + 1, lastPlace));
						Integer.parseInt(codeAppVersion.substring(lastPlace + 1, codeAppVersion.length()));
						// Only major and minor count, as major*10+minor, so "2.3.1" gives 23. The
						// last part is parsed only to reject a malformed version.
						int codeVer = majorV * 10 + minorV;

						firstPlace = appVersion.indexOf(".");
						lastPlace = appVersion.lastIndexOf(".");
						majorV = Integer.parseInt(appVersion.substring(0, firstPlace));
						minorV = Integer.parseInt(appVersion.substring(firstPlace + 1, lastPlace));
						Integer.parseInt(appVersion.substring(lastPlace + 1, appVersion.length()));
						int appVer = majorV * 10 + minorV;

						// The load goes on only when the bundled code is newer and Transition is
						// set.
						if (codeVer > appVer && _baseConfig.Transition) abortLoad = false;
						else abortLoad = true;

					}catch(Exception e){

						// A missing dot or a non-numeric part lands here and stops the load.
						abortLoad = true;

					}

					// This stays set even if loading continues, so any later abort is reported as
					// NEWVERSION.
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

						e.printStackTrace();
						// Folder errors only set a message and do not abort, so loading continues.
						exitMsg = "An internal error occured in the application - please restart or reinstall.";
						Log.d("loadingCoreData",e.getMessage());

					}

					thisActivity.runOnUiThread(new Runnable() {
						public void run() {
							progressTextView.setText(R.string.configuringString);
						}
					});

					// Start by copying in the bundled media and version files
					if (_baseConfig.screenIsSmall) {

						bundledFileList = FenberexAssetManager.copyBundledAssets(thisActivity.getAssets(), "Bundled/small", assetFolder);

					} else {

						// Large screens get the small set first, then the large set on top. Only
						// the large and shared lists are recorded, but small files already exist
						// on disk.
						FenberexAssetManager.copyBundledAssets(thisActivity.getAssets(),"Bundled/small", assetFolder);
						bundledFileList = FenberexAssetManager.copyBundledAssets(thisActivity.getAssets(),"Bundled/large", assetFolder);

					}

					bundledFileList.addAll(FenberexAssetManager.copyBundledAssets(thisActivity.getAssets(),"Bundled/shared", assetFolder));
					FenberexAssetManager.copyBundledAssets(thisActivity.getAssets(),"Versions", versionFolder);

					thisActivity.runOnUiThread(new Runnable() {
						public void run() {
							progressTextView.setText(R.string.checkingString);
						}
					});

					// load ad rotor
					File adRotorFile = new File(FenberexMetaioApplicationTemplate._globalTriggerView.versionLocation,_baseConfig.AdRotorFile);

					// The download result is ignored here. LocalLoadAdRotor decides whether the
					// file is usable.
					if (!adRotorFile.exists()) {

						FenberexAssetManager.downloadFileCDN(thisActivity, _baseConfig, _baseConfig.AdRotorFile, _baseConfig.AdRotorFileCDN, adRotorFile);

					}

					abortLoad = !FenberexAssetManager.LocalLoadAdRotor(_baseConfig, adRotorList, adRotorFile);

					adRotorList.CurrentImage = 0;

					// Stops at the first failed download. Bundled images are never downloaded.
					while (adRotorList.CurrentImage < adRotorList.MaxImages && !abortLoad) {

						Log.d("loadingCoreData","Ad Rotor Element :" + adRotorList.CurrentImage);

						AdRotorItem ari = adRotorList.AdRotorItems.get(adRotorList.CurrentImage);

						File adRotorImageFile = new File(FenberexMetaioApplicationTemplate._globalTriggerView.assetLocation, ari.adImage);
						if (!adRotorImageFile.exists()) {
							if (!bundledFileList.contains(ari.adImage)) {
								abortLoad = !FenberexAssetManager.downloadFileCDN(thisActivity, _baseConfig, ari.adImage, ari.adImageCDN, adRotorImageFile);
							}

						}

						adRotorList.CurrentImage++;

					}

					if (abortLoad) {

						exitMsg = getString(R.string.missingAssetsError);

					} else {

						// CurrentImage was used as the loop index, so it is reset to the first
						// image to display.
						adRotorList.CurrentImage = adRotorList.FirstDisplay;
						thisActivity.adRotorHandler.post(adRotorRunable);

					}

					// load channels here

					File channelFile = new File(FenberexMetaioApplicationTemplate._globalTriggerView.versionLocation,_baseConfig.ChannelFile);

					// The download is skipped when already aborting. The message is set in advance
					// in case the load below fails.
					if (!abortLoad && !channelFile.exists()) {

						FenberexAssetManager.downloadFileCDN(thisActivity, _baseConfig, _baseConfig.ChannelFile, _baseConfig.ChannelFileCDN, channelFile);
						exitMsg = getString(R.string.missingAssetsError);

					}

					abortLoad = !FenberexAssetManager.LocalLoadChannels(_baseConfig,FenberexMetaioApplicationTemplate._globalChannelList, channelFile,thisActivity.getPreferences(Context.MODE_PRIVATE));
					FenberexMetaioApplicationTemplate._globalChannelList.CurrentChannel = 0;

					// Check that there are some channels! If not cancel offline
					if (FenberexMetaioApplicationTemplate._globalChannelList.ChannelCount < 1){

						if (_baseConfig.OfflineMode){

							_baseConfig.cancelOffline();
							exitMsg = getString(R.string.offlineModeNoChannels);
							_baseConfig.allowOffline = false;
							abortLoad = true;
							intent.putExtra("MESSAGE", "OFFLINEMODENOCHANNELS");
							intent.putExtra("MESSAGESTR", R.string.offlineModeNoChannels);

						}

					} else if (FenberexMetaioApplicationTemplate._globalChannelList.ChannelCount == 1) {

						multiChannel = false;

					}

					int lastChannelId = 0;

					while (FenberexMetaioApplicationTemplate._globalChannelList.CurrentChannel < FenberexMetaioApplicationTemplate._globalChannelList.MaxChannels && !abortLoad) {

						Log.d("Startup Activity", "Channel Element :" + FenberexMetaioApplicationTemplate._globalChannelList.CurrentChannel);

						ChannelItem chi = FenberexMetaioApplicationTemplate._globalChannelList.Channels.get(FenberexMetaioApplicationTemplate._globalChannelList.CurrentChannel);

						// Two consecutive items with the same channelId, or a first channel with
						// id 0, turn off multi-channel mode.
						if (chi.channelId == lastChannelId) {

							multiChannel = false;

						} else {

							lastChannelId = chi.channelId;

						}

						File channelImageFile = new File(FenberexMetaioApplicationTemplate._globalTriggerView.assetLocation, chi.channelImage);

						if (!channelImageFile.exists()) {

							if (!bundledFileList.contains(chi.channelImage)) {

								abortLoad = !FenberexAssetManager.downloadFileCDN(thisActivity, _baseConfig, chi.channelImage, chi.channelImageCDN,channelImageFile);

							}

						}

						FenberexMetaioApplicationTemplate._globalChannelList.CurrentChannel++;

					}

					// CurrentChannel was used as the loop index and is put back to the default
					// channel.
					FenberexMetaioApplicationTemplate._globalChannelList.CurrentChannel = FenberexMetaioApplicationTemplate._globalChannelList.DefaultChannel;

					if (abortLoad) {

						exitMsg = getString(R.string.missingAssetsError);

					}
					
					// With no channels this get throws, and the outer catch turns it into an
					// abort.
					FenberexMetaioApplicationTemplate._globalTriggerView.channelId = FenberexMetaioApplicationTemplate._globalChannelList.Channels.get(FenberexMetaioApplicationTemplate._globalChannelList.DefaultChannel).channelId;

				}

			} catch (Exception e) {

				abortLoad = true;
				// A more specific message set earlier is kept.
				if (exitMsg.length() == 0) exitMsg = getString(R.string.baseConfigError);

			}
			
			if (!abortLoad){

				// Loading succeeded, but a required last channel was not found among the channels.
				if ((FenberexMetaioApplicationTemplate._globalChannelList.lastChannelRequired) && (!FenberexMetaioApplicationTemplate._globalChannelList.lastChannelFound)){

					intent.putExtra("MESSAGE", "CORECOMPLETEMISSINGCH");

				} else {

					intent.putExtra("MESSAGE", "CORECOMPLETE");

				}

			} else {

				if (newVersion){

					intent.putExtra("MESSAGE", "NEWVERSION");

				} else {

					intent.putExtra("MESSAGE", "TRACKINGFAILED");

				}

				intent.putExtra("MESSAGESTR", exitMsg);


			}

			// Every path that did not return early sends exactly one "AllAssetsLoaded" broadcast
			// from here.
			LocalBroadcastManager.getInstance(thisActivity).sendBroadcast(intent);

		}

	};

}

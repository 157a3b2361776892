package au.com.bravimex.arviewer;
import static au.com.bravimex.arviewer.FenberexMetaioApplicationTemplate._globalAdRotorList;
import static au.com.bravimex.arviewer.FenberexMetaioApplicationTemplate._globalChannelList;
import static au.com.bravimex.arviewer.FenberexMetaioApplicationTemplate._globalTriggerView;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.fenberex.utility.ModelFilter;
import com.fenberex.utility.FenberexAssetManager;
import com.fenberex.utility.FenberexHelper;
import com.fenberex.utility.Zipper;
import com.fenberex.viewer.ARViewActivity;
import com.fenberex.viewer.BaseConfig;
import com.fenberex.viewer.ChannelItem;
import com.fenberex.viewer.Fenberex;
import com.fenberex.viewer.FenberexLogItem;
import com.fenberex.viewer.FenberexLoggerService;
import com.fenberex.viewer.FenberexView;
import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

public class FenberexActivity extends ARViewActivity {

	private boolean allLoaded = false;

	/**
	 * Lets the anonymous Runnables below refer to the activity directly.
	 */
	final FenberexActivity thisActivity = this;
	/**
	 * Static, so it is shared by every instance of this activity.
	 */
	private static BaseConfig _baseConfig;
	private Intent logService;
	/**
	 * Checked with contains() in both runnables, so it must be assigned before either reaches a
	 * download step.
	 */
	private ArrayList<String> bundledFileList = null;
	private Handler adRotorHandler;

	/**
	 * Used to run in background loading up assets required before tracking can
	 * begin
	 */
	private Runnable channelRunnable = new Runnable() {

		// Reloads only when the selected channel differs from the loaded one or nothing is loaded
		// yet; otherwise keepLoading stays true and only the success messages are sent.
		public void run() {

			// Single success flag: every step after a failure is skipped. exitMsg holds the
			// message of the last step that ran, which is sent with TRACKINGFAILED.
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
				// Recorded before loading, so a repeat call for this channel is skipped once
				// loaded is true.
				lFenberexView.channelId = _globalChannelList.Channels
						.get(_globalChannelList.CurrentChannel).channelId;

				// Set up progress bar and ad
				thisActivity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						TextView progressText = (TextView) findViewById(R.id.progressText);
						progressText.setVisibility(View.VISIBLE);
						ProgressBar myProgress = (ProgressBar) findViewById(R.id.progressBar1);
						myProgress.setProgress(0);
					}
				});
				// Posted only when the rotor is not running already, so it is never queued twice.
				if (!_globalAdRotorList.running) {
					thisActivity.adRotorHandler.post(adRotorRunable);
					allLoaded = false;
				}
				_globalTriggerView.loaded = false;

				// Load Fenberex data file...
				localFile = new File(lFenberexView.versionLocation,
						_globalChannelList.Channels
								.get(_globalChannelList.CurrentChannel).fenberexFile);
				Log.d(methodName, "Configuration File : "
						+ localFile.getAbsolutePath());
				// Online wins over offline. With neither flag set the file is neither fetched nor
				// checked and keepLoading is left as it was.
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
				if (keepLoading && lFenberexView.type != 2) {
					keepLoading = FenberexAssetManager.LocalLoadFenberex(
							_baseConfig, lFenberexView, localFile);
					exitMsg = getString(R.string.missingAssetsError);
				}
				// Load tracking image file...
				localFile = new File(lFenberexView.versionLocation,
						lFenberexView.trackingFile);
				Log.d(methodName, "Tracking File: " + lFenberexView.trackingFile);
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
						&& _globalTriggerView.type != 2) {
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
					loadingIntent.putExtra("PROGRESSBAR", "UPDATEMESSAGE");
					loadingIntent.putExtra("MESSAGESTR",
							getString(R.string.LoadingMovies));
					// Each pass of the loop below adds 1 to the progress bar, so COUNT equals the
					// number of increments sent.
					loadingIntent.putExtra("COUNT", currentTriggars.size());
					LocalBroadcastManager.getInstance(thisActivity)
							.sendBroadcast(loadingIntent);
					Enumeration<Integer> fenberexEnum = currentTriggars.keys();

					// For each trigger...
					while (fenberexEnum.hasMoreElements() && keepLoading) {
						Fenberex fenberex = currentTriggars.get(fenberexEnum
								.nextElement());
						Log.d(methodName,
								"Fenberex Element :" + fenberex.fenberexImage);
						localFile = new File(lFenberexView.versionLocation,
								fenberex.fenberexImage);
						// Is the file in with this version?
						if (keepLoading && !localFile.exists()) {
							Log.d(methodName,
									"Fenberex PriorVersion :"
											+ lFenberexView.priorVersionLocation);
							// A copy from the prior version folder avoids a download; the download
							// below runs only if the copy did not happen.
							boolean copied = false;
							// Does it exist in a prior version
							if (lFenberexView.priorVersionLocation != null) {
								File existingFenberex = new File(
										lFenberexView.priorVersionLocation,
										fenberex.fenberexImage);
								if (existingFenberex.exists()) {
									copied = FenberexAssetManager.copyFile(
											existingFenberex, localFile);
								}
							}
							// If not then download
							if (!copied) {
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
									// Offline, an image missing from both version folders is
									// fatal.
									keepLoading = false;
									exitMsg = "Missing a required asset - please try online";
								}
							}
						} else {
							keepLoading = true;
						}
						// Load overlay into memory
						if (fenberex.overlayLocal.length() > 0) {
							File localFile2 = new File(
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
													localFile2);
									exitMsg = getString(R.string.missingAssetsError);
								}
							} else {
								if (_baseConfig.offline) {
									if (!localFile2.exists()) {
										keepLoading = false;
									}
								}
							}
						}
						/*
						 * Unzip overlay model if required
						 */
						if (keepLoading
								&& fenberex.fenberexType == 3) {
							if (fenberex.overlayLocal.matches("\\.zip$")) {
								// Prefix up to one character before the first dot, e.g. for
								// "car.zip" indexOf(".") is 3, so the prefix is "ca". A name with
								// no dot gives an end index of -2 and substring throws.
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
								if (!found) {
									Zipper zipFile = new Zipper(
											fenberex.overlayLocal,
											_globalTriggerView.assetLocation);
									// Only an empty result stops loading; a null result leaves
									// keepLoading true and becomes the new overlayLocal.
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
								&& fenberex.fenberexType == 7) {
							// On API 14 and below a 360 fenberex ends the whole run here:
							// NO360SUPPORT is sent, loaded stays false and neither final broadcast
							// is sent.
							if (Build.VERSION.SDK_INT <= 14) {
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
								// The scene file is fetched only if it is not already in the
								// version folder and not bundled.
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
								ProgressBar myProgress = (ProgressBar) findViewById(R.id.progressBar1);
								myProgress.incrementProgressBy(1);
							}
						});
					}
				}
				if (_globalTriggerView.type == 2) {
					lFenberexView.channelId = -1;
				}
				// Set even when a step failed, so a later run for the same channel skips the
				// reload block and reports TRACKINGCOMPLETE.
				lFenberexView.loaded = true;
				_globalTriggerView = lFenberexView;
				_globalTriggerView.showPreview =
						Configuration.FEATURE_ALWAYSHOWPREVIEW;

				// Update cached list of loaded channels
				if (keepLoading) {
					if (_baseConfig.online) {
						_baseConfig.cacheChannel(lFenberexView.channelId);
					}
				}
			}

			/*
			 * Tell Main Activity loading has finished
			 */
			responseMsg = new Intent("ProgressBarReciever");
			responseMsg.putExtra("PROGRESSBAR", "UPDATEMESSAGE");
			if (!keepLoading) {
				responseMsg.putExtra("MESSAGESTR", getString(R.string.halting));
				LocalBroadcastManager.getInstance(getParent()).sendBroadcast(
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
				FenberexLogItem tli = new FenberexLogItem(
						lFenberexView.channelId, _baseConfig.screenIsSmall);
				logService.putExtra("FenberexLogItem",(Parcelable) tli);
				thisActivity.startService(logService);
				responseMsg.putExtra("MESSAGESTR",
						getString(R.string.startingTxt));
				LocalBroadcastManager.getInstance(getParent()).sendBroadcast(
						responseMsg);
				/*
				 * Tell the fenberex loop that the assets are loaded and tracking
				 * can being
				 */
				final Intent allLoadedMsg = new Intent("AllAssetsLoaded");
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
	 * scene files.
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
				return;
			}
			if (_baseConfig.cachedChannels == false
					|| _baseConfig.LoadedChannels == null
					|| _baseConfig.LoadedChannels.length() == 0) {
				return;
			}
			FenberexView checkFenberexView = new FenberexView();
			checkFenberexView.assetLocation = _globalTriggerView.assetLocation;
			checkFenberexView.versionLocation = _globalTriggerView.versionLocation;
			checkFenberexView.priorVersionLocation = FenberexHelper
					.PriorVersionFolder(_baseConfig);

			// Must come before any checkedChannel call; the checked set is committed at the end
			// only on success.
			_baseConfig.startChecking();
			for (int checkChannel = 0; checkChannel < numberOfChannels; checkChannel++) {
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
					keepLoading = FenberexAssetManager.LocalLoadFenberex(
							_baseConfig, checkFenberexView, localFile);

					if (keepLoading) {

						// Load tracking image file...
						localFile = new File(
								checkFenberexView.versionLocation,
								checkFenberexView.trackingFile);
						Log.d(methodName, "Tracking File: "
								+ checkFenberexView.trackingFile);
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
							if (fenberex != null && fenberex.fenberexImage != null
									&& fenberex.fenberexImage.length() != 0) {
								localFile = new File(checkFenberexView.versionLocation,
										fenberex.fenberexImage);
								// Is the file in with this version?
								if (keepLoading && !localFile.exists()) {
									Log.d(methodName,
											"Fenberex PriorVersion :" + checkFenberexView.priorVersionLocation);
									boolean copied = false;
									// Does it exist in a prior version
									if (checkFenberexView.priorVersionLocation != null) {
										File existingFenberex = new File(
												checkFenberexView.priorVersionLocation,
												fenberex.fenberexImage);
										if (existingFenberex.exists()) {
											copied = FenberexAssetManager
													.copyFile(existingFenberex, localFile);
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
									File localFile2 = new File(
											checkFenberexView.assetLocation,
											fenberex.overlayLocal);
									keepLoading = FenberexAssetManager
											.downloadFileCDNBackground(
													thisActivity,
													_baseConfig,
													fenberex.overlayLocal,
													fenberex.overlayRemoteCDN,
													localFile2);
								}
								/*
								 * Unzip overlay model if required
								 */
								if (keepLoading
										&& fenberex.fenberexType == 3) {
									if (fenberex.overlayLocal
											.matches("\\.zip$")) {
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
								// Scene files are fetched here only when a prior version folder
								// exists.
								if (keepLoading
										&& fenberex.fenberexType == 7) {
									if (Build.VERSION.SDK_INT > 13) {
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
													Boolean copied = false;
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

			// Commit only if nothing failed. After a failure the next channel due for checking
			// breaks out of the loop, so later channels are left unchecked too.
			if (keepLoading) {
				_baseConfig.commitCheckedChannels();
			}
		}
	};
}

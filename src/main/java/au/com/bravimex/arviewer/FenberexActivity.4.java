package au.com.bravimex.arviewer;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.fenberex.utility.HashMapAdapter;
import com.fenberex.viewer.ARViewActivity;
import com.fenberex.viewer.AdRotorList;
import com.fenberex.viewer.BaseConfig;
import java.io.File;

public class FenberexActivity extends ARViewActivity {

	/**
	 * The config is static, so every instance of this activity shares it. Dialog handlers change
	 * its offline flags before calling runStartup().
	 */
	private static BaseConfig _baseConfig;

	// Loading Screen Content
	private RelativeLayout LoadingScreenLayout;
	private TextView progressTextView;

	// Download Progress Screen Parts
	private RelativeLayout DownloadProgressLayout;
	private TextView downloadTextView;
	private ProgressBar downloadProgressBar;

	// Button Screen Content
	private Button channelButton;
	private Button qrCodeButton;

	private TextView channelDisplayTitle;
	private ImageView channelImageSelect;
	private TextView channelNameTextView;
	private File assetFolder;
	private TextView autoFocusMsg;
	private TextView offlineMsg;
	private Animation fadeOut;

	private boolean allLoaded = false;
	private boolean engineLoaded = false;
	private boolean multiChannel = true;

	/**
	 * Anonymous receivers and runnables use this reference because "this" inside them means the
	 * inner object.
	 */
	final FenberexActivity thisActivity = this;
	private boolean qrcodeOn = false;
	private ProgressBar theProgressBar;
	private ProgressBar theFileProgressBar;
	private Button previewListButton;
	private ListView PreviewList;

	private BroadcastReceiver ProgressBarReciever = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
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

					messageVal = extras.getInt("MAXVAL");

					// The new max is applied before the reset to 0 is posted to the UI thread.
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
					if (tmpStr != null && !tmpStr.isEmpty()) {
						progressTextView.setText(extras
								.getString("MESSAGESTR"));
					}
					// Bundle.getInt returns 0 for a missing key, so the max is changed only when a
					// positive COUNT arrives. Zero or negative counts keep the previous max.
					messageVal = 0;
					try {
						messageVal = extras.getInt("COUNT");
					} catch (Exception e) {

					}
					if (messageVal > 0) {
						theProgressBar.setMax(messageVal);
					}
				}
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
					// The download bar always restarts from 0, even when no COUNT was sent and the
					// old max is kept.
					downloadProgressBar.setProgress(0);
				}

				if (message.equals("DOWNLOADHIDE")) {
					DownloadProgressLayout.setVisibility(View.GONE);
					QRCodeUIView.setVisibility(View.VISIBLE);
					// Hiding the download screen also unfreezes tracking and restores the QR code
					// view.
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
				if (message.equals("UNIFYLOADED")) {
					engineLoaded = true;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {

							if (FenberexMetaioApplicationTemplate._globalTriggerView.showPreview) {
								previewListButton.setVisibility(View.VISIBLE);
								HashMapAdapter adapter = new HashMapAdapter(
										thisActivity,
										FenberexMetaioApplicationTemplate._globalTriggerView.fenberexHash);
								PreviewList.setAdapter(adapter);
							} else {
								previewListButton.setVisibility(View.GONE);
							}

							// While the ad rotor is running, the display is left as it is. The
							// rotor's TIMEDCOMPLETE handler calls blankDisplay(true) once it
							// stops.
							if (!adRotorList.running) {
								blankDisplay(true);
							}

							// Bring the GUI above the AR surface first and bring the movie preview
							// forward last, so the preview ends up on top of the GUI. The
							// transparent-region requests let the title and button bar show
							// through over the surface view.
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
				// Both completion messages share the same channel setup. The MISSINGCH variant
				// also shows a notice that the last channel is gone.
				if (message.equals("CORECOMPLETE") || message.equals("CORECOMPLETEMISSINGCH")) {
					Log.d("AssetLoadingReceiver", message);
					// With a single channel there is nothing to switch, so the channel button is
					// hidden. The title stays visible in offline mode.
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
						// On first use a generic experience title is shown instead of the current
						// channel's name.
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

						// The image URI is built from the asset folder path, a "/" separator and
						// the channel's image file name. For example, ".../assets" and "ch1.png"
						// give ".../assets/ch1.png".
						thisActivity.channelImageSelect
								.setImageURI(Uri
										.parse(assetFolder.getAbsolutePath()
												+ "/"
												+ FenberexMetaioApplicationTemplate._globalChannelList.Channels
														.get(FenberexMetaioApplicationTemplate._globalChannelList.CurrentChannel).channelImage));

						// Record which channel is now on display.
						FenberexMetaioApplicationTemplate._globalChannelList.DisplayChannel = FenberexMetaioApplicationTemplate._globalChannelList.CurrentChannel;

					}

					if (_baseConfig.offline) {
						// INVISIBLE keeps the button's space in the layout, unlike GONE.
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

					// The missing-channel dialog does not block, so channel loading starts while
					// it is still showing.
					runChannelLoad();

					// A channel check runs only when online with cached channels and the cached
					// offline version string differs from the current Version.
					if (_baseConfig.online
							&& _baseConfig.cachedChannels
							&& !_baseConfig.OfflineVersion
									.equals(_baseConfig.Version)) {
						runChannelCheck();
					}
				}

				// These dialogs are not cancelable, so the user must choose a button, and every
				// button path restarts startup.
				if (message.equals("OFFLINESTALEACTION")) {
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

				if (message.equals("OFFLINEMODENOCHANNELS")) {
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

				if (message.equals("OFFLINEOFFEROFFLINEACTION")) {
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

				if (message.equals("OFFLINENEWVERSIONACTION")) {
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
									// Ignoring keeps the cached content by forcing offline mode.
									// It also sets Version equal to OfflineVersion so the versions
									// no longer differ.
									_baseConfig.OfflineMode = true;
									_baseConfig.Version = _baseConfig.OfflineVersion;
									runStartup();
									dialog.dismiss();
								}
							});
					ad.show();

				}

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
									// The failure is recorded before restarting. Offline mode is
									// dropped so the next startup does not retry the same cached
									// data.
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
									// The loading screen is hidden and the QR code mode is turned
									// off before channel mode is toggled.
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

				if (message.equals("TRACKINGCOMPLETE")) {
					Log.d("AssetLoadingReceiver", "TRACKINGCOMPLETE");
					// allLoaded must be set here, because the ad rotor uses it to decide whether
					// to keep rotating.
					allLoaded = true;
					// Content loading is queued to the AR surface view instead of running on this
					// receiver's thread.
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

	private Handler adRotorHandler;
	private AdRotorList adRotorList;
	private ImageView QRCodeUIView;
	private RelativeLayout ButtonBarLayout;
	private RelativeLayout MoviePreviewLayout;

	private BroadcastReceiver AdRotorReciver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle extras = intent.getExtras();
			String message = extras.getString("MESSAGE");
			if (message != null) {
				if (message.equals("TIMED")) {
					// DisplayTime is in seconds. For example, 5 becomes a 5000 ms delay before the
					// next rotation.
					adRotorHandler.postDelayed(adRotorRunable,
							adRotorList.DisplayTime * 1000);
				}

				// Rotation continues until TRACKINGCOMPLETE has set allLoaded. After that, the
				// messages fade, the rotor is marked stopped, and the display is unblanked.
				if (message.equals("TIMEDCOMPLETE")) {
					if (!allLoaded) {
						adRotorHandler.postDelayed(adRotorRunable,
								adRotorList.DisplayTime * 1000);
					} else {
						autoFocusMsg.startAnimation(fadeOut);
						if (_baseConfig.OfflineMode) {
							// The offline message text is replaced with staleMsg only when
							// showStaleMsg is set. Outside offline mode the message is hidden
							// instead of faded.
							if (_baseConfig.showStaleMsg) {
								offlineMsg.setText(_baseConfig.staleMsg);
							}

							offlineMsg.startAnimation(fadeOut);
						} else {
							offlineMsg.setVisibility(View.GONE);
						}
						// Clear running before unblanking so that a later UNIFYLOADED does not see
						// the rotor as active.
						adRotorList.running = false;
						Log.d("AdRotor", "Unblanking");
						blankDisplay(true);
					}
				}
			}
		}
	};

}

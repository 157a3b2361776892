package au.com.bravimex.arviewer;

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

public class FenberexActivity extends ARViewActivity
{

	/** fields */
	private boolean helped = false;
	private boolean allLoaded = false;
	private boolean engineLoaded = false;
	private boolean multiChannel = true;
	private boolean cancelDownload = true;
	private boolean videoPlaying = false;
	private int testModeCount = 0;
	private int fullScreenCos = 0;

	final FenberexActivity thisActivity = this;

	private File versionFolder;
	private File assetFolder;
	private String loadingMovie = null;
	private String moviePlane = null;
	private String imagePlane = null;
	private String loadingImage = null;

	private static BaseConfig _baseConfig;

	private RelativeLayout ChannelControlLayout;
	private RelativeLayout FenberexWebViewLayout;
	private RelativeLayout ChannelControlButtonLayout;
	private RelativeLayout DownloadProgressLayout;
	private RelativeLayout LoadingScreenLayout;
	private RelativeLayout MoviePreviewLayout;
	private RelativeLayout ButtonBarLayout;
	private ProgressBar theProgressBar;
	private ProgressBar theFileProgressBar;
	private VideoView playbackView;
	private MediaController mediaController;

	private ProgressBar downloadProgressBar;
	private TextView downloadTextView;

	private TextView autoFocusMsg;
	private TextView offlineMsg;

	private Button channelButton;
	private ImageView channelImageSelect;
	private Button qrCodeButton;

	private TextView offlineInstructionsText;

	private WebView FenberexWebView;

	private Button helpCloseButton;

	private TextView progressTextView;
	private TextView channelNameTextView;
	private RelativeLayout WebViewLayout;

	private ProgressBar videoPrepSpinner;

	private Button helpButton;
	private ImageView QRCodeUIView;

	private RelativeLayout HelpScreenLayout;
	private RelativeLayout HelpCloseBarLayout;

	private AdRotorList adRotorList;
	private ListView PreviewList;
	private ViewFlipper ViewFlip;
	private Animation fadeOut;
	private Button previewListButton;

	private TextView channelDisplayTitle;
	private Intent logService;

	private Button offlineModeButton;
	private Button closeMoviePreviewButton;

	// Local intent filters
	private static final String OFFLINEMODEOFFEROFFLINE = "OFFLINEOFFEROFFLINEACTION";
	private static final String OFFLINEMODENOCHANNELS = "OFFLINEMODENOCHANNELS";
	private static final String OFFLINESTALE = "OFFLINESTALEACTION";
	private static final String OFFLINENEWVERSION = "OFFLINENEWVERSIONACTION";
	private Handler adRotorHandler;
	private ImageView adRotorImageView;

	private URL downloadURL = null;

	private ArrayList<String> bundledFileList = null;
	
	// Shows the current ad rotor image, advances to the next one and broadcasts
	// whether the minimum number of displays has been reached.
	private Runnable adRotorRunable = new Runnable() {
		@Override
		public void run() {
			// This runnable does not re-post itself, so whoever posts it to adRotorHandler
			// controls the timing.
			try {
				adRotorList.running = true;
				int index = adRotorList.CurrentImage;
				AdRotorItem ari = adRotorList.AdRotorItems.get(index);
				adRotorImageView.setVisibility(View.VISIBLE);
				// The ad image file is expected directly inside assetFolder, named by adImage.
				adRotorImageView.setImageURI(Uri.parse(assetFolder.getAbsolutePath() + "/" + ari.adImage));
				adRotorList.CurrentImage++;
				// Wraps the index so it always stays within 0..MaxImages-1. With MaxImages 3 the
				// images shown go 0, 1, 2, 0.
				if(adRotorList.CurrentImage >= adRotorList.MaxImages)
				{
					adRotorList.CurrentImage = 0;
				}
				// Receivers must register this exact action string, spelling included, or they
				// never get TIMED or TIMEDCOMPLETE.
				Intent intent = new Intent("AdRotorReciver");
				// The counter only advances while the engine is still loading and stops at
				// MinDisplay; once engineLoaded is true, every run reports TIMEDCOMPLETE whatever
				// the count. With MinDisplay 3 and the engine still loading, runs send TIMED,
				// TIMED, TIMED, then TIMEDCOMPLETE.
				if(adRotorList.TotalDisplayed < adRotorList.MinDisplay && !engineLoaded)
				{
					adRotorList.TotalDisplayed++;
					intent.putExtra("MESSAGE", "TIMED");
				}
				else
				{
					intent.putExtra("MESSAGE", "TIMEDCOMPLETE");
				}
				LocalBroadcastManager.getInstance(getParent()).sendBroadcast(intent);
			}
			catch(Exception err)
			{
				// Any failure, such as an index past the end of AdRotorItems, restarts the
				// rotation at the first image, and no broadcast is sent for that run.
				adRotorList.CurrentImage = 0;
			}
		}
	};

}

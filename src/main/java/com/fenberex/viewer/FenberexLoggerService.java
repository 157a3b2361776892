package com.fenberex.viewer;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.fenberex.utility.FenberexHelper;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

@SuppressWarnings("unused")
public class FenberexLoggerService extends IntentService {

	private BaseConfig _baseConfig;
	
	private String logFile;
	private int displayW = 0;
	private int displayH = 0;

	/**
	 * setBaseConfig can block for up to 19 sleeps of 200 ms (about 3.8 s) on the thread that
	 * creates the service.
	 */
	public FenberexLoggerService() {
		super("FenberexLoggerService");
		setBaseConfig();
	}
	
	/**
	 * Gives true whenever a BaseConfig instance exists, even if PrimaryServer is still null after
	 * the last try. It gives false only for a null instance or an interrupted sleep.
	 */
	public boolean setBaseConfig() {
		// we need to wait until the BaseConfig instance is set (which should happen pretty quickly)

		boolean configSet = false;

		int maxTries = 20; // up to 20 tries, 200ms apart

		int count = 0;

		boolean exit = false;

		while ((!exit) && (count < maxTries)) {

			if (count > 0) {
				try {
					Thread.sleep(200);
				} catch (Exception e) {
					
					return configSet;

				}
			}

			_baseConfig = BaseConfig.getInstance();

			if ((_baseConfig != null) && (_baseConfig.PrimaryServer != null)) {

				exit = true;
			}

			count++;

		}

		if (_baseConfig != null) {

			logFile = FenberexHelper.LogFile(_baseConfig);
			
			configSet = true;
			
		}

		return configSet;
	}

	@SuppressLint("NewApi")
	@Override
	protected void onHandleIntent(Intent intent) {
		
		// Capture screen resolution
		
		try {
			WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		    Display display = wm.getDefaultDisplay();
		    
		    // Display.getSize needs API 13. Older versions fall back to the deprecated getWidth
		    // and getHeight.
		    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
		    	Point size = new Point();
		    	display.getSize(size);
		    	
		    	displayW = size.x;
		    	displayH = size.y;
		    	
		    } else {
		    	
		    	@SuppressWarnings("deprecation")
				int width = display.getWidth();
		    	@SuppressWarnings("deprecation")
				int height = display.getHeight();
		    	
		    	displayW = width;
		    	displayH = height;
		    	
		    }
		} catch (Exception e) {
			
			// If the size can't be read, 0x0 is reported and the item is still logged.
			displayW = 0;
			displayH = 0;
			
		}
		    
	    FenberexLogItem tli;
	    
		try {
			
			tli = intent
					.getParcelableExtra("FenberexLogItem");

		} catch (Exception e) {

			e.printStackTrace();
			return;
		}

		// setBaseConfig is only retried when the constructor's attempt left _baseConfig null.
		if ((_baseConfig != null) || setBaseConfig()) {

			// store the log data for this request into file
			
			File logData = new File(_baseConfig.LogFile);

			ArrayList<FenberexLogItem> logList = null;
			
			if (!logData.exists()) {
				
				//then we need to create the file
					logList = new ArrayList<FenberexLogItem>();
					
			} else {
				
				logList = FenberexLogItem.readToArrayList(logData);
			}

			// add item to the ArrayList

			logList.add(tli);

			// write to file
			if (FenberexLogItem.writeToFile(logData, logList)) {

				// we now need to run through the file and try to log
				// each item. If the server answers with anything but
				// 200, stop and leave the rest queued.
				// If we are OFFLINE mode, then we just quit now.

				boolean offlineMode = _baseConfig.offline;

				// The loop walks logList while sent items are removed from this copy, so the
				// iteration is not disturbed. The file is rewritten after each success, so only
				// unsent items survive a crash.
				ArrayList<FenberexLogItem> writeList = (ArrayList<FenberexLogItem>) logList
						.clone();

				if (!offlineMode) {

					// Items are sent oldest first. A non-200 answer stops the pass. An exception
					// skips only that item and leaves it queued. Null items are skipped but stay
					// in the file.
					for (FenberexLogItem tlo : logList) {

						if (tlo != null) {

							// SC comes from the current BaseConfig's screenIsSmall, not from the
							// item's own screenIsSmall field.
							String logURL = _baseConfig.Protocol
									+ "://"
									+ _baseConfig.ReportingServer
									+ "/"
									+ _baseConfig.ReportingURL
									+ "T="
									+ tlo.itemType
									+ "&P=A&V="
									+ android.os.Build.VERSION.SDK_INT
									+ "&ChId="
									+ tlo.channelId
									+ "&CoId="
									+ tlo.contentId
									+ "&TR="
									+ tlo.fenberexId
									+ "&HS="
									+ tlo.hotspotId
									+ "&DT="
									+tlo.dateString
									+ "&SC="
									+ (_baseConfig.screenIsSmall ? 0 : 1)
									+ "&h="+String.valueOf(displayH)
									+ "&w="+String.valueOf(displayW);

							Log.d("LOGGER SERVICE", "Log URL: "
									+ logURL);

							HttpURLConnection connection = null;

							try {
								
								URL remoteURL = new URL(logURL);
								connection = (HttpURLConnection) remoteURL.openConnection();
								
								connection.setRequestMethod("GET");
								
								connection.connect();
								
								int statusCode = connection.getResponseCode();

								connection.disconnect();
								
								// Only exactly 200 counts as delivered; any other status,
								// including other 2xx codes, ends the pass.
								if (statusCode == HttpURLConnection.HTTP_OK) {
								
										// Remove from the ArrayList and
										// continue
									
									writeList.remove(tlo);
									
									FenberexLogItem.writeToFile(logData,writeList);
								
								} else {
									break;
								}
								
							} catch (Exception e) {									
								
								// keep the item queued and try the next one
								e.printStackTrace();
								if (connection != null) {
									connection.disconnect();
								}
							}

						}

					} // end of For

				}

			}
		}

	}
}

/*
 * Static helpers that build server URLs and local folder paths, either from SharedPreferences keys
 * or from BaseConfig fields, plus small device checks: socket reachability, network state,
 * calendar-day differences, intent resolution, opening the Play store for a file type, and an
 * OpenGL capability test. The URL and path builders only join strings, with no encoding or checks,
 * so callers must pass well-formed pieces. LogFile also writes its result back into the BaseConfig
 * it is given, so code reading appConfig.LogFile relies on LogFile having been called first.
 */
package com.fenberex.utility;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.TypedArray;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.opengl.GLES20;
import android.util.Log;

import au.com.bravimex.arviewer.R;

import com.fenberex.viewer.BaseConfig;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class FenberexHelper
{

    /**
     * Takes the host from the "PrimaryServer" key; every other part comes from the shared keys
     * read in BuildURLString.
     */
    public static String PrimaryServerURL(SharedPreferences settings) {		    	    
    	return BuildURLString(settings, "PrimaryServer");                
	}
    
	public static String SecondaryServerURL(SharedPreferences settings) {		    	    
    	return BuildURLString(settings, "SecondaryServer");             
	}

    public static String BuildURLString(SharedPreferences settings, String Server)
    {
        String URLString = settings.getString("Protocol", "http") + "://" + settings.getString(Server, "") + "/" +
                      settings.getString("AppId", "") + "/" + settings.getString("ConfigurationFile", "");

        return URLString;
    }

    /**
     * Same shape as BuildURLString, but the host is passed in directly instead of being read from
     * a preference key.
     */
    public static String ConfigURL(SharedPreferences settings, String server) {
         
    	String URLString = settings.getString("Protocol", "http") + "://" + server + "/" +
				settings.getString("AppId", "") + "/" + settings.getString("ConfigurationFile", "");	
    	
    	return URLString;
	}

    /**
     * testMode chooses TestFile over ApplicationFile, and unlike the preferences overload no AppId
     * segment is added, so the chosen file name must carry any path it needs.
     */
    public static String ConfigURL(BaseConfig baseConfig, String server) {
    	String cgi;
    if (baseConfig.testMode)
     cgi = baseConfig.TestFile;
    else
     cgi = baseConfig.ApplicationFile;

     String URLString = baseConfig.Protocol + "://" + server + "/" + cgi;

     Log.d("Server URL", URLString);
    	
    	return URLString;
	}
    
    public static String ChannelURL(BaseConfig appConfig, String server) {
    	// Puts the channel file under the AppId and Version segments, the same layout that
    	// AssetURL uses on the server.
    	String URLString = appConfig.Protocol + "://" + server + "/" + 
			appConfig.AppId + "/" + appConfig.Version + "/" + appConfig.ChannelFile;	    	   
    	return URLString;
    }

    public static String AssetURL(BaseConfig appConfig, String server, String Asset) {
    	String URLString = appConfig.Protocol + "://" + server + "/" + 
			appConfig.AppId + "/" + appConfig.Version + "/" + Asset;	    	   
    	return URLString;
    }

    public static String ReportingURL(BaseConfig appConfig) {
    	// The result always ends in "/", so callers append their own parameters or file names
    	// after it.
    	String URLString = appConfig.Protocol + "://" + appConfig.ReportingServer + "/" + appConfig.ReportingURL  + "/";
    	return URLString;
    }

    public static String LogFile(BaseConfig appConfig)
    {
        String logFile = appConfig.BaseFileDir + "//" + appConfig.AppId + "//fenberexLog.log";
        // Side effect: the computed path is stored in appConfig.LogFile as well as returned.
        appConfig.LogFile = logFile;
        Log.d("Trigger Helper AssetFolder", logFile);
        return logFile;
    }

    public static String AssetFolder(BaseConfig appConfig)
    {
        String assetFolder = appConfig.BaseFileDir + "//" + appConfig.AppId + "//Assets//";
        Log.d("Trigger Helper AssetFolder", assetFolder);
        return assetFolder;
    }

    public static String VersionFolder(BaseConfig appConfig)
    {
        // Unlike AssetFolder, single slashes follow AppId here, giving
        // BaseFileDir//AppId/Version/.
        String versionFolder = appConfig.BaseFileDir + "//" + appConfig.AppId + "/" +
                appConfig.Version + "/";

        return versionFolder;
    }

    public static String PriorVersionFolder(BaseConfig appConfig)
    {
        // An empty string is returned when the current Version cannot be parsed or no other
        // numbered folder exists.
        String priorVersionFolder = "";
        int maxVer = 0;
        String maxVerName = null;
        File baseFolder = new File(appConfig.BaseFileDir + "//" + appConfig.AppId);
        int thisVer;
        try
        {
            // Version is expected to look like "VER3". Removing "VER" and parsing gives 3, and any
            // other form ends the search right away.
            thisVer = Integer.parseInt(appConfig.Version.replace("VER", ""));
        } catch (Exception ex) {
            return priorVersionFolder;
        }

        if (baseFolder.exists() && baseFolder.isDirectory())
        {
            String[] fileList = baseFolder.list();
            for (String sourceFileName:fileList)
            {
                try {
                    int verNum = Integer.parseInt(sourceFileName.replace("VER", ""));
                    // Keeps the highest number that differs from the current one. With current
                    // VER3 and entries VER1, VER4 and Assets, Assets fails to parse, and VER4 is
                    // chosen even though it is above 3. Because maxVer starts at 0, only positive
                    // numbers qualify.
                    if ((verNum > maxVer) && (verNum != thisVer))
                    {
                        maxVer = verNum;
                        maxVerName = sourceFileName;
                    }
                } catch (Exception ex1) {
                   //ignore exception and keep looking
                }
            }
        }

        if (maxVerName != null)
             priorVersionFolder = appConfig.BaseFileDir + "//" + appConfig.AppId + "/" +
                maxVerName;

        return priorVersionFolder;
    }

    public static String HelpFile(BaseConfig appConfig)
    {
        // This is a relative AppId/Version/ path with no base folder or host, so the caller must
        // prefix it.
        String assetFolder = appConfig.AppId + "/" + appConfig.Version + "/";
        return assetFolder;
    }

    public static String RemoteAssetFolder(String server, BaseConfig appConfig)
    {
        // No slash is inserted between server and AppId, so server must already end with "/".
        return appConfig.Protocol + "://" + server + appConfig.AppId + "/" + appConfig.Version + "/";
    }

    public static boolean Reachable(InetAddress addr, int port)
    {
        boolean exists = false;
        try {
            SocketAddress sockaddr = new InetSocketAddress(addr, port);
            Socket sock = new Socket();
            // Connect waits at most two seconds, so a caller blocks up to that long per check.
            int timeoutMs = 2000;   // 2 seconds
            try {
                sock.connect(sockaddr, timeoutMs);
                exists = true;
            } finally {
                // The socket is closed in finally whether or not connect succeeded. Any failure,
                // including timeout or refusal, leaves exists false.
                sock.close();
            }
        } catch(Exception e) {
        }
        return exists;
    }
        
    public static boolean isOnline(Context context) {
	    ConnectivityManager cm =
	        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    // A network that is still connecting counts as online. No active network gives false.
	    if (netInfo != null && netInfo.isConnectedOrConnecting()) {
	        return true;
	    }
	    return false;
	}
    
    public static Calendar getDatePart(Date date){
        Calendar cal = Calendar.getInstance();       // get calendar instance
        cal.setTime(date);  

        // Truncates to midnight in the default time zone, so only the calendar day remains.
        cal.set(Calendar.HOUR_OF_DAY, 0);            // set hour to midnight
        cal.set(Calendar.MINUTE, 0);                 // set minute in hour
        cal.set(Calendar.SECOND, 0);                 // set second in minute
        cal.set(Calendar.MILLISECOND, 0);            // set millisecond in second
       

        return cal;                                  // return the date part
    }
    
    public static long daysBetween(Date startDate, Date endDate) {    
        //Local variable
        Calendar sDate = getDatePart(startDate);
        Calendar eDate = getDatePart(endDate);
        
        long daysBetween = 0;
        
        // Counts whole calendar days by stepping the start forward one day at a time. Jan 30 23:00
        // to Feb 1 01:00 truncates to Jan 30 and Feb 1 and gives 2. An end on or before the start
        // day gives 0.
        while (sDate.before(eDate)) {
            sDate.add(Calendar.DAY_OF_MONTH, 1);
            daysBetween++;
        }
        
        return daysBetween;
    }
   
    // Returns true if at least one activity can handle the intent
    public static boolean isCallable(Context context, Intent intent) {
      // MATCH_DEFAULT_ONLY limits results to activities that accept the default category, which
      // are the ones startActivity would pick.
      List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
      return list.size() > 0;
    }
    
    // When the user taps on an image that the needed application does not exist on the device
    // this method will bring up the Google Play store to the specific application page that can handle
    // the request (if it can find one)
	public static void visitStore(Context context, String URL)
	{	
		// If we find a equivalent mimetype in our resources file, we lookup application package id and go to the app download page 
		// otherwise we do a search the Google Play store using the file extension
		MimeAction ma = new MimeAction(URL);
		// Returns without any action unless the parsed URL is valid and marked downloadable.
		if (!ma.isValid || !ma.downloadable) {
			return;
		}

		// Go through application list and grab any application extension we can use
		TypedArray mimeTypes = context.getResources().obtainTypedArray(R.array.apps);
		int len = mimeTypes.length();
		String actionStr = "";
		for (int index=0; index<len; index++) {
		 String typeString = mimeTypes.getString(index);
		 // The first app entry whose text contains the mime type or the extension wins. The
		 // package id is the text after the first "|", so "type|a.b.c" gives "a.b.c". An entry
		 // with no "|" gives the whole string.
		 if (typeString.contains(ma.mimeType) || typeString.contains(ma.extension)) {
			 actionStr = typeString.substring(typeString.indexOf("|")+1, typeString.length());
			 break;
		 }
		}
		// The TypedArray is released once the scan is done and before any activity starts.
		mimeTypes.recycle();

		// Navigate to app download application page
		if (actionStr.length() > 0) {
			// Tries the store app's market scheme first and falls back to the web store page if no
			// activity handles it.
			try {
			 context.startActivity(new Intent(Intent.ACTION_VIEW, 
				Uri.parse("market://details?id=" + actionStr)));
			} catch (ActivityNotFoundException anfe) {
			 context.startActivity(new Intent(Intent.ACTION_VIEW, 
				Uri.parse("http://play.google.com/store/apps/details?id=" + actionStr)));
			}
		// No application known to exist, do an app search
		} else {
			// No matching package was found, so the store is searched by file extension instead.
			try {
			 context.startActivity(new Intent(Intent.ACTION_VIEW, 
				Uri.parse("market://search?q=" + ma.extension)));
			} catch (ActivityNotFoundException anfe) {
			 context.startActivity(new Intent(Intent.ACTION_VIEW, 
				Uri.parse("http://play.google.com/store/apps/search?q=" + ma.extension)));
			}
		}
	}
	
	public static Boolean GarraBexSupported()
	{
    	String glExtensionsString;
    	boolean GLES30Support = false;
    	boolean GarraBexSupport = false;


    	// glGetString needs a current GL context on the calling thread, so this check belongs on
    	// the GL thread.
    	glExtensionsString = GLES20.glGetString(GLES20.GL_EXTENSIONS);
    	GLES20.glGetString(GLES20.GL_MAX_TEXTURE_SIZE);
    	

    	try {
    		 // If the GLES30 class loads, the platform exposes OpenGL ES 3.0 bindings. Otherwise
    		 // support depends on the non-power-of-two texture extension.
    		 Class.forName("android.opengl.GLES30");
    		 GLES30Support = true;
    		} catch (ClassNotFoundException e) {
    			//This means that the android.opengl.GLES30 class
    			//is not present or available, so the code is
    			//most likely running on a machine that is API below 18
    		}
    	
        if (GLES30Support) GarraBexSupport = true;
        else if (glExtensionsString.contains("OES_texture_npot")) GarraBexSupport = true;
        
        
        return GarraBexSupport;
        	
	}
	
}

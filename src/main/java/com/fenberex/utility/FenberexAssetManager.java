/*
 * Loads XML configuration, channel, scene, ad-rotor and view data into model objects, and moves
 * asset files between remote servers, APK bundled assets and device storage, all through static
 * methods that share no state. Remote loads and downloads pick the primary or secondary server at
 * random, or use a given CDN URL, and make one retry after a non-200 reply. Local loads run a SAX
 * parser whose handler fills the caller's list or view, then derive counts from what was parsed.
 * Most download variants treat an existing file whose length equals the reported content length as
 * already present, and otherwise delete and rewrite it, some sending progress through local
 * broadcasts. Cleanup methods remove cache and asset files older than three months and version
 * folders below the prior version, while touch and copy helpers restamp file times.
 */
package com.fenberex.utility;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import au.com.bravimex.arviewer.R;

import com.fenberex.viewer.AdRotorList;
import com.fenberex.viewer.AdRotorXMLHandler;
import com.fenberex.viewer.BaseConfig;
import com.fenberex.viewer.BaseConfigXMLHandler;
import com.fenberex.viewer.ChannelList;
import com.fenberex.viewer.ChannelListXMLHandler;
import com.fenberex.viewer.Fenberex360SceneList;
import com.fenberex.viewer.Fenberex360SceneXMLHandler;
import com.fenberex.viewer.FenberexView;
import com.fenberex.viewer.FenberexXMLHandler;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Holds only static methods; most public methods report failure through a boolean result or a log
 * line rather than by throwing.
 */
public class FenberexAssetManager {
	
	// This Loads the Base Configuration from the Fenberex Servers.
	// NOTE
	// This needs to be run on a background thread (I think)
	public static boolean LoadBaseConfig(BaseConfig xBaseConfig, SharedPreferences xiPrefs) {
		// Stays false unless the parse below returns normally, so a connection failure, a bad URL
		// and malformed XML all end in the same false result.
		boolean dataLoaded = false;
		URL fenberexXMLUrl;
		Log.d("FenberexAssetManager", "Loading");
		
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			Log.d("FenberexAssetManager", "Started Parser");
			// Records whether the primary server was chosen first, so the single retry below goes
			// to the other server.
			boolean firstTry = true;
			// download Fenberex from remote source
			String URLStr;
			// A new Random per call chooses the first server with even odds on each call.
			Random ran = new Random();
			
			// Random whether to use primary or secondary server first
			if (ran.nextBoolean() == true) {
				URLStr = FenberexHelper.PrimaryServerURL(xiPrefs);
			} else {
				URLStr = FenberexHelper.SecondaryServerURL(xiPrefs);
				firstTry = false;
			}
			
			fenberexXMLUrl = new URL(URLStr);
			
			HttpURLConnection connection = (HttpURLConnection)fenberexXMLUrl.openConnection();
	    	connection.setRequestMethod("GET");
	    	connection.connect();
	    	 
	    	// Any status other than 200 gets one retry against the other server; a second non-200
	    	// disconnects and returns false before any parsing.
	    	if(connection.getResponseCode() != HttpURLConnection.HTTP_OK)
	    	{
	    		connection.disconnect();
	    		if (firstTry == true) {
	    			URLStr = FenberexHelper.SecondaryServerURL(xiPrefs);
				} else {
					URLStr = FenberexHelper.PrimaryServerURL(xiPrefs);
				}
	    		
	    		
	    		fenberexXMLUrl = new URL(URLStr);
	    		
	    		connection = (HttpURLConnection)fenberexXMLUrl.openConnection();
	    		connection.setRequestMethod("GET");
	    		connection.connect();
		    	if(connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
		    		connection.disconnect();
		    		return false;
		    	}
	    	}
			
			
			// The handler is handed the caller's BaseConfig; the method returns only a flag, so
			// any parsed values reach the caller through that object alone.
			BaseConfigXMLHandler baseConfigHandler = new BaseConfigXMLHandler();
			baseConfigHandler.setBaseConfig(xBaseConfig);
			xr.setContentHandler(baseConfigHandler);
			Log.d("FenberexAssetManager", "Opening Stream");
			// URL.openStream opens its own connection, so the document is fetched by a new GET
			// rather than read from the connection whose status was checked; the finally block
			// closes this stream and then disconnects that checked connection.
			InputStream configStream = fenberexXMLUrl.openStream();
			try {
				xr.parse(new InputSource(configStream));
			} finally {
				configStream.close();
				connection.disconnect();
			}
			Log.d("FenberexAssetManager", "Setting the baseConfig");
			// Reached only when parse returns without throwing.
			dataLoaded = true;
			
		} catch (Exception e) {
			// Network, URL and parse failures all land here and are only printed; the caller sees
			// nothing but false.
			System.out.println("XML Pasing Excpetion = " + e);
		}
		return (dataLoaded);
	}
	
	// This Loads the Base Configuration from a randomly chosen Fenberex Server.
	// NOTE: 
	// This needs to be run on a background thread (I think) 
	public static boolean RemoteLoadFenberex(BaseConfig xBaseConfig, SharedPreferences xiPrefs) {

		// Unlike LoadBaseConfig there is no status check or fallback here: one randomly chosen
		// server is asked once, and any failure to open or parse gives false.
		boolean dataLoaded = false;

		Log.d("FenberexAssetManager" , "LoadFenberexConfig");
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			Log.d("FenberexAssetManager" , "Started Parser");
			URL fenberexXMLUrl;
			

			// download Fenberex from remote source
			String URLStr;
			Random ran = new Random();
			
			// Random whether to use primary or secondary server first
			if (ran.nextBoolean() == true) {
				URLStr = FenberexHelper.PrimaryServerURL(xiPrefs);
			} else {
				URLStr = FenberexHelper.SecondaryServerURL(xiPrefs);
			}
			// The chosen URL is logged so the server that served or failed the request can be told
			// apart.
			Log.d("FenberexAssetManager" , "Selected Server :" +URLStr);
			fenberexXMLUrl = new URL(URLStr);
			BaseConfigXMLHandler baseConfigHandler = new BaseConfigXMLHandler();
			baseConfigHandler.setBaseConfig(xBaseConfig);
			xr.setContentHandler(baseConfigHandler);
			Log.d("FenberexAssetManager" , "Opening Stream");
			// For an HTTP status of 400 or above openStream throws an IOException, which the catch
			// turns into false.
			InputStream configStream = fenberexXMLUrl.openStream();
			try {
				xr.parse(new InputSource(configStream));
			} finally {
				// Only the stream is closed; no HttpURLConnection object is kept here to
				// disconnect.
				configStream.close();
			}
			Log.d("FenberexAssetManager" , "Setting the baseConfig");
			dataLoaded = true;

		} catch (Exception e) {
			System.out.println("XML Pasing Excpetion = " + e);
		}
		return (dataLoaded);
	}
	
	
	/**
	 * Parses a local fenberex file into the given view using the channel already set on the view.
	 * Returns false if the file is missing or the XML is malformed.
	 */
	public static boolean LocalLoadFenberex(BaseConfig xBaseConfig, FenberexView xiFenberexView, File xiFenberexFile) {

		boolean dataLoaded = false;

		Log.d("FenberexAssetManager" , "LoadFenberexConfig");
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			Log.d("FenberexAssetManager" , "Started Parser");
			
			// A null view is replaced by a new FenberexView so the handler always has a target and
			// channelId can be read below.
			if (xiFenberexView == null)
				xiFenberexView = new FenberexView();
			else {
				// A view passed in has its fenberexHash cleared first, so entries from an earlier
				// load do not mix with this parse.
				xiFenberexView.fenberexHash.clear();
			}
			
			FenberexXMLHandler fenberexViewHandler = new FenberexXMLHandler();
			fenberexViewHandler.setBaseConfig(xBaseConfig);
			fenberexViewHandler.setFenberexView(xiFenberexView);
			// The channel is passed to the handler as the value read at this point, so a channelId
			// changed after this call has no effect on this parse.
			fenberexViewHandler.setChannel(xiFenberexView.channelId);
			xr.setContentHandler(fenberexViewHandler);
			Log.d("FenberexAssetManager" , "Opening Stream");
			FileInputStream file = new FileInputStream(xiFenberexFile);
			// Passing a Reader fixes the decoding to UTF-8; the parser then takes these characters
			// as given, whatever encoding the XML declaration names.
			Reader reader = new InputStreamReader(file,"UTF-8");
			try {
				xr.parse(new InputSource(reader));
			} finally {
				// Closing the InputStreamReader also closes the FileInputStream beneath it.
				reader.close();
			}
			Log.d("FenberexAssetManager" , "Setting the fenberexView");
			dataLoaded = true;

		} catch (Exception e) {
			System.out.println("XML Pasing Excpetion = " + e);
		}
		return (dataLoaded);
	}
	
	
	/**
	 * Parses an ad-rotor file into xiAdRotor through AdRotorXMLHandler, then derives MaxImages
	 * from the item list and picks a random first ad when FirstDisplay is negative.
	 */
	public static boolean LocalLoadAdRotor(BaseConfig xBaseConfig, AdRotorList xiAdRotor, File xiAdRotorFile) {

		boolean dataLoaded = false;

		Log.d("FenberexAssetManager" , "LoadAdRotor");
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			Log.d("FenberexAssetManager" , "Started Parser");
			
			AdRotorXMLHandler adRotorHandler = new AdRotorXMLHandler();
			adRotorHandler.setBaseConfig(xBaseConfig);
			adRotorHandler.setAdRotor(xiAdRotor);
			
			xr.setContentHandler(adRotorHandler);
			Log.d("FenberexAssetManager" , "Opening Stream - Ad Rotor");
			
			
			FileInputStream file = new FileInputStream(xiAdRotorFile);
			Reader reader = new InputStreamReader(file,"UTF-8");
			try {
				xr.parse(new InputSource(reader));
			} finally {
				reader.close();
			}
			Log.d("FenberexAssetManager" , "Setting the AdRotor");
			// MaxImages is recomputed from AdRotorItems after the parse, so it counts everything
			// in that list at this point.
			xiAdRotor.MaxImages = xiAdRotor.AdRotorItems.size();
			// Set the first Ad to Display
			if (xiAdRotor.FirstDisplay < 0 && xiAdRotor.MaxImages > 0) {
				Random r = new Random();
				xiAdRotor.FirstDisplay = r.nextInt(xiAdRotor.MaxImages);
			
			}
			dataLoaded = true;

		} catch (Exception e) {
			System.out.println("XML Pasing Excpetion = " + e);
		}
		return (dataLoaded);
	}
	
	
	/**
	 * Parses a channel file into xiChannelList, with the preferences handed to the handler, then
	 * sets the counts and chooses which channel becomes current.
	 */
	public static boolean LocalLoadChannels(BaseConfig xBaseConfig, ChannelList xiChannelList, File xiChannelFile, SharedPreferences xiPrefs) {

		boolean dataLoaded = false;

		Log.d("FenberexAssetManager" , "Load Channels");
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			Log.d("FenberexAssetManager" , "Started Parser");
			
			ChannelListXMLHandler channelHandler = new ChannelListXMLHandler();
			channelHandler.setBaseConfig(xBaseConfig);
			channelHandler.setChannelList(xiChannelList);
			channelHandler.setPreferences(xiPrefs);
			
			xr.setContentHandler(channelHandler);
			Log.d("FenberexAssetManager" , "Opening Stream - Channel");
			
			
			FileInputStream file = new FileInputStream(xiChannelFile);
			Reader reader = new InputStreamReader(file,"UTF-8");
			try {
				xr.parse(new InputSource(reader));
			} finally {
				reader.close();
			}
			Log.d("FenberexAssetManager" , "Setting the AdRotor");
			// MaxChannels and ChannelCount both take the parsed size, and nothing later in this
			// method changes them, so they are equal when it returns.
			xiChannelList.MaxChannels = xiChannelList.Channels.size();
			xiChannelList.ChannelCount = xiChannelList.MaxChannels;
			// Offline only the cached channels are read, so a default past their end falls back
			// to the first of them.
			if (xiChannelList.DefaultChannel >= xiChannelList.ChannelCount) xiChannelList.DefaultChannel = 0;
			
			// Both flags must hold: the config asks to restore the last channel and the list's
			// lastChannelRequired is set. A found last channel becomes the default; otherwise
			// SetSelected(-1) is called and the default stays.
			if (xBaseConfig.LoadLastChannel == true && xiChannelList.lastChannelRequired == true) {
				// Load the last channel
				if (xiChannelList.lastChannelFound == true) {
					xiChannelList.DefaultChannel = xiChannelList.LastChannel;
				} else {
					xiChannelList.SetSelected(-1);
				}
				
			}
			
			// If we didnt find the last channel set the current to the default
			if (xiChannelList.lastChannelFound == false) {
				if (xiChannelList.DefaultChannel > 0) {
					xiChannelList.CurrentChannel = xiChannelList.DefaultChannel;
				} else 
					xiChannelList.CurrentChannel = 0;
			}
			
			
			
			// Reached only when the parse and the channel selection above finish without an
			// exception.
			dataLoaded = true;

		} catch (Exception e) {
			System.out.println("XML Pasing Excpetion = " + e);
		}
		return (dataLoaded);
	}
	
	/**
	 * Parses a scene file into xiSceneList through Fenberex360SceneXMLHandler and then records the
	 * scene count.
	 */
	public static boolean LocalLoadScene(BaseConfig xBaseConfig, Fenberex360SceneList xiSceneList, File xiSceneFile, SharedPreferences xiPrefs) {

		boolean dataLoaded = false;

		Log.d("FenberexAssetManager" , "Load Scenes");
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			Log.d("FenberexAssetManager" , "Started Parser");
			
			Fenberex360SceneXMLHandler sceneHandeler = new Fenberex360SceneXMLHandler();
			sceneHandeler.setBaseConfig(xBaseConfig);
			sceneHandeler.setSceneList(xiSceneList);
			
			xr.setContentHandler(sceneHandeler);
			Log.d("FenberexAssetManager" , "Opening Stream - Channel");
			
			
			FileInputStream file = new FileInputStream(xiSceneFile);
			Reader reader = new InputStreamReader(file,"UTF-8");
			try {
				xr.parse(new InputSource(reader));
			} finally {
				reader.close();
			}
			Log.d("FenberexAssetManager" , "Setting the AdRotor");
			// SceneCount mirrors the list size after the parse, so it includes any scenes the list
			// already held before this call.
			xiSceneList.SceneCount = xiSceneList.SceneList.size();
			
			dataLoaded = true;

		} catch (Exception e) {
			System.out.println("XML Pasing Excpetion = " + e);
		}
		return (dataLoaded);
	}
	
	/**
	 * Copies src to dst by channel transfer and returns true only when every step finishes; any
	 * IOException leaves copied false and whatever was written to dst stays.
	 */
	public static boolean copyFile(File src, File dst) {
		boolean copied = false;
		try {
			// An existing dst is not removed; opening the FileOutputStream below truncates it to
			// zero length before the transfer.
			if (dst.exists() == false) {
				dst.createNewFile();
				
			}
		
			
		    FileChannel inChannel = null;
			FileChannel outChannel = null;
		
			try {
			 inChannel = new FileInputStream(src).getChannel();
		     outChannel = new FileOutputStream(dst).getChannel();
			 // One transferFrom call moves up to inChannel.size() bytes, writing from offset 0 of
			 // dst.
			 outChannel.transferFrom(inChannel, 0, inChannel.size());
				
			} finally {
				// Each channel is closed separately, so a failure while opening the output channel
				// still closes the input channel.
				if (inChannel != null)
					inChannel.close();
				if (outChannel != null)
					outChannel.close();
		    }
			copied = true;
		} catch (IOException e) {
		}  
		return copied;
		
	}
	
	/**
	 * Checks whether xiFileToGet already matches the asset on the server. It only compares sizes
	 * and never writes the file. It returns true on a size match, or when in offline mode with any
	 * local copy after a non-200 or a failed connection.
	 */
	public static boolean checkAssetDownloaded(Context xiContext,BaseConfig xBaseConfig,String xiAssetName,URL assetCDN,File xiFileToGet, String xiBroadcast) {
		// Set true only when a local file exists and its length equals the reported content
		// length.
		boolean downloaded = false;
		
		Log.d("FenberexAssetManager", "Starting Download");
		Log.d("FenberexAssetManager", "File to get :" + xiFileToGet.getPath());
		
		try {
			URL fenberexXMLUrl;

			HttpURLConnection connection;
			
			
			fenberexXMLUrl = assetCDN;
			// Both attempts below use the same assetCDN URL; there is no alternate server in this
			// method.
			connection = (HttpURLConnection)fenberexXMLUrl.openConnection();
	    	connection.setRequestMethod("GET");
	    	connection.connect();
	    	int respCode =connection.getResponseCode(); 
	    	Log.d("FenberexAssetManager","Connection Status :");
	    	if(respCode != HttpURLConnection.HTTP_OK)
	    	{
	    		if (xBaseConfig.OfflineMode == true && xiFileToGet.exists() == true) {
	    			// File Exists and we are in Offline mode....
	    			return (true);
	    		}
	    		// Reaching the retry means offline mode is off or no local copy exists; the same
	    		// URL is requested once more and a second non-200 disconnects and returns false.
	    		fenberexXMLUrl = assetCDN;
	    		
	    		connection = (HttpURLConnection)fenberexXMLUrl.openConnection();
	    		connection.setRequestMethod("GET");
	    		connection.connect();
		    	if(connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
		    		connection.disconnect();
		    		return (false);
		    	}
	    	}
			
	    	// getContentLength gives -1 when the server sends no length, and File.length is never
	    	// negative, so without a length header an existing file never matches and is deleted
	    	// below.
	    	int lengthOfFile = connection.getContentLength();
	    	
	    	Log.d("FenberexAssetManager" , "Length of Download :"+Integer.toString(lengthOfFile));
	    	Log.d("FenberexAssetManager" , "File to get Length:"+Integer.toString((int)xiFileToGet.length()));
	    	
	    	
	    	// Example: a 2048-byte local file against a Content-Length of 2048 returns true;
	    	// against 2050 the file is deleted and false is returned.
	    	if (xiFileToGet.exists() == true) {
	    		// The File Exists lets check its length
	    		if (xiFileToGet.exists() == true) {
	    			if (xiFileToGet.length() == lengthOfFile) { 
	    				downloaded = true;
	    			}
	    		}
	    		
	    	}
	    	// A missing or mismatched local copy is removed here, so a following download starts
	    	// with no file at this path.
	    	if (downloaded == false) {
		    		if (xiFileToGet.exists() == true)
		    			xiFileToGet.delete();
		    		
		    }
	    	
			
		} catch (Exception e) {
			// Nothing was written, so the local copy is kept. Offline it is accepted as after a non-200.
			downloaded = (xBaseConfig.OfflineMode == true && xiFileToGet.exists() == true);
		}
		return downloaded;
	}	
	
	// Downloads a File from the Fenberex Servers to the Devices File Area
	// NOTE
	// This MUST be Run on a Background Thread.
	public static boolean downloadFile(BaseConfig xBaseConfig, String xiAssetName, File xiFileToGet) {
		// Starts true and becomes false only in the catch; a second non-200 returns false directly
		// from the retry check instead.
		boolean downloaded = true;
		String URLStr;
		
		Log.d("FenberexAssetManager", "Starting Download");
		Log.d("FenberexAssetManager", "File to get :" + xiFileToGet.getPath());
		try {
			
			URL fenberexXMLUrl;
			boolean firstTry = true;
			
			Random ran = new Random();
			
			// Random whether to use primary or secondary server first
			if (ran.nextBoolean() == true) {
				URLStr = FenberexHelper.AssetURL(xBaseConfig, xBaseConfig.PrimaryServer,xiAssetName);
			} else {
				URLStr = FenberexHelper.AssetURL(xBaseConfig, xBaseConfig.SecondaryServer,xiAssetName);
				firstTry = false;
			}
			
			Log.d("FenberexAssetManager","Download URL: "+URLStr);
			
			fenberexXMLUrl = new URL(URLStr);
			HttpURLConnection connection;
			connection = (HttpURLConnection)fenberexXMLUrl.openConnection();
	    	connection.setRequestMethod("GET");
	    	connection.connect();
	    	int respCode =connection.getResponseCode(); 
	    	Log.d("FenberexAssetManager","Connection Status :");
	    	// Any non-200 first reply gets one retry against the other server, using the firstTry
	    	// flag to know which was asked first.
	    	if(respCode != HttpURLConnection.HTTP_OK)
	    	{
	    		Log.d("FenberexAssetManager","Trying alt" );
	    		connection.disconnect();
	    		if (firstTry == true) {
	    			URLStr = FenberexHelper.AssetURL(xBaseConfig, xBaseConfig.SecondaryServer,xiAssetName);
				} else {
					URLStr = FenberexHelper.AssetURL(xBaseConfig, xBaseConfig.PrimaryServer,xiAssetName);
				}
	    		Log.d("FenberexAssetManager","Second go Download URL: "+URLStr);
	    		fenberexXMLUrl = new URL(URLStr);
	    		
	    		connection = (HttpURLConnection)fenberexXMLUrl.openConnection();
	    		connection.setRequestMethod("GET");
	    		connection.connect();
		    	// A second non-200 returns false before any file is created or touched.
		    	if(connection.getResponseCode() != HttpURLConnection.HTTP_OK) return(false);
	    	}
			
			OutputStream gotFile;
			InputStream in;
			
			// No size comparison happens in this method: the file is created if absent and
			// truncated by the stream below, so it is always rewritten in full.
			xiFileToGet.createNewFile();
			gotFile = new FileOutputStream(xiFileToGet);
			in = connection.getInputStream();
			byte[] buffer = new byte[4096];
			int bytesRead = 0;
			try {
				// With a 4096-byte buffer, read blocks until at least one byte or end of stream,
				// so the > 0 test ends the loop only at end of stream.
				while ( (bytesRead = in.read(buffer)) > 0) {
					gotFile.write(buffer,0,bytesRead);
				}
				
				gotFile.flush();
			} finally {
				gotFile.close();
				in.close();
			}
			
		} catch (Exception e) {
			Log.d("FenberexAssetManager",e.getMessage());
			// On failure only the result changes; the file, possibly part-written, is not deleted
			// here.
			downloaded = false;
		}
		return downloaded;
	}
	 
	// Downloads the asset to xiFileToGet from the CDN or the built server URLs
	// NOTE
	// This must be run on a Background Thread
	public static boolean downloadFileCDNBackground(Context xiContext,BaseConfig xBaseConfig, String xiAssetName, URL xAssetCDN, File xiFileToGet) {
    	boolean downloaded = true;
    	String URLStr;
    	URL fileURL;
    	byte[] buffer = new byte[1024];  
    	
    	BufferedInputStream in = null;
    	OutputStream output = null;
        try {  
			Log.d("FenberexAssetManager", "Starting Background Download");
			Log.d("FenberexAssetManager", "File to get :" + xiFileToGet.getPath());
			
			
			boolean firstTry = true;
			
			// Random whether to use primary or secondary server first
			fileURL = null;
			// useCDN picks the caller's CDN URL over a server URL built by
			// FenberexHelper.AssetURL; firstTry matters only on the built path.
			if (xBaseConfig.useCDN == true) {
				Log.d("FenberexAssetManager","Using CDN");
				fileURL = xAssetCDN;
			} else {
				Random ran = new Random();
				Log.d("FenberexAssetManager","Using Built");
				if (ran.nextBoolean() == true) {
					URLStr = FenberexHelper.AssetURL(xBaseConfig, xBaseConfig.PrimaryServer,xiAssetName);
				} else {
					URLStr = FenberexHelper.AssetURL(xBaseConfig, xBaseConfig.SecondaryServer,xiAssetName);
					firstTry = false;
				}
				fileURL = new URL(URLStr);
			}
			
			
			Log.d("FenberexAssetManager","Download URL: "+fileURL.toString());
			
			HttpURLConnection connection;
			connection = (HttpURLConnection)fileURL.openConnection();
	    	connection.setRequestMethod("GET");
	    	connection.connect();
	    	int respCode =connection.getResponseCode(); 
	    	Log.d("FenberexAssetManager","Connection Status :");
	    	// On a non-200 an offline device with any local copy returns true without comparing
	    	// sizes; otherwise one retry follows.
	    	if(respCode != HttpURLConnection.HTTP_OK)
	    	{
	    		if (xBaseConfig.OfflineMode == true && xiFileToGet.exists() == true) {
	    			// File Exists and we are in Offline mode....
	    			return (true);
	    		}
	    		
	    		// On the CDN path fileURL is left unchanged, so the retry requests the same
	    		// address again; on built URLs the other server is tried.
	    		if (xBaseConfig.useCDN == true) {
	    			Log.d("FenberexAssetManager","Trying CDN Again");
	    		} else {
	    			Log.d("FenberexAssetManager","Trying alt" );
		    		connection.disconnect();
		    		fileURL = null;
		    		if (firstTry == true) {
		    			URLStr = FenberexHelper.AssetURL(xBaseConfig, xBaseConfig.SecondaryServer,xiAssetName);
					} else {
						URLStr = FenberexHelper.AssetURL(xBaseConfig, xBaseConfig.PrimaryServer,xiAssetName);
					}
		    		fileURL = new URL(URLStr);
		    	}
	    		
	    			    		
	    		
	    		Log.d("FenberexAssetManager","Second go Download URL: "+fileURL.toString());
	    		
	            
	            connection = (HttpURLConnection)fileURL.openConnection();
	    		connection.setRequestMethod("GET");
	    		connection.connect();
	    		respCode =  connection.getResponseCode();
		    	if(respCode != HttpURLConnection.HTTP_OK) {
		    		connection.disconnect();
		    		return(false);
		    	}
		    	
	    	}
			
	    	// As in checkAssetDownloaded, a missing length header gives -1, so an existing file
	    	// then never matches and is downloaded again.
	    	int lengthOfFile = connection.getContentLength();
	    	// A size match returns true without reading the body; the connection is not used
	    	// further.
	    	if (xiFileToGet.exists() == true) {
	    		// The File Exists lets check its length
	    		if (xiFileToGet.exists() == true) {
	    			if (xiFileToGet.length() == lengthOfFile) { 
	    				Log.d("FenberexAssetManager" , "Got File is :"+xiFileToGet.getAbsolutePath());
	    				Log.d("FenberexAssetManager" , "Got File exists :"+xiFileToGet.exists());
	    				return (true);
	    			}
	    		}
	    		
	    	}
	    	
	    	// The old file is removed before createNewFile, which then makes an empty file for the
	    	// stream to write.
	    	if (xiFileToGet.exists() == true)
	    			xiFileToGet.delete();
	    	
	    	
			xiFileToGet.createNewFile();
			// From here output is non-null, which is what tells the catch to delete the
			// part-written file.
			output = new FileOutputStream(xiFileToGet);
			 
			in = new BufferedInputStream(connection.getInputStream(),8192);
			
			int maxProgress = lengthOfFile / 10240 +1;
			
			long writeCount = 0;
			int bytesRead = 0;
			int loops = 0;
			int loopTrak = 0;
			Log.d("DOWNLOAD","Length :"+Integer.toString(lengthOfFile));
			Log.d("DOWNLOAD","LOOPS :"+Integer.toString(loops));
			// This background variant sends no broadcasts, so it needs no progress receiver; loops
			// and loopTrak only count reads.
			while ((bytesRead = in.read(buffer)) > 0) {  
				writeCount += bytesRead;
				output.write(buffer, 0, bytesRead);
				loops++;
				if (loops > 10) {
					loops = 0;
				loopTrak++;
				}
				
			} 
			// The finally block closes both streams again; closing an already closed
			// FileOutputStream or BufferedInputStream has no effect.
			output.flush();
			output.close();
			in.close();
			
			
			Log.d("FenberexAssetManager" , "Got File is :"+xiFileToGet.getAbsolutePath());
			Log.d("FenberexAssetManager" , "Got File exists :"+xiFileToGet.exists());
			
		} catch (Exception e) {
			Log.d("FenberexAssetManager Exception",e.getMessage());
			// Delete the half-written File and mark as not downloaded coz it didnt work. A failure
			// before the download began (output still null) leaves the local copy alone.
			if (output != null)
				xiFileToGet.delete();
			// Any exception, whether before or during the transfer, makes the result false.
			downloaded = false;
			Log.d("FenberexAssetManager","Deleted File :"+!xiFileToGet.exists());
		} finally {
			// Closing in the finally covers exits through the catch, where the explicit closes
			// above were skipped.
			if (in != null) {
            	try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
        	}
			if (output != null) {
            	try {
					output.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
        	}
		}
		return downloaded;
	}
	
	
	/**
	 * Follows the same server choice, retry and size check as downloadFileCDNBackground, and adds
	 * progress broadcasts on the ProgressBarReciever action through LocalBroadcastManager, so
	 * xiContext must be usable once the transfer starts.
	 */
	public static boolean downloadFileCDN(Context xiContext,BaseConfig xBaseConfig, String xiAssetName, URL xAssetCDN, File xiFileToGet) {
    	boolean downloaded = true;
    	String URLStr;
    	URL fileURL;
    	byte[] buffer = new byte[1024];  
    	
    	BufferedInputStream in = null;
    	OutputStream output = null;
        try {  
			Log.d("FenberexAssetManager", "Starting Download");
			Log.d("FenberexAssetManager", "File to get :" + xiFileToGet.getPath());
			
			
			boolean firstTry = true;
			
			// Random whether to use primary or secondary server first
			fileURL = null;
			if (xBaseConfig.useCDN == true) {
				Log.d("FenberexAssetManager","Using CDN");
				fileURL = xAssetCDN;
			} else {
				Random ran = new Random();
				Log.d("FenberexAssetManager","Using Built");
				if (ran.nextBoolean() == true) {
					URLStr = FenberexHelper.AssetURL(xBaseConfig, xBaseConfig.PrimaryServer,xiAssetName);
				} else {
					URLStr = FenberexHelper.AssetURL(xBaseConfig, xBaseConfig.SecondaryServer,xiAssetName);
					firstTry = false;
				}
				fileURL = new URL(URLStr);
			}
			
			
			Log.d("FenberexAssetManager","Download URL: "+fileURL.toString());
			
			
			HttpURLConnection connection;
			connection = (HttpURLConnection)fileURL.openConnection();
	    	connection.setRequestMethod("GET");
	    	connection.connect();
	    	int respCode =connection.getResponseCode(); 
	    	Log.d("FenberexAssetManager","Connection Status :");
	    	if(respCode != HttpURLConnection.HTTP_OK)
	    	{
	    		if (xBaseConfig.OfflineMode == true && xiFileToGet.exists() == true) {
	    			// File Exists and we are in Offline mode....
	    			return (true);
	    		}
	    		
	    		if (xBaseConfig.useCDN == true) {
	    			Log.d("FenberexAssetManager","Trying CDN Again");
	    		} else {
	    			Log.d("FenberexAssetManager","Trying alt" );
		    		connection.disconnect();
		    		fileURL = null;
		    		if (firstTry == true) {
		    			URLStr = FenberexHelper.AssetURL(xBaseConfig, xBaseConfig.SecondaryServer,xiAssetName);
					} else {
						URLStr = FenberexHelper.AssetURL(xBaseConfig, xBaseConfig.PrimaryServer,xiAssetName);
					}
		    		fileURL = new URL(URLStr);
		    	}
	    		
	    			    		
	    		
	    		Log.d("FenberexAssetManager","Second go Download URL: "+fileURL.toString());
	    		
	            
	            connection = (HttpURLConnection)fileURL.openConnection();
	    		connection.setRequestMethod("GET");
	    		connection.connect();
	    		respCode =  connection.getResponseCode();
		    	if(respCode != HttpURLConnection.HTTP_OK) {
		    		connection.disconnect();
		    		return(false);
		    	}
		    	
	    	}
			
	    	int lengthOfFile = connection.getContentLength();
	    	if (xiFileToGet.exists() == true) {
	    		// The File Exists lets check its length
	    		if (xiFileToGet.exists() == true) {
	    			if (xiFileToGet.length() == lengthOfFile) { 
	    				Log.d("FenberexAssetManager" , "Got File is :"+xiFileToGet.getAbsolutePath());
	    				Log.d("FenberexAssetManager" , "Got File exists :"+xiFileToGet.exists());
	    				return (true);
	    			}
	    		}
	    		
	    	}
	    	
	    	if (xiFileToGet.exists() == true)
	    			xiFileToGet.delete();
	    	
	    	
			xiFileToGet.createNewFile();
			output = new FileOutputStream(xiFileToGet);
			 
			in = new BufferedInputStream(connection.getInputStream(),8192);
			
			// Progress bar maximum: one step per 10240 bytes
			int maxProgress = lengthOfFile / 10240 +1;
			// The reset broadcast carries MAXVAL: a 51200-byte file gives 51200 / 10240 + 1 = 6,
			// and a missing length (-1) gives -1 / 10240 + 1 = 1 because integer division rounds
			// toward zero.
			Intent laadingIntent = new Intent("ProgressBarReciever");
			laadingIntent.putExtra("PROGRESSBAR", "RESETFILEPROGRESS");
			laadingIntent.putExtra("MAXVAL", maxProgress);
			LocalBroadcastManager.getInstance(xiContext).sendBroadcast(laadingIntent);
			
			
			// One update intent is reused for every broadcast and carries no value, so the
			// receiver can only count updates.
			laadingIntent = new Intent("ProgressBarReciever");
			laadingIntent.putExtra("PROGRESSBAR", "UPDATEFILEPROGRESS");
			
			long writeCount = 0;
			int bytesRead = 0;
			int loops = 0;
			int loopTrak = 0;
			Log.d("DOWNLOAD","Length :"+Integer.toString(lengthOfFile));
			Log.d("DOWNLOAD","LOOPS :"+Integer.toString(loops));
			while ((bytesRead = in.read(buffer)) > 0) {  
				writeCount += bytesRead;
				output.write(buffer, 0, bytesRead);
			    
				loops++;
				// An update goes out on every eleventh read: loops reaches 11, passes the > 10
				// test and resets to 0. With 1024-byte reads that is at most 11264 bytes per
				// update, close to one 10240-byte step.
				if (loops > 10) {
					LocalBroadcastManager.getInstance(xiContext).sendBroadcast(laadingIntent);
					loops = 0;
				loopTrak++;
				}
				
			} 
			output.flush();
			output.close();
			in.close();
			
			
			Log.d("FenberexAssetManager" , "Got File is :"+xiFileToGet.getAbsolutePath());
			Log.d("FenberexAssetManager" , "Got File exists :"+xiFileToGet.exists());
			
		} catch (Exception e) {
			Log.d("FenberexAssetManager Exception",e.getMessage());
			// Delete the half-written File and mark as not downloaded coz it didnt work. A failure
			// before the download began (output still null) leaves the local copy alone.
			if (output != null)
				xiFileToGet.delete();
			// A failure sends no broadcast, so a receiver that got the reset is not told the
			// transfer stopped.
			downloaded = false;
			Log.d("FenberexAssetManager","Deleted File :"+!xiFileToGet.exists());
		} finally {
			if (in != null) {
            	try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				} 
        	}
			if (output != null) {
            	try {
					output.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
        	}
		}
		return downloaded;
	}
	
	/**
	 * Downloads only from xAssetCDN; xBaseConfig is read only for OfflineMode, and progress goes
	 * out on the caller's action name as a fraction.
	 */
	public static boolean downloadFileCDNWithProgress(Context xiContext,BaseConfig xBaseConfig, String xiAssetName, URL xAssetCDN, File xiFileToGet,String xiIntentName) {
    	boolean downloaded = true;
    	URL fileURL;
    	byte[] buffer = new byte[1024];  
    	
    	BufferedInputStream in = null;
    	OutputStream output = null;
        try {  
			Log.d("FenberexAssetManager", "Starting Download");
			Log.d("FenberexAssetManager", "File to get :" + xiFileToGet.getPath());
			
			// Both the first attempt and the retry use this same URL.
			fileURL = xAssetCDN;
			
			
			Log.d("FenberexAssetManager","Download URL: "+fileURL.toString());
			
			
			HttpURLConnection connection;
			connection = (HttpURLConnection)fileURL.openConnection();
	    	connection.setRequestMethod("GET");
	    	connection.connect();
	    	int respCode =connection.getResponseCode(); 
	    	Log.d("FenberexAssetManager","Connection Status :");
	    	if(respCode != HttpURLConnection.HTTP_OK)
	    	{
	    		if (xBaseConfig.OfflineMode == true && xiFileToGet.exists() == true) {
	    			// File Exists and we are in Offline mode....
	    			return (true);
	    		}
	    		
	    		
	    		Log.d("FenberexAssetManager","Second go Download URL: "+fileURL.toString());
	    		
	            
	            connection = (HttpURLConnection)fileURL.openConnection();
	    		connection.setRequestMethod("GET");
	    		connection.connect();
	    		respCode =  connection.getResponseCode();
		    	if(respCode != HttpURLConnection.HTTP_OK) {
		    		connection.disconnect();
		    		return(false);
		    	}
		    	
	    	}
			
	    	int lengthOfFile = connection.getContentLength();
	    	if (xiFileToGet.exists() == true) {
	    		// The File Exists lets check its length
	    		if (xiFileToGet.exists() == true) {
	    			if (xiFileToGet.length() == lengthOfFile) { 
	    				Log.d("FenberexAssetManager" , "Got File is :"+xiFileToGet.getAbsolutePath());
	    				Log.d("FenberexAssetManager" , "Got File exists :"+xiFileToGet.exists());
	    				return (true);
	    			}
	    		}
	    		
	    	}
	    	
	    	if (xiFileToGet.exists() == true)
	    			xiFileToGet.delete();
	    	
	    	
			xiFileToGet.createNewFile();
			output = new FileOutputStream(xiFileToGet);
			 
			in = new BufferedInputStream(connection.getInputStream(),8192);
			
			int maxProgress = lengthOfFile / 10240 +1;
			Intent laadingIntent = new Intent(xiIntentName);
			// RESETPROGRESS carries no maximum here, because updates carry a fraction instead of
			// counting steps.
			laadingIntent.putExtra("PROGRESSBAR", "RESETPROGRESS");
			LocalBroadcastManager.getInstance(xiContext).sendBroadcast(laadingIntent);
			
			
			laadingIntent = new Intent(xiIntentName);
			laadingIntent.putExtra("PROGRESSBAR", "UPDATEPROGRESS");
			
			long writeCount = 0;
			int bytesRead = 0;
			int loops = 0;
			int loopTrak = 0;
			Log.d("DOWNLOAD","Length :"+Integer.toString(lengthOfFile));
			Log.d("DOWNLOAD","LOOPS :"+Integer.toString(loops));
			while ((bytesRead = in.read(buffer)) > 0) {  
				writeCount += bytesRead;
				output.write(buffer, 0, bytesRead);
			    
				loops++;
				if (loops > 10) {
					
					// PROGRESSVAL is bytes written over content length as a float, e.g. 11264 /
					// 51200 = 0.22; each update overwrites the previous value on the reused
					// intent.
					laadingIntent.putExtra("PROGRESSVAL", (float) writeCount/lengthOfFile);
					LocalBroadcastManager.getInstance(xiContext).sendBroadcast(laadingIntent);
					loops = 0;
					loopTrak++;
				}
				
			} 
			output.flush();
			output.close();
			in.close();
			
			
			Log.d("FenberexAssetManager" , "Got File is :"+xiFileToGet.getAbsolutePath());
			Log.d("FenberexAssetManager" , "Got File exists :"+xiFileToGet.exists());
			
		} catch (Exception e) {
			
			// Delete the half-written File and mark as not downloaded coz it didnt work. A failure
			// before the download began (output still null) leaves the local copy alone.
			if (output != null)
				xiFileToGet.delete();
			downloaded = false;
			Log.d("FenberexAssetManager","Deleted File :"+!xiFileToGet.exists());
		} finally {
			// A finally block runs on every exit, including the early returns in the try, so a
			// file left after an offline or size-matched return is also made readable by all users
			// and stamped with the current time; any age test on lastModified then counts from
			// this call.
			if (xiFileToGet != null) {
	            Calendar cal = Calendar.getInstance();
	            xiFileToGet.setReadable(true, false);
	            xiFileToGet.setLastModified(cal.getTimeInMillis());
	        }
			if (in != null) {
            	try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				} 
        	}
			if (output != null) {
            	try {
					output.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
        	}
		}
		return downloaded;
	}
	
	/**
	 * Same flow as downloadFileCDNWithProgress, with a DOWNLOADFAILED broadcast on failure; a size
	 * mismatch deletes the local file and fetches the whole body again from byte 0.
	 */
	public static boolean downloadFileCDNWithResumeProgress(Context xiContext,BaseConfig xBaseConfig, String xiAssetName, URL xAssetCDN, File xiFileToGet,String xiIntentName) {
    	boolean downloaded = true;
    	URL fileURL;
    	byte[] buffer = new byte[1024];  
    	
    	BufferedInputStream in = null;
    	OutputStream output = null;
        try {  
			Log.d("FenberexAssetManager", "Starting Download");
			Log.d("FenberexAssetManager", "File to get :" + xiFileToGet.getPath());
			
			fileURL = xAssetCDN;
			
			
			Log.d("FenberexAssetManager","Download URL: "+fileURL.toString());
			
			
			HttpURLConnection connection;
			connection = (HttpURLConnection)fileURL.openConnection();
	    	connection.setRequestMethod("GET");
	    	connection.connect();
	    	int respCode =connection.getResponseCode(); 
	    	Log.d("FenberexAssetManager","Connection Status :");
	    	if(respCode != HttpURLConnection.HTTP_OK)
	    	{
	    		if (xBaseConfig.OfflineMode == true && xiFileToGet.exists() == true) {
	    			// File Exists and we are in Offline mode....
	    			return (true);
	    		}
	    		
	    		
	    		Log.d("FenberexAssetManager","Second go Download URL: "+fileURL.toString());
	    		
	            
	            connection = (HttpURLConnection)fileURL.openConnection();
	    		connection.setRequestMethod("GET");
	    		connection.connect();
	    		respCode =  connection.getResponseCode();
		    	if(respCode != HttpURLConnection.HTTP_OK) {
		    		connection.disconnect();
		    		return(false);
		    	}
		    	
	    	}
			
	    	int lengthOfFile = connection.getContentLength();
	    	if (xiFileToGet.exists() == true) {
	    		// The File Exists lets check its length
	    		if (xiFileToGet.exists() == true) {
	    			// A size match returns true, and the finally block still restamps the file and
	    			// makes it readable by all users.
	    			if (xiFileToGet.length() == lengthOfFile) { 
	    				Log.d("FenberexAssetManager" , "Got File is :"+xiFileToGet.getAbsolutePath());
	    				Log.d("FenberexAssetManager" , "Got File exists :"+xiFileToGet.exists());
	    				
	    				return (true);
	    			}
	    		}
	    		
	    	}
	    	
	    	if (xiFileToGet.exists() == true)
	    			xiFileToGet.delete();
	    	
	    	
			xiFileToGet.createNewFile();
			output = new FileOutputStream(xiFileToGet);
			 
			in = new BufferedInputStream(connection.getInputStream(),8192);
			
			int maxProgress = lengthOfFile / 10240 +1;
			Intent laadingIntent = new Intent(xiIntentName);
			laadingIntent.putExtra("PROGRESSBAR", "RESETPROGRESS");
			LocalBroadcastManager.getInstance(xiContext).sendBroadcast(laadingIntent);
			
			
			laadingIntent = new Intent(xiIntentName);
			laadingIntent.putExtra("PROGRESSBAR", "UPDATEPROGRESS");
			
			long writeCount = 0;
			int bytesRead = 0;
			int loops = 0;
			int loopTrak = 0;
			Log.d("DOWNLOAD","Length :"+Integer.toString(lengthOfFile));
			Log.d("DOWNLOAD","LOOPS :"+Integer.toString(loops));
			while ((bytesRead = in.read(buffer)) > 0) {  
				writeCount += bytesRead;
				output.write(buffer, 0, bytesRead);
			    
				loops++;
				if (loops > 10) {
					
					// Same fraction as in downloadFileCDNWithProgress: bytes written so far over
					// the reported content length.
					laadingIntent.putExtra("PROGRESSVAL", (float) writeCount/lengthOfFile);
					LocalBroadcastManager.getInstance(xiContext).sendBroadcast(laadingIntent);
					loops = 0;
					loopTrak++;
				}
				
			} 
			output.flush();
			output.close();
			in.close();
			
			
			Log.d("FenberexAssetManager" , "Got File is :"+xiFileToGet.getAbsolutePath());
			Log.d("FenberexAssetManager" , "Got File exists :"+xiFileToGet.exists());
			
		} catch (Exception e) {
			
			// Delete the half-written File and mark as not downloaded coz it didnt work. A failure
			// before the download began (output still null) leaves the local copy alone.
			if (output != null)
				xiFileToGet.delete();
			downloaded = false;
			Log.d("FenberexAssetManager","Deleted File :"+!xiFileToGet.exists());
		} finally {
			
			if (xiFileToGet != null) {
	            Calendar cal = Calendar.getInstance();
	            xiFileToGet.setReadable(true, false);
	            xiFileToGet.setLastModified(cal.getTimeInMillis());
	        }
			
			
			if (in != null) {
            	try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				} 
        	}
			if (output != null) {
            	try {
					output.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
        	}
			// downloaded turns false only in the catch; the early return of false after a second
			// non-200 leaves it true, so that path sends no DOWNLOADFAILED.
			if (downloaded == false) {
				// Tell the activity that the download failed
				Intent laadingIntent = new Intent(xiIntentName);
				laadingIntent.putExtra("PROGRESSBAR", "DOWNLOADFAILED");
				LocalBroadcastManager.getInstance(xiContext).sendBroadcast(laadingIntent);
			}
		}
		return downloaded;
	}
	
	/**
	 * Mirrors the URL's file part under the asset folder: URL.getFile includes the path and any
	 * query, so /ads/a.png?x=1 becomes the file ads/a.png?x=1 inside that folder.
	 */
	public static boolean downloadFileFromURLToAsset(BaseConfig xBaseConfig, String xiURLToGet) {
	 	boolean downloaded = true;
		
    	Log.d("FenberexAssetManager", "Starting Download");
		
    	try {
			URL AdFileURL;
			Log.d("FenberexAssetManager","Download File URL: "+xiURLToGet);
			
			AdFileURL = new URL(xiURLToGet);
			String filePath = AdFileURL.getFile();
			Log.d("FenberexAssetManager","Download File to: "+filePath);
			
			HttpURLConnection connection;
			
			String assetFolder = FenberexHelper.AssetFolder(xBaseConfig);
			File fileToGet = new File(assetFolder,filePath);
			// The containment check runs before any connection opens, so a path such as /../other
			// resolves outside the folder and returns false without network traffic.
			if (!isInsideFolder(new File(assetFolder, "."), fileToGet)) {
				Log.d("FenberexAssetManager","Download path outside asset folder: "+filePath);
				return (false);
			}
    				
		    connection = (HttpURLConnection)AdFileURL.openConnection();
    		connection.setRequestMethod("GET");
    		connection.connect();
    		
	    	int respCode =connection.getResponseCode(); 
	    	Log.d("FenberexAssetManager","Connection Status :");
	    	// No retry and no offline fallback here; any non-200 returns false.
	    	if(respCode != HttpURLConnection.HTTP_OK)
	    		return (false);
	    
	    	
	    	
	    	// Equal sizes return true without downloading; as elsewhere, a missing length header
	    	// gives -1 and never matches an existing file.
	    	long lengthOfFile = connection.getContentLength();
	    	if (fileToGet.exists() == true) {
	    	// The File Exists lets check its length
	    		if (lengthOfFile == fileToGet.length()) { 
	    			return (true);
	    		}
	    	}
	    	
		    
		    if (fileToGet.exists() == true)
	    			fileToGet.delete();
		    	
	    	
			
			 OutputStream output;
			
			// mkdirs creates the nested folders the URL path implies, such as ads for /ads/a.png;
			// it returns false without throwing when they already exist.
			fileToGet.getParentFile().mkdirs();
			fileToGet.createNewFile();
			output = new FileOutputStream(fileToGet);
			
			InputStream in = connection.getInputStream();
			byte[] buffer = new byte[1024];
			int bytesRead = 0;
			try {
				while ( (bytesRead = in.read(buffer)) > 0) {
					output.write(buffer,0,bytesRead);
				}
			} finally {
				output.close();
				in.close();
			}
			// Success returns here directly; the downloaded flag only carries the failure result
			// out of the catch.
			return true;
			
			
			
		} catch (Exception e) {
			Log.d("FenberexAssetManager",e.getMessage());
			downloaded = false;
		}
		return downloaded;
	}
	
	/**
	 * Compares canonical paths, which resolve '..' and, where the file system allows, symbolic
	 * links. The separator added to the base keeps a sibling such as /data/assets2 from matching
	 * /data/assets by prefix, and the folder itself also gives false.
	 */
	private static boolean isInsideFolder(File xiBaseFolder, File xiTarget) throws IOException {
		String basePath = xiBaseFolder.getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		return xiTarget.getCanonicalPath().startsWith(basePath);
	}
	
	/**
	 * Copies each entry under an APK asset folder into aTargetDestFolder without overwriting
	 * existing files, and returns the names it tried.
	 */
	public static ArrayList<String> copyBundledAssets(AssetManager xiAssetManager, String aTargetSourceString, File aTargetDestFolder) {
		ArrayList<String> FileList = new ArrayList<String>();
	    try {
	    	InputStream is = null;
	    	
	    	// AssetManager.list returns bare names, so each is joined by hand to the source folder
	    	// and to the destination path.
	    	String[] files = xiAssetManager.list(aTargetSourceString);
	    	String destPath = aTargetDestFolder.getAbsolutePath();
	    	for (String sourceFileName : files) {
	    		try {
	    			String destFileName = destPath+"/"+sourceFileName;
	    			String sourcePath = aTargetSourceString+"/"+sourceFileName;
	    			Log.d("CopyFile","Source File :"+sourcePath);
	    			File sourceFile = new File(sourceFileName);
	    			if (!sourceFile.isDirectory()) {
	    				try {
	    					// The name is added before the open, so the returned list also holds
	    					// files that failed to copy and files skipped because they already
	    					// existed.
	    					FileList.add(sourceFileName);
	    		    		is = xiAssetManager.open(sourcePath);
	    		    		// override is false, so an existing destination file keeps its
	    		    		// contents; copyFile closes the stream in its finally.
	    		    		copyFile(is, destFileName, false);
	    	    		} catch (Exception e) {
	    	    			Log.d("FenberexAssetManager","Error Copying File :" + e.getMessage());
	    	    		}
	    			}
	    		} catch (Exception e) {
	    			Log.d("FenberexAssetManager","Error Copying File :" + e.getMessage());
	    		} finally {
	    			// A failing close ends the whole copy
	    			if (is != null)
	    				is.close();
	    		}
	    	}
	    	// A failure inside the loop is logged per entry; only an exception from list or a
	    	// failing close reaches the outer catch, which returns the names gathered so far.
	    	return(FileList);
	    	
	    } catch (Exception e) {
	    	Log.d("FenberexAssetManager","Error Running Copy :" + e.getMessage());
	    	return(FileList);
	    }
	    
	}
	
	/**
	 * Writes in to destFileName when the file is absent, or when override is set, after deleting
	 * it first. In every case it closes in and stamps dst with the time taken on entry.
	 */
	private static void copyFile(InputStream in, String destFileName, boolean override) throws IOException {
		  Boolean copy = false;
		  File dst = null;
		  byte buf[] = new byte[4096];
		  OutputStream outs = null;
		  // Used to stamp the destination file with the current time
		  Calendar cal = Calendar.getInstance();
		  try {
			  dst = new File(destFileName);
			  if (dst.exists() == true) {
			  	// If the File exists - do we override or leave
			  	if (override == true) {
			  		copy = true;
			  		dst.delete();
				    }
			  } else {
				   	copy = true;
			  }
		  
			  if (copy == true) {
				  	// createNewFile returns false instead of throwing if the file already exists;
				  	// the stream below truncates it either way.
				  	dst.createNewFile();
				  	
				  	Log.d("CopyFile","Copying contents: " + dst);
				 	
				 	// available only gives the bytes readable without blocking, so this log is an
				 	// estimate, not the asset size.
				 	Log.d("CopyFile","InputStream Length: " + in.available());
				 	// Create the File to copy to.
			   	outs = new BufferedOutputStream(new FileOutputStream(dst));
			   	int len;
			   	// Do the Copy into the file
			   	while ((len = in.read(buf)) > 0) {
			   		outs.write(buf, 0, len);
			   	}
			  } 
		  } catch (Exception e) {
			  Log.d("CopyFile","Exception :"+e.getMessage() );
			  // A part-written copy is removed, so the next copy starts again, and the failure goes
			  // to the caller.
			  if (copy == true)
				  dst.delete();
			  // The exception is rethrown after cleanup; the caller in copyBundledAssets logs it
			  // and moves on to the next file.
			  throw e;
		  } finally {
			  // Flushing in finally pushes the BufferedOutputStream's last partial buffer to the
			  // file before it is closed.
			  if (outs != null) {
				  outs.flush();
				  outs.close();
			  	}
			  	if (in != null)
			  		in.close();
			  	// Set the file Timestamp to be now...
			  	if (dst != null) {
			  		// Runs even when copy stayed false, so an existing file that was not
			  		// overwritten still gets the new timestamp.
			  		dst.setLastModified(cal.getTimeInMillis());
			  	}
		  	}
		 }
	
	/**
	 * Deletes top-level entries of the external cache folder modified more than three months ago,
	 * or every entry when debug is true; File.delete removes a directory only if it is empty.
	 */
	public static void cleanCache(Context xiContext,boolean debug) {
		// App Cache File Removal
		try {
	        // Get the Dire Cache to List all files inside it.
	        File appCache =  xiContext.getExternalCacheDir();
	        // getExternalCacheDir can return null when external storage is unavailable; the
	        // resulting NullPointerException is caught below and only logged.
	        String[] fileList =  appCache.list();
	        
	        // Set the Calendar to a Date three months earlier.
	        Calendar cal = Calendar.getInstance();
	        // Calendar is lenient by default, so in February (MONTH 1) the value -2 rolls back to
	        // November of the previous year, and May 31 becomes February 31, which normalizes to
	        // early March.
	        cal.set(Calendar.MONTH, cal.get(Calendar.MONTH)-3);
	        
	        // Loop through each file in the cache
	        for (String cacheFile:fileList) {
	        	try {
	        		
	        		Log.d("CleanCahche", "Cleaning file: " + cacheFile);
	        		
	        		// Get the File
	    			File tempDeleteFile = new File(xiContext.getExternalCacheDir(),cacheFile);
	    			// Get the Filedate
	    			
	    			Log.d("CleanCahche", "Cleaning file date: " + tempDeleteFile.lastModified());
	    			Log.d("CleanCahche", "Calenadar date: " + cal.getTimeInMillis());
	    				
	    				// Delete it if the modified date is older/smaller than the modified date in cal
	    				
	    				if ((tempDeleteFile.lastModified() < cal.getTimeInMillis()) || debug == true) {
	    					Log.d("CleanCache", "Cleaning file!"); 
		    				// The boolean result of delete is ignored, so a file that cannot be
		    				// removed produces no log line.
		    				tempDeleteFile.delete();
		    		       }
		       	} catch (Exception ex) {
	        		Log.d("CleanCache", "Couldnt clean file: " + cacheFile);
	        	}
	        }
	    	} catch (Exception e) {
	    		Log.d("CleanCahche", "Couldnt clean CacheFiles: " + e.getMessage());
	    	}
	}
	
	/**
	 * Removes downloaded asset files older than three months that do not match a bundled name,
	 * then deletes version folders numbered below the prior version.
	 */
	public static void cleanAssetsAndVersions(Context xiContext,BaseConfig xiBaseConfig,boolean debug) {
		// Asset File and Old Version Removal
		try {
	        // Get the Asset folder to List all files inside it.
	        File assetFolder =  new File(FenberexHelper.AssetFolder(xiBaseConfig));
	        
	        
	        // If the asset folder is missing, list returns null and the loop throws; the outer
	        // catch then skips the version cleanup as well.
	        String[] fileList =  assetFolder.list();
	        String[] bundledList = xiContext.getAssets().list("Bundled/shared");
	        String bundledString = "";
	        // Bundled names from the APK folder Bundled/shared are joined into one comma-separated
	        // string for substring tests.
	        bundledString = TextUtils.join(", ", bundledList);
	        
	        // Set the Calendar to a Date three months earlier.
	        Calendar cal = Calendar.getInstance();
	        cal.set(Calendar.MONTH, cal.get(Calendar.MONTH)-3);
	        
	        
	        	// contains tests the joined string, so a file whose name is part of any bundled
	        	// name, e.g. a.png within data.png, is also kept.
	        	for (String cacheFile:fileList) {
	        		try {
	        			
	        			
	        			// If the bundledString doesnt contain the file
	        			// its one downloaded so lets clean it...
	        			if (bundledString.contains(cacheFile) != true) {
	        			
		        			Log.d("cleanAssetsAndVersions", "Cleaning file: " + cacheFile);
		        		
		        			// Get the File
		    				File tempDeleteFile = new File(assetFolder,cacheFile);
		    				
		    				// Same cutoff as cleanCache: older than three months, or any age when
		    				// debug is true.
		    				if ((tempDeleteFile.lastModified() < cal.getTimeInMillis()) || debug == true) {
		    					Log.d("cleanAssetsAndVersions", "Cleaning file!"); 
			    				tempDeleteFile.delete();
			    		     }
	        			
	        			}	
	        		
	        		} catch (Exception ex) {
		        		Log.d("cleanAssetsAndVersions", "Couldnt clean file: " + cacheFile);
		        	}
	        	}
	        	
	        	// Removes Old Versions...
	        	
	        	String pVFolder = FenberexHelper.PriorVersionFolder(xiBaseConfig);
	        	
	        	// The version cleanup runs only when a prior-version folder is found.
	        	if (pVFolder != null && pVFolder.length()>0) {
	        		// The folder name must be VER followed by digits, e.g. VER12 gives 12; a name
	        		// that does not parse throws NumberFormatException, caught by the outer catch,
	        		// ending the method.
	        		File priorVersionDir = new File(FenberexHelper.PriorVersionFolder(xiBaseConfig));
	        		// Just a version number here now as a integer 
	        		String dirName = priorVersionDir.getName();
	        		int priorVersion = 0;
	        		// Remove VER from the Name
	        		// so it can be parsed as an interger
	        		dirName = dirName.replace("VER", "");
	        		priorVersion = Integer.parseInt(dirName);
	        		// Open the ACTUAL version directory...
		        	File baseVersionDir = new File(xiBaseConfig.BaseFileDir+"//"+xiBaseConfig.AppId);
		        	
		        	// java.io.File collapses the doubled separators, so this is BaseFileDir/AppId.
		        	if (baseVersionDir.exists() == true && baseVersionDir.isDirectory() == true) {
		        		// Version folder exists and is a directory
		        			// Loop through each version folder
		        			String[] fileVerList = baseVersionDir.list();
		        			// Each child is parsed the same way; with a prior version of 12, VER9
		        			// is deleted while VER12 and newer stay. Names that do not parse are
		        			// skipped by the empty catch.
		        			for (String vString : fileVerList ) {
		        				try {
			        				int version = 0;
			        				version = Integer.parseInt(vString.replace("VER", ""));
			        				// If the dir in new list is older than the prior version
			        				// delete it.
			        				if (version < priorVersion) {
			        					// Delete the whole directory
			        					DeleteRecursive(xiBaseConfig.BaseFileDir+"//"+xiBaseConfig.AppId+"//"+vString);
			        				}
		        				} catch (Exception e) {
		    	        		}
		        			}
		        		
		        	}
	        	
	        		}
	        		
	        	
	    	} catch (Exception e) {
	    		Log.d("cleanAssetsAndVersions", "Couldnt clean CacheFiles: " + e.getMessage());
	    	}
	}

	/**
	 * Stamps every top-level entry of the files-dir asset folder for this AppId with the current
	 * time, so any age test on lastModified counts from this call.
	 */
	public static void touchEverything(Context xiContext) {
		// Sets every asset file's timestamp to now
		try {
	        // Get the Asset folder to List all files inside it.
	        File assetFolder =  new File(xiContext.getApplicationContext().getFilesDir().getAbsolutePath()+"//"+xiContext.getString(R.string.AppId)+"//Assets//");
	        
	        // A missing folder makes this a no-op; an unreadable folder gives a null list, and the
	        // outer catch logs it.
	        if (assetFolder.exists() == true) {
		        
		        String[] fileList =  assetFolder.list();
		        
		        
		        // The current time
		        Calendar cal = Calendar.getInstance();
		        // One timestamp is taken before the loop, so every file gets the same time.
		        long newTimeStamp = cal.getTimeInMillis();
		        
		        	for (String cacheFile:fileList) {
		        		try {
		        			// Get the File
		    				File assetFile = new File(assetFolder,cacheFile);
		    				// setLastModified reports failure through its boolean result, which is
		    				// ignored, so a file that cannot be stamped is not logged.
		    				assetFile.setLastModified(newTimeStamp);
		    				
		        		} catch (Exception ex) {
			        		Log.d("cleanAssetsAndVersions", "Couldnt touch file: " + cacheFile);
			        	}
		        	}
	        
	        
	        }
		
	    	} catch (Exception e) {
	    		Log.d("cleanAssetsAndVersions", "Couldnt touch files");
	    	}
	}
	
	/**
	 * Does nothing for a path that does not exist; otherwise it hands off to the File overload.
	 */
	public static void DeleteRecursive(String xStartFolder) {
		// Delete a file or folder and everything inside it
		File targetFolder = new File(xStartFolder);
		if (targetFolder.exists() == true)
				DeleteRecursive(targetFolder);	
		}
		
		/**
		 * Depth first: children are deleted before their folder, since File.delete removes only
		 * empty directories. listFiles gives null for an unreadable folder, and the exception that
		 * follows is swallowed, leaving that folder in place.
		 */
		public static void DeleteRecursive(File fileOrDirectory) {
		// Single File Removal method that exists inside delete recursive
	    try {
			if (fileOrDirectory.isDirectory()) {
				for (File child : fileOrDirectory.listFiles()) {
					DeleteRecursive(child);
	    		}
			}
			fileOrDirectory.delete();
	    } catch (Exception e) {
	    	
	    }
	    
	}
	
}

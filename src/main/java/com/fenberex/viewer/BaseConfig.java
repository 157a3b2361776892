package com.fenberex.viewer;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.Log;

import au.com.bravimex.arviewer.R;

import com.fenberex.utility.FenberexHelper;

import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.util.Date;
import java.util.Random;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Application-wide settings held as one shared instance. Fields start from string resources or
 * saved preferences, and loadBaseConfig can then overwrite them from the server config.
 */
public class BaseConfig {

		/**
		 * Stays null until initInstance runs, so getInstance callers must run after
		 * initialisation.
		 */
		public static BaseConfig instance = null;
		
	    /**
	     * Built by checkedChannel between startChecking and commitCheckedChannels, in the same
	     * underscore format as LoadedChannels.
	     */
	    private String checkedChannelList = "";
	    private boolean checkedChannels = false;
	    
        public String Protocol = ""; 	// How we will access server (HTTP/HTTPS)
    	public String PrimaryServer = "";  	// THe name of the primary web server used.
    	public String SecondaryServer = "";	// The backup if the first one fails
    	public String ReportingServer = "";	// The Server that we report too.
    	public String ReportingURL = "";     // URL to report to.
    	public String BaseURL = "";			// The base URL for the server application
    	public URL PrimaryURL = null;		// The URL to point to the primary Server
    	public URL SecondaryURL = null;	// The URL to point to the secondary Server
    	public URL ConfigFileCDN = null;
    	public URL ChannelFileURL = null;
    	public String ConfigFile = "";      	// EID File Name, the name of the config file

    	public String CodeAppVersion = "";      // version number within the code of the version of this app
    	public String BuildAppVersion = "";      // Current version number

    	public String Version = "";         	// Version number of the loaded config
    	public String AppId = "";           	// Identifier of this application on the server
    	public String AppDir = "";       	// where on the web server does the app fiels reside
    	public String ApplicationFile = ""; 	// Application page becomes this + .... 
    	public String TestFile = ""; 		// Test Page becomes this + .... 
    	public String ChannelFile = ""; 	// Get Channel file becomes this + .... 
    	public URL ChannelFileCDN = null;
    	public boolean Transition = false;
    	public boolean LoadLastChannel = false;
    	public boolean OfflineMode = false;
    	public boolean HiQual360 = false;
    	public boolean Tested360 = false;
    	public boolean Ask360Qual = false;
    	public boolean No360 = false;
    	public boolean LastFailed = false;
    	public boolean TouchEverything = true;
    	public String LoadedChannels = "";
    	public String OfflineVersion = "";
    	
    	public boolean showStaleMsg=false;
    	public String staleMsg="";
    	
    	public String AdRotorFile = "";   // Get AdrRotor file becomes this + .... 
		public URL AdRotorFileCDN = null;
		
		public String StreamerSites = "";
		
		
		public boolean useCDN; 			// Should we try to access content using a CDN?
		public boolean testMode;        // Are we running in test mode?
		
    	public boolean screenIsSmall = true; // Is this a small screen?
    	
    	public boolean loaded = false;
    	public boolean offline = true;
    	public boolean online = true;
    	public boolean offlineModePending = true;
    	public boolean cachedChannels = false;
    	public boolean allowOffline = false;
    	
	    public String BaseFileDir = null;
		public String LogFile = null;
		
    	public Date OfflineCacheDate;

    	private static SharedPreferences _settings;
	    
	    public BaseConfig ( Activity xiParent, SharedPreferences settings ) {

	    	// Do the initialisation for the version data - we will then override this if loading from config
	    	// Only use preferences if we have the same code version

	    	String codedVersion = xiParent.getString(R.string.CodeAppVersion);
	    	String buildVersion = xiParent.getString(R.string.BuildAppVersion);

	    	String savedBuildVersion = settings.getString("BuildAppVersion", "");

	    	CodeAppVersion = settings.getString("CodeAppVersion", "");

	    	
	    	// Saved server settings are reused only when both the saved code version and the saved
	    	// build version equal the ones compiled into this build. Missing or mismatched values
	    	// fall back to the resources, so an upgrade starts from the bundled servers.
	    	if ( CodeAppVersion.equals(codedVersion)  && buildVersion.equals(savedBuildVersion) ) {
		    	CodeAppVersion = settings.getString("CodeAppVersion", xiParent.getString(R.string.CodeAppVersion));
		    	BuildAppVersion = settings.getString("BuildAppVersion", xiParent.getString(R.string.BuildAppVersion));
		    	Protocol = settings.getString("Protocol", xiParent.getString(R.string.Protocol));
		    	PrimaryServer = settings.getString("PrimaryServer", xiParent.getString(R.string.PrimaryServer));
		    	SecondaryServer = settings.getString("SecondaryServer", xiParent.getString(R.string.SecondaryServer));
		    	ReportingServer = settings.getString("ReportingServer", xiParent.getString(R.string.ReportingServer));
		    	ReportingURL = settings.getString("ReportingURL", xiParent.getString(R.string.ReportingURL));
		    	AppId = settings.getString("AppId", xiParent.getString(R.string.AppId));
		    	// A resource flag counts as true when its string contains "TRUE". String.contains
		    	// is case-sensitive, so "true" reads as false.
		    	testMode = settings.getBoolean("TestMode", xiParent.getString(R.string.TestMode).contains("TRUE"));
		    	useCDN = settings.getBoolean("useCDN", xiParent.getString(R.string.UseCDN).contains("TRUE"));
		    	ApplicationFile = settings.getString("ApplicationFile", xiParent.getString(R.string.ApplicationFile));
		    	TestFile = settings.getString("TestFile", xiParent.getString(R.string.TestFile));
		    	BaseURL = settings.getString("BaseURL", xiParent.getString(R.string.BaseURL));
	    		ChannelFile = settings.getString("ChannelFile", xiParent.getString(R.string.ChannelFile));
	    		AdRotorFile = settings.getString("AdRotorFile", xiParent.getString(R.string.AdRotorFile));

	    	} else {

		    	CodeAppVersion = codedVersion;
		    	BuildAppVersion = xiParent.getString(R.string.BuildAppVersion);
		    	Protocol = xiParent.getString(R.string.Protocol);
		    	PrimaryServer = xiParent.getString(R.string.PrimaryServer);
		    	SecondaryServer = xiParent.getString(R.string.SecondaryServer);
		    	AppId = xiParent.getString(R.string.AppId);
		    	testMode = xiParent.getString(R.string.TestMode).contains("TRUE");
		    	useCDN = xiParent.getString(R.string.UseCDN).contains("TRUE");
		    	ApplicationFile = xiParent.getString(R.string.ApplicationFile); 
		    	TestFile = xiParent.getString(R.string.TestFile); 
		    	BaseURL = xiParent.getString(R.string.BaseURL);
	    		ChannelFile = xiParent.getString(R.string.ChannelFile); 
	    		AdRotorFile = xiParent.getString(R.string.AdRotorFile); 
	    		
	    		ReportingServer = xiParent.getString(R.string.ReportingServer);
	    		ReportingURL = xiParent.getString(R.string.ReportingURL);

	    		
	    	}
	    	

    		
    		LoadLastChannel = settings.getBoolean("LoadLastChannel", xiParent.getString(R.string.LoadLastChannel).contains("TRUE"));
    		LoadedChannels = settings.getString("LoadedChannels", "");
    		// With no saved cache date the current time is used, so a first run looks as if its
    		// cache was just made.
    		OfflineCacheDate = new Date(settings.getLong("OfflineCacheDate", System.currentTimeMillis()));
    		
    		// if we have a cached channel list indicate it.  If none then no we dont check 
    		Log.d("BaseConfig", "LoadLastChannel SET:"+LoadLastChannel);
    		
    		// A non-empty saved list tells cacheChannel to append rather than start a new list.
    		cachedChannels = (LoadedChannels.length() > 0);
        	
    		LoadLastChannel = settings.getBoolean("LoadLastChannel", xiParent.getString(R.string.LoadLastChannel).contains("TRUE"));
    		OfflineMode = settings.getBoolean("OfflineMode", false);
    		
    		// Kept static so the setters and loadBaseConfig can write preferences. It must be set
    		// before any of them run.
    		_settings = settings;
    		
    		
    		BaseFileDir = xiParent.getApplicationContext().getFilesDir().getAbsolutePath();
    		
	    	// Read before loadBaseConfig, whose writeBaseConfig stores this field.
	    	TouchEverything = settings.getBoolean("TouchEverything", true);

    		// IF we are online load the base config so we can use that info

    		if (FenberexHelper.isOnline(xiParent)) { 
    			// The online and offline flags follow whether the config was downloaded and
    			// parsed, not just network reachability. A reachable network with a failed load
    			// still leaves offline true.
    			loaded = loadBaseConfig();
    			online = loaded;
    			offline = !online;
    		} else {
    			offline = true;
    			online = false;
    			loaded = false;
    		
    		}
    		
    		// Load any offline info...
    		
    		OfflineVersion = settings.getString("OfflineVersion", Version);

	    	Tested360 = settings.getBoolean("Tested360", false);
	    	HiQual360 = settings.getBoolean("HiQual360", false);
	    	Ask360Qual = settings.getBoolean("Ask360Qual", false);
	    	No360 = settings.getBoolean("No360", false);
  	 
	    }
	    
	    /**
	     * The first call builds the instance; later calls build it again only when its config
	     * failed to load, so a retry fetches it anew. setSettings switches the preferences
	     * afterwards.
	     */
	    public static void initInstance ( Activity xiParent, SharedPreferences settings) {
	    	
	    	if (instance == null || !instance.loaded) {
	    		
	    		instance = new BaseConfig(xiParent, settings);
	    		
	    	}
	    	
	    }
	    
	    public static BaseConfig  getInstance() {

	    	return instance;
	    	
	    }

	    
	    
	    /**
	     * Persists the server, file, 360 and touch settings so that the next start with the same
	     * code and build version reuses them. commit() writes synchronously on the calling thread.
	     */
	    public void writeBaseConfig(){
	    	
	    	SharedPreferences.Editor editor = _settings.edit(); // get existing settings

	    	editor.putString("PrimaryServer", PrimaryServer);     // Store our previous results
	    	editor.putString("SecondaryServer", SecondaryServer);
	    	editor.putString("ApplicationFile", ApplicationFile);
	    	editor.putString("CodeAppVersion", CodeAppVersion);
	    	editor.putString("BuildAppVersion", BuildAppVersion);
	    	editor.putString("Protocol", Protocol);
	    	
	    		    	
	    	editor.putString("AppId", AppId);     	
	    	editor.putBoolean("TestMode", testMode);     	
	    	editor.putBoolean("useCDN", useCDN);     	
	    	editor.putString("ApplicationFile", ApplicationFile);     	
	    	editor.putString("TestFile", TestFile);     		    	
	    	editor.putString("BaseURL", BaseURL);     	    	

	    	editor.putString("ChannelFile", ChannelFile);
	    	editor.putString("AdRotorFile", AdRotorFile);
	    	

	    	editor.putBoolean("Tested360", Tested360);     	
	    	editor.putBoolean("HiQual360", HiQual360);     
	    	editor.putBoolean("Ask360Qual", Ask360Qual);     

	    	editor.putBoolean("TouchEverything", TouchEverything);     
	
	    	editor.commit();
	    	
	    }
	    
	    
	    /**
	     * Like the other setters below, this commits the preference first and then updates the
	     * field.
	     */
	    public void setHiQual( boolean val ) {
	    	
	    	SharedPreferences.Editor editor = _settings.edit(); 
	    	
	    	editor.putBoolean("HiQual360", val);
	    	editor.commit();

	    	HiQual360 = val;

	    }
	    
	    public void setHiQual () {
	    	
	    	setHiQual(true);
	    }

	    public void setSettings ( SharedPreferences settings) {
	    	
	    	_settings = settings;
	    }

	    public void setTested360 ( boolean val ) {
	    	
	    	SharedPreferences.Editor editor = _settings.edit(); 
	    	
	    	editor.putBoolean("Tested360", val);
	    	editor.commit();


	    	Tested360 = val;

	    } 
	    
	    public void setTested360 (  ) {
	    	
	    	
	    	setTested360(true);
	    }
	    

	    public void setAsk360Qual ( boolean val ) {
	    	
	    	SharedPreferences.Editor editor = _settings.edit(); 
	    	
	    	editor.putBoolean("Ask360Qual", val);
	    	editor.commit();

	    	Ask360Qual = val;

	    }
	    
	    public void setAsk360Qual (  ) {
	    	
	    	
	    	setAsk360Qual(true);
	    }

	    /**
	     * Any No360 choice also stores Tested360 as true in the preferences, whatever val is.
	     */
	    public void setNo360 ( boolean val ) {
	    	
	    	SharedPreferences.Editor editor = _settings.edit(); 
	    	
	    	editor.putBoolean("Tested360", true);
	    	editor.putBoolean("No360", val);
	    	editor.commit();


	    	Tested360 = true;
	    	No360 = val;

	    }
	    
	    public void setNo360 (  ) {
	    	
	    	
	    	setNo360(true);
	    }

	    public void setTouched () {
	    	
	    	
	    	SharedPreferences.Editor editor = _settings.edit(); 
	    	
	    	editor.putBoolean("TouchEverything", false);
	    	editor.commit();


	    	TouchEverything = false;

	    }
	    
	    
	    /**
	     * Clearing offlineModePending records that the offline choice has been made. cancelOffline
	     * leaves that flag as it is.
	     */
	    public void setOffline () {
	    	
	    	
	    	SharedPreferences.Editor editor = _settings.edit(); 
	    	
	    	editor.putBoolean("OfflineMode", true);
	    	editor.commit();


	    	OfflineMode = true;
	    	offlineModePending = false;
	    	

	    }
	    
	    public void cancelOffline () {
	    	
	    	
	    	SharedPreferences.Editor editor = _settings.edit(); 
	    	
	    	editor.putBoolean("OfflineMode", false);
	    	editor.commit();


	    	OfflineMode = false;
	    	

	    }
    	
	    /**
	     * Ids are kept as "_id_" with shared separators, e.g. caching 3, 17, then 3 gives
	     * "_3_17_". The surrounding underscores stop a lookup of 1 or 7 from matching inside 17,
	     * and a duplicate id is not added twice.
	     */
	    public void cacheChannel ( int channelId ) {
	    	
	    	
	    	if ( !cachedChannels ) {
	    		
	    		LoadedChannels =  "_" + channelId + "_";
	    		
	    	} else {

	    		if ( !(LoadedChannels.contains( "_" + channelId + "_" ) )) {

	    			LoadedChannels = LoadedChannels +channelId + "_";
	    			
	    		}
	    		
	    	}

	    	commitCachedChannels();
	    	cachedChannels = true;
	    		    	
	    } 

	    
	    /**
	     * Replaces the cached list with the one gathered since startChecking. If no channel was
	     * checked since then, the stored list becomes empty.
	     */
	    public void commitCheckedChannels () {
	    	
	    	LoadedChannels = checkedChannelList;
	    	
	    	commitCachedChannels();
	    
	    }
	    
	    /**
	     * Stores the list together with the current config Version, which becomes OfflineVersion
	     * on the next start.
	     */
	    public void commitCachedChannels () {

	    	
	    	SharedPreferences.Editor editor = _settings.edit(); 
	    		    	
	    	editor.putString("LoadedChannels", LoadedChannels );
	    	editor.putString("OfflineVersion", Version );
	    	OfflineCacheDate = new Date(System.currentTimeMillis());
	    	editor.putLong("OfflineCacheDate", OfflineCacheDate.getTime());
	    	
	    	editor.commit();
	    	
	    }
	    
	    /**
	     * Resets collection so the next checkedChannel starts a fresh list.
	     */
	    public void startChecking( ) {
	    	
	    	
	    	checkedChannels = false;
	    	checkedChannelList = "";
	    	
	    }
	    
	    public void checkedChannel ( int channelId ) {
	    	
	    	
	    	if ( !checkedChannels ) {
	    		
	    		checkedChannelList =  "_" + channelId + "_";
	    		
	    	} else {

	    		if ( !(checkedChannelList.contains( "_" + channelId + "_" ) )) {
	    			
	    			checkedChannelList = checkedChannelList +channelId + "_";
	    			
	    		}
	    		
	    	}

	    	checkedChannels = true;
	    		    	
	    } 
	    
	    /**
	     * In offline mode only channels in the cached list are accepted. Online, every channel is
	     * accepted.
	     */
	    public boolean addThisChannel ( String channelId ) {
	    //
	    // Are we offline, and if so do we have this one cached?  if yes then add it, no don't
	    // If we are online add it no need to sort out cached or not.
	    //
	    
	    	if ( OfflineMode )  {
	    		
	    		return ( LoadedChannels.contains( "_" + channelId + "_" ));
	    	
	    	} else {
	    		
	    		return true;
	    		
	    	}
	    	
	    }
	    
	    public boolean addThisChannel ( int channelId ) {
	    	
	    	if ( OfflineMode ) {
	    		
	    		return ( LoadedChannels.contains( "_" + channelId + "_" ));
	    	
	    	} else {
	    		
	    		return true;
	    	}
	    	
	    }
	    
	    /**
	     * Unlike addThisChannel, this ignores OfflineMode and only reports whether the id is
	     * cached.
	     */
	    public boolean checkThisChannel ( int channelId )  {
    	
    	
    	if ( LoadedChannels != null ) { 
    		
    		return ( LoadedChannels.contains( "_" + channelId + "_" ));
    	
    	} else {
    		
    		return false;
    	}
    	
    } 
	    
	    
	    /**
	     * Downloads and parses the server config into this object, saves it, and builds
	     * ChannelFileURL. Any failure, whether URL, network or parse, returns false.
	     */
	    public boolean loadBaseConfig() {
	    	
			boolean retval = false;
			

	        try { 
	        	
				URL sourceUrl;
	            /* Get a SAXParser from the SAXPArserFactory. */
	            SAXParserFactory spf = SAXParserFactory.newInstance();
	            SAXParser sp = spf.newSAXParser();

	            /* Get the XMLReader of the SAXParser we created. */
	            XMLReader xr = sp.getXMLReader();

	            // Never resolve external entities from the downloaded config
	            xr.setEntityResolver(new EntityResolver() {
	            	@Override
	            	public InputSource resolveEntity(String publicId, String systemId) {
	            		return new InputSource(new StringReader(""));
	            	}
	            });

	            String URLStr = "";
	            
	            Random serverSel = new Random();

	            
	            if (serverSel.nextBoolean()) { 
	            	
	    			FenberexHelper.PrimaryServerURL(_settings);
	    			
	            } else {
	            	
		        	FenberexHelper.SecondaryServerURL(_settings);
	            	
	            }

	            
	    			
	            	URLStr = FenberexHelper.ConfigURL(this, PrimaryServer);

	            	sourceUrl = new URL(URLStr);

	            /* Create a new ContentHandler and apply it to the XML-Reader*/
	            BaseConfigXMLHandler baseConfigHandler = new BaseConfigXMLHandler();

	            baseConfigHandler.setBaseConfig( this );

	            xr.setContentHandler(baseConfigHandler);
	            
	            InputStream configStream = sourceUrl.openStream();
	            InputSource IS = new InputSource(configStream);
	            
	            
	            /* Parse the xml-data from our URL. */
	            try {
	            	xr.parse( IS );
	            } finally {
	            	configStream.close();
	            }

	            
	            // Saved only after a parse that threw nothing, so a failed download leaves the
	            // previously stored values in place.
	            writeBaseConfig();

	        	// Built after parsing so that it uses the server-supplied values.
	        	ChannelFileURL = new URL(FenberexHelper.ChannelURL(this, PrimaryServer));

	            retval = true;
	            
	        } catch (Exception e) {
	            System.out.println("XML Pasing Excpetion = " + e);
	            e.printStackTrace();
	            retval = false;


	        }
	        
	        return retval;
	        
	    } // loadBaseConfig   
	    

	   public String buildConfigFileLoc ( String xiStr ) {
		   
		return "";

		   
	   }
	    
}

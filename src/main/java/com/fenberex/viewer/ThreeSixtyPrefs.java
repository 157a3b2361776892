/*
 * Keeps four 360-video preference flags in memory and in SharedPreferences, built once through
 * initInstance and read through getInstance. Each setter commits its key before updating the
 * matching field, using the same key names as BaseConfig's 360 setters, so both see the same
 * stored values when given the same preferences.
 */
package com.fenberex.viewer;

import android.app.Activity;
import android.content.SharedPreferences;

public class ThreeSixtyPrefs {

		public static ThreeSixtyPrefs instance = null;
	    
	
   public boolean HiQual360 = false;
   public boolean Tested360 = false;
   public boolean Ask360Qual = false;
   public boolean No360 = false;
    	   	
    
    /**
     * Static, so setSettings on any instance redirects the writes of every instance.
     */
    private static SharedPreferences _settings360;
 	

	    public ThreeSixtyPrefs( Activity xiParent, SharedPreferences settings ) {

	    	Tested360 = settings.getBoolean("Tested360", false);
	    	HiQual360 = settings.getBoolean("HiQual360", false);
	    	Ask360Qual = settings.getBoolean("Ask360Qual", false);
	    	No360 = settings.getBoolean("No360", false);
	    	
	    	_settings360 = settings;
	    	
	    }
	    
	    public static void initInstance ( Activity xiParent, SharedPreferences settings) {
	    	
	    	// Only the first call builds the instance; later calls ignore their settings argument,
	    	// so use setSettings to switch preferences.
	    	if (instance == null) {
	    		
	    		instance = new ThreeSixtyPrefs(xiParent, settings);
	    		
	    	}
	    	
	    }
	    
	    public static ThreeSixtyPrefs  getInstance() {

	    	return instance;
	    	
	    }

	    

	    /**
	     * Writes three of the four flags; No360 is stored only through setNo360.
	     */
	    public void writePrefs(){
	    	
	    	SharedPreferences.Editor editor = _settings360.edit(); // get existing settings

	    	editor.putBoolean("Tested360", Tested360);     	
	    	editor.putBoolean("HiQual360", HiQual360);     
	    	editor.putBoolean("Ask360Qual", Ask360Qual);     

	    	
	    	editor.commit();
	    	
	    }
	    
	    
	    public void setHiQual( boolean val ) {
	    	
	    	SharedPreferences.Editor editor = _settings360.edit(); 
	    	
	    	editor.putBoolean("HiQual360", val);
	    	editor.commit();

	    	HiQual360 = val;

	    }
	    
	    public void setHiQual () {
	    	
	    	setHiQual(true);
	    }

	    public void setSettings ( SharedPreferences settings) {
	    	
	    	_settings360 = settings;
	    }

	    public void setTested360 ( boolean val ) {
	    	
	    	SharedPreferences.Editor editor = _settings360.edit(); 
	    	
	    	editor.putBoolean("Tested360", val);
	    	editor.commit();


	    	Tested360 = val;

	    } 
	    
	    public void setTested360 (  ) {
	    	
	    	
	    	setTested360(true);
	    }
	    

	    public void setAsk360Qual ( boolean val ) {
	    	
	    	SharedPreferences.Editor editor = _settings360.edit(); 
	    	
	    	editor.putBoolean("Ask360Qual", val);
	    	editor.commit();

	    	Ask360Qual = val;

	    }
	    
	    public void setAsk360Qual (  ) {
	    	
	    	
	    	setAsk360Qual(true);
	    }
	    
	    /**
	     * Choosing any No360 value also marks the 360 test as done, both in storage and in memory.
	     */
	    public void setNo360 ( boolean val ) {
	    	
	    	SharedPreferences.Editor editor = _settings360.edit(); 
	    	
	    	editor.putBoolean("Tested360", true);
	    	editor.putBoolean("No360", val);
	    	editor.commit();


	    	Tested360 = true;
	    	No360 = val;

	    } 
	    
	    public void setNo360 (  ) {
	    	
	    	
	    	setNo360(true);
	    }

}

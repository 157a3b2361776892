/*
 * Holds the parsed scenes in order, scene counters and one SharedPreferences shared statically by
 * every instance; the XML handler appends each scene when its end tag is read.
 */
package com.fenberex.viewer;

import android.content.SharedPreferences;

import java.util.ArrayList;

public class Fenberex360SceneList 
{
	// Singleton
	public static Fenberex360SceneList instance = null;
    
	public ArrayList<Fenberex360Scene> SceneList; 
	
	public int SceneCount = 0;
	
	public int DefaultScene = 0;
	public int CurrentScene = 0;
	
	private static SharedPreferences _settings;
	
	public Fenberex360SceneList()
	{
		SceneList = new ArrayList<Fenberex360Scene>();
	}
		
	public static Fenberex360SceneList getInstance() 
	{
		return instance;
	}
	
	public void setPreferences(SharedPreferences _lSettings)
	{
		// A null argument keeps the stored preferences.
		if (_lSettings != null)
		{
			_settings = _lSettings;
		}
	}
}

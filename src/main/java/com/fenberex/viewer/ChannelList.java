/*
 * Holds the parsed channels and two indices into Channels. Browsing moves only DisplayChannel, and
 * setDisplayToCurrent commits it to CurrentChannel. It then saves that channel's id through the
 * preferences given to setPreferences; without preferences the save does nothing.
 */
package com.fenberex.viewer;

import android.content.SharedPreferences;

import java.util.ArrayList;

/**
 * The channels in the order the XML handler reads them. CurrentChannel is the loaded channel,
 * DisplayChannel the one being browsed in channel mode. The selected channel's id is kept under
 * the preference "LastChannel", which ChannelListXMLHandler reads on the next start.
 */
public class ChannelList
{
	public ArrayList<ChannelItem> Channels = new ArrayList<ChannelItem>();

	public int CurrentChannel = 0;
	public int DisplayChannel = 0;
	public int DefaultChannel = 0;
	public int LastChannel = 0;
	/**
	 * displayPrev and displayNext wrap by ChannelCount, not by Channels.size(), so it must match
	 * the number of channels loaded.
	 */
	public int ChannelCount = 0;
	public int MaxChannels = 0;

	public Boolean lastChannelFound = false;	// is last channel filled in
	public Boolean lastChannelRequired = false;	// is there a prior channel?

	private SharedPreferences _settings = null;

	/**
	 * Passing null keeps the previous preferences.
	 */
	public void setPreferences(SharedPreferences _lSettings)
	{
		if (_lSettings != null)
		{
			_settings = _lSettings;
		}
	}

	/**
	 * Stores the channel id to reopen on the next start; -1 forgets it.
	 */
	public void SetSelected(int channelId)
	{
		if (_settings != null)
		{
			SharedPreferences.Editor editor = _settings.edit();
			editor.putInt("LastChannel", channelId);
			// commit writes synchronously, so the value is stored before the method returns.
			editor.commit();
		}
	}

	/**
	 * Makes the browsed channel the current one and remembers it.
	 */
	public void setDisplayToCurrent()
	{
		CurrentChannel = DisplayChannel;
		// Channels is indexed by position, while the saved value is the channel's own id: with
		// channels of ids 5 and 7, DisplayChannel 1 saves 7.
		SetSelected(Channels.get(CurrentChannel).channelId);
	}

	/**
	 * Browsing wraps around at both ends.
	 */
	public void displayPrev()
	{
		// With three channels, displayPrev from 0 goes to 2, and displayNext from 2 goes back to
		// 0.
		DisplayChannel = (DisplayChannel > 0) ? DisplayChannel - 1 : ChannelCount - 1;
	}

	public void displayNext()
	{
		DisplayChannel = (DisplayChannel < ChannelCount - 1) ? DisplayChannel + 1 : 0;
	}
}

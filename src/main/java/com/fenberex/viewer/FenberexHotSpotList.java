/*
 * Holds a list of hotspots along with channel counters and flags, plus a static slot for a shared
 * instance.
 */
package com.fenberex.viewer;

import java.util.ArrayList;

public class FenberexHotSpotList {

	public static FenberexHotSpotList instance = null;
	
	public int HotSpotCount = 0;
	public int CurrentChannel = 0;
	public int DisplayChannel = 0;
	public int LastChannel = 0;
	public int MaxChannels = 0;
	
	public Boolean lastChannelFound = false;	// is last channel filled in
	public Boolean lastChannelRequired = false;	// is there a prior channel?
	
	public ArrayList<FenberexHotSpot> FenberexHotSpots = null;
	
	public FenberexHotSpotList() {
		FenberexHotSpots = new ArrayList<FenberexHotSpot>();
	}
	
    /**
     * Returns the static field as it stands; nothing here assigns it, so this yields null until
     * other code sets instance.
     */
    public static FenberexHotSpotList getInstance(){

    		return instance;
        
     }

}

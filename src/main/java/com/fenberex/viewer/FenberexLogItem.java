/*
 * Records one usage event (app open, channel, hotspot or content view) with its ids, a
 * small-screen flag and a timestamp, and passes it between components as a Parcel of seven
 * strings. Lists of these items are also saved to a file with Java object serialization:
 * writeToFile stores the whole list and readToArrayList loads it back. The Parcel constructor and
 * writeToParcel must keep the same field order.
 */
package com.fenberex.viewer;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.DateFormat;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

public class FenberexLogItem implements Parcelable, Serializable {
	
	String itemType;
	int channelId;
	int fenberexId;
	int contentId;
	int hotspotId;
	String dateString;
	boolean screenIsSmall;
	
	/**
	 * General form where the caller supplies the type code; hotspotId stays 0 because there is no
	 * hotspot argument.
	 */
	public FenberexLogItem(String type, int channel, int fenberex, int content, boolean small) {
		itemType = type;	// T=fenberex, C=Channel, H=HotSPot
		channelId = channel;
		fenberexId = fenberex;
		contentId = content;
		hotspotId = 0;
		screenIsSmall = small;
		
		dateString = getDate();
		
	}
	
	/**
	 * Copies the three ids from the given Fenberex, so a null argument throws before any field is
	 * set.
	 */
	public FenberexLogItem(Fenberex fenberex, boolean small) {
		itemType = "T";	// T=fenberex, C=Channel, H=HotSPot
		channelId = fenberex.channelId;
		fenberexId = fenberex.fenberexId;
		contentId = fenberex.contentId; 
		hotspotId = 0;
		screenIsSmall = small;
		
		dateString = getDate();
	}
	
	public FenberexLogItem(boolean small) {
		itemType = "O";	// T=fenberex, C=Channel, H=HotSPot, O=open app
		channelId = 0;
		fenberexId = 0;
		contentId = 0; 
		hotspotId = 0;
		screenIsSmall = small;
		
		dateString = getDate();
	}
	
	public FenberexLogItem(int channel, boolean small) {
		itemType = "C";	// T=fenberex, C=Channel, H=HotSPot
		channelId = channel;
		fenberexId = 0;
		contentId = 0; 
		hotspotId = 0;
		screenIsSmall = small;
		
		dateString = getDate();
	}
	
	public FenberexLogItem(int channel, int hotSpot, boolean small) {
		itemType = "H";	// T=fenberex, C=Channel, H=HotSPot
		channelId = channel;
		fenberexId = 0;
		contentId = 0; 
		hotspotId = hotSpot;
		screenIsSmall = small;
		
		dateString = getDate();
	}

	/**
	 * Stamps the item with the current time when it is built, formatted with Android's DateFormat
	 * pattern, and logs it at debug level.
	 */
	private String getDate() {
		
		String theDate = DateFormat.format("yyyy-MM-ddTkk:mm", new Date()).toString();
		
		Log.d("TLI - getDate:", "DateString:"+theDate);
		
		return theDate;
		
	}

	/**
	 * Reverses writeToParcel. Slots 1 to 4 are parsed as ints, so a non-numeric string throws
	 * NumberFormatException, and slot 5 is true only for the text true, in any case.
	 */
	public FenberexLogItem (Parcel in) {
		
		
		String[] data = new String[7];
		 
        in.readStringArray(data);
        
		itemType = data[0];
		channelId = Integer.parseInt(data[1]);
		fenberexId = Integer.parseInt(data[2]);
		contentId = Integer.parseInt(data[3]);
		hotspotId = Integer.parseInt(data[4]);
		screenIsSmall = Boolean.valueOf(data[5]);
		dateString = data[6];
		
	}
	
	public static final Parcelable.Creator<FenberexLogItem> CREATOR = new Parcelable.Creator<FenberexLogItem>() {
        public FenberexLogItem createFromParcel(Parcel source)
        {
            return new FenberexLogItem(source);
        }
        
        

        public FenberexLogItem[] newArray(int size)
        {
            return new FenberexLogItem[size];
        }
    };



	@Override
	public int describeContents() {
		return 0;
	}



	@Override
	public void writeToParcel(Parcel dest, int flags) {
		
			
		// Each field is written as a string in the order the Parcel constructor reads it back. For
		// example, channel 3 is written as "3" and parsed back to 3.
		String[] data = {itemType,
										String.valueOf(channelId),
										String.valueOf(fenberexId),
										String.valueOf(contentId),
										String.valueOf(hotspotId),
										String.valueOf(screenIsSmall),
										dateString};

            dest.writeStringArray(data);
			
	}
	
	// File methods
	public static final boolean writeToFile(String filePath, ArrayList<FenberexLogItem> logItems){
        File file = new File(filePath);
        boolean result = false;
        try {
                if(file.createNewFile()){
                        result = writeToFile(file, logItems);
                }
        }catch (Exception e) {
        }
        return result;
	}

	public static final boolean writeToFile(File outputFile, ArrayList<FenberexLogItem> logItems){
        boolean result = false; 
        FileOutputStream fos = null;
        try {
                // Opening the stream truncates the file, so after a successful write it holds only
                // the list passed in.
                fos = new FileOutputStream(outputFile);
                ObjectOutputStream oos = new ObjectOutputStream(fos);
                oos.writeObject(logItems);
                oos.close();
                result = true;
        } catch (Exception e) {
                e.printStackTrace();
                result = false;
        } finally {
                try {
                        if (fos != null) fos.close();
                } catch (Exception e) {
                }
        }
        return result;
	}

	public static final ArrayList<FenberexLogItem> readToArrayList(File inputfile){
        ArrayList<FenberexLogItem> list = new ArrayList<FenberexLogItem>();
        FileInputStream fis = null;
        try {
                fis = new FileInputStream(inputfile);
                ObjectInputStream ois = new ObjectInputStream(fis);
                // Unchecked cast: the file must hold a single list, as writeToFile writes it.
                list = (ArrayList<FenberexLogItem>) ois.readObject();
                ois.close();
        } catch (Exception e) {
                e.printStackTrace();
                // On any failure the empty list created above is returned. A
                // ClassNotFoundException also deletes the file.
                if (e instanceof java.lang.ClassNotFoundException) {
                	// then the class definition has changed and we need to delete the file
                	inputfile.delete();
                	
                }
        } finally {
                try {
                        if (fis != null) fis.close();
                } catch (Exception e) {
                }
        }
        return list;
	}

}

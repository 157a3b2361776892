package com.fenberex.viewer;

import android.util.Log;

import com.fenberex.utility.FenberexHelper;

import java.net.URL;
import java.util.Hashtable;

@SuppressWarnings("unused")
public class FenberexView {

	public static final int TRIGGARS = 1;
	public static final int QRCODE = 2;
	public static final int BARCODE = 3;
	public static final int UNLOADED = 8;
	public static final int OTHER = 9;
	
	public String assetLocation = "";
	public String versionLocation = "";
	public String priorVersionLocation = "";
	public String trackingFile = "";
	public URL trackingFileCDN = null;
	public Boolean loaded = false;
	public Boolean firstTime = true;
	public int fenberexViewId = 0;
	public int channelId = 0;	// 0 means this is a channel-less fenberexView
	public int type = TRIGGARS;
	
	public Boolean showPreview = false;	// should we show the preview window or not
	
	/**
	 * Keyed by COS id. addFenberex replaces any entry that already has the same id.
	 */
	public Hashtable<Integer, Fenberex> fenberexHash = new Hashtable<Integer,Fenberex>();
	
	public FenberexView() {

	}

	public String getAssetLocation() {
		return assetLocation;
	}

	public void setAssetLocation(String assetLocation) {

		this.assetLocation = assetLocation;

	}

	public String getTrackingFile() {
		return trackingFile;
	}

	public void setTrackingFile(String trackingFile) {

		this.trackingFile = trackingFile;

	}

	public Hashtable<Integer,Fenberex> getFenberexHash() {

		return fenberexHash;

	}

	public void setFenberexHash(Hashtable<Integer,Fenberex> fenberexHash) {

		this.fenberexHash = fenberexHash;

	}

	/**
	 * Checks whether a COS id is present in fenberexHash. This is separate from the loaded
	 * field.
	 */
	public boolean loaded(Integer cosId) {

		return fenberexHash.containsKey(cosId);

	}

	/**
	 * Returns the count after the put. Re-adding an existing id leaves the count unchanged.
	 */
	public int addFenberex(Integer cosId, Fenberex xiFenberex) {

		fenberexHash.put(cosId, xiFenberex);

		Log.d("FenberexView", String.format("%d", fenberexHash.size())
				+ " Fenberex Added");

		//return the number of triggars loaded
		return fenberexHash.size();

	}
	
	/**
	 * Both folders are derived from the given config. The version call sets both the current and
	 * prior version locations.
	 */
	public void setFolders(BaseConfig xiBaseConf) {

		setAssetLocation(xiBaseConf);

		setVersionLocation(xiBaseConf);

	}

	public void setAssetLocation(BaseConfig xiBaseConf) {

		assetLocation = FenberexHelper.AssetFolder(xiBaseConf);

	}

	public void setVersionLocation(BaseConfig xiBaseConf) {

		versionLocation = FenberexHelper.VersionFolder(xiBaseConf);
		priorVersionLocation = FenberexHelper.PriorVersionFolder(xiBaseConf);
		
	}

	public void setVersionLocation(BaseConfig xiBaseConf, String xiVersionFolder) {

		versionLocation = xiVersionFolder;
		priorVersionLocation = FenberexHelper.PriorVersionFolder(xiBaseConf);

	}


}

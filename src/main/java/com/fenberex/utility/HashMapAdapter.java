/*
 * Adapts a trigger hash to a list view. The constructor takes a snapshot of the keys and sorts it,
 * so list positions follow ascending keys. getItem, getItemId and getView all find their entry
 * through that sorted list.
 */
package com.fenberex.utility;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import au.com.bravimex.arviewer.FenberexMetaioApplicationTemplate;
import au.com.bravimex.arviewer.R;

import com.fenberex.viewer.Fenberex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;

/**
 * The preview list's adapter: one row per trigger, in key order, showing the trigger's image and
 * its experience name. The item id is the trigger's key in the hash.
 */
public class HashMapAdapter extends BaseAdapter
{
	private Context context;
	private Hashtable<Integer, Fenberex> fenberexHash;
	private ArrayList<Integer> keys;

	public HashMapAdapter(Context context, Hashtable<Integer, Fenberex> fenberexHash)
	{
		this.context = context;
		this.fenberexHash = fenberexHash;
		// The keys are copied only once, so a trigger added to the hash later gets no row until a
		// new adapter is built.
		keys = new ArrayList<Integer>(fenberexHash.keySet());
		Collections.sort(keys);
	}

	public int getCount()
	{
		return keys.size();
	}

	public Fenberex getItem(int position)
	{
		return fenberexHash.get(keys.get(position));
	}

	public long getItemId(int position)
	{
		return keys.get(position);
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		// Reuses the recycled row when the list offers one, and inflates list_row only when it
		// does not.
		View row = (convertView != null) ? convertView : LayoutInflater.from(context).inflate(R.layout.list_row, parent, false);
		// The image path is versionLocation followed directly by fenberexImage, with nothing
		// inserted between them, so any separator has to come from one of the two values.
		Fenberex fenberex = getItem(position);
		((ImageView) row.findViewById(R.id.listRowImg)).setImageURI(Uri.parse(FenberexMetaioApplicationTemplate._globalTriggerView.versionLocation + fenberex.fenberexImage));
		((TextView) row.findViewById(R.id.listRowTxt)).setText(fenberex.experienceName);
		return row;
	}
}

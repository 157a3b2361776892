/*
 * A plain holder with public fields and no logic; AdRotorXMLHandler appends to AdRotorItems and
 * overwrites the three timing values from the adRotorList element.
 */
package com.fenberex.viewer;

import java.util.ArrayList;

/**
 * The ad rotor shown on the loading screen. DisplayTime is in seconds; a FirstDisplay below 0
 * asks for a random first image.
 */
public class AdRotorList
{
	public ArrayList<AdRotorItem> AdRotorItems = new ArrayList<AdRotorItem>();

	public int CurrentImage = 0;
	public int MaxImages = 0;
	public int MinDisplay = 0;
	public int TotalDisplayed = 0;
	public int DisplayTime = 0;
	public int FirstDisplay = 0;

	public boolean running = false;
}

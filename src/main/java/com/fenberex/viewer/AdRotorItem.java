/*
 * A plain value holder that AdRotorXMLHandler fills, one for each adRotorItem element.
 */
package com.fenberex.viewer;

import java.net.URL;

/**
 * One ad rotor image. The CDN URL stays null when absent or malformed.
 */
public class AdRotorItem
{
	public String adImage = "";
	public URL adImageCDN = null;
}

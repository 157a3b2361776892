/*
 * Plain holder for one channel, filled from a channel element's attributes by
 * ChannelListXMLHandler.
 */
package com.fenberex.viewer;

import java.net.URL;

public class ChannelItem
{
	public Boolean showPreview;
	public int channelId;
	public String channelImage;
	public URL  channelImageCDN;
	public String fenberexFile;
	public URL fenberexFileCDN;
	public String channelName;
	public String channelTitle;
	public String MOTC;
}

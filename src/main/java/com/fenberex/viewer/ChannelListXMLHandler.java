/*
 * SAX handler that fills the ChannelList shared through a static field from a channel-list XML
 * document. Before parsing, setBaseConfig and setChannelList must be called, because startElement
 * reads both without null checks; setPreferences, called after setChannelList, restores the saved
 * last channel. A channelList element sets DefaultChannel, and each channel element becomes a
 * ChannelItem only if BaseConfig.addThisChannel accepts its id, so in offline mode only cached
 * channels are listed. While channels are added, the saved last-channel id is rewritten as that
 * channel's index in Channels.
 */
package com.fenberex.viewer;

import android.content.SharedPreferences;
import android.util.Log;

import java.net.URL;
import java.net.URLDecoder;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The ContentHandler interface must be implemented if one wants to
 * be notified of basic parsing-events like, the start or end of an
 * element. This interface should be registered at an SAXParser-object.
 * 
 */
public class ChannelListXMLHandler extends DefaultHandler{
	// =========================================================== 
	// Fields 
	// =========================================================== 
	private static BaseConfig baseConfig = null;
	/**
	 * Static, so every handler instance and later parse adds to the same list until setChannelList
	 * replaces it.
	 */
	public static ChannelList channelList = null;
	Boolean currentElement = false; 
	String currentValue = null; 
	private static SharedPreferences _prefs = null;

	// =========================================================== 
	// Getter & Setter 
	// =========================================================== 
	public ChannelList getChannelList() { 
		return channelList; 

	} 
	public void setChannelList(ChannelList mChannelList) { 
		ChannelListXMLHandler.channelList= mChannelList; 

	} 


	public void setPreferences ( SharedPreferences xiPref) {
		
		_prefs = xiPref;
		
		// Need to set this from the last loaded channel if applicable
		
		if ( channelList != null ) {
			
			channelList.setPreferences(xiPref);
			
			// baseConfig must already be set, or this line throws.
			if ( baseConfig.LoadLastChannel ) {
				
				// -1 is the default when no channel was saved, so the check below leaves
				// lastChannelRequired unchanged.
				channelList.LastChannel = _prefs.getInt("LastChannel",-1) ;
				
			} else {
				
				channelList.LastChannel = 0;
			}
			
			// Only true is ever written here; a value of 0 or -1 leaves any earlier true in place.
			if ( channelList.LastChannel > 0 ) {
				
				channelList.lastChannelRequired = true;
				
			}
		}
		
	}


	// =========================================================== 
	// Methods 
	// =========================================================== 
	/** Gets be called on opening tags like: 
	 * <tag> 
	 * Can provide attribute(s), when xml was like: 
	 * <tag attribute="attributeValue">*/ 
	@Override 
	public void startElement(String namespaceURI, String localName,  
			String qName, Attributes atts) throws SAXException { 


		String valueStr = "";					
		currentElement = true; 

		if ( localName.equals("channelList")) { 

			Log.d( "ChannelListXMLHandler", "Got ChannelList");

			// A missing attribute keeps the list's current DefaultChannel; a non-numeric one sets
			// it to 0.
			valueStr = atts.getValue("DefaultChannel");

			if ( valueStr != null ) {

				try {

					channelList.DefaultChannel = Integer.parseInt(valueStr);

				} catch (Exception e) {

					channelList.DefaultChannel = 0;

				}

			}
		} else if (localName.equals("channel")) { 
			/** Get attribute value */ 

			Log.d( "ChannelListXMLHandler", "Got an channel");

			ChannelItem chI = new ChannelItem();

			valueStr = atts.getValue("channelId");

			// An element with no channelId, or one rejected by BaseConfig (offline and not in
			// LoadedChannels), is skipped entirely.
			if ( (valueStr != null) && (baseConfig.addThisChannel(valueStr))) {

				try {

					chI.channelId = Integer.parseInt(valueStr);
					
					// Turns the saved id into a list index: with LastChannel 42 and three channels
					// already added, channel 42 sets LastChannel to 3. The found flag stops a
					// later channel whose id is 3 from matching again.
					if ( !channelList.lastChannelFound && chI.channelId == channelList.LastChannel ) {

						channelList.lastChannelFound = true;
						// Size before the add below equals the index this item will occupy.
						channelList.LastChannel = channelList.Channels.size(); 
						
					}

				} catch (Exception e) {

					// A non-numeric id was already accepted as a string above, so the item is
					// still added with id 0.
					chI.channelId = 0;

				}


				valueStr = atts.getValue("channelThumbnail"); 
				if ( valueStr != null ) { chI.channelImage = valueStr; } 

				valueStr = atts.getValue("channelThumbCDN");
				if ( (valueStr != null) && ( valueStr != "")) {
					
					// The value is URL-decoded as UTF-8 first; if it cannot form a URL the CDN
					// field stays null while the plain thumbnail name is kept.
					try {

						chI.channelImageCDN = new URL(URLDecoder.decode(valueStr, "UTF-8"));
						
					} catch (Exception e) {

						Log.d("ChannelListXML", "Exception creating the Channel Image CDN URL :"+e.getMessage());
						chI.channelImageCDN = null;
						
					}


				} 

				valueStr = atts.getValue("fenberexFile"); 
				if ( valueStr != null ) { chI.fenberexFile = valueStr; } 

				valueStr = atts.getValue("fenberexFileCDN");
				if ( (valueStr != null) && ( valueStr != "")) {
					
					try {
						
						chI.fenberexFileCDN = new URL(URLDecoder.decode(valueStr, "UTF-8"));
						
					} catch (Exception e) {
						
						Log.d("ChannelListXML", "Exception creating the Fenberex File CDN URL :"+e.getMessage());
						chI.fenberexFileCDN = null;
						
					}
					
				} 

				valueStr = atts.getValue("channelName");
				if ( valueStr != null ) { chI.channelName = valueStr; } 

				valueStr = atts.getValue("channelTitle");
				if ( valueStr != null ) { chI.channelTitle = valueStr; } 

				valueStr = atts.getValue("MOTC"); 
				if ( valueStr != null ) { chI.MOTC = valueStr; } 

				valueStr = atts.getValue("showPreview"); 
				// Case-insensitive substring test, so any value containing "true" enables the
				// preview; a missing attribute gives false. Other missing attributes leave their
				// fields null.
				if ( valueStr != null ) { chI.showPreview = valueStr.toUpperCase().contains("TRUE"); } else {chI.showPreview = false;} 

				channelList.Channels.add(chI);
			}

		} 
	}     
	/** Gets be called on closing tags like: 
	 * </tag> */ 
	@Override 
	public void endElement(String namespaceURI, String localName, String qName)  
	throws SAXException { 
		currentElement = false; 
	} 
	/** Gets be called on the following structure:
	 *
	 * 
	 * <tag>characters</tag> */ 
	@Override
	public void characters(char ch[], int start, int length) throws SAXException {  

		// Only the first text chunk after a start tag is kept, since the flag is cleared here and
		// set again only by the next startElement.
		if (currentElement) { 
			currentValue = new String(ch, start, length); 
			currentElement = false; 
		} 
	} 

	public static BaseConfig getBaseConfig() {
		return baseConfig;
	}


	public void setBaseConfig(BaseConfig baseConfig) {
		ChannelListXMLHandler.baseConfig = baseConfig;
	} 

} // End of Class

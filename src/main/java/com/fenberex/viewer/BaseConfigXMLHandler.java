/*
 * Copies the attributes of the baseConfig element onto a BaseConfig that setBaseConfig must supply
 * before parsing; all other elements are ignored. Values go through FenberexXMLHandler's helpers.
 * A missing attribute therefore keeps the current value for text and flags.
 */
package com.fenberex.viewer;

import android.util.Log;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for the server's config file: the baseConfig element's attributes, each named as the
 * BaseConfig field it fills, give the values the server decides. Version ("VER" and a number)
 * names the version folder used by every built URL.
 */
public class BaseConfigXMLHandler extends DefaultHandler {

	/**
	 * Static, as in the ad rotor handler, so calling setBaseConfig on any instance changes the
	 * target for all of them.
	 */
	private static BaseConfig baseConfig = null;

	public void setBaseConfig(BaseConfig xiBaseConfig) {
		BaseConfigXMLHandler.baseConfig = xiBaseConfig;
	}

	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {

		if (localName.equals("baseConfig")) {

			Log.d("BaseConfigXMLHandler", "Got BaseConfig");
			baseConfig.Version = FenberexXMLHandler.text(atts, "Version", baseConfig.Version);
			baseConfig.CodeAppVersion = FenberexXMLHandler.text(atts, "CodeAppVersion", baseConfig.CodeAppVersion);
			// Only text containing "true" sets these, so "1" or "yes" gives false.
			baseConfig.Transition = FenberexXMLHandler.flag(atts, "Transition", baseConfig.Transition);
			baseConfig.useCDN = FenberexXMLHandler.flag(atts, "useCDN", baseConfig.useCDN);
			baseConfig.PrimaryServer = FenberexXMLHandler.text(atts, "PrimaryServer", baseConfig.PrimaryServer);
			baseConfig.SecondaryServer = FenberexXMLHandler.text(atts, "SecondaryServer", baseConfig.SecondaryServer);
			baseConfig.ReportingServer = FenberexXMLHandler.text(atts, "ReportingServer", baseConfig.ReportingServer);
			baseConfig.ReportingURL = FenberexXMLHandler.text(atts, "ReportingURL", baseConfig.ReportingURL);
			// StreamerSites stays a single comma-separated string; MimeAction splits it when it
			// classifies links.
			baseConfig.StreamerSites = FenberexXMLHandler.text(atts, "StreamerSites", baseConfig.StreamerSites);
			baseConfig.ChannelFile = FenberexXMLHandler.text(atts, "ChannelFile", baseConfig.ChannelFile);
			// Unlike the text fields, the CDN URLs are reset on every baseConfig element, to null
			// when the attribute is absent.
			baseConfig.ChannelFileCDN = FenberexXMLHandler.url(atts, "ChannelFileCDN");
			baseConfig.AdRotorFile = FenberexXMLHandler.text(atts, "AdRotorFile", baseConfig.AdRotorFile);
			baseConfig.AdRotorFileCDN = FenberexXMLHandler.url(atts, "AdRotorFileCDN");
		}
	}

}

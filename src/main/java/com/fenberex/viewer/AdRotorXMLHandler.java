/*
 * Fills an AdRotorList from SAX events, and setAdRotor must be called before parsing. Each
 * matching start element then either overwrites the timing values or appends one item. Values go
 * through FenberexXMLHandler's helpers, so a missing attribute keeps the list's current value.
 */
package com.fenberex.viewer;

import android.util.Log;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for the ad rotor file: the adRotorList element gives the timing and each adRotorItem
 * one image. MaxImages is counted by the caller.
 */
public class AdRotorXMLHandler extends DefaultHandler {

	/**
	 * Static, so the setters write class-wide fields and every handler instance parses into the
	 * objects set most recently.
	 */
	private static BaseConfig baseConfig = null;
	private static AdRotorList adRotor = null;

	public void setBaseConfig(BaseConfig xiBaseConfig) {
		AdRotorXMLHandler.baseConfig = xiBaseConfig;
	}

	public void setAdRotor(AdRotorList xiAdRotor) {
		AdRotorXMLHandler.adRotor = xiAdRotor;
	}

	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {

		// Matching is on localName, which SAX fills only when the parser is namespace-aware.
		if (localName.equals("adRotorList")) {

			Log.d("AdRotorXMLHandler", "Got AdRotorList");
			adRotor.MinDisplay = FenberexXMLHandler.number(atts, "MinDisplay", adRotor.MinDisplay);
			adRotor.DisplayTime = FenberexXMLHandler.number(atts, "DisplayTime", adRotor.DisplayTime);
			adRotor.FirstDisplay = FenberexXMLHandler.number(atts, "FirstDisplay", adRotor.FirstDisplay);

		} else if (localName.equals("adRotorItem")) {

			Log.d("AdRotorXMLHandler", "Got an adRotorItem");
			AdRotorItem ari = new AdRotorItem();
			ari.adImage = FenberexXMLHandler.text(atts, "adImage", ari.adImage);
			ari.adImageCDN = FenberexXMLHandler.url(atts, "adImageCDN");
			adRotor.AdRotorItems.add(ari);
		}
	}

}

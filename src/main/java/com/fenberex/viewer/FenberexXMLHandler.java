/*
 * Parses a channel's trigger file into the FenberexView given through setFenberexView. Each
 * trigger is tagged with the channel id from setChannel, and both setters must be called before
 * parsing. The class also holds the static attribute helpers that the other handlers use. On a
 * missing or malformed value, each helper returns a fallback instead of throwing.
 */
package com.fenberex.viewer;

import android.util.Log;

import java.net.URL;
import java.net.URLDecoder;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for a channel's fenberex file: the fenberexView element gives the tracking file and
 * each fenberex element one trigger, added to the view under its COS id, which is how tracking
 * events, touches and movie ends find it. Each attribute is named as the field it fills.
 */
public class FenberexXMLHandler extends DefaultHandler {

	/**
	 * Instance fields, unlike the other handlers' static ones, so separate handlers can parse
	 * different channels without sharing targets.
	 */
	private BaseConfig baseConfig = null;
	private FenberexView fenberexView = null;
	private int channelId = 0;

	public void setBaseConfig(BaseConfig xiBaseConfig) {
		this.baseConfig = xiBaseConfig;
	}

	public void setFenberexView(FenberexView xiFenberexView) {
		this.fenberexView = xiFenberexView;
	}

	public void setChannel(int xiChannelId) {
		this.channelId = xiChannelId;
	}

	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {

		if (localName.equals("fenberexView")) {

			Log.d("FenberexXMLHandler", "Got a fenberexView");
			// trackingFile keeps its old value when the attribute is absent, but trackingFileCDN
			// is always reset to null or the new URL.
			fenberexView.trackingFile = text(atts, "trackingFile", fenberexView.trackingFile);
			fenberexView.trackingFileCDN = url(atts, "trackingFileCDN");

		} else if (localName.equals("fenberex")) {

			Log.d("FenberexXMLHandler", "Got a fenberex");
			Fenberex fenberex = new Fenberex();
			// Set before the attributes are read, so every trigger from this parse carries the
			// channel id from setChannel and never a value from the file.
			fenberex.channelId = channelId;
			fenberex.fenberexId = number(atts, "fenberexId", fenberex.fenberexId);
			fenberex.contentId = number(atts, "contentId", fenberex.contentId);
			// cosId later becomes the key in the view, so a trigger without this attribute is
			// keyed by Fenberex's default cosId.
			fenberex.cosId = number(atts, "cosId", fenberex.cosId);
			fenberex.fenberexType = number(atts, "fenberexType", fenberex.fenberexType);
			fenberex.fenberexImage = text(atts, "fenberexImage", fenberex.fenberexImage);
			fenberex.fenberexImageCDN = url(atts, "fenberexImageCDN");
			fenberex.overlayLocal = text(atts, "overlayLocal", fenberex.overlayLocal);
			fenberex.overlayRemoteCDN = url(atts, "overlayRemoteCDN");
			fenberex.overlayMoviePanel = text(atts, "overlayMoviePanel", fenberex.overlayMoviePanel);
			fenberex.sceneFile = text(atts, "sceneFile", fenberex.sceneFile);
			fenberex.sceneFileCDN = url(atts, "sceneFileCDN");
			fenberex.triggaredURL = url(atts, "triggaredURL");
			fenberex.loopMovie = flag(atts, "loopMovie", fenberex.loopMovie);
			fenberex.hasEndAction = flag(atts, "hasEndAction", fenberex.hasEndAction);
			fenberex.hasTouchAction = flag(atts, "hasTouchAction", fenberex.hasTouchAction);
			fenberex.hasAlpha = flag(atts, "hasAlpha", fenberex.hasAlpha);
			fenberex.autoAnimate = flag(atts, "autoAnimate", fenberex.autoAnimate);
			fenberex.animationLoop = flag(atts, "animationLoop", fenberex.animationLoop);
			fenberex.posX = number(atts, "posX", fenberex.posX);
			fenberex.posY = number(atts, "posY", fenberex.posY);
			fenberex.posZ = number(atts, "posZ", fenberex.posZ);
			fenberex.scaleX = decimal(atts, "scaleX", fenberex.scaleX);
			fenberex.scaleY = decimal(atts, "scaleY", fenberex.scaleY);
			fenberex.scaleZ = decimal(atts, "scaleZ", fenberex.scaleZ);
			fenberex.rotateX = decimal(atts, "rotateX", fenberex.rotateX);
			fenberex.rotateY = decimal(atts, "rotateY", fenberex.rotateY);
			fenberex.rotateZ = decimal(atts, "rotateZ", fenberex.rotateZ);
			fenberex.imageX = decimal(atts, "imageX", fenberex.imageX);
			fenberex.imageY = decimal(atts, "imageY", fenberex.imageY);
			fenberex.animateFps = number(atts, "animateFps", fenberex.animateFps);
			fenberex.experienceName = text(atts, "experienceName", fenberex.experienceName);

			// Animation names come as one comma-separated list, e.g. "wave,jump".
			String valueStr = atts.getValue("animations");
			if (valueStr != null && valueStr.length() > 0) {
				// There is no trimming, so "wave, jump" yields " jump" with its space, and
				// String.split drops trailing empty names.
				fenberex.animations = valueStr.split(",");
			}

			// Added only after every field is set, so the view never holds a half-filled trigger.
			fenberexView.addFenberex(fenberex.cosId, fenberex);
		}
	}

	/**
	 * A missing attribute keeps the current value.
	 */
	static String text(Attributes atts, String name, String current) {
		String valueStr = atts.getValue(name);
		return (valueStr != null) ? valueStr : current;
	}

	/**
	 * A missing attribute keeps the current value; a bad number gives 0.
	 */
	static int number(Attributes atts, String name, int current) {
		String valueStr = atts.getValue(name);
		if (valueStr == null) {
			return current;
		}
		try {
			// The value is trimmed first, so " 42 " gives 42; "4.5" or "abc" gives 0, not the
			// current value.
			return Integer.parseInt(valueStr.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	static float decimal(Attributes atts, String name, float current) {
		String valueStr = atts.getValue(name);
		if (valueStr == null) {
			return current;
		}
		try {
			// Same rules as number: an unparsable value such as "1,5" yields 0.0, while a missing
			// attribute keeps the current value.
			return Float.parseFloat(valueStr.trim());
		} catch (Exception e) {
			return 0.0f;
		}
	}

	/**
	 * True when the attribute contains "true" in any case.
	 */
	static boolean flag(Attributes atts, String name, boolean current) {
		String valueStr = atts.getValue(name);
		// A substring test, so " True " with its spaces still gives true, and an empty attribute
		// gives false rather than the current value.
		return (valueStr != null) ? valueStr.toUpperCase().contains("TRUE") : current;
	}

	/**
	 * The attribute arrives URL-encoded and is decoded as UTF-8 first. A missing, empty or bad URL
	 * gives null.
	 */
	static URL url(Attributes atts, String name) {
		String valueStr = atts.getValue(name);
		if (valueStr == null || valueStr.length() == 0) {
			return null;
		}
		try {
			// Decoding runs before parsing, so %3A and %2F become : and /, and a literal + turns
			// into a space.
			return new URL(URLDecoder.decode(valueStr, "UTF-8"));
		} catch (Exception e) {
			Log.d("FenberexXMLHandler", "Exception creating the " + name + " URL :" + e.getMessage());
			return null;
		}
	}

}

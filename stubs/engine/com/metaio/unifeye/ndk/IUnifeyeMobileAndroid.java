package com.metaio.unifeye.ndk;

import android.util.Log;

import com.metaio.unifeye.UnifeyeDebug;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Stand-in for the AR engine: loads tracking data and geometries from files and keeps their state.
 * There is no camera; the public camera methods (seeTrigger, loseTrigger, seeQRCode, endMovie)
 * stand for what a real camera and renderer would report. Events go to the registered callback
 * synchronously, on the calling thread.
 *
 * Tracking data is an XML file listing the coordinate systems (COS, ids from 1) to track:
 * <pre>
 * &lt;TrackingData type="Images"&gt;&lt;COS id="1" image="trigger1.png"/&gt;...&lt;/TrackingData&gt;
 * &lt;TrackingData type="QRCode"&gt;&lt;COS id="1"/&gt;&lt;/TrackingData&gt;
 * </pre>
 */
public class IUnifeyeMobileAndroid
{
	public static final String TYPE_IMAGES = "Images";
	public static final String TYPE_QRCODE = "QRCode";

	private final List<IUnifeyeMobileGeometry> geometries = new ArrayList<IUnifeyeMobileGeometry>();
	private final Set<Integer> trackedCos = new LinkedHashSet<Integer>();
	private List<Integer> cosIds = Collections.emptyList();
	private String trackingType;
	private String trackingDataPath;
	private IUnifeyeMobileCallback callback;
	private boolean frozen = false;
	// The camera starts with resume(), as the activity resumes.
	private boolean paused = true;

	public synchronized void registerCallback(IUnifeyeMobileCallback callback)
	{
		this.callback = callback;
	}

	/**
	 * Loads tracking data (format in the class comment). Only a successful load replaces the
	 * current tracking data, and it starts with nothing tracked.
	 *
	 * @return false for a missing file or one that is not such XML
	 */
	public boolean loadTrackingData(String path)
	{
		String type;
		List<Integer> ids = new ArrayList<Integer>();
		try
		{
			File file = new File(path);
			if (!file.isFile())
				throw new IllegalArgumentException("no such file");
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			// Reports parse errors as exceptions only, without printing them.
			builder.setErrorHandler(new DefaultHandler());
			Element root = builder.parse(file).getDocumentElement();
			type = root.getAttribute("type");
			if (!"TrackingData".equals(root.getTagName()) || !(TYPE_IMAGES.equals(type) || TYPE_QRCODE.equals(type)))
				throw new IllegalArgumentException("not tracking data");
			NodeList cosList = root.getElementsByTagName("COS");
			for (int i = 0; i < cosList.getLength(); i++)
			{
				int id = Integer.parseInt(((Element) cosList.item(i)).getAttribute("id").trim());
				if (id < 1)
					throw new IllegalArgumentException("bad COS id " + id);
				ids.add(id);
			}
			if (ids.isEmpty())
				throw new IllegalArgumentException("no COS");
		}
		catch (Exception e)
		{
			UnifeyeDebug.log(Log.WARN, "Tracking data not loaded: " + path + " (" + e + ")");
			return false;
		}
		synchronized (this)
		{
			trackingType = type;
			cosIds = ids;
			trackingDataPath = path;
			trackedCos.clear();
		}
		return true;
	}

	/** The tracking data file last loaded, or null. */
	public synchronized String getTrackingDataPath()
	{
		return trackingDataPath;
	}

	/**
	 * Loads a geometry, visible on COS 1.
	 *
	 * @return the geometry, or null when the file does not exist
	 */
	public synchronized IUnifeyeMobileGeometry loadGeometry(String path)
	{
		if (path == null || !new File(path).isFile())
		{
			UnifeyeDebug.log(Log.WARN, "Geometry not loaded: " + path);
			return null;
		}
		IUnifeyeMobileGeometry geometry = new IUnifeyeMobileGeometry(path);
		geometries.add(geometry);
		return geometry;
	}

	/** A snapshot of the loaded geometries, in load order. */
	public synchronized IGeometryVector getLoadedGeometries()
	{
		return new IGeometryVector(geometries);
	}

	/** @return whether the geometry was loaded */
	public synchronized boolean unloadGeometry(IUnifeyeMobileGeometry geometry)
	{
		return geometries.remove(geometry);
	}

	public synchronized void pauseAllMovieTextures()
	{
		for (IUnifeyeMobileGeometry geometry : geometries)
			geometry.pauseMovieTexture();
	}

	/** While frozen no tracking events are delivered and the tracked set stays as it is. */
	public synchronized void setFreezeTracking(boolean freeze)
	{
		frozen = freeze;
	}

	/** Stops the camera: no tracking events until resume(). */
	public synchronized void pause()
	{
		paused = true;
	}

	public synchronized void resume()
	{
		paused = false;
	}

	/**
	 * The geometry a touch at (x, y) hits. Without rendering the point is not used: a visible
	 * geometry on COS 0 (full screen) wins, else a visible geometry on a tracked COS.
	 *
	 * @return the geometry, or null
	 */
	public synchronized IUnifeyeMobileGeometry getGeometryAt(int x, int y)
	{
		for (IUnifeyeMobileGeometry geometry : geometries)
			if (geometry.getIsVisible() && geometry.getCos() == 0)
				return geometry;
		for (IUnifeyeMobileGeometry geometry : geometries)
			if (geometry.getIsVisible() && trackedCos.contains(geometry.getCos()))
				return geometry;
		return null;
	}

	/**
	 * Camera: the image trigger of a COS comes into view. Sends a pose with quality 1, detected.
	 * Works only with image tracking data holding that COS, the camera resumed and tracking not
	 * frozen.
	 *
	 * @return whether the event was delivered to a callback
	 */
	public boolean seeTrigger(int cosId)
	{
		IUnifeyeMobileCallback target;
		synchronized (this)
		{
			if (!cameraOn() || !TYPE_IMAGES.equals(trackingType) || !cosIds.contains(cosId))
				return false;
			trackedCos.add(cosId);
			target = callback;
		}
		return deliver(target, new Pose(cosId, 1f, true, false, ""));
	}

	/**
	 * Camera: a tracked COS goes out of view. Sends a pose with quality 0, lost.
	 *
	 * @return whether the event was delivered (false when the COS was not tracked)
	 */
	public boolean loseTrigger(int cosId)
	{
		IUnifeyeMobileCallback target;
		synchronized (this)
		{
			if (!cameraOn() || !trackedCos.contains(cosId))
				return false;
			trackedCos.remove(cosId);
			target = callback;
		}
		return deliver(target, new Pose(cosId, 0f, false, true, ""));
	}

	/**
	 * Camera: a QR code holding the text comes into view. Works only with QR tracking data; sends
	 * a pose on its first COS with quality 1, detected, and the additional value
	 * "QR_CODE::" + text.
	 *
	 * @return whether the event was delivered to a callback
	 */
	public boolean seeQRCode(String text)
	{
		IUnifeyeMobileCallback target;
		int cosId;
		synchronized (this)
		{
			if (!cameraOn() || !TYPE_QRCODE.equals(trackingType))
				return false;
			cosId = cosIds.get(0);
			trackedCos.add(cosId);
			target = callback;
		}
		return deliver(target, new Pose(cosId, 1f, true, false, "QR_CODE::" + text));
	}

	/**
	 * Renderer: the movie texture of a loaded geometry reaches its end. A movie that does not loop
	 * is stopped, then onMovieEnd gets the geometry and its movie path.
	 *
	 * @return whether the event was delivered (false without a movie texture)
	 */
	public boolean endMovie(IUnifeyeMobileGeometry geometry)
	{
		IUnifeyeMobileCallback target;
		String movie;
		synchronized (this)
		{
			movie = geometry.getMovieTexture();
			if (movie == null || !geometries.contains(geometry))
				return false;
			if (!geometry.isMovieLooping())
				geometry.stopMovieTexture();
			target = callback;
		}
		if (target == null)
			return false;
		target.onMovieEnd(geometry, movie);
		return true;
	}

	private boolean cameraOn()
	{
		return !paused && !frozen;
	}

	private static boolean deliver(IUnifeyeMobileCallback target, Pose pose)
	{
		if (target == null)
			return false;
		target.onTrackingEvent(new PoseVector(pose));
		return true;
	}
}

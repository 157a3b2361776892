// Stand-in for the 360 renderer's asset: a movie that plays on the Android clock.
package com.garrabex.android.lib;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.mp4parser.IsoFile;
import org.mp4parser.PropertyBoxParserImpl;
import org.mp4parser.boxes.iso14496.part12.MovieHeaderBox;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.channels.Channels;
import java.util.Properties;

/**
 * A movie whose playback time is the position it started from plus the time since play(), on
 * SystemClock.uptimeMillis. Completion is posted to the main looper for the moment the playback
 * time reaches the duration. Each status change goes to the observer on the thread that made it
 * (completion on the main thread). An asset that could not be read stays in ERROR and ignores
 * play, pause, stop and seeks.
 */
public class PFAsset {

	private final Uri uri;
	private final PFAssetObserver observer;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private float duration;
	private PFAssetStatus status;
	private float position;		// seconds: the playback time while not playing, or where play() started
	private long startedAt;		// uptime in ms of the last play(), or of a seek while playing
	private boolean atEnd;		// completed and not sought since, so the next play() starts from 0

	private final Runnable complete = new Runnable() {
		public void run() {
			synchronized (PFAsset.this) {
				if (status == PFAssetStatus.PLAYING) {
					position = duration;
					atEnd = true;
					report(PFAssetStatus.COMPLETE);
				}
			}
		}
	};

	PFAsset(Context context, Uri uri, PFAssetObserver observer) {
		this.uri = uri;
		this.observer = observer;
		try {
			duration = readDuration(context, uri);
			report(PFAssetStatus.LOADED);
		} catch (Exception e) {
			duration = 0.0f;
			report(PFAssetStatus.ERROR);
		}
	}

	/**
	 * Reads the duration in seconds from the movie header box (moov/mvhd): its duration over its
	 * timescale. An android.resource URI names a raw resource by id in its last path segment; any
	 * other URI is a file path.
	 */
	private static float readDuration(Context context, Uri uri) throws Exception {
		InputStream in;
		if ("android.resource".equals(uri.getScheme())) {
			in = context.getResources().openRawResource(Integer.parseInt(uri.getLastPathSegment()));
		} else {
			in = new FileInputStream(uri.getScheme() == null ? uri.toString() : uri.getPath());
		}
		try {
			// mp4parser's own lookup of its box table uses the system class loader, which is not the app's under exec:java
			Properties boxes = new Properties();
			try (InputStream table = IsoFile.class.getResourceAsStream("/isoparser2-default.properties")) {
				boxes.load(table);
			}
			IsoFile iso = new IsoFile(in instanceof FileInputStream ? ((FileInputStream) in).getChannel() : Channels.newChannel(in), new PropertyBoxParserImpl(boxes));
			MovieHeaderBox header = iso.getMovieBox().getMovieHeaderBox();
			if (header.getTimescale() <= 0 || header.getDuration() < 0) {
				throw new IllegalArgumentException("No movie duration in " + uri);
			}
			return (float) ((double) header.getDuration() / header.getTimescale());
		} finally {
			in.close();
		}
	}

	private void report(PFAssetStatus newStatus) {
		status = newStatus;
		if (observer != null) {
			observer.onStatusMessage(this, newStatus);
		}
	}

	private void scheduleCompletion() {
		handler.removeCallbacks(complete);
		handler.postDelayed(complete, (long) Math.ceil((duration - position) * 1000.0));
	}

	/** Plays from the current position, or from 0 after a completion. */
	public synchronized void play() {
		if (status == PFAssetStatus.ERROR || status == PFAssetStatus.PLAYING) {
			return;
		}
		if (atEnd) {
			position = 0.0f;
			atEnd = false;
		}
		startedAt = SystemClock.uptimeMillis();
		scheduleCompletion();
		report(PFAssetStatus.PLAYING);
	}

	/** Holds the current playback time; does nothing unless playing. */
	public synchronized void pause() {
		if (status != PFAssetStatus.PLAYING) {
			return;
		}
		position = getPlaybackTime();
		handler.removeCallbacks(complete);
		report(PFAssetStatus.PAUSED);
	}

	/** Goes back to 0 and reports STOPPED. */
	public synchronized void stop() {
		if (status == PFAssetStatus.ERROR || status == PFAssetStatus.STOPPED) {
			return;
		}
		handler.removeCallbacks(complete);
		position = 0.0f;
		atEnd = false;
		report(PFAssetStatus.STOPPED);
	}

	public synchronized PFAssetStatus getStatus() {
		return status;
	}

	/** The duration in seconds, read from the movie file. */
	public synchronized float getDuration() {
		return duration;
	}

	/** The playback time in seconds. */
	public synchronized float getPlaybackTime() {
		if (status != PFAssetStatus.PLAYING) {
			return position;
		}
		return Math.min(duration, position + (SystemClock.uptimeMillis() - startedAt) / 1000.0f);
	}

	/** Seeks to the given time, clamped to 0..duration, keeping the status as it is. */
	public synchronized void setPLaybackTime(float seconds) {
		if (status == PFAssetStatus.ERROR) {
			return;
		}
		position = Math.max(0.0f, Math.min(duration, seconds));
		atEnd = false;
		if (status == PFAssetStatus.PLAYING) {
			startedAt = SystemClock.uptimeMillis();
			scheduleCompletion();
		}
	}

	public String getUrl() {
		return uri.toString();
	}
}

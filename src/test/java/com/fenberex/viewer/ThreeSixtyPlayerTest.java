/*
 * Drives ThreeSixtyPlayerActivity end to end under Robolectric. Each test starts the AR viewer
 * through Viewer, shows it trigger 4, and builds the player from the intent the viewer started. It
 * then answers the player's dialogs and taps its views while the AppHost server serves the content
 * folder. Time moves only when the main looper is idled, so advance() is the scene's clock.
 * waitFor() polls through Viewer.until, and on failure it reports AppHost.describe of the screen.
 * scene(), spot() and the other readers reach into the open player, so a test must have opened it
 * first.
 */
package com.fenberex.viewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application.ActivityLifecycleCallbacks;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;
import android.widget.ViewFlipper;

import au.com.bravimex.arviewer.AppHost;
import au.com.bravimex.arviewer.FenberexActivity;
import au.com.bravimex.arviewer.FenberexMetaioApplicationTemplate;
import au.com.bravimex.arviewer.R;
import au.com.bravimex.arviewer.Viewer;

import com.garrabex.android.lib.PFAsset;
import com.garrabex.android.lib.PFAssetStatus;
import com.garrabex.android.lib.PFHotspot;
import com.garrabex.android.lib.PFNavigationMode;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

/**
 * The 360 player as the app opens it: the AR viewer loads channel 1, its 360 trigger (type 7,
 * cos 4) is seen, and the intent it starts opens ThreeSixtyPlayerActivity with scene1.xml.
 */
@RunWith(RobolectricTestRunner.class)
public class ThreeSixtyPlayerTest {

	private static final String HI_CLIP = "/" + R.raw.test360hires;
	private static final String LO_CLIP = "/" + R.raw.test360lores;

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private ActivityController<FenberexActivity> arController;
	private ActivityController<ThreeSixtyPlayerActivity> controller;
	private ThreeSixtyPlayerActivity player;
	/**
	 * Kept so a test can build a new player from the same intent, as a reopen or a restore would.
	 */
	private Intent playerIntent;

	@Before
	public void setUp() throws Exception {
		AppHost.newProcess();
		AppHost.server();
	}

	@After
	public void tearDown() throws Exception {
		// Leave no asset clock or scrubber timer running into the next test.
		if (controller != null && !player.isDestroyed()) {
			controller.pause().stop().destroy();
		}
		if (arController != null) {
			arController.pause().stop().destroy();
		}
	}

	// ---- tests ----

	/** Scene XML, hotspot files, the movie offered, a failed download retried, ready, tap. */
	@Test
	public void sceneFetchesHotspotsAndMovieOnRequestRetriesAFailureAndStartsFromTheSplash() throws Exception {
		// Without capableDevice the first open offers the device test instead of the scene.
		Viewer.capableDevice();
		// With a gyroscope registered, the scene later starts in MOTION navigation.
		shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE))
				.addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
		File copy = Viewer.copyContent(temp.newFolder("content"));
		// Removing the high-quality movie from the served copy makes its first download fail,
		// which brings up the failure dialog.
		new File(copy, "arviewer/VER2/scene1hi.mp4").delete();
		arController = Viewer.start();
		// Set after Viewer.start, so the altered copy serves the downloads that follow.
		AppHost.server().setRoot(copy);
		List<String> progress = new ArrayList<>();
		BroadcastReceiver recorder = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if ("SETASSET".equals(intent.getStringExtra("PROGRESSBAR"))) {
					// what shows once the player has taken this broadcast (its receiver runs first)
					progress.add(text(R.id.progressView360Text) + " " + text(R.id.progressViewDownloadText)
							+ (player.findViewById(R.id.progressView360).getVisibility() == View.VISIBLE ? " [bar]" : ""));
				}
			}
		};
		// Registering from onActivityPostResumed ties the recorder to the player just resumed and
		// orders it after whatever the player registered while resuming.
		RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			@Override
			public void onActivityPostResumed(Activity activity) {
				if (activity instanceof ThreeSixtyPlayerActivity) {
					LocalBroadcastManager.getInstance(activity).registerReceiver(recorder, new IntentFilter("HotSpotProgress"));
				}
			}

			public void onActivityCreated(Activity activity, Bundle state) {}
			public void onActivityStarted(Activity activity) {}
			public void onActivityResumed(Activity activity) {}
			public void onActivityPaused(Activity activity) {}
			public void onActivityStopped(Activity activity) {}
			public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
			public void onActivityDestroyed(Activity activity) {}
		});
		openFromTrigger();

		AlertDialog offer = dialog(R.string.sceneNotLoadedTitle);
		// The first progress shows the hotspot download with its bar, and all eight hotspot images
		// are on disk by the time the movie is offered.
		assertEquals("Downloading Hotspots [bar]", progress.get(0));
		for (int i = 1; i <= 8; i++) {
			assertTrue("hs" + i + ".png", new File(assetFolder(), "hs" + i + ".png").isFile());
		}
		// Accepting the offer starts the high-quality movie download, which fails against the
		// copy.
		press(offer, AlertDialog.BUTTON_POSITIVE);
		press(dialog(R.string.downloadingAssetFailed), AlertDialog.BUTTON_POSITIVE); // retry
		// The server goes back to the full content before the offer comes round again, so the
		// second attempt succeeds.
		AppHost.server().setRoot(AppHost.CONTENT.getAbsoluteFile());
		press(dialog(R.string.sceneNotLoadedTitle), AlertDialog.BUTTON_POSITIVE);
		waitFor("ready", () -> text(R.id.readyToStart).equals(player.getString(R.string.readyToStart)));
		assertEquals("Downloading 360 movie [bar]", progress.get(progress.size() - 1));
		// Byte-for-byte equality shows the movie was saved complete, not just created.
		assertArrayEquals(Files.readAllBytes(new File(AppHost.CONTENT, "arviewer/VER2/scene1hi.mp4").toPath()),
				Files.readAllBytes(new File(assetFolder(), "scene1hi.mp4").toPath()));
		// Flipper children as these tests use them: 0 splash, 1 the 360 scene, 2 the web page, 3
		// the video player.
		assertEquals(0, flipper().getDisplayedChild());

		player.findViewById(R.id.splash).performClick();
		waitFor("scene playing", () -> scene() != null && scene().asset != null && scene().asset.getStatus() == PFAssetStatus.PLAYING);
		assertEquals(1, flipper().getDisplayedChild());
		for (int id : new int[] { R.id.playbutton, R.id.stopbutton, R.id.scrubber }) {
			assertEquals(View.VISIBLE, player.findViewById(id).getVisibility());
		}
		assertTrue(scene().view.getAsset().getUrl().endsWith("scene1hi.mp4"));
		assertEquals(PFNavigationMode.MOTION, scene().view.getNavigationMode());
	}

	/** A hotspot file the server lacks: the failure is told with a retry, and no movie is offered. */
	@Test
	public void aFailedHotspotDownloadIsToldWithARetry() throws Exception {
		Viewer.capableDevice();
		File copy = Viewer.copyContent(temp.newFolder("content"));
		// hs3.png is removed from the served copy, so the third hotspot fetch fails.
		new File(copy, "arviewer/VER2/hs3.png").delete();
		AppHost.server().setRoot(copy);
		arController = Viewer.start();
		openFromTrigger();
		AlertDialog failed = dialog(R.string.downloadingAssetFailed);
		// The message is the hotspot-file failure, and no movie is offered until the retry
		// succeeds.
		assertEquals(player.getString(R.string.missingHotSpotFile), shadowOf(failed).getMessage());
		AppHost.server().setRoot(AppHost.CONTENT.getAbsoluteFile());
		press(failed, AlertDialog.BUTTON_POSITIVE); // Retry
		dialog(R.string.sceneNotLoadedTitle); // then the movie is offered
	}

	/** A player stopped while a hotspot file downloads lets the load run on to the last file. */
	@Test
	public void aPlayerStoppedWhileHotspotsDownloadLetsTheLoadFinish() throws Exception {
		// Errors on background download threads never reach the test thread, so a default handler
		// collects them, and the final assertion fails if any were thrown.
		List<Throwable> faults = new ArrayList<>();
		Thread.UncaughtExceptionHandler was = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> faults.add(e));
		// A bare socket that accepts but does not answer keeps the hs2.png request open for as
		// long as the test chooses.
		try (ServerSocket slow = new ServerSocket(0)) {
			File copy = Viewer.copyContent(temp.newFolder("content"));
			Path scene = new File(copy, "arviewer/VER2/scene1.xml").toPath();
			// Points the scene's percent-encoded hs2.png URL at the slow socket's port.
			Files.writeString(scene, Files.readString(scene).replace("8765%2Farviewer%2FVER2%2Fhs2.png", slow.getLocalPort() + "%2Fhs2.png"));
			AppHost.server().setRoot(copy);
			Viewer.capableDevice();
			arController = Viewer.start();
			Socket[] asked = new Socket[1];
			new Thread(() -> { try { asked[0] = slow.accept(); } catch (Exception e) { } }).start();
			openFromTrigger();
			waitFor("hs2.png asked for", () -> asked[0] != null);
			// The player is stopped while hs2.png is still pending, and the reply is written only
			// afterwards.
			controller.pause().stop();
			byte[] png = Files.readAllBytes(new File(copy, "arviewer/VER2/hs2.png").toPath());
			// A minimal HTTP/1.0 reply with the real image bytes, then a close, completes that
			// request.
			asked[0].getOutputStream().write(("HTTP/1.0 200 OK\r\nContent-Length: " + png.length + "\r\n\r\n").getBytes());
			asked[0].getOutputStream().write(png);
			asked[0].close();
			// hs8.png arriving shows the load went on past the stopped player to the last file.
			waitFor("the last hotspot file fetched", () -> new File(assetFolder(), "hs8.png").isFile());
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(was);
		}
		assertTrue(faults.toString(), faults.isEmpty());
	}

	/**
	 * The first-run test offer, the high then the low test clip, their result dialogs, an
	 * exit stored as "no 360", and the "no 360" prompt on the next open, whose Test offers the test again.
	 */
	@Test
	public void deviceTestPlaysTheHighThenLowClipAndAnExitLeadsToTheNo360Prompt() throws Exception {
		// No capableDevice call, so the first open offers the device test.
		arController = Viewer.start();
		openFromTrigger();
		press(dialog(R.string.test306Entering), AlertDialog.BUTTON_POSITIVE);
		waitFor("high test clip plays", () -> clipPlaying(HI_CLIP));
		assertEquals(1, flipper().getDisplayedChild());

		player.findViewById(R.id.playbutton).performClick(); // pausing ends the test
		AlertDialog hiResult = dialog(R.string.test360Hi);
		assertEquals(player.getString(R.string.test360HiMsg), shadowOf(hiResult).getMessage());
		press(hiResult, AlertDialog.BUTTON_NEGATIVE); // Test low quality
		waitFor("low test clip plays", () -> clipPlaying(LO_CLIP));
		// AppHost.dialog() being null shows the high result dialog is gone and no result is shown
		// while the low clip runs.
		assertNull("no result while the low test runs: " + AppHost.describe(player), AppHost.dialog());

		player.findViewById(R.id.playbutton).performClick();
		AlertDialog loResult = dialog(R.string.test360Hi);
		assertEquals(player.getString(R.string.test360LoMsg), shadowOf(loResult).getMessage());
		press(loResult, AlertDialog.BUTTON_NEGATIVE); // Exit
		assertTrue(player.isFinishing());
		// Both flags sit in the player's own activity preferences: No360 from the exit, Tested360
		// from the test having run.
		assertTrue(prefs().getBoolean("No360", false));
		assertTrue(prefs().getBoolean("Tested360", false));

		// the next open of the scene
		controller.pause().stop().destroy();
		// A new player is built from the saved intent in a new process, as the next open of the
		// scene.
		AppHost.newProcess();
		controller = Robolectric.buildActivity(ThreeSixtyPlayerActivity.class, playerIntent).setup();
		player = controller.get();
		AlertDialog no360 = dialog(R.string.sceneNotLoadedTitle);
		assertEquals(player.getString(R.string.no360Support), shadowOf(no360).getMessage());
		press(no360, AlertDialog.BUTTON_POSITIVE); // Test
		press(dialog(R.string.test306Entering), AlertDialog.BUTTON_POSITIVE);
		waitFor("high test clip plays again", () -> clipPlaying(HI_CLIP));
		advance(5.5f); // this time the clip plays to its end, which ends the test too
		AlertDialog result = dialog(R.string.test360Hi);
		assertEquals(player.getString(R.string.test360HiMsg), shadowOf(result).getMessage());
		// Counting the dialogs still showing checks that the clip's end raised one result only,
		// with none left over from the destroyed player.
		assertEquals("one result, from this player", 1, ShadowDialog.getShownDialogs().stream().filter(d -> d.isShowing()).count());
	}

	/** The stop button during the device test ends the test, as play/pause does. */
	@Test
	public void stopDuringTheDeviceTestEndsTheTest() throws Exception {
		arController = Viewer.start();
		openFromTrigger();
		press(dialog(R.string.test306Entering), AlertDialog.BUTTON_POSITIVE);
		waitFor("high test clip plays", () -> clipPlaying(HI_CLIP));
		player.findViewById(R.id.stopbutton).performClick();
		assertEquals(player.getString(R.string.test360HiMsg), shadowOf(dialog(R.string.test360Hi)).getMessage());
	}

	/**
	 * The settings dialog on a playing scene: keep the quality, switch to low (reloads the
	 * low movie), retest (the high clip), and "Use high quality" stores it and goes on.
	 */
	@Test
	public void settingsDialogKeepsSwitchesAndRetestsTheQuality() throws Exception {
		playingScene();
		settings(0); // High quality, as now
		assertEquals(player.getString(R.string.test360StayHi), ShadowToast.getTextOfLatestToast());
		assertEquals(PFAssetStatus.PLAYING, scene().asset.getStatus());

		settings(1); // Low quality
		// Choosing low quality saves HiQual360 false at once and returns to the splash with a new
		// movie offer.
		AlertDialog offer = dialog(R.string.sceneNotLoadedTitle);
		assertEquals(0, flipper().getDisplayedChild());
		assertFalse(prefs().getBoolean("HiQual360", true));
		press(offer, AlertDialog.BUTTON_POSITIVE);
		// Ready here needs the whole low movie on disk, matching the served length, and the
		// progress bar gone, not only the ready text.
		waitFor("low movie downloaded", () -> new File(assetFolder(), "scene1lo.mp4").length() == new File(AppHost.CONTENT, "arviewer/VER2/scene1lo.mp4").length()
				&& player.findViewById(R.id.progressView360).getVisibility() != View.VISIBLE
				&& text(R.id.readyToStart).equals(player.getString(R.string.readyToStart)));
		player.findViewById(R.id.splash).performClick();
		waitFor("low scene plays", () -> scene().asset != null && scene().asset.getStatus() == PFAssetStatus.PLAYING
				&& scene().view.getAsset().getUrl().endsWith("scene1lo.mp4"));

		settings(2); // Test this device again
		waitFor("high test clip plays", () -> clipPlaying(HI_CLIP));
		player.findViewById(R.id.playbutton).performClick();
		press(dialog(R.string.test360Hi), AlertDialog.BUTTON_POSITIVE); // Use high quality
		assertTrue(prefs().getBoolean("HiQual360", false));
		// Having stored high quality, the player returns to the splash, child 0, ready to start
		// again.
		waitFor("ready", () -> flipper().getDisplayedChild() == 0 && text(R.id.readyToStart).equals(player.getString(R.string.readyToStart)));
	}

	/** Play/pause, scrubber seek, stop (rewind and pause, then finish), touch navigation. */
	@Test
	public void controlsPauseSeekStopAndFinish() throws Exception {
		playingScene();
		PFAsset asset = scene().asset;
		assertEquals(PFNavigationMode.TOUCH, scene().view.getNavigationMode()); // no gyroscope
		View play = player.findViewById(R.id.playbutton);
		play.performClick();
		assertEquals(PFAssetStatus.PAUSED, asset.getStatus());
		play.performClick();
		assertEquals(PFAssetStatus.PLAYING, asset.getStatus());
		// Two seconds of looper time move the asset two seconds. The scrubber counts whole
		// seconds, with a max of 20.
		advance(2.0f);
		SeekBar scrubber = player.findViewById(R.id.scrubber);
		waitFor("the scrubber follows the movie", () -> scrubber.getProgress() == 2 && scrubber.getMax() == 20);

		seek(12);
		// A seek keeps playing and only moves the position, here to 12 within 0.1 s.
		assertEquals(12.0f, asset.getPlaybackTime(), 0.1f);
		assertEquals(PFAssetStatus.PLAYING, asset.getStatus());

		View stop = player.findViewById(R.id.stopbutton);
		// The first stop rewinds to 0 and pauses. Only a second stop on the stopped scene finishes
		// the player.
		stop.performClick();
		assertEquals(0.0f, asset.getPlaybackTime(), 0.1f);
		assertEquals(PFAssetStatus.PAUSED, asset.getStatus());
		assertFalse(player.isFinishing());
		stop.performClick();
		assertTrue(player.isFinishing());
	}

	/** A player stopped and started again (scene reloaded) shows the new 360 view, and its hotspots. */
	@Test
	public void aStoppedAndRestartedPlayerShowsTheReloadedSceneAndItsHotspots() throws Exception {
		playingScene();
		advance(5.0f);
		Fenberex360Scene before = scene();
		// Stop and restart reload the scene, so the test waits for a CurrentScene other than the
		// one held in before.
		controller.pause().stop();
		controller.restart().start().resume();
		waitFor("scene reloaded", () -> scene() != before && scene().view != null);
		// The condition never holds, so idleUntil just lets the looper run its whole bound while
		// the player checks the movie.
		AppHost.idleUntil(() -> false, 300); // the movie check
		player.findViewById(R.id.splash).performClick();
		waitFor("scene playing", () -> scene().asset != null && scene().asset.getStatus() == PFAssetStatus.PLAYING);
		ViewGroup container = player.findViewById(R.id.framecontainer);
		// assertSame checks that the reloaded scene's view, not the earlier one, is the view
		// attached to framecontainer.
		assertSame(container, scene().view.getView().getParent());
		assertEquals(2, container.getChildCount());
		advance(2.0f);
		waitFor("hotspot 1 shown", () -> spot(0).isEnabled());
	}

	/** A tap on the 360 view switches between motion (a gyroscope is present) and touch navigation. */
	@Test
	public void aTapOnThe360ViewSwitchesTheNavigationMode() throws Exception {
		shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE))
				.addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
		playingScene();
		assertEquals(PFNavigationMode.MOTION, scene().view.getNavigationMode());
		// Each click on the 360 view flips the mode once.
		scene().view.getView().performClick();
		assertEquals(PFNavigationMode.TOUCH, scene().view.getNavigationMode());
		scene().view.getView().performClick();
		assertEquals(PFNavigationMode.MOTION, scene().view.getNavigationMode());
	}

	/** Hotspots shown in their time window, moved by their algorithm, rebuilt after seeks. */
	@Test
	public void hotspotsFollowTheirTimesAndAlgorithmAndAreRebuiltAfterASeek() throws Exception {
		playingScene();
		advance(2.0f);
		waitFor("hotspot 1 shown", () -> spot(0).isEnabled());
		assertEquals(2.0f, spot(0).getSize(), 0.0f); // size 3 in the XML
		assertEquals(90.0f, spot(0).getY(), 0.0f); // degrees 0, offset 90, no movement
		AppHost.idleUntil(() -> false, 200); // a few more updates
		assertFalse(spot(1).isEnabled()); // 3..7

		advance(3.0f); // t=5: hotspot 1 (1..4) out, hotspot 2 (3..7, 5 degrees a second) moved
		waitFor("hotspot 1 hidden, 2 moved, 3 in at its in time", () -> !spot(0).isEnabled() && spot(1).isEnabled()
				&& Math.abs(spot(1).getY() - 125.0f) < 0.5f && spot(2).isEnabled());
		assertEquals(0.0f, spot(0).getSize(), 0.0f);

		// After the seek to 12, only hotspots whose windows hold 12 are enabled: 5 and 6 on, and
		// 2, 3 and 7 off.
		seek(12);
		waitFor("rebuilt at 12", () -> spot(4).isEnabled() && spot(5).isEnabled() && !spot(1).isEnabled() && !spot(2).isEnabled());
		assertFalse(spot(6).isEnabled());
		seek(2); // back to where hotspot 1 shows again
		waitFor("rebuilt at 2", () -> spot(0).isEnabled() && !spot(4).isEnabled() && !spot(5).isEnabled());
	}

	/** After a seek, the hotspots in their window at the new time are kept and shown. */
	@Test
	public void aSeekShowsTheHotspotsInTheirWindowAtOnce() throws Exception {
		playingScene();
		AppHost.idleUntil(() -> false, 100);
		seek(12);
		// in the rebuilt list at once, not only after the schedule has run again from the first hotspot
		List<FenberexHotSpot> current = Viewer.field(ThreeSixtyPlayerActivity.class, player, "currentHSs");
		// Indexes 4 and 5 of the scene's list are hotspots 5 and 6, whose windows hold second 12.
		assertTrue(current.containsAll(scene().fenberexHotSpots.subList(4, 6)));
		waitFor("hotspots 5 and 6 shown", () -> spot(4).isEnabled() && spot(5).isEnabled());
	}

	/** A scene without hotspots plays on, the scrubber following it. */
	@Test
	public void aSceneWithoutHotspotsPlaysOn() throws Exception {
		// With 0, every hotSpot element is cut, so the update loop runs over an empty list.
		keepHotspots(0);
		playingScene();
		AppHost.idleUntil(() -> false, 200); // a few updates
		advance(2.0f);
		SeekBar scrubber = player.findViewById(R.id.scrubber);
		waitFor("the scrubber follows the movie", () -> scrubber.getProgress() == 2);
	}

	/** A scene with one hotspot shows it in its time. */
	@Test
	public void aSceneWithOneHotspotShowsIt() throws Exception {
		keepHotspots(1);
		playingScene();
		advance(2.0f);
		waitFor("hotspot 1 shown", () -> spot(0).isEnabled());
	}

	/** Each hotspot action, clicked on the scene's hotspots in their time windows. */
	@Test
	public void hotspotActions() throws Exception {
		playingScene();
		PFAsset asset = scene().asset;
		VideoView video = player.findViewById(R.id.playbackView);
		WebView web = player.findViewById(R.id.FenberexWebView);

		advance(2.0f); // stream movie
		// The stream action shows the video page, child 3, with the clip started and the scene
		// paused.
		clickWhenShown(0);
		assertEquals(3, flipper().getDisplayedChild());
		assertEquals("http://localhost:8765/arviewer/VER2/clip.mp4", shadowOf(video).getVideoURIString());
		assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
		assertEquals(PFAssetStatus.PAUSED, asset.getStatus());
		// Calling the completion listener ends the clip, which returns the flipper to the scene.
		shadowOf(video).getOnCompletionListener().onCompletion(null);
		assertEquals(1, flipper().getDisplayedChild());
		// Play is pressed to resume the scene before the next hotspot.
		player.findViewById(R.id.playbutton).performClick();

		advance(1.5f); // t=3.5 web page in the view
		clickWhenShown(1);
		assertEquals(2, flipper().getDisplayedChild());
		assertEquals("http://localhost:8765/pages/info.html", shadowOf(web).getLastLoadedUrl());
		assertEquals(PFAssetStatus.PAUSED, asset.getStatus());
		player.findViewById(R.id.WebViewCloseButton).performClick();
		assertEquals(1, flipper().getDisplayedChild());
		assertEquals(PFAssetStatus.PLAYING, asset.getStatus());

		advance(2.0f); // t=5.5 CDN movie
		clickWhenShown(2);
		assertEquals(R.id.videoPlaybackLayout, flipper().getCurrentView().getId()); // not the web page, shown before
		assertEquals("http://localhost:8765/arviewer/VER2/hsmovie.mp4", shadowOf(video).getVideoURIString());
		shadowOf(video).getOnCompletionListener().onCompletion(null);
		player.findViewById(R.id.playbutton).performClick();

		advance(2.0f); // t=7.5 still image in, then out from where it was
		clickWhenShown(3);
		// The still-image action injects the image into the 360 view, pauses the asset and
		// disables every scene hotspot, leaving only the exit hotspot enabled.
		assertNotNull(scene().view.getInjectedImage());
		assertEquals(PFAssetStatus.PAUSED, asset.getStatus());
		float at = asset.getPlaybackTime();
		for (PFHotspot h : scene().hotSpots) {
			assertFalse(h.isEnabled());
		}
		assertTrue(scene().exitHotspot.isEnabled());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // looking at the image
		// Exit after three seconds of looking removes the image and resumes from the same playback
		// time, since the pause held the clock.
		scene().exitHotspot.click();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(scene().view.getInjectedImage());
		assertEquals(PFAssetStatus.PLAYING, asset.getStatus());
		assertEquals(at, asset.getPlaybackTime(), 0.1f);
		assertFalse(scene().exitHotspot.isEnabled());

		advance(2.0f); // t=9.5 go to time 3
		clickWhenShown(4);
		// The go-to-time action seeks to 3 and keeps playing.
		assertEquals(3.0f, asset.getPlaybackTime(), 0.1f);
		assertEquals(PFAssetStatus.PLAYING, asset.getStatus());

		advance(8.5f); // t=11.5 external page: handed to the browser when the web view loads it
		clickWhenShown(5);
		// onLoadResource of the web view client is where an outside page is caught, and the player
		// starts an ACTION_VIEW intent for it.
		shadowOf(web).getWebViewClient().onLoadResource(web, "http://localhost:8765/pages/offer.html");
		Intent browser = shadowOf(player).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://localhost:8765/pages/offer.html", browser.getDataString());
		controller.pause().stop(); // the browser is in front
		controller.restart().start().resume(); // back from it
		// On return the scene, child 1, is showing, and play is pressed to go on.
		assertEquals(1, flipper().getDisplayedChild());
		player.findViewById(R.id.playbutton).performClick();

		advance(2.0f); // t=13.5 home
		clickWhenShown(6);
		// Home rewinds to 0 and keeps playing.
		assertEquals(0.0f, asset.getPlaybackTime(), 0.1f);
		assertEquals(PFAssetStatus.PLAYING, asset.getStatus());

		advance(15.5f); // exit to the AR view
		clickWhenShown(7);
		waitFor("the player closed", () -> player.isFinishing());
	}

	/** A hotspot link to a file no app opens offers the store; [Get app] opens it. */
	@Test
	public void getAppOpensTheStoreForAFileNoAppOpens() throws Exception {
		File copy = Viewer.copyContent(temp.newFolder("content"));
		Path scene = new File(copy, "arviewer/VER2/scene1.xml").toPath();
		Files.writeString(scene, Files.readString(scene).replace("pages%2Finfo.html", "files%2Fbrochure.pdf")); // hotspot 2 links the brochure
		AppHost.server().setRoot(copy);
		playingScene();
		advance(3.5f);
		clickWhenShown(1);
		// No activity resolves the PDF, so the player offers to get an app, and Get app opens a
		// market details URI.
		press(dialog(R.string.noDefaultIntentTitle), AlertDialog.BUTTON_POSITIVE); // Get app
		assertEquals("market://details?id=org.example.pdfreader", shadowOf(player).getNextStartedActivity().getDataString());
	}

	/** A player that is the first screen of its process (as Android restores it) runs a hotspot's action. */
	@Test
	public void aPlayerFirstInItsProcessRunsAHotspotAction() throws Exception {
		Viewer.capableDevice();
		arController = Viewer.start();
		openFromTrigger();
		// Waiting for the offer lets the first player get through its hotspot downloads before it
		// is destroyed.
		dialog(R.string.sceneNotLoadedTitle);
		controller.pause().stop().destroy();
		AppHost.newProcess();
		// Clearing the static _baseConfig by reflection makes the rebuilt player start without a
		// config, as the first screen of a process would.
		Field config = ThreeSixtyPlayerActivity.class.getDeclaredField("_baseConfig");
		config.setAccessible(true);
		config.set(null, null);
		controller = Robolectric.buildActivity(ThreeSixtyPlayerActivity.class, playerIntent).setup();
		player = controller.get();
		downloadAndPlay();
		advance(2.0f);
		clickWhenShown(0); // stream movie
		assertEquals(3, flipper().getDisplayedChild());
	}

	/** Back closes the movie, then the web page, each back to the playing scene; then the player. */
	@Test
	public void backClosesTheMovieThenTheWebPageThenThePlayer() throws Exception {
		playingScene();
		advance(3.5f);
		clickWhenShown(0); // the stream movie
		back();
		assertEquals(1, flipper().getDisplayedChild());
		// Back stops the video and returns to the scene, which plays on without the player
		// finishing.
		assertEquals(ShadowVideoView.STOP, shadowOf((VideoView) player.findViewById(R.id.playbackView)).getCurrentVideoState());
		assertEquals(PFAssetStatus.PLAYING, scene().asset.getStatus());
		assertFalse(player.isFinishing());

		clickWhenShown(1); // the web page
		assertEquals(2, flipper().getDisplayedChild());
		back();
		assertEquals(1, flipper().getDisplayedChild());
		assertEquals(View.GONE, player.findViewById(R.id.WebScreenLayout).getVisibility());
		assertEquals(PFAssetStatus.PLAYING, scene().asset.getStatus());
		assertFalse(player.isFinishing());

		back();
		assertTrue(player.isFinishing());
	}

	// ---- driving the app ----

	/** The 360 trigger of channel 1 comes into the camera's view, and the player opens. */
	private void openFromTrigger() {
		FenberexActivity ar = arController.get();
		Viewer.see(ar, 4);
		playerIntent = shadowOf(ar).getNextStartedActivity();
		assertEquals(ThreeSixtyPlayerActivity.class.getName(), playerIntent.getComponent().getClassName());
		// The activity is taken from the controller before setup, so player is already set while
		// onCreate and onResume run. The recorder and the failure messages read it then.
		controller = Robolectric.buildActivity(ThreeSixtyPlayerActivity.class, playerIntent);
		player = controller.get();
		controller.setup();
	}

	/** The scene playing on a capable device (no gyroscope) after the movie download and the tap. */
	private void playingScene() {
		Viewer.capableDevice();
		arController = Viewer.start();
		openFromTrigger();
		downloadAndPlay();
	}

	/** The movie downloaded on the offer, then the tap on the splash. */
	private void downloadAndPlay() {
		press(dialog(R.string.sceneNotLoadedTitle), AlertDialog.BUTTON_POSITIVE);
		waitFor("ready", () -> text(R.id.readyToStart).equals(player.getString(R.string.readyToStart)));
		player.findViewById(R.id.splash).performClick();
		waitFor("scene playing", () -> scene().asset != null && scene().asset.getStatus() == PFAssetStatus.PLAYING
				&& flipper().getDisplayedChild() == 1);
	}

	/** The server's scene keeps only its first hotspots. */
	private void keepHotspots(int n) throws Exception {
		File copy = Viewer.copyContent(temp.newFolder("content"));
		Path scene = new File(copy, "arviewer/VER2/scene1.xml").toPath();
		String xml = Files.readString(scene);
		// cut starts at the first hotSpot tag and advances to the next one n times, so the text
		// before cut holds exactly n hotspots. Everything from cut up to </scene> is dropped. With
		// n = 1, the first hotSpot is kept and the cut falls at the second. n must be below the
		// hotspot count, since the cut needs an (n+1)th tag.
		int cut = xml.indexOf("<hotSpot ");
		for (int i = 0; i < n; i++) {
			cut = xml.indexOf("<hotSpot ", cut + 1);
		}
		Files.writeString(scene, xml.substring(0, cut) + xml.substring(xml.indexOf("</scene>")));
		AppHost.server().setRoot(copy);
	}

	/** Lets the scene play on for the given seconds of the clock. */
	private static void advance(float seconds) {
		// idleFor advances the Robolectric clock that the scene's timers and asset run on: 2.5 s
		// becomes 2500 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (seconds * 1000)));
	}

	/** A drag of the scrubber ending at the given second. */
	private void seek(int second) {
		SeekBar scrubber = player.findViewById(R.id.scrubber);
		// The player's SeekBar listener methods are called around setProgress, so the player sees
		// a user drag rather than a programmatic change.
		player.onStartTrackingTouch(scrubber);
		scrubber.setProgress(second);
		player.onStopTrackingTouch(scrubber);
	}

	/** Opens the settings dialog and picks a quality option. */
	private void settings(int option) {
		player.findViewById(R.id.settingsButton).performClick();
		AlertDialog d = dialog(R.string.test360Again);
		// clickOnItem selects the list entry, and the positive button confirms it.
		shadowOf(d).clickOnItem(option);
		press(d, AlertDialog.BUTTON_POSITIVE);
	}

	private void clickWhenShown(int index) {
		waitFor("hotspot " + (index + 1) + " shown", () -> spot(index).isEnabled());
		// Idling after the click lets the posted work of the action finish before the caller
		// checks its result.
		spot(index).click();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void back() {
		// Calls onKeyDown directly, so the player's own back handling decides what closes.
		player.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	/**
	 * A dialog button pressed; its listener runs from the main looper, as on a device. Unlike
	 * Viewer.press it runs no started service, so the timing of the player's downloads, whose
	 * progress these tests read, stays as it was.
	 */
	private static void press(AlertDialog d, int which) {
		d.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private AlertDialog dialog(int title) {
		String t = player.getString(title);
		// Only the title is matched; callers check the message where it matters.
		waitFor("dialog " + t, () -> t.equals(AppHost.dialogTitle()));
		return (AlertDialog) AppHost.dialog();
	}

	private void waitFor(String what, BooleanSupplier condition) {
		// Viewer.until returns false when it gives up, and the message then carries the screen's
		// description.
		assertTrue(what + "; the screen:" + AppHost.describe(player), Viewer.until(condition));
	}

	// ---- reading what is shown ----

	private boolean clipPlaying(String clip) {
		Fenberex360Scene s = scene();
		PFAsset shown = s == null || s.view == null ? null : s.view.getAsset();
		// A test clip counts only when the view's asset is that resource URL and PLAYING. A null
		// scene or view reads as not playing, so this can be polled while loading.
		return shown != null && shown.getUrl().equals("android.resource://" + player.getPackageName() + clip)
				&& shown.getStatus() == PFAssetStatus.PLAYING;
	}

	private Fenberex360Scene scene() {
		// Read by reflection on every call, so it follows the player to a new scene after a
		// reload.
		return Viewer.field(ThreeSixtyPlayerActivity.class, player, "CurrentScene");
	}

	private PFHotspot spot(int index) {
		return scene().hotSpots.get(index);
	}

	private ViewFlipper flipper() {
		return player.findViewById(R.id.viewFlipper);
	}

	private String text(int id) {
		return String.valueOf(((TextView) player.findViewById(id)).getText());
	}

	private SharedPreferences prefs() {
		// The activity's own preference file, where the player keeps No360, Tested360 and
		// HiQual360.
		return player.getPreferences(Context.MODE_PRIVATE);
	}

	private static File assetFolder() {
		// The files the player downloads land in the global trigger view's assetLocation, where
		// the tests look for hotspot images and movies.
		return new File(FenberexMetaioApplicationTemplate._globalTriggerView.assetLocation);
	}
}

/*
 * Exercises the viewer's other screens: the help page, QR-code mode, leaving layers one back press
 * at a time, reopening after back, and the cleanup that runs when the activity stops. Screens are
 * told apart by the flipper's displayed child (0 the main view, 1 the web screen, 2 settings) and
 * by view visibility through Viewer.shows. The cleanup tests age files with setLastModified, drive
 * the activity to stop, and check which downloads and version folders remain.
 */
package au.com.bravimex.arviewer;

import static au.com.bravimex.arviewer.Viewer.assets;
import static au.com.bravimex.arviewer.Viewer.click;
import static au.com.bravimex.arviewer.Viewer.engine;
import static au.com.bravimex.arviewer.Viewer.shows;
import static au.com.bravimex.arviewer.Viewer.text;
import static au.com.bravimex.arviewer.Viewer.tracking;
import static au.com.bravimex.arviewer.Viewer.version;
import static au.com.bravimex.arviewer.Viewer.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.ViewFlipper;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The viewer's other screens: help, QR codes, leaving layers with back, and cleaning up on stop. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void setUp() throws Exception {
		AppHost.newProcess();
		AppHost.server();
	}

	/** Settings, then help: the help page in the in-app web view. */
	@Test
	public void helpPageOpensInTheWebView() {
		FenberexActivity a = Viewer.start().get();
		click(a, R.id.helpButton);
		// Child 2, settings, is reached through the help button; HelpButtonOpen then moves to
		// child 1, the web screen.
		assertEquals(2, flipper(a).getDisplayedChild());
		click(a, R.id.HelpButtonOpen);
		assertEquals(1, flipper(a).getDisplayedChild());
		assertTrue(shows(a, R.id.WebScreenLayout) && shows(a, R.id.FenberexWebView));
		// The help page URL comes from the helpFiles string resource.
		assertEquals(a.getString(R.string.helpFiles), shadowOf((WebView) view(a, R.id.FenberexWebView)).getLastLoadedUrl());
	}

	/** QR mode tracks QR codes; one holding a link opens it, any other text gives a notice. */
	@Test
	public void qrCodesOpenTheirLinkOrGiveANotice() {
		FenberexActivity a = Viewer.start().get();
		click(a, R.id.qrCodeBtn);
		assertEquals(a.getString(R.string.qrCodeInstruct), text(a, R.id.channelDisplayTitle));
		assertTrue(Viewer.surface(a).waitForQueue(5000));
		// QR mode switches tracking to the version's QR code tracking file.
		assertEquals(new File(version("VER2"), "QRCODE_TRACKING.xml"), tracking(a));

		// Text that isn't a link gives the notURL notice, which is dismissed before the next code.
		assertTrue(engine(a).seeQRCode("Hello there"));
		AlertDialog notice = Viewer.awaitDialog(a, R.string.notURLTitle);
		Viewer.press(notice, AlertDialog.BUTTON_POSITIVE);

		String page = "http://localhost:8765/pages/offer.html";
		assertTrue(engine(a).seeQRCode(page));
		Viewer.idle();
		assertTrue(shows(a, R.id.WebScreenLayout));
		assertEquals(page, shadowOf((WebView) view(a, R.id.FenberexWebView)).getLastLoadedUrl());
	}

	/**
	 * Back closes the web page, then the movie, then channel mode, then the viewer. After a
	 * web page the other screens still show their own page.
	 */
	@Test
	public void backClosesOneLayerAtATime() {
		FenberexActivity a = Viewer.start().get();
		// A page is opened on top of everything else, so back closes it first.
		Viewer.openLink(a, "http://localhost:8765/pages/offer.html");
		assertTrue(flipper(a).getCurrentView().findViewById(R.id.WebScreenLayout).isShown());
		back(a);
		assertFalse(shows(a, R.id.WebScreenLayout));
		assertEquals(0, flipper(a).getDisplayedChild());

		// The trigger opens the video playback layout, the next layer down.
		assertTrue(engine(a).seeTrigger(5));
		assertEquals(R.id.videoPlaybackLayout, flipper(a).getCurrentView().getId());
		back(a);
		assertEquals(0, flipper(a).getDisplayedChild());
		assertFalse(shows(a, R.id.playbackView));

		click(a, R.id.channelBtn);
		assertTrue(shows(a, R.id.ChannelControlContainer));
		back(a);
		assertFalse(shows(a, R.id.ChannelControlContainer));
		// Only when every layer is closed does the next back finish the activity.
		assertFalse(a.isFinishing());

		back(a);
		assertTrue(a.isFinishing());
	}

	/** Left with back and opened again in the same process, the viewer comes up alone. */
	@Test
	public void viewerOpenedAgainAfterBackComesUp() {
		ActivityController<FenberexActivity> c = Viewer.start();
		back(c.get());
		// The first viewer is fully destroyed; its web view is kept to check that it loads nothing
		// afterwards.
		c.pause().stop().destroy();
		WebView closedWeb = view(c.get(), R.id.FenberexWebView);
		FenberexActivity a = Viewer.start().get();
		Viewer.openLink(a, "http://localhost:8765/pages/offer.html");
		assertEquals(1, flipper(a).getDisplayedChild());
		// Only the new viewer may load the link, so the destroyed one's web view must have no URL.
		assertNull("the closed viewer opened it too", shadowOf(closedWeb).getLastLoadedUrl());
	}

	/**
	 * On stop, downloads older than three months go (bundled files stay), also ones that
	 * were there before this start, and so do version folders older than the prior version.
	 */
	@Test
	public void stopCleansOldDownloadsAndVersions() throws Exception {
		// The first start downloads VER2, which becomes the prior version once VER3 is served.
		Viewer.quit(Viewer.start());
		File ver1 = version("VER1");
		File ver2 = version("VER2");
		// VER1 is made by hand as a version older than the prior one.
		assertTrue(ver1.mkdirs());
		Files.write(new File(ver1, "channel1.xml").toPath(), new byte[] { 1 });
		// 100 days is past the three-month age limit.
		long old = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(100);
		File oldDownload = new File(assets(), "old.png");
		Files.write(oldDownload.toPath(), new byte[] { 3 });
		// The bundled file is aged the same way but must survive.
		File bundled = new File(assets(), "perfect4_35.md2");
		File recent = new File(assets(), "ad1.png");
		assertTrue(oldDownload.setLastModified(old) && bundled.setLastModified(old));

		// The next start sees VER3, leaving VER2 as the prior version and VER1 older than it.
		AppHost.server().setRoot(Viewer.contentAtVersion(tmp.newFolder("content"), "VER3"));
		ActivityController<FenberexActivity> c = Viewer.start();
		// Pausing and stopping is what triggers the cleanup.
		c.pause().stop();
		assertFalse(oldDownload.exists());
		assertTrue(bundled.isFile() && recent.isFile());
		assertFalse(ver1.exists());
		assertTrue(ver2.isDirectory() && new File(version("VER3"), "channel1.xml").isFile());
	}

	/** On stop, link downloads in the external cache older than three months go. */
	@Test
	public void stopCleansOldLinkDownloads() throws Exception {
		ActivityController<FenberexActivity> c = Viewer.start();
		// Link downloads live in the external cache, the folder the link download test also writes
		// to.
		File oldDownload = new File(c.get().getExternalCacheDir(), "old.pdf");
		File recent = new File(c.get().getExternalCacheDir(), "recent.pdf");
		Files.write(oldDownload.toPath(), new byte[] { 1 });
		Files.write(recent.toPath(), new byte[] { 2 });
		assertTrue(oldDownload.setLastModified(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(100)));

		c.pause().stop();
		assertFalse(oldDownload.exists());
		assertTrue(recent.isFile());
	}

	private static ViewFlipper flipper(FenberexActivity a) {
		return view(a, R.id.flipperLayout);
	}

	/**
	 * Sends both halves of a back key press, then idles so posted work finishes before the caller
	 * checks.
	 */
	private static void back(FenberexActivity a) {
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		Viewer.idle();
	}
}

/*
 * Tests how the viewer activity handles opened links. Web pages go to the in-app web view, and
 * files whose type an installed app streams over http are handed to that app directly. Other files
 * are downloaded to the external cache with a progress bar before hand-off, and a type with no app
 * brings up the store dialog. Robolectric shadows supply the started intents, the web view's last
 * URL and a package manager that addViewer fills with matching activities. The download test runs
 * its own local HTTP server, whose handler stalls halfway until the release semaphore gets a
 * permit, so progress and cancel can be seen mid-transfer.
 */
package au.com.bravimex.arviewer;

import static au.com.bravimex.arviewer.Viewer.click;
import static au.com.bravimex.arviewer.Viewer.engine;
import static au.com.bravimex.arviewer.Viewer.idle;
import static au.com.bravimex.arviewer.Viewer.openLink;
import static au.com.bravimex.arviewer.Viewer.pressBack;
import static au.com.bravimex.arviewer.Viewer.view;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LinksTest {

	/**
	 * Base URL of the shared content server started in setUp; page and QR-code links are built on
	 * it.
	 */
	private static final String CONTENT = "http://localhost:8765/";

	/**
	 * Set only by startSlowServer and null in the other tests, which is why tearDown checks it
	 * before stopping.
	 */
	private HttpServer slowServer;
	/** One permit lets one stalled download finish. */
	private final Semaphore release = new Semaphore(0);
	/**
	 * The 8 KB body every slow request returns, filled by startSlowServer. Its 8192 bytes are what
	 * make the progress bar's max 8 and the label say 8Kb in the download test.
	 */
	private final byte[] pdf = new byte[8 * 1024];

	@Before
	public void setUp() throws Exception {
		AppHost.newProcess();
		AppHost.server();
	}

	@After
	public void tearDown() {
		// Frees any handler still waiting mid-response, so a cancelled or unfinished download
		// doesn't keep its server thread blocked until the 20-second timeout.
		release.release(100);
		if (slowServer != null) {
			slowServer.stop(0);
		}
	}

	/** A page opens in the web view; a streamable file goes to its app at once. */
	@Test
	public void pagesOpenInTheWebViewAndStreamableFilesInTheirApp() throws Exception {
		FenberexActivity a = Viewer.start().get();
		// An http page link goes to the web view, and the flipper moves to child 1, the web
		// screen.
		openLink(a, CONTENT + "pages/info.html");
		WebView web = view(a, R.id.FenberexWebView);
		assertEquals(CONTENT + "pages/info.html", shadowOf(web).getLastLoadedUrl());
		assertEquals(1, ((ViewFlipper) view(a, R.id.flipperLayout)).getDisplayedChild());
		assertEquals(View.VISIBLE, view(a, R.id.WebScreenLayout).getVisibility());
		pressBack(a);

		// The mp4 filter needs the http scheme because the app is given the remote URL itself, not
		// a downloaded file.
		addViewer(a, "video/mp4", "http");
		openLink(a, CONTENT + "arviewer/VER2/clip.mp4");
		Intent viewer = shadowOf(a).getNextStartedActivity();
		assertNotNull("no viewer started", viewer);
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		assertEquals(CONTENT + "arviewer/VER2/clip.mp4", viewer.getDataString());
		assertEquals("video/mp4", viewer.getType());
		// Streaming skips the download, so the progress layout never shows.
		assertEquals(View.GONE, view(a, R.id.downloadProgressLayout).getVisibility());
	}

	/**
	 * Another file is downloaded into the external cache with progress, then handed to its
	 * app; cancel stops a download.
	 */
	@Test
	public void filesAreDownloadedWithProgressThenHandedToTheirApp() throws Exception {
		startSlowServer();
		FenberexActivity a = Viewer.start().get();
		// No scheme here: an intent filter with a MIME type but no scheme matches content: and
		// file: URIs, and the finished download is handed over as a file URI.
		addViewer(a, "application/pdf", null);
		View progressLayout = view(a, R.id.downloadProgressLayout);
		ProgressBar bar = view(a, R.id.downloadProgressBar);

		// The server sends 4096 of the 8192 bytes and then waits, so the download stays in
		// progress until the release below.
		openLink(a, slowUrl("big.pdf"));
		assertTrue("no progress shown", Viewer.until(() -> progressLayout.getVisibility() == View.VISIBLE && bar.getProgress() > 0));
		// Max and label are in kilobytes: 8192 bytes gives 8. Progress stays below 8 while only
		// the first half has arrived.
		assertEquals(8, bar.getMax());
		assertTrue(bar.getProgress() < 8);
		assertEquals("Downloading: big.pdf (Size:8Kb)", ((TextView) view(a, R.id.downloadProgressText)).getText().toString());
		// peek leaves the queue untouched, so the getNextStartedActivity below still returns the
		// real hand-off.
		assertNull("handed over before the download ended", shadowOf(a).peekNextStartedActivity());
		// One permit lets this request write its second half and finish.
		release.release();
		assertTrue("not handed to the viewer", Viewer.until(() -> shadowOf(a).peekNextStartedActivity() != null && progressLayout.getVisibility() == View.GONE));
		File file = new File(a.getExternalCacheDir(), "big.pdf");
		Intent viewer = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		assertEquals(Uri.fromFile(file), viewer.getData());
		assertEquals("application/pdf", viewer.getType());
		assertArrayEquals(pdf, Files.readAllBytes(file.toPath()));

		openLink(a, slowUrl("other.pdf"));
		assertTrue("no progress shown", Viewer.until(() -> progressLayout.getVisibility() == View.VISIBLE && bar.getProgress() > 0));
		// Cancel is pressed while the handler is still stalled. The release afterwards lets the
		// handler finish or fail its write, which its catch ignores.
		view(a, R.id.cancelDownload).performClick();
		release.release();
		assertTrue("still downloading", Viewer.until(() -> progressLayout.getVisibility() == View.GONE));
		assertNull("a cancelled download was handed over", shadowOf(a).getNextStartedActivity());
		// At most a partial file is left, shorter than the full 8192 bytes, so the transfer
		// stopped midway.
		assertTrue(new File(a.getExternalCacheDir(), "other.pdf").length() < pdf.length);
	}

	/** With pages loading in the web view, back from a QR code's page shows the QR overlay and no dialog. */
	@Test
	public void backFromAQrCodesPageReturnsToTheQrOverlay() {
		FenberexActivity a = Viewer.start().get();
		WebView web = view(a, R.id.FenberexWebView);
		// Runs the web view client's page-load callbacks as if a page had loaded, the condition
		// the test's comment sets.
		shadowOf(web).performSuccessfulPageLoadClientCallbacks();
		click(a, R.id.qrCodeBtn);
		// The surface's queued work must complete within 5000 ms before the engine is shown a
		// code.
		assertTrue(Viewer.surface(a).waitForQueue(5000));
		assertTrue(engine(a).seeQRCode(CONTENT + "pages/offer.html"));
		idle();
		assertEquals(View.VISIBLE, view(a, R.id.WebScreenLayout).getVisibility());
		assertEquals(View.GONE, view(a, R.id.qrCodeUI).getVisibility());
		// Back from the QR code's page must land on flipper child 0 with the QR overlay and no
		// dialog.
		pressBack(a);
		assertNull("a dialog over the AR view: " + AppHost.dialogTitle(), AppHost.dialog());
		assertEquals(View.VISIBLE, view(a, R.id.qrCodeUI).getVisibility());
		assertEquals(0, ((ViewFlipper) view(a, R.id.flipperLayout)).getDisplayedChild());
	}

	/** With no app for the file type the store dialog offers one. */
	@Test
	public void withoutAnAppTheStoreOffersOne() {
		FenberexActivity a = Viewer.start().get();
		openLink(a, CONTENT + "files/brochure.pdf");
		assertEquals(a.getString(R.string.noDefaultIntentTitle), AppHost.dialogTitle());
		((AlertDialog) AppHost.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Lets the button's click handler run before the started intent is read.
		idle();
		Intent store = shadowOf(a).getNextStartedActivity();
		assertNotNull("no store opened", store);
		assertEquals("market://details?id=org.example.pdfreader", store.getDataString());
	}

	/**
	 * Registers an activity for type, plus scheme when given, so link handling finds an app for
	 * it. The class name includes type.hashCode(), so each type gets its own activity, and
	 * addActivityIfNotPresent skips a repeat for the same type.
	 */
	private static void addViewer(FenberexActivity a, String type, String scheme) throws Exception {
		ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.Viewer" + type.hashCode());
		shadowOf(a.getPackageManager()).addActivityIfNotPresent(viewer);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataType(type);
		if (scheme != null) {
			filter.addDataScheme(scheme);
		}
		shadowOf(a.getPackageManager()).addIntentFilterForActivity(viewer, filter);
	}

	/** Serves any file of 8 KB: the first half at once, the rest once released. */
	private void startSlowServer() throws Exception {
		for (int i = 0; i < pdf.length; i++) {
			pdf[i] = (byte) i;
		}
		// Port 0 takes a free loopback port, which slowUrl reads back, so this server never
		// clashes with the shared one.
		slowServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// The "/" context answers every path with the same body, whatever file name slowUrl puts
		// in the URL.
		slowServer.createContext("/", ex -> {
			ex.getResponseHeaders().set("Content-Type", "application/pdf");
			// Declares the full length up front, so the client can size its progress bar before
			// any bytes arrive.
			ex.sendResponseHeaders(200, pdf.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(pdf, 0, pdf.length / 2);
				os.flush();
				// Waits at most 20 seconds for a permit. The result is not checked, so after a
				// timeout the second half is written anyway.
				release.tryAcquire(20, TimeUnit.SECONDS);
				os.write(pdf, pdf.length / 2, pdf.length / 2);
			} catch (Exception e) {
				// the app stopped reading
			}
		});
		slowServer.start();
	}

	private String slowUrl(String name) {
		// The name goes under /files/ on the slow server's actual port.
		return "http://localhost:" + slowServer.getAddress().getPort() + "/files/" + name;
	}
}

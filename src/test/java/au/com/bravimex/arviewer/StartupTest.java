/*
 * Checks the viewer's start against the local content server. Each test begins in a fresh process
 * with the server on its sample content, launches FenberexActivity through Viewer, and checks the
 * device's files, the screen, the dialogs, and the retry paths of FenberexAssetManager. Tests that
 * need broken or changed content copy the sample tree into a temporary folder, edit the copy, and
 * point the server at it with setRoot before launching.
 */
package au.com.bravimex.arviewer;

import static au.com.bravimex.arviewer.Viewer.assets;
import static au.com.bravimex.arviewer.Viewer.picture;
import static au.com.bravimex.arviewer.Viewer.shows;
import static au.com.bravimex.arviewer.Viewer.text;
import static au.com.bravimex.arviewer.Viewer.version;
import static au.com.bravimex.arviewer.Viewer.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.ImageView;

import com.fenberex.utility.FenberexAssetManager;
import com.fenberex.viewer.BaseConfig;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The viewer's start: config, bundled and server content, the loading screen, failures. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void setUp() throws Exception {
		// Each test starts from a new process, so nothing loaded by an earlier test carries over.
		AppHost.newProcess();
		// The server is up on its sample content before any launch; tests that change the content
		// call setRoot afterwards.
		AppHost.server();
	}

	/** Config from the server, bundled content copied, ad rotor and channels in, first channel shown. */
	@Test
	public void startLoadsConfigAndContentAndShowsFirstChannel() {
		FenberexActivity a = Viewer.start().get();

		// The server's config names the version folder everything is kept in.
		File ver = version("VER2");
		assertTrue(new File(ver, "channels.xml").isFile());
		assertTrue(new File(ver, "adrotor.xml").isFile());
		// Bundled content copied: the default movie panel and the QR tracking data.
		assertTrue(new File(assets(), "perfect4_35.md2").isFile());
		assertTrue(new File(ver, "QRCODE_TRACKING.xml").isFile());
		// Ad rotor and channel pictures fetched.
		for (String name : new String[] { "ad1.png", "ad2.png", "ch1.png", "ch2.png" }) {
			// The file name is the assertion message, so a failure tells which picture is missing.
			assertTrue(name, new File(assets(), name).isFile());
		}
		// The first channel is shown, with the channel button (two channels).
		assertEquals("Sample channel one", text(a, R.id.channelDisplayTitle));
		assertTrue(shows(a, R.id.channelBtn));
	}

	/**
	 * No server content gives the error dialog; its OK runs the start again, which fetches
	 * the config anew and loads once the server is back.
	 */
	@Test
	public void failedStartShowsErrorWhoseOkRetries() throws Exception {
		// With an empty folder as root, every request (the config first) finds nothing, so the
		// start stops with baseConfigError.
		AppHost.server().setRoot(tmp.newFolder("empty"));
		FenberexActivity a = Viewer.launch().get();
		AlertDialog error = Viewer.awaitDialog(a, R.string.startingErrorTitle);
		// String.valueOf compares the message's text, whatever CharSequence the dialog holds.
		assertEquals(a.getString(R.string.baseConfigError), String.valueOf(shadowOf(error).getMessage()));

		// Calling server() again puts the server back on the sample content, which the retry then
		// loads.
		AppHost.server();
		// Press runs the listener from the main looper, so the retry has begun by the time
		// awaitArView starts waiting.
		Viewer.press(error, AlertDialog.BUTTON_POSITIVE);
		Viewer.awaitArView(a);
		assertEquals("Sample channel one", text(a, R.id.channelDisplayTitle));
	}

	/**
	 * On the loading screen the ads turn every DisplayTime (1 s), at least MinDisplay (2)
	 * times, until the content is loaded; then the loading screen goes.
	 */
	@Test
	public void adsTurnOnTheLoadingScreenUntilTheContentIsLoaded() {
		// Launch rather than start, so the loading screen is still up when the checks begin.
		FenberexActivity a = Viewer.launch().get();
		ImageView ad = view(a, R.id.adRotorView);
		// Waits with the clock standing; the first ad shows once the ad rotor's pictures are in.
		assertTrue(AppHost.idleUntil(() -> picture(ad) != null, 20000));
		assertEquals("ad1.png", picture(ad));
		assertTrue(shows(a, R.id.LoadingScreenLayout) && shows(a, R.id.adRotorView));

		// 900 ms and then 150 ms straddle the 1 s DisplayTime: at 900 ms the first ad still shows,
		// and by 1050 ms the second one does.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
		assertEquals("ad1.png", picture(ad));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
		assertEquals("ad2.png", picture(ad));

		// Seeded with the two ads already seen, so the loop records only later changes.
		List<String> shown = new ArrayList<String>(Arrays.asList("ad1.png", "ad2.png"));
		long end = System.currentTimeMillis() + 30000;
		// The loop is bounded by 30 s of wall time, whatever the looper clock reads.
		while (shows(a, R.id.LoadingScreenLayout) && System.currentTimeMillis() < end) {
			Viewer.idle();
			// A never-true condition, used only so the clock moves on in 250 ms steps for 30 ms of
			// wall time.
			Viewer.run(() -> false, 30);
			// Only changes are added, so the list never holds the same ad twice in a row.
			if (!picture(ad).equals(shown.get(shown.size() - 1))) {
				shown.add(picture(ad));
			}
		}
		assertTrue("loading screen still up", !shows(a, R.id.LoadingScreenLayout));
		// With two ads shown in turn the list must alternate from ad1: for example [ad1, ad2, ad1]
		// passes, while [ad1, ad2, ad2] cannot occur.
		assertTrue(shown.size() >= 2);
		for (int i = 0; i < shown.size(); i++) {
			assertEquals(shown.toString(), i % 2 == 0 ? "ad1.png" : "ad2.png", shown.get(i));
		}
		// The channel content is in the engine.
		assertTrue(Viewer.surface(a).waitForQueue(5000));
		assertEquals(5, Viewer.geometries(a).size());
	}

	/** An ad picture missing on the device and the server stops a later start with the error. */
	@Test
	public void missingAdPictureStopsTheStart() throws Exception {
		// A full first start puts ad2.png into Assets; quit ends that process so the next launch
		// starts fresh.
		Viewer.quit(Viewer.start());
		File content = Viewer.copyContent(tmp.newFolder("content"));
		// The && fails the assertion if either delete fails, so neither copy can be left behind.
		assertTrue(new File(content, "arviewer/VER2/ad2.png").delete() && new File(assets(), "ad2.png").delete());
		AppHost.server().setRoot(content);

		FenberexActivity a = Viewer.launch().get();
		AlertDialog error = Viewer.awaitDialog(a, R.string.startingErrorTitle);
		assertEquals(a.getString(R.string.missingAssetsError), String.valueOf(shadowOf(error).getMessage()));
	}

	/** The server names another app version: the notice sends the user to the store. */
	@Test
	public void newAppVersionNoticeLeadsToTheStore() throws Exception {
		File content = Viewer.copyContent(tmp.newFolder("content"));
		// Edit asserts that the replacement changed something, so a config without
		// CodeAppVersion="1.0.0" fails here instead of passing unnoticed.
		Viewer.edit(new File(content, "arviewer/config.xml"), s -> s.replace("CodeAppVersion=\"1.0.0\"", "CodeAppVersion=\"2.0.0\""));
		AppHost.server().setRoot(content);

		FenberexActivity a = Viewer.launch().get();
		AlertDialog notice = Viewer.awaitDialog(a, R.string.newVersionTitle);
		Viewer.press(notice, AlertDialog.BUTTON_POSITIVE);

		// The intent that the notice's positive button started.
		Intent store = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=au.com.bravimex.arviewer", store.getDataString());
	}

	/**
	 * The config read by LoadBaseConfig: the server tried first is picked at random; when
	 * it answers 404 (here the primary), the retry goes to the other one.
	 */
	@Test
	public void configLoadRetriesTheOtherServer() {
		// LoadBaseConfig reads the server hosts from these preferences; commit writes them
		// synchronously, so they are in place before the call.
		SharedPreferences servers = RuntimeEnvironment.getApplication().getSharedPreferences("servers", Context.MODE_PRIVATE);
		// The primary points at a path the server answers 404 for, so only the secondary can serve
		// the config.
		servers.edit().putString("PrimaryServer", "localhost:8765/missing").putString("SecondaryServer", "localhost:8765")
				.putString("AppId", "arviewer").putString("ConfigurationFile", "config.xml").commit();
		BaseConfig config = new BaseConfig(Robolectric.buildActivity(Activity.class).get(), Viewer.settings());
		// Ten runs: if each first pick is an even chance, there is a 1 in 1024 chance that the
		// primary is never tried first, so the retry path is all but surely taken.
		for (int i = 0; i < 10; i++) {
			assertTrue(FenberexAssetManager.LoadBaseConfig(config, servers));
		}
	}

	/** A file named by its URL is fetched into the asset folder under the URL's path. */
	@Test
	public void urlIsFetchedIntoTheAssetFolderUnderItsPath() {
		BaseConfig config = new BaseConfig(Robolectric.buildActivity(Activity.class).get(), Viewer.settings());
		// The file lands under Assets at the URL's path, arviewer/VER2/ad1.png; equal lengths with
		// the server's copy show that the whole file arrived.
		assertTrue(FenberexAssetManager.downloadFileFromURLToAsset(config, "http://localhost:8765/arviewer/VER2/ad1.png"));
		assertEquals(new File(AppHost.CONTENT, "arviewer/VER2/ad1.png").length(), new File(assets(), "arviewer/VER2/ad1.png").length());
	}
}

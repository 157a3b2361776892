/*
 * Covers offline mode, where the viewer runs from channels cached on the device instead of the
 * content server. Most tests first cache the first channel with an online start and switch offline
 * through the settings screen. They then change the server's root, the stored settings or the
 * cached files and start again, checking which tracking file and geometries load, which dialogs
 * appear and whether OfflineMode stays on. serveNothing points the server at an empty folder so no
 * content can come from it. The last tests call the asset manager and the reachability check
 * directly.
 */
package au.com.bravimex.arviewer;

import static au.com.bravimex.arviewer.Viewer.click;
import static au.com.bravimex.arviewer.Viewer.settings;
import static au.com.bravimex.arviewer.Viewer.shows;
import static au.com.bravimex.arviewer.Viewer.text;
import static au.com.bravimex.arviewer.Viewer.tracking;
import static au.com.bravimex.arviewer.Viewer.version;
import static au.com.bravimex.arviewer.Viewer.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.ViewFlipper;

import com.fenberex.utility.FenberexAssetManager;
import com.fenberex.utility.FenberexHelper;
import com.fenberex.viewer.BaseConfig;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Offline mode, running from the channels cached on the device. */
@RunWith(RobolectricTestRunner.class)
public class OfflineTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void setUp() throws Exception {
		AppHost.newProcess();
		AppHost.server();
	}

	/** The settings screen's offline button; the next start, with no server, runs from the cache. */
	@Test
	public void offlineButtonMakesTheNextStartRunFromTheCache() throws Exception {
		ActivityController<FenberexActivity> c = Viewer.start();
		FenberexActivity a = c.get();
		click(a, R.id.helpButton);
		// Flipper child 2, the settings screen, is reached through the help button.
		assertEquals(2, ((ViewFlipper) view(a, R.id.flipperLayout)).getDisplayedChild());
		click(a, R.id.OfflineModeButton);
		assertEquals(a.getString(R.string.offlinModeGoingOffline), text(a, R.id.OfflineInstructions));
		click(a, R.id.SettingScreenCloseButton);
		assertEquals(0, ((ViewFlipper) view(a, R.id.flipperLayout)).getDisplayedChild());
		// Quitting ends this run, so the next Viewer.start is a new launch that reads the saved
		// offline setting.
		Viewer.quit(c);

		// With an empty root, any content must come from the cache.
		serveNothing();
		a = Viewer.start().get();
		// The cached VER2 files are used: its first tracking file and five geometries.
		assertEquals(new File(version("VER2"), "tracking1.xml"), tracking(a));
		assertEquals(5, Viewer.geometries(a).size());
		// Only the cached channel is offered, and QR codes (links) are off.
		assertFalse(shows(a, R.id.channelBtn));
		assertEquals(View.INVISIBLE, view(a, R.id.qrCodeBtn).getVisibility());
	}

	/** A cache 30 to 60 days old still runs, with a warning of when it goes stale. */
	@Test
	public void cacheGettingOldIsUsedWithAWarning() throws Exception {
		cacheChannelAndGoOffline();
		// 45 days ago plus 12 hours makes the cache 44.5 days old, leaving 15.5 days to the 60-day
		// mark; the expected message shows this as 15.
		long cached = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(45) + TimeUnit.HOURS.toMillis(12);
		settings().edit().putLong("OfflineCacheDate", cached).commit();
		serveNothing();

		FenberexActivity a = Viewer.start().get();
		assertEquals(5, Viewer.geometries(a).size());
		Calendar stale = Calendar.getInstance();
		stale.setTimeInMillis(cached);
		// The stale date shown is the cache date plus 60 days, in the device's date format.
		stale.add(Calendar.DATE, 60);
		String date = android.text.format.DateFormat.getDateFormat(a).format(stale.getTime());
		assertEquals(a.getString(R.string.offlineModeGettingStale, 15, date), text(a, R.id.offlineMessage));
	}

	/** A cache over 60 days old is refused; OK goes back online. */
	@Test
	public void staleCacheIsRefused() throws Exception {
		cacheChannelAndGoOffline();
		// 61 days is past the 60-day mark, so the cache is refused even though the server still
		// serves content.
		settings().edit().putLong("OfflineCacheDate", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(61)).commit();

		FenberexActivity a = Viewer.launch().get();
		Viewer.press(Viewer.awaitDialog(a, R.string.offlineModeStaleTitle), AlertDialog.BUTTON_POSITIVE);
		Viewer.awaitArView(a);
		// The default of true would make a missing key fail, so only a stored false passes.
		assertFalse(settings().getBoolean("OfflineMode", true));
		assertTrue(shows(a, R.id.channelBtn));
	}

	/** Offline mode with nothing cached: a notice, and the app starts online. */
	@Test
	public void offlineModeWithoutCachedChannelsGivesNotice() throws Exception {
		// Only the flag is set; nothing was cached beforehand.
		settings().edit().putBoolean("OfflineMode", true).commit();

		FenberexActivity a = Viewer.launch().get();
		Viewer.press(Viewer.awaitDialog(a, R.string.offlineModeNoChannelsTitle), AlertDialog.BUTTON_POSITIVE);
		Viewer.awaitArView(a);
		assertFalse(settings().getBoolean("OfflineMode", true));
		// The online start shows the server's first channel.
		assertEquals("Sample channel one", text(a, R.id.channelDisplayTitle));
	}

	/** Offline mode whose cached channel list holds no channels: the notice, and offline mode ends. */
	@Test
	public void offlineModeWithAnEmptyChannelListGivesNotice() throws Exception {
		cacheChannelAndGoOffline();
		// Removing every opening channel tag leaves a list with no channels.
		Viewer.edit(new File(version("VER2"), "channels.xml"), s -> s.replaceAll("<channel [^>]*>", ""));

		FenberexActivity a = Viewer.launch().get();
		Viewer.press(Viewer.awaitDialog(a, R.string.offlineModeNoChannelsTitle), AlertDialog.BUTTON_POSITIVE);
		Viewer.awaitDialog(a, R.string.startingErrorTitle); // the online start reads the same empty list
		assertFalse(settings().getBoolean("OfflineMode", true));
	}

	/** The server can't be reached: offline mode is offered, and "Go offline" runs from the cache. */
	@Test
	public void unreachableServerOffersOfflineMode() throws Exception {
		// A first online start caches the channel before the server is emptied.
		Viewer.quit(Viewer.start());
		serveNothing();

		FenberexActivity a = Viewer.launch().get();
		AlertDialog offer = Viewer.awaitDialog(a, R.string.offlineModeOfferOfflineTitle);
		// The offer's positive button must be the Go offline button.
		assertEquals(a.getString(R.string.offlineModeGoOfflineButton), String.valueOf(offer.getButton(AlertDialog.BUTTON_POSITIVE).getText()));
		Viewer.press(offer, AlertDialog.BUTTON_POSITIVE);
		Viewer.awaitArView(a);
		// The default of false means only a stored true passes.
		assertTrue(settings().getBoolean("OfflineMode", false));
		assertEquals(new File(version("VER2"), "tracking1.xml"), tracking(a));
		assertEquals(5, Viewer.geometries(a).size());
	}

	/** In offline mode with newer content online: a notice; "Go Online" loads the new content. */
	@Test
	public void newContentOnlineIsAnnouncedInOfflineMode() throws Exception {
		cacheChannelAndGoOffline();
		// The server now serves VER3, newer than the cached VER2.
		AppHost.server().setRoot(Viewer.contentAtVersion(tmp.newFolder("content"), "VER3"));

		FenberexActivity a = Viewer.launch().get();
		Viewer.press(Viewer.awaitDialog(a, R.string.offlineNewVersionTitle), AlertDialog.BUTTON_POSITIVE);
		Viewer.awaitArView(a);
		assertFalse(settings().getBoolean("OfflineMode", true));
		// After going online, the new version's files are loaded.
		assertEquals(new File(version("VER3"), "tracking1.xml"), tracking(a));
	}

	/**
	 * The background check of a new server version keeps the channel on screen (the
	 * default, not the first) in the offline list, so an offline start with only it cached runs.
	 */
	@Test
	public void shownChannelStaysCachedAfterTheBackgroundCheck() throws Exception {
		File ver2 = Viewer.copyContent(tmp.newFolder("ver2"));
		File ver3 = Viewer.contentAtVersion(tmp.newFolder("ver3"), "VER3");
		for (File channels : new File[] { new File(ver2, "arviewer/VER2/channels.xml"), new File(ver3, "arviewer/VER3/channels.xml") }) {
			// Both versions get DefaultChannel 1, so the channel on screen is not the first one.
			Viewer.edit(channels, s -> s.replace("DefaultChannel=\"0\"", "DefaultChannel=\"1\""));
		}
		AppHost.server().setRoot(ver2);
		// The first start caches VER2. Switching the root to VER3 before the next start makes that
		// start find a newer server version.
		Viewer.quit(Viewer.start());
		AppHost.server().setRoot(ver3);
		cacheChannelAndGoOffline();
		// The stored list of loaded channels must hold only the entry for the shown channel.
		assertEquals("_2_", settings().getString("LoadedChannels", ""));

		serveNothing();
		FenberexActivity a = Viewer.start().get();
		// The offline start uses that channel's tracking file from the cached VER3.
		assertEquals(new File(version("VER3"), "tracking2.xml"), tracking(a));
	}

	/**
	 * The content servers refuse the connection (no network) on the next start; the
	 * channel cached by the first start is kept for offline use.
	 */
	@Test
	public void refusedDownloadKeepsTheCachedChannel() throws Exception {
		Viewer.quit(Viewer.start());
		File content = Viewer.copyContent(tmp.newFolder("content"));
		// Content downloads are pointed at port 1 on localhost, where the connection is refused,
		// while config.xml itself still comes from the shared server.
		Viewer.edit(new File(content, "arviewer/config.xml"), s -> s.replace("Server=\"localhost:8765\"", "Server=\"localhost:1\""));
		AppHost.server().setRoot(content);

		Viewer.awaitDialog(Viewer.launch().get(), R.string.startingErrorTitle);
		// The failed start leaves the earlier channel file in place.
		assertTrue(new File(version("VER2"), "channel1.xml").isFile());
	}

	/**
	 * The same through each of the asset manager's downloads and the 360 player's movie check;
	 * offline, the check takes the cached movie.
	 */
	@Test
	public void refusedConnectionKeepsTheCachedFile() throws Exception {
		// A bare activity is enough as the context for the asset manager calls.
		Activity a = Robolectric.buildActivity(Activity.class).get();
		BaseConfig config = new BaseConfig(a, settings());
		config.useCDN = true;
		// A three-byte file acts as the cached movie that each failing download must leave in
		// place.
		File movie = tmp.newFile("scene1hi.mp4");
		Files.write(movie.toPath(), new byte[] { 1, 2, 3 });
		// Port 1 refuses the connection for every call below.
		URL refused = new URL("http://localhost:1/arviewer/VER2/scene1hi.mp4");
		assertFalse(FenberexAssetManager.downloadFileCDN(a, config, "scene1hi.mp4", refused, movie));
		assertTrue(movie.isFile());
		assertFalse(FenberexAssetManager.downloadFileCDNBackground(a, config, "scene1hi.mp4", refused, movie));
		assertTrue(movie.isFile());
		assertFalse(FenberexAssetManager.downloadFileCDNWithProgress(a, config, "scene1hi.mp4", refused, movie, "HotSpotProgress"));
		assertTrue(movie.isFile());
		assertFalse(FenberexAssetManager.downloadFileCDNWithResumeProgress(a, config, "scene1hi.mp4", refused, movie, "HotSpotProgress"));
		assertTrue(movie.isFile());
		// Online, the check fails when the server can't be reached, and still keeps the file.
		assertFalse(FenberexAssetManager.checkAssetDownloaded(a, config, "scene1hi.mp4", refused, movie, "HotSpotProgress"));
		assertTrue(movie.isFile());
		config.OfflineMode = true;
		// Offline, the check accepts the cached file without a connection, and its three bytes are
		// unchanged.
		assertTrue(FenberexAssetManager.checkAssetDownloaded(a, config, "scene1hi.mp4", refused, movie, "HotSpotProgress"));
		assertEquals(3, movie.length());
	}

	/** The check whether a server can be reached closes its connection. */
	@Test
	public void reachabilityCheckClosesItsConnection() throws Exception {
		// A backlog of 1 on a free loopback port holds the connection Reachable makes until accept
		// takes it.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			assertTrue(FenberexHelper.Reachable(InetAddress.getLoopbackAddress(), server.getLocalPort()));
			try (Socket s = server.accept()) {
				s.setSoTimeout(1000);
				// read returns -1 only once the peer has closed. If the connection stays open, the
				// 1000 ms timeout throws and the test fails.
				assertEquals(-1, s.getInputStream().read());
			}
		}
	}

	/** A first start online caches the first channel; then offline mode is chosen in the settings. */
	private static void cacheChannelAndGoOffline() {
		ActivityController<FenberexActivity> c = Viewer.start();
		FenberexActivity a = c.get();
		click(a, R.id.helpButton);
		click(a, R.id.OfflineModeButton);
		click(a, R.id.SettingScreenCloseButton);
		// With a default of false, this passes only if the offline button stored true.
		assertTrue(settings().getBoolean("OfflineMode", false));
		Viewer.quit(c);
	}

	private void serveNothing() throws Exception {
		// Each call makes a new empty temp folder, so the server has no files at all.
		AppHost.server().setRoot(tmp.newFolder("empty"));
	}
}

/*
 * Robolectric tests of channel handling against the local server's sample content. Each test
 * clears process state and launches FenberexActivity through Viewer helpers. It then checks the
 * files fetched into the version folder or assets, what the engine loaded, and what the screen
 * shows. Some tests copy the content into a temporary folder and edit it to remove a channel,
 * remove a picture or move the server to a new version.
 */
package au.com.bravimex.arviewer;

import static au.com.bravimex.arviewer.Viewer.assets;
import static au.com.bravimex.arviewer.Viewer.click;
import static au.com.bravimex.arviewer.Viewer.geometryCos;
import static au.com.bravimex.arviewer.Viewer.picture;
import static au.com.bravimex.arviewer.Viewer.shows;
import static au.com.bravimex.arviewer.Viewer.text;
import static au.com.bravimex.arviewer.Viewer.tracking;
import static au.com.bravimex.arviewer.Viewer.version;
import static au.com.bravimex.arviewer.Viewer.view;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.ImageView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The channels: their content, browsing and choosing them, and keeping them up to date. */
@RunWith(RobolectricTestRunner.class)
public class ChannelTest {

	/**
	 * The cosIds that every sample channel defines; each channel is expected to load one geometry
	 * per id.
	 */
	private static final TreeSet<Integer> ALL_TRIGGERS = new TreeSet<Integer>(Arrays.asList(1, 2, 3, 4, 5));

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void setUp() throws Exception {
		// Both run before each test, so every test starts with empty singletons and the server
		// back on the sample content.
		AppHost.newProcess();
		AppHost.server();
	}

	/** The channel's files are fetched and the engine gets its tracking data and one geometry per trigger. */
	@Test
	public void channelContentIsFetchedAndLoadedIntoTheEngine() throws Exception {
		FenberexActivity a = Viewer.start().get();

		File ver = version("VER2");
		for (String name : new String[] { "channel1.xml", "tracking1.xml", "trigger11.png", "trigger12.png", "trigger13.png",
				"trigger17.png", "trigger18.png", "scene1.xml" }) {
			// Trigger, tracking and scene files are expected in the version folder and are
			// compared byte for byte with what the server holds.
			assertArrayEquals(name, served("arviewer/VER2/" + name), Files.readAllBytes(new File(ver, name).toPath()));
		}
		for (String name : new String[] { "movie11.mp4", "image12.png", "robot.zip" }) {
			// Media and the model archive are expected in the assets folder instead.
			assertArrayEquals(name, served("arviewer/VER2/" + name), Files.readAllBytes(new File(assets(), name).toPath()));
		}

		assertEquals(new File(ver, "tracking1.xml"), tracking(a));
		assertEquals(5, Viewer.geometries(a).size());
		assertEquals(ALL_TRIGGERS, geometryCos(a));
		// The model comes zipped: it is unpacked and the model file itself is loaded.
		assertEquals(new File(assets(), "robot.md2"), new File(Viewer.geometryOn(a, 3).getPath()));
	}

	/**
	 * Channel mode browses the channels, select loads the chosen one, and the next start
	 * opens it again.
	 */
	@Test
	public void chosenChannelIsLoadedAndReopenedOnTheNextStart() {
		ActivityController<FenberexActivity> c = Viewer.start();
		FenberexActivity a = c.get();
		ImageView channelPicture = view(a, R.id.channelSelect);

		click(a, R.id.channelBtn);
		assertTrue(shows(a, R.id.ChannelControlContainer));
		assertEquals(a.getString(R.string.channelSelectorInstruct), text(a, R.id.channelDisplayTitle));
		assertEquals("ch1.png", picture(channelPicture));
		click(a, R.id.channelNext);
		assertEquals("ch2.png", picture(channelPicture));
		click(a, R.id.channelPrevious);
		assertEquals("ch1.png", picture(channelPicture));
		// A second previous from the first channel wraps to the last one, which with two channels
		// is ch2.
		click(a, R.id.channelPrevious);
		assertEquals("ch2.png", picture(channelPicture));

		click(a, R.id.channelButtonSelector);
		assertTrue(!shows(a, R.id.ChannelControlContainer));
		assertEquals("Sample channel two", text(a, R.id.channelDisplayTitle));
		assertTrue(shows(a, R.id.LoadingScreenLayout));
		// Waits for loading to finish before the engine state is checked.
		Viewer.awaitArView(a);
		assertEquals(new File(version("VER2"), "tracking2.xml"), tracking(a));
		assertEquals(ALL_TRIGGERS, geometryCos(a));
		assertEquals(new File(assets(), "tower.md2"), new File(Viewer.geometryOn(a, 3).getPath()));

		// A second start in the same test must reopen channel two without any new choice.
		Viewer.quit(c);
		a = Viewer.start().get();
		assertEquals("Sample channel two", text(a, R.id.channelDisplayTitle));
		assertEquals(new File(version("VER2"), "tracking2.xml"), tracking(a));
	}

	/** The last channel is gone from the server's list: a notice, and the default channel. */
	@Test
	public void goneLastChannelGivesNoticeAndTheDefaultChannel() throws Exception {
		File content = Viewer.copyContent(tmp.newFolder("content"));
		// The regex removes channel 2's start tag from the list, so the preference written next
		// names a channel the server no longer lists.
		Viewer.edit(new File(content, "arviewer/VER2/channels.xml"), s -> s.replaceAll("<channel channelId=\"2\"[^>]*>", ""));
		AppHost.server().setRoot(content);
		// Written before launch, so the viewer reads it as the last channel on startup.
		Viewer.viewerPreferences().edit().putInt("LastChannel", 2).commit();

		FenberexActivity a = Viewer.launch().get();
		AlertDialog notice = Viewer.awaitDialog(a, R.string.lastChannelMissingTitle);
		// Pressing OK on the notice continues with the default channel, whose tracking file is
		// tracking1.xml.
		Viewer.press(notice, AlertDialog.BUTTON_POSITIVE);
		Viewer.awaitArView(a);
		assertEquals(new File(version("VER2"), "tracking1.xml"), tracking(a));
	}

	/**
	 * The server moved to a new version: the cached channel that is not shown is fetched
	 * into the new version folder in the background, while the last channel is shown.
	 */
	@Test
	public void newServerVersionRefreshesTheOtherCachedChannelInTheBackground() throws Exception {
		ActivityController<FenberexActivity> c = Viewer.start();
		FenberexActivity a = c.get();
		click(a, R.id.channelBtn);
		click(a, R.id.channelNext);
		click(a, R.id.channelButtonSelector);
		Viewer.awaitArView(a);
		// The first run leaves channel two as the last channel and channel one cached under VER2.
		Viewer.quit(c);

		// The next start sees the server at VER3 while the device still holds VER2 content.
		AppHost.server().setRoot(Viewer.contentAtVersion(tmp.newFolder("content"), "VER3"));
		a = Viewer.start().get();
		assertEquals("Sample channel two", text(a, R.id.channelDisplayTitle));
		assertEquals(new File(version("VER3"), "tracking2.xml"), tracking(a));

		File ver3 = version("VER3");
		String[] channelOne = { "channel1.xml", "tracking1.xml", "trigger11.png", "trigger12.png", "trigger13.png", "trigger17.png",
				"trigger18.png", "scene1.xml" };
		// Channel one's files must appear under VER3 with the bytes the sample serves from VER2,
		// within 20 seconds of polling.
		assertTrue(Viewer.run(() -> Arrays.stream(channelOne).allMatch(n -> fetched(new File(ver3, n), "arviewer/VER2/" + n)), 20000));
		// Checked again after the wait, because the background refresh must not switch the shown
		// channel.
		assertEquals("Sample channel two", text(a, R.id.channelDisplayTitle));
	}

	/** A channel whose trigger picture failed to download is fetched again by the error's OK. */
	@Test
	public void failedChannelIsFetchedAgainOnRetry() throws Exception {
		File content = Viewer.copyContent(tmp.newFolder("content"));
		File picture = new File(content, "arviewer/VER2/trigger12.png");
		byte[] bytes = Files.readAllBytes(picture.toPath());
		// Deleting trigger12.png makes the first fetch fail; the bytes are kept so it can be
		// restored before the retry.
		assertTrue(picture.delete());
		AppHost.server().setRoot(content);
		FenberexActivity a = Viewer.launch().get();
		AlertDialog error = Viewer.awaitDialog(a, R.string.startingErrorTitle);
		// Restored while the error is still showing, so only the retry can fetch it.
		Files.write(picture.toPath(), bytes);
		Viewer.press(error, AlertDialog.BUTTON_POSITIVE);
		Viewer.awaitArView(a);
		assertTrue("not fetched again", fetched(new File(version("VER2"), "trigger12.png"), "arviewer/VER2/trigger12.png"));
	}

	/**
	 * Reads from the sample content root, not the server's current root, so tests that serve a
	 * copy still compare against the originals.
	 */
	private static byte[] served(String path) throws Exception {
		return Files.readAllBytes(new File(AppHost.CONTENT, path).toPath());
	}

	/** Whether the file is on the device with the content the server has for it. */
	private static boolean fetched(File file, String servedPath) {
		try {
			// Any read failure, including a missing file, counts as not fetched instead of failing
			// the test.
			return file.isFile() && Arrays.equals(served(servedPath), Files.readAllBytes(file.toPath()));
		} catch (Exception e) {
			return false;
		}
	}
}

/*
 * Exercises the XML loaders in FenberexAssetManager and the saved BaseConfig against small files
 * that xml() writes to a temporary folder. Each loader fills an object the test creates and
 * returns false when the file cannot be read or parsed. Attribute values are parsed leniently: a
 * bad number becomes 0, an absent attribute leaves the field's default, and URL attributes are
 * percent-decoded and then parsed, giving null on failure. setUp creates a real activity so the
 * SharedPreferences that BaseConfig and the channel loader use exist.
 */
package com.fenberex.viewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import au.com.bravimex.arviewer.AppHost;

import com.fenberex.utility.FenberexAssetManager;
import com.fenberex.utility.FenberexHelper;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The rules of the content files, the channel list and the saved settings the viewer rests on. */
@RunWith(RobolectricTestRunner.class)
public class ContentRulesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Activity activity;
	private SharedPreferences settings;

	@Before
	public void setUp() throws Exception {
		AppHost.newProcess();
		AppHost.server();
		activity = Robolectric.buildActivity(Activity.class).create().get();
		// BaseConfig objects built on this preferences file share what they save, which the
		// restart test relies on.
		settings = activity.getSharedPreferences("FENBEREX", Context.MODE_PRIVATE);
	}

	/** Fenberex file: triggers keyed by COS id; bad numbers give 0, bad or missing URLs null, missing attributes keep defaults. */
	@Test
	public void fenberexFileRules() throws Exception {
		File file = xml("<fenberexView trackingFile=\"t1.xml\" trackingFileCDN=\"no%20url\">"
				+ "<fenberex cosId=\"3\" contentId=\"301\" fenberexType=\"1x\" posX=\"12\" posY=\"abc\" scaleX=\"2.5\" scaleY=\"big\""
				+ " fenberexImage=\"t3.png\" fenberexImageCDN=\"http%3A%2F%2Fcdn.example%2Ft3.png\" overlayRemoteCDN=\"\""
				+ " hasEndAction=\"true\" animations=\"wave,jump\"/>"
				+ "<fenberex cosId=\"7\" contentId=\"307\"/>"
				+ "</fenberexView>");
		FenberexView view = new FenberexView();
		// Key 99 is seeded first to show the load replaces the view's trigger map rather than
		// adding to it: only 3 and 7 remain.
		view.addFenberex(99, new Fenberex());
		// Passing null as the first argument shows a Fenberex file loads without a config.
		assertTrue(FenberexAssetManager.LocalLoadFenberex(null, view, file));

		assertEquals("t1.xml", view.trackingFile);
		assertNull(view.trackingFileCDN);
		assertEquals(new HashSet<Integer>(Arrays.asList(3, 7)), view.getFenberexHash().keySet());
		Fenberex t3 = view.getFenberexHash().get(3);
		assertEquals(301, t3.contentId);
		// "1x" is not an integer, so fenberexType falls back to 0, as posY "abc" and scaleY "big"
		// do.
		assertEquals(0, t3.fenberexType);
		assertEquals(12, t3.posX);
		assertEquals(0, t3.posY);
		assertEquals(2.5f, t3.scaleX, 0f);
		assertEquals(0f, t3.scaleY, 0f);
		assertEquals(new URL("http://cdn.example/t3.png"), t3.fenberexImageCDN);
		// An empty overlayRemoteCDN gives null, the same as an absent URL attribute such as
		// triggaredURL.
		assertNull(t3.overlayRemoteCDN);
		assertNull(t3.triggaredURL);
		assertTrue(t3.hasEndAction);
		assertArrayEquals(new String[] { "wave", "jump" }, t3.animations);
		// Trigger 7 carries only ids, so every field checked here is the Fenberex default.
		Fenberex t7 = view.getFenberexHash().get(7);
		assertEquals(1.0f, t7.scaleX, 0f);
		assertEquals(Fenberex.M_PI_2, t7.rotateX, 0f);
		assertEquals(50, t7.animateFps);
		assertEquals("", t7.overlayLocal);
		assertFalse(t7.hasEndAction);

		assertFalse(FenberexAssetManager.LocalLoadFenberex(null, view, new File(tmp.getRoot(), "missing.xml")));
		// An unclosed element fails the parse, and the loader reports false instead of throwing.
		assertFalse(FenberexAssetManager.LocalLoadFenberex(null, view, xml("<fenberexView><fenberex cosId=\"1\">")));
	}

	/** The channel load and the background check parse at once: each file fills its own view. */
	@Test
	public void fenberexFilesParsedAtOnceFillTheirOwnViews() throws Exception {
		File one = xml("<fenberexView trackingFile=\"t1.xml\"><fenberex cosId=\"1\"/></fenberexView>");
		File two = xml("<fenberexView trackingFile=\"t2.xml\"><fenberex cosId=\"2\"/></fenberexView>");
		// Each round parses both files at the same time, one on a new thread and one on the test
		// thread. Any mixing of parse state between the two calls shows up as the wrong tracking
		// file or COS id in a view.
		for (int round = 0; round < 200; round++) {
			FenberexView first = new FenberexView();
			FenberexView second = new FenberexView();
			Thread check = new Thread(() -> FenberexAssetManager.LocalLoadFenberex(null, second, two));
			check.start();
			assertTrue(FenberexAssetManager.LocalLoadFenberex(null, first, one));
			check.join();
			// Tracking file and key set are joined into one string, so a failure shows both at
			// once.
			assertEquals("t1.xml " + Collections.singleton(1), first.trackingFile + " " + first.getFenberexHash().keySet());
			assertEquals("t2.xml " + Collections.singleton(2), second.trackingFile + " " + second.getFenberexHash().keySet());
		}
	}

	/**
	 * Channel list: bad or missing URLs give null; the saved last channel becomes the default, or
	 * is forgotten when gone; offline mode keeps only the cached channels.
	 */
	@Test
	public void channelListRules() throws Exception {
		// channelThumbCDN "::bad::" is not a URL, so channel 4 gets null, and it has no
		// fenberexFileCDN at all.
		File file = xml("<channelList DefaultChannel=\"1\">"
				+ "<channel channelId=\"4\" channelThumbnail=\"c4.png\" channelThumbCDN=\"::bad::\" fenberexFile=\"f4.xml\" channelTitle=\"Four\"/>"
				+ "<channel channelId=\"5\" channelThumbnail=\"c5.png\" channelThumbCDN=\"http%3A%2F%2Fcdn.example%2Fc5.png\" fenberexFile=\"f5.xml\"/>"
				+ "<channel channelId=\"6\" channelThumbnail=\"c6.png\" fenberexFile=\"f6.xml\" fenberexFileCDN=\"http%3A%2F%2Fcdn.example%2Ff6.xml\"/>"
				+ "</channelList>");
		BaseConfig config = new BaseConfig(activity, settings);
		// A new BaseConfig asks for the last channel, which makes the loader consult LastChannel
		// in the viewer preferences.
		assertTrue(config.LoadLastChannel);
		SharedPreferences viewer = activity.getSharedPreferences("viewer", Context.MODE_PRIVATE);

		ChannelList list = new ChannelList();
		assertTrue(FenberexAssetManager.LocalLoadChannels(config, list, file, viewer));
		assertEquals(3, list.ChannelCount);
		// With nothing saved yet, the current channel follows the file's DefaultChannel of 1.
		assertEquals(1, list.CurrentChannel);
		assertNull(list.Channels.get(0).channelImageCDN);
		assertNull(list.Channels.get(0).fenberexFileCDN);
		assertEquals(new URL("http://cdn.example/c5.png"), list.Channels.get(1).channelImageCDN);
		assertEquals(new URL("http://cdn.example/f6.xml"), list.Channels.get(2).fenberexFileCDN);

		// Channel id 6 sits at index 2, so the saved channel makes DefaultChannel 2. The default
		// is a list index, not a channel id.
		viewer.edit().putInt("LastChannel", 6).commit();
		list = new ChannelList();
		assertTrue(FenberexAssetManager.LocalLoadChannels(config, list, file, viewer));
		assertEquals(2, list.DefaultChannel);
		assertFalse(list.lastChannelRequired && !list.lastChannelFound);

		// Id 9 is not in the list, so the loader flags it as required but not found and overwrites
		// the saved value with -1.
		viewer.edit().putInt("LastChannel", 9).commit();
		list = new ChannelList();
		assertTrue(FenberexAssetManager.LocalLoadChannels(config, list, file, viewer));
		assertTrue(list.lastChannelRequired && !list.lastChannelFound);
		assertEquals(-1, viewer.getInt("LastChannel", 0));

		// Offline, LoadedChannels names the cached ids between underscores. Only 4 and 6 are kept,
		// in the file's order rather than the string's order.
		config.OfflineMode = true;
		config.LoadedChannels = "_6_4_";
		list = new ChannelList();
		assertTrue(FenberexAssetManager.LocalLoadChannels(config, list, file, viewer));
		assertEquals(2, list.ChannelCount);
		assertEquals(4, list.Channels.get(0).channelId);
		assertEquals(6, list.Channels.get(1).channelId);
	}

	/** Ad rotor: bad numbers give 0, missing ones keep defaults, bad URLs give null; FirstDisplay -1 picks any image at random. */
	@Test
	public void adRotorRules() throws Exception {
		AdRotorList rotor = new AdRotorList();
		// DisplayTime is set before the load and the file has no DisplayTime attribute, so the 4
		// surviving shows absent attributes keep their values.
		rotor.DisplayTime = 4;
		assertTrue(FenberexAssetManager.LocalLoadAdRotor(null, rotor, xml("<adRotorList MinDisplay=\"two\" FirstDisplay=\"1\">"
				+ "<adRotorItem adImage=\"a1.png\" adImageCDN=\"no%20url\"/><adRotorItem adImage=\"a2.png\"/></adRotorList>")));
		assertEquals(0, rotor.MinDisplay);
		assertEquals(4, rotor.DisplayTime);
		assertEquals(1, rotor.FirstDisplay);
		// MaxImages is the number of adRotorItem elements read.
		assertEquals(2, rotor.MaxImages);
		assertNull(rotor.AdRotorItems.get(0).adImageCDN);

		File random = xml("<adRotorList FirstDisplay=\"-1\"><adRotorItem adImage=\"a1.png\"/><adRotorItem adImage=\"a2.png\"/>"
				+ "<adRotorItem adImage=\"a3.png\"/></adRotorList>");
		Set<Integer> firsts = new HashSet<Integer>();
		// 100 loads of a three-image list with FirstDisplay -1 should draw each of 0, 1 and 2 at
		// least once. The chance that one index never appears is about 3·(2/3)^100, roughly
		// 7·10^-18.
		for (int i = 0; i < 100; i++) {
			AdRotorList r = new AdRotorList();
			assertTrue(FenberexAssetManager.LocalLoadAdRotor(null, r, random));
			firsts.add(r.FirstDisplay);
		}
		assertEquals(new HashSet<Integer>(Arrays.asList(0, 1, 2)), firsts);

		AdRotorList one = new AdRotorList();
		// With a single image, the random pick can only be index 0.
		assertTrue(FenberexAssetManager.LocalLoadAdRotor(null, one, xml("<adRotorList FirstDisplay=\"-1\"><adRotorItem adImage=\"a1.png\"/></adRotorList>")));
		assertEquals(0, one.FirstDisplay);
	}

	/** The test mode setting and the "no 360" choice are saved where a restart reads them back. */
	@Test
	public void testModeAndNo360SurviveARestart() {
		// loaded true means the constructor read the preferences, and testMode starts false on a
		// new file.
		BaseConfig first = new BaseConfig(activity, settings);
		assertTrue(first.loaded);
		assertFalse(first.testMode);
		first.testMode = true;
		// testMode reaches the preferences only through writeBaseConfig, while setNo360 saves its
		// own flag. The second BaseConfig on the same preferences reads both back.
		first.writeBaseConfig();
		first.setNo360();
		BaseConfig next = new BaseConfig(activity, settings);
		assertTrue(next.testMode);
		assertTrue(next.No360);
	}

	/** The prior version folder is the highest-numbered VER folder other than the current one. */
	@Test
	public void priorVersionFolderIsTheHighestOtherVersion() throws Exception {
		BaseConfig config = new BaseConfig(activity, settings);
		// Version folders live under BaseFileDir/AppId. Assets and VERx sit beside them to show
		// that names not of the VER form are skipped.
		config.BaseFileDir = tmp.getRoot().getAbsolutePath();
		config.AppId = "app";
		for (String name : new String[] { "VER1", "VER3", "VER2", "Assets", "VERx" }) {
			assertTrue(new File(tmp.getRoot(), "app/" + name).mkdirs());
		}
		config.Version = "VER3";
		// With VER3 current, the others are VER1 and VER2, and VER2 is the highest. With VER2
		// current, VER3 is chosen even though it is higher than the current version.
		assertEquals(new File(tmp.getRoot(), "app/VER2"), new File(FenberexHelper.PriorVersionFolder(config)));
		config.Version = "VER2";
		assertEquals(new File(tmp.getRoot(), "app/VER3"), new File(FenberexHelper.PriorVersionFolder(config)));
		config.Version = "latest";
		// A current version not in the VER form gives an empty string, although VER folders exist.
		assertEquals("", FenberexHelper.PriorVersionFolder(config));
	}

	/**
	 * Each call writes the body after an XML declaration into a new file, which the
	 * TemporaryFolder rule deletes after the test.
	 */
	private File xml(String body) throws Exception {
		File file = tmp.newFile();
		Files.write(file.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + body).getBytes(StandardCharsets.UTF_8));
		return file;
	}
}

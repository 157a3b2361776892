/*
 * Checks how MimeAction sorts a scanned string into an action, going by its extension and its
 * host. Pages open in the browser. Pages on a host listed in BaseConfig.StreamerSites also set the
 * external-browser flag. Media files stream, other files download, and text that is not a URL is
 * marked invalid. setUp builds the BaseConfig singleton from a Robolectric activity and only then
 * writes StreamerSites on it, so every MimeAction built in the test sees that list.
 */
package com.fenberex.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import au.com.bravimex.arviewer.AppHost;

import com.fenberex.viewer.BaseConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** How a link is opened: the rules launchURLAction and the web view go by. */
@RunWith(RobolectricTestRunner.class)
public class MimeActionTest {

	@Before
	public void setUp() throws Exception {
		// Each test starts from a new AppHost process and server before BaseConfig is initialised
		// on it.
		AppHost.newProcess();
		AppHost.server();
		Activity activity = Robolectric.buildActivity(Activity.class).get();
		BaseConfig.initInstance(activity, activity.getSharedPreferences("FENBEREX", Context.MODE_PRIVATE));
		BaseConfig.getInstance().StreamerSites = "videos.example.com, Clips.Example.org";
	}

	@Test
	public void decidesPageStreamDownloadOrOutsideBrowser() {
		MimeAction page = new MimeAction("http://localhost:8765/pages/offer.html?from=trigger");
		assertTrue(page.isValid);
		assertTrue(page.useBrowser);
		// A page is neither a stream nor a download, and localhost is not a listed site, so the
		// external-browser flag stays off.
		assertFalse(page.useExtBrowser || page.streamable || page.downloadable);
		assertEquals("text/html", page.mimeType);
		// file is the last path segment with the query dropped: offer.html from
		// /pages/offer.html?from=trigger.
		assertEquals("offer.html", page.file);
		assertTrue("no extension is a page", new MimeAction("http://localhost:8765/shop/").useBrowser);
		assertTrue("extensions in any case", new MimeAction("http://localhost:8765/index.PHP").useBrowser);

		MimeAction streamerPage = new MimeAction("http://www.videos.example.com/watch.html");
		assertTrue(streamerPage.useBrowser && streamerPage.useExtBrowser);
		assertTrue("listed sites in any case, after a comma", new MimeAction("https://clips.example.org/").useExtBrowser);
		assertFalse(new MimeAction("http://example.com/watch.html").useExtBrowser);

		// The upper-case MP4 still maps to video/mp4. extension is lowered to mp4, while file
		// keeps the case of the URL, clip.MP4.
		MimeAction movie = new MimeAction("http://localhost:8765/arviewer/VER2/clip.MP4");
		assertTrue(movie.streamable);
		assertFalse(movie.useBrowser || movie.downloadable);
		assertEquals("video/mp4", movie.mimeType);
		assertEquals("mp4", movie.extension);
		assertEquals("clip.MP4", movie.file);
		assertEquals("audio/mpeg", new MimeAction("http://localhost:8765/a/song.mp3").mimeType);
		// The file rule wins over the streamer-site rule, so a .mp4 on a listed host is not sent
		// to the browser.
		assertFalse("a file on a streamer site is still a file", new MimeAction("http://videos.example.com/a.mp4").useBrowser);

		MimeAction pdf = new MimeAction("http://localhost:8765/files/brochure.pdf");
		assertTrue(pdf.downloadable);
		assertFalse(pdf.useBrowser || pdf.streamable);
		assertEquals("application/pdf", pdf.mimeType);
		assertEquals("brochure.pdf", pdf.file);
		MimeAction doc = new MimeAction("http://localhost:8765/files/terms.doc");
		assertTrue(doc.downloadable);
		assertEquals("from the platform's list", "application/msword", doc.mimeType);
		// An extension that no table knows still downloads, typed application/octet-stream.
		MimeAction unknown = new MimeAction("http://localhost:8765/files/data.qqq");
		assertTrue(unknown.downloadable);
		assertEquals("application/octet-stream", unknown.mimeType);

		// Text without a scheme fails isValid and leaves every action flag false, so nothing is
		// opened for it.
		MimeAction notALink = new MimeAction("Hello from a QR code");
		assertFalse(notALink.isValid);
		assertFalse(notALink.useBrowser || notALink.streamable || notALink.downloadable);
	}
}

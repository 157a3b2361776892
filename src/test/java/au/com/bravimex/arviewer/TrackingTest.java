/*
 * Checks what the viewer does with its content once the AR view is up: triggers seen and lost
 * through the engine, touches on the camera surface, movie ends, the preview list, a relaunch
 * through the alarm, and the model zip. Geometries are found by COS id with Viewer.geometryOn, and
 * each see, lose or touch idles afterwards, so the UI work it posts has run before the asserts.
 * Detections are checked in the server's report log, counting only reports made after the size
 * recorded in setUp, so reports from earlier tests don't count.
 */
package au.com.bravimex.arviewer;

import static au.com.bravimex.arviewer.Viewer.engine;
import static au.com.bravimex.arviewer.Viewer.geometryOn;
import static au.com.bravimex.arviewer.Viewer.idle;
import static au.com.bravimex.arviewer.Viewer.lose;
import static au.com.bravimex.arviewer.Viewer.param;
import static au.com.bravimex.arviewer.Viewer.pressBack;
import static au.com.bravimex.arviewer.Viewer.recordLinks;
import static au.com.bravimex.arviewer.Viewer.see;
import static au.com.bravimex.arviewer.Viewer.touchSurface;
import static au.com.bravimex.arviewer.Viewer.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;
import android.widget.ViewFlipper;

import com.fenberex.viewer.ThreeSixtyPlayerActivity;
import com.metaio.unifeye.ndk.IUnifeyeMobileGeometry;
import com.metaio.unifeye.ndk.IUnifeyeMobileGeometry.MovieState;
import com.metaio.unifeye.ndk.Vector3d;

import contentserver.ContentServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private ContentServer server;
	/**
	 * Size of the server's report list when the test began; triggerReports reads only from this
	 * index on.
	 */
	private int reportsBefore;

	@Before
	public void setUp() throws Exception {
		AppHost.newProcess();
		server = AppHost.server();
		// Read after server(), so the index matches the list the test will read from.
		reportsBefore = server.reported().size();
	}

	/** Each trigger type shows its content when seen, a lost movie pauses, each detection is logged. */
	@Test
	public void seenTriggersShowTheirContentAndAreLogged() {
		FenberexActivity a = Viewer.start().get();

		// The geometry is taken before the trigger is seen; the same object is checked after each
		// change.
		IUnifeyeMobileGeometry movie = geometryOn(a, 1);
		see(a, 1);
		assertTrue(movie.getMovieTexture().endsWith("movie11.mp4"));
		assertEquals(MovieState.PLAYING, movie.getMovieState());
		assertTrue(movie.getIsVisible());
		lose(a, 1);
		// Losing the trigger pauses the movie rather than stopping it.
		assertEquals(MovieState.PAUSED, movie.getMovieState());

		IUnifeyeMobileGeometry model = geometryOn(a, 3);
		see(a, 3);
		assertTrue(model.getPath().endsWith("robot.md2"));
		assertTrue(model.getIsVisible());
		// Rotation, scale and translation are compared per component within 1e-4.
		assertVector(1.5708f, 0f, 0f, model.getMoveRotation());
		assertVector(2f, 2f, 2f, model.getMoveScale());
		assertVector(0f, 0f, 0f, model.getMoveTranslation());
		assertEquals("wave", model.getAnimationName());
		assertFalse("autoAnimate plays the first animation", model.isAnimationPaused());
		lose(a, 3);

		see(a, 5);
		ViewFlipper flipper = view(a, R.id.flipperLayout);
		VideoView video = view(a, R.id.playbackView);
		// The stream plays in flipper child 3; back returns to child 0, the child shown when
		// nothing is opened.
		assertEquals(3, flipper.getDisplayedChild());
		assertEquals("http://localhost:8765/arviewer/VER2/stream18.mp4", shadowOf(video).getVideoURIString());
		pressBack(a);
		assertEquals(0, flipper.getDisplayedChild());

		see(a, 4);
		// The next activity the viewer asked to start; null if the 360 trigger started none.
		Intent player = shadowOf(a).getNextStartedActivity();
		assertNotNull("the 360 trigger starts nothing", player);
		assertEquals(ThreeSixtyPlayerActivity.class.getName(), player.getComponent().getClassName());
		assertEquals("scene1.xml", player.getStringExtra(ThreeSixtyPlayerActivity.SCENEFILE));
		assertEquals(1, player.getIntExtra(ThreeSixtyPlayerActivity.CHANNELID, 0));

		// The reports come in from the app's own work, so this waits up to 10 s with the clock
		// standing until all four are in.
		assertTrue("trigger reports: " + server.reported(), Viewer.until(() -> triggerReports().size() == 4));
		// Listed in the order the triggers were seen: 1, 3, 5, then 4.
		assertEquals("[TR=11&CoId=101, TR=13&CoId=103, TR=18&CoId=108, TR=17&CoId=107]", triggerReports().toString());
	}

	/**
	 * Coming back to the app (the alarm relaunches the viewer in this process), then selecting
	 * the channel shown, leaves the movie panel as it was.
	 */
	@Test
	public void movieKeepsItsSizeAndPlaceWhenThePersonComesBack() {
		// The controller is kept so the test can drive the lifecycle.
		ActivityController<FenberexActivity> c = Viewer.start();
		IUnifeyeMobileGeometry movie = geometryOn(c.get(), 1);
		// Size and place are read before leaving, to be compared after the relaunch.
		Vector3d scale = movie.getMoveScale();
		Vector3d place = movie.getMoveTranslation();
		// The person leaves the app and comes back to it.
		c.pause().stop().restart();
		AlarmManager alarms = c.get().getSystemService(AlarmManager.class);
		// The alarm's operation is a PendingIntent; its shadow holds the intent that relaunches
		// the viewer, which the test starts itself below.
		Intent relaunch = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
		FenberexActivity a = Robolectric.buildActivity(FenberexActivity.class, relaunch).setup().get();
		Viewer.awaitArView(a);
		// Opens the channel selector, then picks the entry for the channel already shown.
		Viewer.click(a, R.id.channelBtn);
		Viewer.click(a, R.id.channelButtonSelector);
		Viewer.awaitArView(a);
		movie = geometryOn(a, 1);
		assertVector(scale.x, scale.y, scale.z, movie.getMoveScale());
		assertVector(place.x, place.y, place.z, movie.getMoveTranslation());
	}

	/** A touched movie goes full screen and back, touches step a model's animations, a touch action opens its link. */
	@Test
	public void touchesOnContent() {
		FenberexActivity a = Viewer.start().get();
		// The recorder is registered before any touch, so no link broadcast is missed.
		List<String> links = recordLinks(a);
		View buttonBar = view(a, R.id.ButtonBar);

		IUnifeyeMobileGeometry movie = geometryOn(a, 1);
		see(a, 1);
		touchSurface(a);
		// COS 0 means the movie has left its trigger for full screen; the second touch puts it
		// back on COS 1.
		assertEquals("full screen", 0, movie.getCos());
		assertTrue(movie.getIsVisible());
		assertEquals(View.GONE, buttonBar.getVisibility());
		touchSurface(a);
		assertEquals("back on its trigger", 1, movie.getCos());
		assertEquals(View.VISIBLE, buttonBar.getVisibility());
		lose(a, 1);

		IUnifeyeMobileGeometry model = geometryOn(a, 3);
		see(a, 3);
		List<String> animations = new ArrayList<>();
		// Four touches over three animations wrap around: wave, jump, spin, back to wave, and the
		// fifth reading is jump.
		for (int i = 0; i < 4; i++) {
			animations.add(model.getAnimationName());
			touchSurface(a);
		}
		animations.add(model.getAnimationName());
		assertEquals("[wave, jump, spin, wave, jump]", animations.toString());
		lose(a, 3);

		see(a, 2);
		// Seeing trigger 2 alone opens nothing; only the touch does.
		assertEquals(List.of(), links);
		touchSurface(a);
		assertEquals(List.of("http://localhost:8765/files/brochure.pdf"), links);
	}

	/** At the movie's end its end action opens the link in the web view. */
	@Test
	public void movieEndOpensItsLink() {
		FenberexActivity a = Viewer.start().get();
		IUnifeyeMobileGeometry movie = geometryOn(a, 1);
		ViewFlipper flipper = view(a, R.id.flipperLayout);
		see(a, 1);
		// The end is forced through the engine; idle then runs the end action's UI work.
		assertTrue(engine(a).endMovie(movie));
		idle();
		WebView web = view(a, R.id.FenberexWebView);
		assertEquals("http://localhost:8765/pages/offer.html", shadowOf(web).getLastLoadedUrl());
		// Flipper child 1 holds the web view.
		assertEquals(1, flipper.getDisplayedChild());
		assertEquals(View.VISIBLE, view(a, R.id.WebScreenLayout).getVisibility());
	}

	/**
	 * A full-screen movie without an end action goes back onto its trigger at its end; a
	 * looping one plays on there when another trigger is seen.
	 */
	@Test
	public void fullScreenMovieReturnsToItsTriggerAtItsEnd() throws Exception {
		File content = Viewer.copyContent(tmp.newFolder("content"));
		// Both flags are flipped together; edit fails if the text isn't in channel1.xml.
		Viewer.edit(new File(content, "arviewer/VER2/channel1.xml"), s -> s.replace("loopMovie=\"FALSE\" hasEndAction=\"TRUE\"", "loopMovie=\"TRUE\" hasEndAction=\"FALSE\""));
		server.setRoot(content);
		FenberexActivity a = Viewer.start().get();
		IUnifeyeMobileGeometry movie = geometryOn(a, 1);
		ViewFlipper flipper = view(a, R.id.flipperLayout);
		see(a, 1);
		touchSurface(a);
		// Full screen first, so the end of the movie has somewhere to return from.
		assertEquals(0, movie.getCos());
		assertTrue(engine(a).endMovie(movie));
		idle();
		assertEquals(1, movie.getCos());
		assertEquals(View.VISIBLE, view(a, R.id.ButtonBar).getVisibility());
		assertEquals("no link opened", 0, flipper.getDisplayedChild());
		// With the movie back on trigger 1, seeing trigger 3 leaves the looping movie playing.
		see(a, 3);
		assertEquals(MovieState.PLAYING, movie.getMovieState());
	}

	/** A stream trigger the engine reports from its render thread plays in the video view. */
	@Test
	public void streamTriggerSeenOnTheRenderThreadPlays() {
		FenberexActivity a = Viewer.start().get();
		// queueEvent runs seeTrigger on the surface's render thread; waitForQueue waits for it,
		// and idle then runs what it posted to the main thread.
		Viewer.surface(a).queueEvent(() -> engine(a).seeTrigger(5));
		assertTrue(Viewer.surface(a).waitForQueue(5000));
		idle();
		assertEquals(3, ((ViewFlipper) view(a, R.id.flipperLayout)).getDisplayedChild());
		assertEquals("http://localhost:8765/arviewer/VER2/stream18.mp4", shadowOf((VideoView) view(a, R.id.playbackView)).getVideoURIString());
	}

	/** The preview list shows the channel's experiences; a movie plays in the video view, the 360 entry opens the player. */
	@Test
	public void previewListPlaysMoviesAndOpensThe360Player() {
		FenberexActivity a = Viewer.start().get();
		Button previewButton = view(a, R.id.previewButton);
		ListView list = view(a, R.id.MoviePreviewList);
		ViewFlipper flipper = view(a, R.id.flipperLayout);
		assertEquals(View.VISIBLE, previewButton.getVisibility());
		previewButton.performClick();
		idle();
		assertEquals(View.VISIBLE, list.getVisibility());
		List<String> rows = new ArrayList<>();
		// Starting at the header count skips the header rows, so rows holds the entries only.
		for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			rows.add(((TextView) row.findViewById(R.id.listRowTxt)).getText().toString());
		}
		assertEquals("[Movie 1, Picture 1, Model robot, Scene 1, Stream 1]", rows.toString());

		int movieRow = list.getHeaderViewsCount();
		// The position counts the headers, so movieRow is the first entry, "Movie 1".
		list.performItemClick(null, movieRow, list.getItemIdAtPosition(movieRow));
		idle();
		assertEquals(3, flipper.getDisplayedChild());
		String uri = shadowOf((VideoView) view(a, R.id.playbackView)).getVideoURIString();
		// Unlike the stream, a preview movie plays from a file on the device, hence the isFile
		// check on the URI.
		assertTrue(uri, uri.endsWith("/movie11.mp4") && new File(uri).isFile());
		assertEquals(View.GONE, list.getVisibility());
		pressBack(a);

		previewButton.performClick();
		// Header count plus 3 is the fourth entry, "Scene 1", in the rows asserted above.
		int sceneRow = list.getHeaderViewsCount() + 3;
		list.performItemClick(null, sceneRow, list.getItemIdAtPosition(sceneRow));
		idle();
		Intent player = shadowOf(a).getNextStartedActivity();
		assertNotNull("the 360 entry starts nothing", player);
		assertEquals(ThreeSixtyPlayerActivity.class.getName(), player.getComponent().getClassName());
		assertEquals("scene1.xml", player.getStringExtra(ThreeSixtyPlayerActivity.SCENEFILE));
		assertEquals(1, player.getIntExtra(ThreeSixtyPlayerActivity.CHANNELID, 0));
	}

	/**
	 * Channel loading's model zip: a model already unzipped is used as it is (a broken download of
	 * its zip does no harm); a broken zip with no model stops loading with an error.
	 */
	@Test
	public void modelZipIsUnzippedOnceAndABrokenOneStopsLoading() throws Exception {
		// The first start unzips the model; its path is kept for the checks below.
		File model = new File(geometryOn(Viewer.start().get(), 3).getPath());
		assertEquals("robot.md2", model.getName());
		File content = Viewer.copyContent(tmp.newFolder("content"));
		// The served zip is replaced with bytes that are not a zip.
		Files.write(new File(content, "arviewer/VER2/robot.zip").toPath(), "not a zip".getBytes(StandardCharsets.UTF_8));
		server.setRoot(content);

		AppHost.newProcess();
		// In a new process with the unzipped model still on disk, the same path is used and the
		// broken zip is not in the way.
		assertEquals(model.getPath(), geometryOn(Viewer.start().get(), 3).getPath());

		// With the model gone, loading must unzip the broken download, which fails.
		assertTrue(model.delete());
		AppHost.newProcess();
		FenberexActivity a = Viewer.launch().get();
		// Waits up to 30 s for any dialog, then checks its title and message separately.
		assertTrue("no error: " + AppHost.describe(a), Viewer.run(() -> AppHost.dialog() != null, 30000));
		assertEquals(a.getString(R.string.startingErrorTitle), AppHost.dialogTitle());
		assertEquals("Error extracting model for fenberex", String.valueOf(shadowOf((AlertDialog) AppHost.dialog()).getMessage()));
	}

	/**
	 * Keeps only trigger reports, whose query starts with "T=T&", and rewrites each with TR first;
	 * for example "T=T&CoId=101&TR=11" becomes "TR=11&CoId=101".
	 */
	private List<String> triggerReports() {
		List<String> out = new ArrayList<>();
		List<String> all = server.reported();
		for (String q : all.subList(reportsBefore, all.size())) {
			if (q.startsWith("T=T&")) {
				out.add("TR=" + param(q, "TR") + "&CoId=" + param(q, "CoId"));
			}
		}
		return out;
	}

	/**
	 * Float components are compared within 1e-4, so values read back from the engine need not
	 * match exactly.
	 */
	private static void assertVector(float x, float y, float z, Vector3d v) {
		assertEquals(x, v.x, 1e-4f);
		assertEquals(y, v.y, 1e-4f);
		assertEquals(z, v.z, 1e-4f);
	}
}

/*
 * Checks usage reporting. Opening the app, picking a channel, seeing triggers and clicking a 360
 * hotspot each send a query to the content server's reporting endpoint. While that endpoint fails,
 * the events are kept in the log file and are sent in order once it answers. reports() cuts each
 * recorded query down to its T and ChId parameters, plus TR and CoId or HS, so a whole sequence
 * compares as one string.
 */
package au.com.bravimex.arviewer;

import static au.com.bravimex.arviewer.Viewer.idle;
import static au.com.bravimex.arviewer.Viewer.param;
import static au.com.bravimex.arviewer.Viewer.see;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import com.fenberex.viewer.BaseConfig;
import com.fenberex.viewer.FenberexLogItem;
import com.fenberex.viewer.ThreeSixtyPlayerActivity;
import com.garrabex.android.lib.PFHotspot;

import contentserver.ContentServer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LoggingTest {

	private ContentServer server;
	private int reportsBefore;
	private ActivityController<ThreeSixtyPlayerActivity> player;

	@Before
	public void setUp() throws Exception {
		AppHost.newProcess();
		server = AppHost.server();
		// reports() slices the list from this index, so reports recorded before this test are
		// ignored.
		reportsBefore = server.reported().size();
	}

	@After
	public void tearDown() {
		// no 360 clock left running into the next test
		if (player != null) {
			// player stays null when a test never builds it or fails before it is built.
			player.pause().stop().destroy();
		}
	}

	/** Opening the app, the channel, a trigger and a 360 hotspot each reach the reporting server. */
	@Test
	public void usageEventsAreReported() throws Exception {
		FenberexActivity a = Viewer.start().get();
		see(a, 4);
		// The intent the viewer started for the seen item is what opens the 360 player below.
		Intent open = shadowOf(a).getNextStartedActivity();

		// the 360 scene (on a device able to play it) from its splash, until its first hotspot shows
		Viewer.capableDevice();
		// setup() runs create, start and resume with that intent.
		player = Robolectric.buildActivity(ThreeSixtyPlayerActivity.class, open).setup();
		ThreeSixtyPlayerActivity p = player.get();
		assertTrue("no download offer: " + AppHost.describe(p), Viewer.until(() -> AppHost.dialog() != null));
		((AlertDialog) AppHost.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TextView ready = p.findViewById(R.id.readyToStart);
		assertTrue("not ready: " + AppHost.describe(p), Viewer.until(() -> ready.getText().toString().equals(p.getString(R.string.readyToStart))));
		p.findViewById(R.id.splash).performClick();
		// The scene is read by reflection and is null until loaded, hence the null check before
		// the size; more than one hotspot is required.
		assertTrue("no hotspots", Viewer.until(() -> hotspots(p) != null && hotspots(p).size() > 1));
		PFHotspot first = hotspots(p).get(0);
		assertTrue("hotspot 1 not shown", Viewer.run(() -> first.isEnabled(), 10000));
		first.click();
		idle();

		// Exactly four reports are expected, in the order the events happened.
		assertTrue("reports: " + reports(), Viewer.until(() -> reports().size() == 4));
		assertEquals("[T=O ChId=0, T=C ChId=1, T=T ChId=1 TR=17 CoId=107, T=H ChId=1 HS=1]", reports().toString());
	}

	/** While the server fails, the events wait in the log file; once it answers, all are sent in order. */
	@Test
	public void eventsWaitInTheLogFileWhileTheServerFails() {
		server.setReportingFails(true);
		FenberexActivity a = Viewer.start().get();
		see(a, 1);
		File logFile = new File(BaseConfig.getInstance().LogFile);
		// Three events are queued in the file while every report fails.
		assertEquals(3, FenberexLogItem.readToArrayList(logFile).size());
		assertEquals(List.of(), reports());

		server.setReportingFails(false);
		// Once reporting works, the three queued events and the new trigger arrive as four
		// reports, the queued ones first, and the file is emptied.
		see(a, 3);
		assertTrue("reports: " + reports(), Viewer.until(() -> reports().size() == 4));
		assertEquals("[T=O ChId=0, T=C ChId=1, T=T ChId=1 TR=11 CoId=101, T=T ChId=1 TR=13 CoId=103]", reports().toString());
		assertEquals(0, FenberexLogItem.readToArrayList(logFile).size());
	}

	/** The reports of this test, in a short form. */
	private List<String> reports() {
		List<String> out = new ArrayList<>();
		List<String> all = server.reported();
		// Slicing from reportsBefore keeps only this test's reports.
		for (String q : all.subList(reportsBefore, all.size())) {
			String type = param(q, "T");
			String s = "T=" + type + " ChId=" + param(q, "ChId");
			// Only T and H queries carry extra parameters worth comparing.
			if (type.equals("T")) {
				s += " TR=" + param(q, "TR") + " CoId=" + param(q, "CoId");
			} else if (type.equals("H")) {
				s += " HS=" + param(q, "HS");
			}
			out.add(s);
		}
		return out;
	}

	/** The hotspots of the player's scene (not reachable from this package). */
	private static List<PFHotspot> hotspots(ThreeSixtyPlayerActivity p) {
		// Viewer.field reads the private CurrentScene field, then that scene's hotSpots, by
		// reflection.
		Object scene = Viewer.field(ThreeSixtyPlayerActivity.class, p, "CurrentScene");
		return scene == null ? null : Viewer.field(scene.getClass(), scene, "hotSpots");
	}
}

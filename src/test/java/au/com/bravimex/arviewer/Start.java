/*
 * Polls the launched viewer through Viewer.run and prints the screen description only when it
 * differs from the last one printed. Once arViewUp holds, it prints the server's reports.
 */
package au.com.bravimex.arviewer;

import contentserver.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start: launches FenberexActivity as Android launches it, with Robolectric as host and
 * the content server stand-in on localhost:8765, and prints what the screen shows until the AR
 * view is up.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void run() throws Exception {
		ContentServer server = AppHost.server();
		FenberexActivity activity = Viewer.launch().get();
		// A one-element array, because the lambda can't assign a captured local. Starting from an
		// empty string makes the first non-empty screen print.
		String[] last = { "" };
		boolean up = Viewer.run(() -> {
			String screen = AppHost.describe(activity);
			if (!screen.equals(last[0])) {
				System.out.println("--- screen:" + screen);
				last[0] = screen;
			}
			// Run keeps calling this with the clock moving, for up to 60 s of wall time.
			return Viewer.arViewUp(activity);
		}, 60000);
		if (up) {
			System.out.println("--- the AR view is up; reports received by the server: " + server.reported());
		}
		// Reached whether or not the AR view came up.
		server.stop();
	}
}

package au.com.bravimex.arviewer;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import contentserver.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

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
		ActivityController<FenberexActivity> controller = Robolectric.buildActivity(FenberexActivity.class).setup();
		FenberexActivity activity = controller.get();
		View loading = activity.findViewById(R.id.LoadingScreenLayout);
		String last = "";
		long end = System.currentTimeMillis() + 60000;
		while (System.currentTimeMillis() < end) {
			AppHost.idleUntil(() -> false, 100);
			shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
			String screen = AppHost.describe(activity);
			if (!screen.equals(last)) {
				System.out.println("--- screen:" + screen);
				last = screen;
			}
			if (loading.getVisibility() != View.VISIBLE && AppHost.dialog() == null) {
				System.out.println("--- the AR view is up; reports received by the server: " + server.reported());
				break;
			}
		}
		server.stop();
	}
}

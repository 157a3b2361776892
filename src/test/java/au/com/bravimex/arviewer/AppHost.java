/*
 * Test helper that runs the app under Robolectric against a local ContentServer. server starts it
 * once and resets its root each time. newProcess clears the process-wide singletons between tests.
 * idleUntil runs the main looper and any started IntentServices until a condition holds, and
 * describe renders the visible screen as text. Tests call newProcess and server in setUp, then
 * drive activities and wait with idleUntil.
 */
package au.com.bravimex.arviewer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.fenberex.viewer.BaseConfig;
import com.fenberex.viewer.ThreeSixtyPrefs;

import contentserver.ContentServer;

import java.io.File;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Runs the app as Android would, with the content server stand-in on this machine (the port the
 * app's settings name), and describes what the screen shows.
 */
public final class AppHost {

	public static final int PORT = 8765;
	/**
	 * A relative path, resolved against the working directory of the test run; server() passes its
	 * absolute form.
	 */
	public static final File CONTENT = new File("stubs/content");
	private static ContentServer server;

	private AppHost() {
	}

	/** The content server stand-in, started once for the run, serving the sample content. */
	public static synchronized ContentServer server() throws Exception {
		if (server == null) {
			// Started only on the first call and never stopped here, so one server and port serve
			// every test in the JVM.
			server = ContentServer.start(PORT, CONTENT.getAbsoluteFile(), null);
		}
		// Reset on every call, so a test that pointed the root at a temporary copy or turned on
		// failed reporting does not affect the next test.
		server.setRoot(CONTENT.getAbsoluteFile());
		server.setReportingFails(false);
		return server;
	}

	/** A new process: the app's singletons start empty, as they would after a restart. */
	public static void newProcess() {
		// These singletons are static and outlive any activity, so without this the next test
		// would start with the previous test's config.
		BaseConfig.instance = null;
		ThreeSixtyPrefs.instance = null;
		// Also process-wide: the viewer's own copy of the config (its LastFailed is read on the next
		// start) and the local broadcast manager with the receivers of earlier activities (they
		// unregister only when destroyed).
		try {
			Field config = FenberexActivity.class.getDeclaredField("_baseConfig");
			config.setAccessible(true);
			config.set(null, null);
			Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
			broadcasts.setAccessible(true);
			broadcasts.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Runs the main looper while background threads work, until the condition holds. Like Android,
	 * it also runs the services the app starts.
	 */
	public static boolean idleUntil(BooleanSupplier condition, long timeoutMillis) {
		// A wall-clock deadline; the condition is checked only after each run of the looper, so
		// even a condition that is already true costs one pass.
		long end = System.currentTimeMillis() + timeoutMillis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			runStartedServices();
			if (condition.getAsBoolean()) {
				return true;
			}
			try {
				// The short sleep gives background threads time to post work to the looper before
				// the next idle.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return false;
	}

	@SuppressWarnings("unchecked")
	private static void runStartedServices() {
		Intent intent;
		// Robolectric only records startService calls. Each recorded intent is taken off the queue
		// and run here through create and startCommand, so services run on this thread in the
		// order they were started.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			try {
				Class<? extends IntentService> service = (Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());
				Robolectric.buildIntentService(service, intent).create().startCommand(0, 1);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** The dialog on top, if one is showing. */
	public static Dialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		// The latest dialog may already be dismissed, so it counts only while it is showing.
		return (d != null && d.isShowing()) ? d : null;
	}

	public static String dialogTitle() {
		Dialog d = dialog();
		return (d instanceof AlertDialog) ? String.valueOf(shadowOf((AlertDialog) d).getTitle()) : null;
	}

	/** What a person sees: the shown child of each flipper, visible texts, and the dialog on top. */
	public static String describe(Activity activity) {
		StringBuilder sb = new StringBuilder();
		describe(activity.getWindow().getDecorView(), sb);
		Dialog d = dialog();
		if (d instanceof AlertDialog) {
			AlertDialog ad = (AlertDialog) d;
			ShadowAlertDialog sad = shadowOf(ad);
			sb.append("\n  [dialog] ").append(sad.getTitle()).append(": ").append(sad.getMessage());
			// Only the positive and negative buttons are listed, and only when visible with text,
			// as in [OK] [Cancel].
			for (int which : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE }) {
				Button b = ad.getButton(which);
				if (b != null && b.getVisibility() == View.VISIBLE && b.getText().length() > 0) {
					sb.append(" [").append(b.getText()).append("]");
				}
			}
		}
		return sb.toString();
	}

	private static void describe(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof ViewFlipper) {
			ViewFlipper f = (ViewFlipper) v;
			sb.append("\n  [").append(v.getResources().getResourceEntryName(v.getId())).append(" shows child ").append(f.getDisplayedChild()).append("]");
			// Only a flipper's displayed child is walked, so hidden pages add nothing.
			describe(f.getCurrentView(), sb);
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			// Buttons are wrapped in parentheses to tell them apart from labels, as in (Select)
			// versus Select.
			sb.append("\n  ").append(v instanceof Button ? "(" + ((TextView) v).getText() + ")" : ((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				describe(g.getChildAt(i), sb);
			}
		}
	}
}

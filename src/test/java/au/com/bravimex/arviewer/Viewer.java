/*
 * Test helpers that drive FenberexActivity under Robolectric: launching and running it, reading
 * and touching its views, reaching the engine and surface fields of ARViewActivity by reflection,
 * finding the app's storage, and preparing content to serve. Time moves in two ways: run moves the
 * main looper clock on in 250 ms steps while waiting in wall time, while until and idle leave the
 * clock standing and only run pending work through AppHost.idleUntil. Most actions end with idle,
 * so the work they post has run before the caller asserts.
 */
package au.com.bravimex.arviewer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.CamcorderProfile;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenberex.viewer.ARViewActivity;
import com.metaio.unifeye.UnifeyeSurfaceView;
import com.metaio.unifeye.ndk.IGeometryVector;
import com.metaio.unifeye.ndk.IUnifeyeMobileAndroid;
import com.metaio.unifeye.ndk.IUnifeyeMobileGeometry;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamcorderProfile;

/**
 * Drives the AR viewer as a person and the device would, for the viewer's tests (and the 360
 * player's, which opens from it).
 */
public final class Viewer {

	private Viewer() {
	}

	// ---- running the app

	/** Launches the viewer as Android does; it starts loading at once. */
	static ActivityController<FenberexActivity> launch() {
		// Setup takes the activity through create, start and resume, so loading has begun by the
		// time this returns.
		return Robolectric.buildActivity(FenberexActivity.class).setup();
	}

	/** Launches the viewer and runs it until the AR view is up. */
	public static ActivityController<FenberexActivity> start() {
		ActivityController<FenberexActivity> c = launch();
		awaitArView(c.get());
		return c;
	}

	/** Runs the app until the AR view is up: no loading screen, no dialog, the engine loaded. */
	static void awaitArView(FenberexActivity a) {
		// Up to 30 s of wall time; the failure message carries the screen description.
		assertTrue("AR view not up:" + AppHost.describe(a), run(() -> arViewUp(a), 30000));
		// Runs what the last round posted, so callers see the settled screen.
		idle();
	}

	static boolean arViewUp(FenberexActivity a) {
		// Dialog and loading screen are checked first; waitForQueue with a zero timeout only polls
		// the surface's queue and does not wait.
		return AppHost.dialog() == null && !shows(a, R.id.LoadingScreenLayout) && surface(a).waitForQueue(0);
	}

	/**
	 * Runs the app: the main looper and started services while its threads work, the clock going
	 * on a quarter second each round, until the condition holds.
	 */
	static boolean run(BooleanSupplier condition, long wallMillis) {
		// Each round gives idleUntil 30 ms of wall time with the clock standing, then moves the
		// clock 250 ms; a 1 s timer therefore fires after four rounds.
		long end = System.currentTimeMillis() + wallMillis;
		while (System.currentTimeMillis() < end) {
			if (AppHost.idleUntil(condition, 30)) {
				return true;
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
		}
		// A last check after the deadline, so a condition made true by the final clock step still
		// counts.
		return condition.getAsBoolean();
	}

	/** Runs the app, the clock standing, until the condition holds (at most 10 s). */
	public static boolean until(BooleanSupplier condition) {
		return AppHost.idleUntil(condition, 10000);
	}

	/**
	 * Runs the UI work and the services started meanwhile. Android hands a service a copy of the
	 * intent at once; the host records the app's (reused) intent, so it must run before the next
	 * start.
	 */
	static void idle() {
		// An always-true condition, so only the running of pending work matters, bounded at 1 s.
		AppHost.idleUntil(() -> true, 1000);
	}

	/** Runs the app until a dialog with this title shows. */
	static AlertDialog awaitDialog(FenberexActivity a, int titleId) {
		String title = a.getString(titleId);
		// The title is on the left of equals, so a null dialogTitle when no dialog shows just
		// reads as false.
		assertTrue("no dialog '" + title + "':" + AppHost.describe(a), run(() -> title.equals(AppHost.dialogTitle()), 30000));
		return (AlertDialog) AppHost.dialog();
	}

	/** Closes the viewer and starts a new process, for the next start of the app. */
	static void quit(ActivityController<FenberexActivity> c) {
		// Finished, then taken down to destroy, before the process is replaced.
		c.get().finish();
		c.pause().stop().destroy();
		AppHost.newProcess();
	}

	/** Presses a dialog button, as a person would; its listener runs from the main looper. */
	public static void press(AlertDialog dialog, int which) {
		// PerformClick returns false when the button has no listener, which fails the assertion.
		assertTrue(dialog.getButton(which).performClick());
		idle();
	}

	/** A device that records 1080p: the 360 player takes it as tested and high quality. */
	public static void capableDevice() {
		// Only the presence of a 1080p profile for camera 0 matters to the 360 player.
		ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_1080P,
				ShadowCamcorderProfile.createProfile(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0));
	}

	// ---- what the screen shows, and a person's hand on it

	static <T extends View> T view(FenberexActivity a, int id) {
		// The caller's target type decides the cast; a wrong type fails at the caller with a
		// ClassCastException.
		return a.findViewById(id);
	}

	static void click(FenberexActivity a, int id) {
		assertTrue(view(a, id).performClick());
		idle();
	}

	static String text(FenberexActivity a, int id) {
		return String.valueOf(((TextView) view(a, id)).getText());
	}

	static boolean shows(FenberexActivity a, int id) {
		// Only VISIBLE counts: INVISIBLE and GONE both read false, and the parents' visibility is
		// not checked.
		return view(a, id).getVisibility() == View.VISIBLE;
	}

	/** The file name of the picture an image view shows. */
	static String picture(ImageView v) {
		// Reads ImageView's private mUri; when it is null (no picture set by URI), null is
		// returned.
		Uri uri = field(ImageView.class, v, "mUri");
		return uri == null ? null : new File(uri.getPath()).getName();
	}

	/** A finger lifts from the camera surface. */
	static void touchSurface(FenberexActivity a) {
		long now = SystemClock.uptimeMillis();
		// A lone ACTION_UP at (100, 100), with no ACTION_DOWN before it; the viewer reacts to the
		// lift.
		MotionEvent up = MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 100, 100, 0);
		surface(a).dispatchTouchEvent(up);
		// Recycled after dispatch, as obtained events are meant to be.
		up.recycle();
		idle();
	}

	/** The back key, as the viewer takes it. */
	static void pressBack(FenberexActivity a) {
		// Calls onKeyDown directly rather than dispatching the key, so only the activity's own
		// handling runs.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
	}

	// ---- links (the app's LaunchURLAction broadcasts)

	/** The links the app asks to open, as they arrive. */
	static List<String> recordLinks(FenberexActivity a) {
		List<String> links = new ArrayList<>();
		// The returned list is live: it fills as local broadcasts are delivered, after the caller
		// has it.
		LocalBroadcastManager.getInstance(a).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				links.add(intent.getStringExtra("URL"));
			}
		}, new IntentFilter("LaunchURLAction"));
		return links;
	}

	/** Sends a link the way the app does. */
	static void openLink(FenberexActivity a, String url) {
		// Local broadcasts are delivered later from the main looper, which idle then runs.
		LocalBroadcastManager.getInstance(a).sendBroadcast(new Intent("LaunchURLAction").putExtra("URL", url));
		idle();
	}

	// ---- the AR engine and the camera (fields of ARViewActivity, in another package)

	static IUnifeyeMobileAndroid engine(FenberexActivity a) {
		// The fields are declared by ARViewActivity, and getDeclaredField does not search
		// superclasses, so the owner is named explicitly.
		return field(ARViewActivity.class, a, "mMobileSDK");
	}

	static UnifeyeSurfaceView surface(FenberexActivity a) {
		return field(ARViewActivity.class, a, "mUnifeyeSurfaceView");
	}

	/** A field that the test can't reach, as declared by the given class. */
	@SuppressWarnings("unchecked")
	public static <T> T field(Class<?> owner, Object o, String name) {
		try {
			Field f = owner.getDeclaredField(name);
			// Lifts the private access check so the field can be read.
			f.setAccessible(true);
			return (T) f.get(o);
		} catch (ReflectiveOperationException e) {
			// Reflection failures become unchecked, so callers need no throws clause.
			throw new IllegalStateException(e);
		}
	}

	/** The camera sees the trigger; its UI work is run. */
	public static void see(FenberexActivity a, int cos) {
		// A false return from seeTrigger fails the test with the COS id in the message.
		assertTrue("trigger " + cos + " not seen", engine(a).seeTrigger(cos));
		idle();
	}

	static void lose(FenberexActivity a, int cos) {
		assertTrue("trigger " + cos + " not lost", engine(a).loseTrigger(cos));
		idle();
	}

	/** The file the engine tracks with. */
	static File tracking(FenberexActivity a) {
		String path = engine(a).getTrackingDataPath();
		// Null when the engine has no tracking data path.
		return path == null ? null : new File(path);
	}

	/** The COS ids of the loaded geometries, sorted. */
	static TreeSet<Integer> geometryCos(FenberexActivity a) {
		// The TreeSet sorts the ids and drops duplicates, so two geometries on one COS show as one
		// entry.
		TreeSet<Integer> cos = new TreeSet<Integer>();
		for (IUnifeyeMobileGeometry g : geometries(a)) {
			cos.add(g.getCos());
		}
		return cos;
	}

	static List<IUnifeyeMobileGeometry> geometries(FenberexActivity a) {
		List<IUnifeyeMobileGeometry> list = new ArrayList<IUnifeyeMobileGeometry>();
		IGeometryVector loaded = engine(a).getLoadedGeometries();
		for (int i = 0; i < loaded.size(); i++) {
			list.add(loaded.get(i));
		}
		return list;
	}

	/** The geometry of the current channel on this COS. */
	static IUnifeyeMobileGeometry geometryOn(FenberexActivity a, int cos) {
		// Returns the first match, or null when no geometry is on that COS.
		for (IUnifeyeMobileGeometry g : geometries(a)) {
			if (g.getCos() == cos) {
				return g;
			}
		}
		return null;
	}

	// ---- the device's storage

	private static File appFolder() {
		// All of the app's files live under "arviewer" in the app's files folder.
		return new File(RuntimeEnvironment.getApplication().getFilesDir(), "arviewer");
	}

	static File assets() {
		return new File(appFolder(), "Assets");
	}

	static File version(String version) {
		return new File(appFolder(), version);
	}

	/** The app's settings ("FENBEREX"). */
	static SharedPreferences settings() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("FENBEREX", Context.MODE_PRIVATE);
	}

	/** The viewer activity's own preferences (its last channel). */
	static SharedPreferences viewerPreferences() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("FenberexActivity", Context.MODE_PRIVATE);
	}

	// ---- the server: content and reports

	/** A copy of the sample content to change and serve. */
	public static File copyContent(File target) throws IOException {
		copyTree(AppHost.CONTENT.toPath(), target.toPath());
		return target;
	}

	/** A copy of the sample content whose server has moved on to the given version. */
	static File contentAtVersion(File target, String version) throws IOException {
		copyContent(target);
		// Duplicates the VER2 folder under the new name, then rewrites the config's Version and
		// its URL-encoded path segments; for VER3, "%2FVER2%2F" becomes "%2FVER3%2F".
		copyTree(new File(target, "arviewer/VER2").toPath(), new File(target, "arviewer/" + version).toPath());
		edit(new File(target, "arviewer/config.xml"), s -> s.replace("Version=\"VER2\"", "Version=\"" + version + "\"").replace("%2FVER2%2F", "%2F" + version + "%2F"));
		return target;
	}

	/** Changes a file of the content copy; the change must change something. */
	static void edit(File file, UnaryOperator<String> change) throws IOException {
		String before = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		String after = change.apply(before);
		// Fails when the change did nothing, so a stale search string can't pass unnoticed.
		assertTrue("no change in " + file, !after.equals(before));
		Files.write(file.toPath(), after.getBytes(StandardCharsets.UTF_8));
	}

	private static void copyTree(Path from, Path to) throws IOException {
		// Files.walk visits a folder before its contents, so each target folder exists before
		// files are copied into it; try-with-resources closes the walk.
		try (Stream<Path> paths = Files.walk(from)) {
			for (Path p : (Iterable<Path>) paths::iterator) {
				// Resolving the relative path as a string lets source and target be on different
				// file systems.
				Path dest = to.resolve(from.relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(dest);
				} else {
					// REPLACE_EXISTING lets a copy go over files that are already there.
					Files.copy(p, dest, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}

	/** A parameter of a report's query string. */
	static String param(String query, String name) {
		for (String kv : query.split("&")) {
			// Matching on name plus "=" keeps "TR" from matching a key like "TRX"; for example
			// param("T=T&TR=11&CoId=101", "TR") returns "11". The first match wins, and null means
			// the name is absent.
			if (kv.startsWith(name + "=")) {
				return kv.substring(name.length() + 1);
			}
		}
		return null;
	}
}

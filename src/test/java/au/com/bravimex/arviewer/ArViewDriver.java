package au.com.bravimex.arviewer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.robolectric.Robolectric;

/** Starts the AR viewer as Start does and plays the camera and the screen for the tests. */
final class ArViewDriver {

	final FenberexActivity activity;
	final IUnifeyeMobileAndroid engine;
	final UnifeyeSurfaceView surface;

	private ArViewDriver(FenberexActivity activity) {
		this.activity = activity;
		engine = field(activity, "mMobileSDK");
		surface = field(activity, "mUnifeyeSurfaceView");
	}

	/** The base class's protected members are not reachable from this package. */
	@SuppressWarnings("unchecked")
	static <T> T field(Object o, String name) {
		try {
			Field f = ARViewActivity.class.getDeclaredField(name);
			f.setAccessible(true);
			return (T) f.get(o);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Launches the app and waits (the clock moving for the ad rotor) until the AR view is up. */
	static ArViewDriver start() {
		ArViewDriver app = launch();
		View loading = app.view(R.id.LoadingScreenLayout);
		boolean up = app.untilWithClock(() -> loading.getVisibility() != View.VISIBLE && AppHost.dialog() == null && app.surface.waitForQueue(0));
		assertTrue("AR view not up:" + AppHost.describe(app.activity), up);
		app.idle();
		return app;
	}

	/** Launches the app as Android does, without waiting. */
	static ArViewDriver launch() {
		return new ArViewDriver(Robolectric.buildActivity(FenberexActivity.class).setup().get());
	}

	/** Waits with the clock moving on (the ad rotor's timing). */
	boolean untilWithClock(BooleanSupplier condition) {
		return AppHost.idleUntil(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
			return condition.getAsBoolean();
		}, 30000);
	}

	/** The geometries of the current channel by the COS they were loaded on. */
	Map<Integer, IUnifeyeMobileGeometry> geometriesByCos() {
		Map<Integer, IUnifeyeMobileGeometry> map = new HashMap<>();
		IGeometryVector v = engine.getLoadedGeometries();
		for (int i = 0; i < v.size(); i++) {
			map.put(v.get(i).getCos(), v.get(i));
		}
		return map;
	}

	/** The camera sees the trigger; its UI work is run. */
	void see(int cos) {
		assertTrue("trigger " + cos + " not seen", engine.seeTrigger(cos));
		idle();
	}

	void lose(int cos) {
		assertTrue("trigger " + cos + " not lost", engine.loseTrigger(cos));
		idle();
	}

	/** A finger lifts from the camera surface. */
	void touchSurface() {
		long now = SystemClock.uptimeMillis();
		MotionEvent up = MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 100, 100, 0);
		surface.dispatchTouchEvent(up);
		up.recycle();
		idle();
	}

	/**
	 * Runs the UI work and the services started meanwhile. Android hands a service a copy of the
	 * intent at once; the host records the app's (reused) intent, so it must run before the next
	 * start.
	 */
	void idle() {
		AppHost.idleUntil(() -> true, 1000);
	}

	boolean until(BooleanSupplier condition) {
		return AppHost.idleUntil(condition, 10000);
	}

	/** The links the app asks to open (its LaunchURLAction broadcasts), as they arrive. */
	List<String> recordLinks() {
		List<String> links = new ArrayList<>();
		LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				links.add(intent.getStringExtra("URL"));
			}
		}, new IntentFilter("LaunchURLAction"));
		return links;
	}

	/** Sends a link the way the app does. */
	void openLink(String url) {
		LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("LaunchURLAction").putExtra("URL", url));
		idle();
	}

	void pressBack() {
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
	}

	/** A copy of the sample content to change and serve. */
	static File copyContent(File to) throws IOException {
		Path from = AppHost.CONTENT.toPath();
		try (Stream<Path> files = Files.walk(from)) {
			for (Path p : (Iterable<Path>) files::iterator) {
				Path target = to.toPath().resolve(from.relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(target);
				} else {
					Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
		return to;
	}

	/** Replaces text in a file of the content copy; the text must be there. */
	static void edit(File file, String from, String to) throws IOException {
		String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		assertTrue(from + " not in " + file, text.contains(from));
		Files.write(file.toPath(), text.replace(from, to).getBytes(StandardCharsets.UTF_8));
	}

	/** A parameter of a report's query string. */
	static String param(String query, String name) {
		for (String kv : query.split("&")) {
			if (kv.startsWith(name + "=")) {
				return kv.substring(name.length() + 1);
			}
		}
		return null;
	}

	<T extends View> T view(int id) {
		return activity.findViewById(id);
	}
}

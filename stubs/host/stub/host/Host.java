// The host's part of a run under Robolectric (the device): the main thread, taps, the store
// binding and screenshots. Shared by the start (AhRStart) and the tests.
package stub.host;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.media.ImageReader;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import jp.co.ixmevo.AhR.AhR;
import jp.co.ixmevo.AhR.CRModelRackFragment;
import jp.co.ixmevo.AhR.CRRegisterFragment;
import jp.co.ixmevo.AhR.R;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowSurfaceView;

import stub.server.ContentServer;

public class Host {
	public static final long TIMEOUT = 60000;
	private static ContentServer server;
	/** The store of the current run's device. */
	public static PlayStore store;

	/**
	 * Ends each test with the app at rest: @Rule public final Host.Settle settle = new Host.Settle();
	 * Between tests Robolectric resets the main looper's queue, its Choreographer and the clock from
	 * the test thread while the main thread runs on. A frame that the app's work scheduled meanwhile
	 * was dropped while the Choreographer still counted it as scheduled, so the next test's first
	 * traversal barrier held back every message of the main thread for good.
	 */
	public static class Settle extends ExternalResource {
		@Override
		protected void after() {
			settle();
		}
	}

	/** Waits until the app's own work has ended: its threads, its AsyncTasks and the main thread's due messages. */
	public static void settle() {
		Thread test = Thread.currentThread();
		int[] quietPolls = { 0 };
		waitFor("the app's own work to end", () -> (quietPolls[0] = quiet(test) ? quietPolls[0] + 1 : 0) > 1);
	}

	/** On the main thread: nothing is due there, and no thread but the test's runs the app's code. */
	private static boolean quiet(Thread test) {
		if (!Looper.myQueue().isIdle() || ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() > 0) {
			return false;
		}
		for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
			if (t.getKey() == test || t.getKey() == Thread.currentThread()) {
				continue;
			}
			for (StackTraceElement e : t.getValue()) {
				if (e.getClassName().startsWith(AhR.class.getPackage().getName() + ".")) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * The server stand-in with the sample data, started once for the process on a free loopback
	 * port; the app and the storage client are pointed at it by their settings.
	 */
	public static ContentServer server() {
		if (server == null) {
			try {
				server = ContentServer.start(new File(System.getProperty("ahr.data", "stubs/data")), 0,
						System.getProperty("tls.keystore"), "changeit".toCharArray());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			System.setProperty("ahr.host", "127.0.0.1:" + server.getPort());
			System.setProperty("ahr.blob.host", "127.0.0.1:" + server.getPort());
		}
		return server;
	}

	/** Starts the app as the launcher does, with the server up and the store installed. */
	public static AhR launch() {
		server();
		android.content.ContentResolver device = RuntimeEnvironment.getApplication().getContentResolver();
		if (Settings.Secure.getString(device, Settings.Secure.ANDROID_ID) == null) {
			Settings.Secure.putString(device, Settings.Secure.ANDROID_ID, Long.toHexString(new java.util.Random().nextLong()));
		}
		store = PlayStore.install(RuntimeEnvironment.getApplication());
		return onMain(() -> Robolectric.buildActivity(AhR.class).setup().get());
	}

	/** Launch, the register screen's done button, the splash's login and sync, the rack. */
	public static AhR loginToRack() {
		AhR a = launch();
		waitScreen(a, CRRegisterFragment.class);
		click(a, R.id.register_doneButton);
		waitScreen(a, CRModelRackFragment.class);
		return a;
	}

	/** Runs c on the main thread and returns its result. */
	public static <T> T onMain(Callable<T> c) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			try {
				return c.call();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		FutureTask<T> task = new FutureTask<T>(c);
		new Handler(Looper.getMainLooper()).post(task);
		try {
			return task.get(TIMEOUT, TimeUnit.MILLISECONDS);
		} catch (java.util.concurrent.TimeoutException e) {
			RuntimeException busy = new RuntimeException("main thread busy");
			busy.setStackTrace(Looper.getMainLooper().getThread().getStackTrace());
			throw busy;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static void run(Runnable r) {
		onMain(() -> {
			r.run();
			return null;
		});
	}

	/** Polls cond on the main thread until it holds; fails after timeoutMs. */
	public static void waitFor(String what, long timeoutMs, BooleanSupplier cond) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!onMain(() -> cond.getAsBoolean())) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			sleep(50);
		}
	}

	public static void waitFor(String what, BooleanSupplier cond) {
		waitFor(what, TIMEOUT, cond);
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** The fragment shown in the activity's container. */
	public static Fragment screen(Activity a) {
		return onMain(() -> a.getFragmentManager().findFragmentById(R.id.container));
	}

	public static <T extends Fragment> T waitScreen(Activity a, Class<T> type) {
		waitFor(type.getSimpleName(), () -> type.isInstance(a.getFragmentManager().findFragmentById(R.id.container)));
		return type.cast(screen(a));
	}

	public static void click(Activity a, int id) {
		run(() -> {
			View v = a.findViewById(id);
			if (v == null || !v.performClick()) {
				throw new AssertionError("no click on " + a.getResources().getResourceEntryName(id));
			}
		});
	}

	/** Picks an item of the screen's options menu, as a tap on the action bar does. */
	public static void menu(Activity a, int id) {
		run(() -> {
			Menu menu = new RoboMenu(a);
			a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
			MenuItem item = menu.findItem(id);
			if (item == null) {
				throw new AssertionError("no menu item " + a.getResources().getResourceEntryName(id));
			}
			a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
		});
	}

	/** Draws the window as the device would show it and saves it as PNG. */
	public static File screenshot(Activity a, String name) {
		return onMain(() -> {
			View root = a.getWindow().getDecorView();
			Bitmap bmp = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
			root.draw(new android.graphics.Canvas(bmp));
			File f = new File(System.getProperty("ahr.out", "target"), name + ".png");
			try (FileOutputStream out = new FileOutputStream(f)) {
				bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			return f;
		});
	}

	/** The display's part: a created surface (valid in NATIVE graphics) handed to the view's callbacks. */
	public static void surface(SurfaceView view) {
		run(() -> {
			Surface surface = ImageReader.newInstance(320, 414, PixelFormat.RGBA_8888, 2).getSurface();
			ShadowSurfaceView.FakeSurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
				@Override
				public Surface getSurface() {
					return surface;
				}
			};
			for (SurfaceHolder.Callback c : org.robolectric.Shadows.shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
				c.surfaceCreated(holder);
			}
		});
	}
}

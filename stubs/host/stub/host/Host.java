// The host's part of a run under Robolectric (the device): the main thread, taps, the store
// binding and screenshots. Shared by the start (AhRStart) and the tests.
package stub.host;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import jp.co.ixmevo.AhR.R;

public class Host {
	public static final long TIMEOUT = 30000;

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
}

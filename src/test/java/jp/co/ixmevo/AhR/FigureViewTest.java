package jp.co.ixmevo.AhR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.media.ImageReader;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.widget.SeekBar;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowSurfaceView;

import stub.host.Host;

@RunWith(RobolectricTestRunner.class)
public class FigureViewTest {
	/** What the renderer stand-in (stubs/native/AhR.c) was given to load since its last reset. */
	static native String loaded();

	static File zip(File zip, String entry, byte[] data) throws Exception {
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry(entry));
			out.write(data);
		}
		return zip;
	}

	/** A VMD motion whose one bone key frame is at frame 300 (10 s at 30 frames a second). */
	static byte[] vmd() {
		ByteBuffer b = ByteBuffer.allocate(169).order(ByteOrder.LITTLE_ENDIAN);
		b.put("Vocaloid Motion Data 0002".getBytes()).putInt(50, 1).putInt(54 + 15, 300);
		return b.array();
	}

	/** The display's part: a created surface handed to the viewer's SurfaceView callbacks. */
	static void createSurface(FigureViewActivity a) {
		Surface surface = ImageReader.newInstance(320, 414, PixelFormat.RGBA_8888, 2).getSurface();
		ShadowSurfaceView.FakeSurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
			@Override
			public Surface getSurface() {
				return surface;
			}
		};
		Host.run(() -> {
			for (SurfaceHolder.Callback c : shadowOf(a.surfaceView).getFakeSurfaceHolder().getCallbacks()) {
				c.surfaceCreated(holder);
			}
		});
	}

	@Test
	public void rackFigureReachesRendererAndPlays() throws Exception {
		File dir = RuntimeEnvironment.getApplication().getFilesDir();
		// what the start has done before the rack opens a figure
		CRLocalCache.instance().setRootPath(dir.getPath());
		CRLocalCache.instance().createDB(RuntimeEnvironment.getApplication());
		AhR.serverSetting = CRLocalCache.instance().new CRServerSetting();
		AssetSet set = new AssetSet();
		AssetSet.Model model = new AssetSet.Model();
		model.path = zip(new File(dir, "assets.12.zip"), "figure.pmx", new byte[] { 'P', 'm', 'x', ' ' }) + "/figure.pmx";
		AssetSet.Asset motion = new AssetSet.Asset();
		motion.path = zip(new File(dir, "assets.13.zip"), "dance.vmd", vmd()) + "/dance.vmd";
		model.motions.add(motion);
		set.models.add(model);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FigureViewActivity.class)
				.putExtra(FigureViewActivity.EXTRA_ASSETSET, set)
				.putExtra(FigureViewActivity.EXTRA_TIME_POSITION, 2000);
		ActivityController<FigureViewActivity> c = Host.onMain(() -> Robolectric.buildActivity(FigureViewActivity.class, intent).setup());
		FigureViewActivity a = c.get();
		createSurface(a);

		Host.waitFor("asset set loaded", () -> loaded().contains("motion"));
		assertEquals("model " + model.path + "\nmotion " + motion.path + "\n", loaded());
		assertEquals(10f, FigureViewActivity.maximumAnimationLength(), 0);
		assertEquals(2f, FigureViewActivity.tell(), 0);
		SeekBar seekBar = a.findViewById(R.id.motionSeekBar);
		Host.waitFor("seek bar", () -> seekBar.getMax() == 10000 && seekBar.getProgress() == 2000);

		Host.run(() -> a.onOptionsItemSelected(new RoboMenuItem(R.id.MenuPlay)));
		assertTrue(FigureViewActivity.isPlaying());
		Host.waitFor("time moves", () -> seekBar.getProgress() > 2100);
		Host.click(a, R.id.playHUDButton);
		assertFalse(FigureViewActivity.isPlaying());
		float paused = FigureViewActivity.tell();
		Host.sleep(100);
		assertEquals(paused, FigureViewActivity.tell(), 0);
		Host.run(() -> c.pause().stop().destroy());
	}
}

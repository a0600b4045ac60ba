package jp.co.ixmevo.AhR;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.host.Host;

@RunWith(RobolectricTestRunner.class)
public class FigureViewTest {
	static native String loaded();

	@Test
	public void probe() throws Exception {
		AhR a = Host.loginToRack();
		CRModelRackFragment rack = (CRModelRackFragment) Host.screen(a);
		Host.sleep(2000);
		Host.run(() -> {
			System.out.println("PROBE figures " + rack.figures.size() + " figureHeight " + CRModelRackFragment.figureHeight);
			for (CRFigureView f : rack.figures) System.out.println("PROBE fig model " + f.info.modelId + " motion " + f.info.motionId + " bg " + f.info.bg + " bgm " + f.info.bgm + " w " + f.getWidth());
			for (int id : new int[] {101, 102, 201, 202, 401, 601, 602, 701, 801})
				System.out.println("PROBE " + id + " dl " + CRLocalCache.instance().isDownloadedWithAssetId(id) + " file " + CRLocalCache.instance().filenameWithAssetId(id));
			System.out.println("PROBE files " + java.util.Arrays.toString(a.getFilesDir().list()));
		});
	}
}

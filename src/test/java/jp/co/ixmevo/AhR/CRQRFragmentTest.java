/*
 * Tests the QR reader screen and the serial entry path. Helpers reach the reader through the rack,
 * shop and present guidance page, give its SurfaceView a surface so it opens the shadow camera,
 * and feed that camera synthetic NV21 frames built with the zxing writer. The tests cover an
 * unknown code, text that is not Base64 from both the serial dialog and the info page's reader,
 * and a valid code that leads to a download.
 */
package jp.co.ixmevo.AhR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.hardware.Camera;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.host.Host;

// The QR reader from the present guidance page: the camera (ShadowCamera) is fed NV21 preview frames.
@RunWith(RobolectricTestRunner.class)
public class CRQRFragmentTest {
	/**
	 * Host.Settle is applied around each test.
	 */
	@Rule
	public final Host.Settle settle = new Host.Settle();


	/** A grey NV21 frame of w x h, with the QR code of text in it unless text is null. */
	private static byte[] frame(int w, int h, String text) throws Exception {
		// An NV21 frame is a full-size luminance plane plus chroma at half that size; for 640 ×
		// 480 this is 307200 + 153600 = 460800 bytes.
		byte[] nv21 = new byte[w * h * 3 / 2];
		// Mid-grey everywhere gives neutral chroma and a flat background for the luminance plane.
		Arrays.fill(nv21, (byte) 128);
		if (text != null) {
			// Leaves a 40-pixel margin on every side; for 640 × 480 the code is 400 pixels square,
			// drawn from (40, 40) to (439, 439).
			int size = Math.min(w, h) - 80;
			BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
			for (int y = 0; y < size; y++) {
				for (int x = 0; x < size; x++) {
					// Only the luminance plane is written, with black 0 for set modules and white
					// 255 for the rest, which is all the reader decodes.
					nv21[(y + 40) * w + x + 40] = (byte) (m.get(x, y) ? 0 : 255);
				}
			}
		}
		return nv21;
	}

	/** The device gives the preview its surface; returns the camera the reader opened. */
	private static Camera startPreview(CRQRFragment qr) throws Exception {
		// Giving the SurfaceView a surface triggers surfaceCreated, which is what opens the
		// camera.
		Host.surface(Host.onMain(() -> (SurfaceView) ((ViewGroup) qr.getView()).getChildAt(0)));
		// The camera field is private, so it is read by reflection after surfaceCreated has filled
		// it in.
		Field f = CRQRFragment.class.getDeclaredField("camera");
		f.setAccessible(true);
		return (Camera) f.get(qr);
	}

	/** A tap on the page's link to url. */
	private static void link(AhR a, int page, String url) {
		Host.run(() -> {
			WebView web = (WebView) a.findViewById(page);
			// Calls the page's WebViewClient directly, as a tapped link would, without loading any
			// page.
			shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
		});
	}

	/** Rack, shop, present guidance, its launch://qr link: the reader. */
	private static CRQRFragment reader(AhR a) {
		// Each step waits for its screen before the next click, because the transitions complete
		// asynchronously.
		Host.click(a, R.id.rackShopButton);
		Host.waitScreen(a, CRShopFragment.class);
		Host.menu(a, R.id.action_present);
		Host.waitScreen(a, CRPresentGuidanceFragment.class);
		link(a, R.id.presentguidanceWebView, "launch://qr");
		return Host.waitScreen(a, CRQRFragment.class);
	}

	private static void expectSerialError(AhR a) {
		// Passes once the latest toast matches the serial error string, which both the dialog path
		// and the reader path produce.
		Host.waitFor("serial error", () -> a.getString(R.string.util_serial_error).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void unknownCodeShowsSerialError() throws Exception {
		// A code that decodes but is not recognized still ends the reader, and the app then
		// returns to the shop with an error.
		AhR a = Host.loginToRack();
		Camera camera = startPreview(reader(a));
		Camera.Size size = Host.onMain(() -> camera.getParameters().getPreviewSize());
		byte[] unknown = frame(size.width, size.height, "ZZZZ");
		// Delivers the frame through the callback the reader registered, just as the camera would.
		Host.run(() -> shadowOf(camera).invokePreviewCallback(unknown));
		expectSerialError(a);
		Host.waitScreen(a, CRShopFragment.class);
	}

	/** Text that is not Base64: a serial typed on the present page, a code read from the info page. */
	@Test
	public void notBase64ShowsSerialError() throws Exception {
		// The same rejection happens for typed text and for scanned text, from two different entry
		// pages.
		AhR a = Host.loginToRack();
		Host.click(a, R.id.rackShopButton);
		Host.waitScreen(a, CRShopFragment.class);
		Host.menu(a, R.id.action_present);
		Host.waitScreen(a, CRPresentGuidanceFragment.class);
		link(a, R.id.presentguidanceWebView, "launch://serial");
		// the input dialog (the shop's loading dialog is shown from a thread of its own, before or after it)
		AlertDialog input = Host.onMain(() -> (AlertDialog) ShadowDialog.getShownDialogs().stream()
				.filter(d -> d instanceof AlertDialog && shadowOf((AlertDialog) d).getView() instanceof EditText).findFirst().get());
		// Fills in the dialog's EditText and presses OK on the main thread, as a user would.
		Host.run(() -> {
			((EditText) shadowOf(input).getView()).setText("WRONG");
			input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		});
		expectSerialError(a);
		Host.waitScreen(a, CRShopFragment.class);

		// Clears the earlier toast so expectSerialError cannot match the first error again.
		Host.run(ShadowToast::reset);
		Host.menu(a, R.id.action_rack);
		Host.waitScreen(a, CRModelRackFragment.class);
		Host.click(a, R.id.rackInfoButton);
		Host.waitScreen(a, CRInfoFragment.class);
		// The info page also opens the reader, and after a rejected code the app returns to the
		// model rack instead of the shop.
		link(a, R.id.infoWebView, "launch://qr");
		Camera camera = startPreview(Host.waitScreen(a, CRQRFragment.class));
		Camera.Size size = Host.onMain(() -> camera.getParameters().getPreviewSize());
		byte[] hello = frame(size.width, size.height, "HELLO");
		Host.run(() -> shadowOf(camera).invokePreviewCallback(hello));
		expectSerialError(a);
		Host.waitScreen(a, CRModelRackFragment.class);
	}

	@Test
	public void presentQrCodeOpensTheDownload() throws Exception {
		AhR a = Host.loginToRack();
		CRQRFragment qr = reader(a);
		// Stack depth is recorded before the scan, so replacing the reader with the download can
		// be checked afterwards.
		int depth = Host.onMain(() -> a.getFragmentManager().getBackStackEntryCount());
		Camera camera = startPreview(qr);
		Camera.Size size = Host.onMain(() -> camera.getParameters().getPreviewSize());
		byte[] blank = frame(size.width, size.height, null);
		byte[] code = frame(size.width, size.height, "PRESENT-0001");

		// A frame with no code must leave the camera running and the reader on screen.
		Host.run(() -> shadowOf(camera).invokePreviewCallback(blank));
		assertTrue(Host.onMain(() -> shadowOf(camera).isPreviewing()));
		assertTrue(Host.screen(a) == qr);

		Host.run(() -> shadowOf(camera).invokePreviewCallback(code));
		CRDownloadFragment download = Host.waitScreen(a, CRDownloadFragment.class);
		// The scanned text resolves to asset 103 in the test catalog, and the download screen
		// receives that item.
		assertEquals(103, download.content.AssetId);
		// Reading a code must release the camera before the next screen runs.
		assertTrue(Host.onMain(() -> shadowOf(camera).isReleased()));
		// the reader went back first: the download took its place on the back stack
		assertEquals(depth, (int) Host.onMain(() -> a.getFragmentManager().getBackStackEntryCount()));
	}
}

/*
 * Reads a QR code from the back camera. When the preview surface appears, surfaceCreated opens and
 * starts the camera, and each preview frame goes to onPreviewFrame, which tries to decode it. The
 * first frame that yields text sets the done flag, releases the camera, pops this screen and hands
 * the text to delegate. Both the surface callbacks and the decode path call stopCamera, so it
 * tolerates being called when the camera is already gone.
 */
package jp.co.ixmevo.AhR;

import android.hardware.Camera;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/**
 * QRコード読み取り画面。カメラのプレビュー（NV21）から QR コードを探し、
 * 最初に読めた文字列を delegate に渡して前の画面に戻る。
 */
public class CRQRFragment extends CRBaseFragment implements SurfaceHolder.Callback, Camera.PreviewCallback {

	public interface Interface {
		public void read(CRQRFragment sender, String code);
	}
	/**
	 * Receives the decoded text once; it is called only after this screen has been popped.
	 */
	public Interface delegate;

	private Camera camera;
	private Camera.Size previewSize;
	/**
	 * Set once a code is read, so later frames are ignored and a recreated surface does not reopen
	 * the camera.
	 */
	private boolean done = false;
	/**
	 * One reader is shared across frames and reset after each decode attempt.
	 */
	private final QRCodeReader reader = new QRCodeReader();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_qr, container, false);

		// カメラのプレビュー
		SurfaceView preview = new SurfaceView(getActivity());
		preview.getHolder().addCallback(this);
		rootView.addView(preview, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		return rootView;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (done) return;
		try {
			camera = Camera.open();
			if (camera == null) {
				throw new RuntimeException("no back camera");
			}
			// Rotates the preview for portrait display; the frames passed to the callback keep the
			// sensor's own orientation.
			camera.setDisplayOrientation(90);
			camera.setPreviewDisplay(holder);
			// The size is captured once here because onPreviewFrame gets only raw bytes and needs
			// the width and height to interpret them.
			previewSize = camera.getParameters().getPreviewSize();
			camera.setPreviewCallback(this);
			camera.startPreview();
		} catch (Exception e) {
			e.printStackTrace();
			// Releases a camera that opened but failed later in setup, before leaving the screen.
			stopCamera();
			// カメラが使えない
			showToast(getString(R.string.util_qr_error));
			backFragment();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		stopCamera();
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera sender) {
		// previewSize is null until setup has reached it, so frames arriving earlier are skipped.
		if (done || previewSize == null) return;

		String code = decode(data, previewSize.width, previewSize.height);
		if (code != null) {
			// 最初の1件だけ渡す
			done = true;
			// The camera is released before the screen is popped and before the delegate runs, so
			// whatever screen the delegate opens can use the camera.
			stopCamera();
			backFragment();
			delegate.read(this, code);
		}
	}

	/** NV21 のフレームから QR コードを読む。なければ null */
	private String decode(byte[] data, int width, int height) {
		// Uses the whole frame as the crop area; only the leading width × height luminance bytes
		// of the NV21 data are read, and the chroma bytes that follow are ignored.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
		try {
			Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
			return result.getText();
		} catch (ReaderException e) {
			// A frame with no readable code is normal, and returning null keeps the preview
			// running.
			return null;
		} finally {
			reader.reset();
		}
	}

	private void stopCamera() {
		if (camera != null) {
			// Clearing the callback first stops further frames from reaching onPreviewFrame while
			// the camera is being stopped and released.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}
}

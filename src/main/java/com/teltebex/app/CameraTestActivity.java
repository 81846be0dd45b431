package com.teltebex.app;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/**
 * The QR scanner: shows the camera preview, decodes preview frames and, on a QR code, beeps and
 * finishes with RESULT_OK and the code's text under "scanData" and "SCAN_RESULT". Back cancels.
 */
public class CameraTestActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

	Camera camera;
	SurfaceHolder holder;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camerapreview);
		holder = ((SurfaceView) findViewById(R.id.preview)).getHolder();
		holder.addCallback(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The camera is opened on each resume and released in onPause, so it is held only while
		// this screen is in front.
		camera = Camera.open();
		camera.setPreviewCallback(this);
		// Also called from surfaceCreated, because either may come first; startPreview returns
		// early until there is both a camera and a valid surface.
		startPreview();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (camera != null) {
			// The callback is cleared before release, so no frame is delivered for a camera that
			// is already released.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	private void startPreview() {
		if (camera == null || holder.getSurface() == null || !holder.getSurface().isValid()) return;
		try {
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder h) {
		startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder h, int format, int width, int height) {}

	@Override
	public void surfaceDestroyed(SurfaceHolder h) {}

	@Override
	public void onPreviewFrame(byte[] data, Camera cam) {
		if (camera == null || data == null) return;
		// Read on every frame from the open camera, so the luminance plane is cut at the preview
		// size now in use.
		Camera.Size size = camera.getParameters().getPreviewSize();
		try {
			// Preview frames are NV21: the first width*height bytes are the luminance plane.
			Result result = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
					new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false))));
			// create returns null when the sound can't be prepared; the scan result is still
			// returned, just without the beep.
			MediaPlayer mp = MediaPlayer.create(this, R.raw.beep);
			if (mp != null) mp.start();
			Intent intent = new Intent();
			// Both keys carry the same text, so a caller reading either name gets the code.
			intent.putExtra("scanData", result.getText());
			intent.putExtra("SCAN_RESULT", result.getText());
			setResult(RESULT_OK, intent);
			finish();
		} catch (Exception e) {
			// no QR code in this frame: wait for the next one
		}
	}
}

/*
 * Scans a QR code from the camera preview and returns its text as the "result" extra with
 * RESULT_OK. The camera opens only once the preview surface exists and the CAMERA permission is
 * held, from surfaceCreated, onResume or the permission result, and it is closed in onPause. Each
 * frame is requested one-shot and decoded on a new thread, which posts success or failure to the
 * main-thread handler. A failure re-arms the callback for the next frame, so only one frame is
 * decoded at a time.
 */
package com.pelviren.kshow.zxing;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.pelviren.kshow.R;

/**
 * 扫描二维码：从相机预览帧中识别，结果文本以 "result" 返回
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback {

	private static final int MSG_SUCCESS = 0;// 识别成功
	private static final int MSG_FAILURE = 1;// 未识别，取下一帧
	private final OpenCameraInterface openCameraInterface = new DefaultOpenCameraInterface();
	private Camera camera;
	private SurfaceHolder surfaceHolder;
	/**
	 * setPreviewDisplay needs a live surface, so the camera opens only while this is true.
	 */
	private boolean hasSurface = false;

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SUCCESS:
				Intent intent = new Intent();
				intent.putExtra("result", (String) msg.obj);
				setResult(RESULT_OK, intent);
				finish();
				break;
			case MSG_FAILURE:
				// The camera is null here if onPause closed it while the frame was being decoded,
				// and then no further frame is requested.
				if (camera != null)
					camera.setOneShotPreviewCallback(previewCallback);
				break;
			}
		}
	};

	private Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
		@Override
		public void onPreviewFrame(final byte[] data, Camera camera) {
			// The preview size is read on the callback thread, before the decode thread starts.
			final Camera.Size size = camera.getParameters().getPreviewSize();
			// 识别在线程中进行，不阻塞界面
			new Thread(new Runnable() {
				@Override
				public void run() {
					String text = decode(data, size.width, size.height);
					handler.obtainMessage(text != null ? MSG_SUCCESS : MSG_FAILURE, text).sendToTarget();
				}
			}).start();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_capture);
		surfaceHolder = ((SurfaceView) findViewById(R.id.preview_view)).getHolder();
		surfaceHolder.addCallback(this);
		// Below Android M the permission is granted at install, and hasPermission returns true.
		if (!hasPermission())
			requestPermissions(new String[] { Manifest.permission.CAMERA }, 0);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (hasSurface)
			openCamera();
	}

	@Override
	protected void onPause() {
		// The camera is released before the activity pauses, and onResume opens it again.
		closeCamera();
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The answer is judged by the permission's current state, not by requestCode; a denial
		// ends the screen.
		if (hasPermission()) {
			if (hasSurface)
				openCamera();
		} else
			finish();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		hasSurface = true;
		openCamera();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}

	private boolean hasPermission() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
				|| checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
	}

	private void openCamera() {
		// This guard stops a second open, since surfaceCreated and onResume can both call this
		// method.
		if (camera != null || !hasPermission())
			return;
		try {
			camera = openCameraInterface.open();
			Camera.Parameters parameters = camera.getParameters();
			if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
				camera.setParameters(parameters);
			}
			camera.setPreviewDisplay(surfaceHolder);
			camera.setOneShotPreviewCallback(previewCallback);
			camera.startPreview();
		} catch (Exception e) {
			// 无相机或相机被占用
			closeCamera();
			Toast.makeText(this, R.string.msg_camera_framework_bug, Toast.LENGTH_LONG).show();
			finish();
		}
	}

	private void closeCamera() {
		if (camera != null) {
			// The callback is cleared first, so no further frame is delivered to a camera that is
			// being released.
			camera.setOneShotPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	/**
	 * 以预览帧的亮度平面识别二维码，未识别返回 null
	 */
	private static String decode(byte[] data, int width, int height) {
		// The whole frame is used without mirroring; in the default NV21 preview format the first
		// width*height bytes are the luminance plane.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
		try {
			return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
		} catch (ReaderException e) {
			// Any ReaderException, such as no code found or a checksum or format error, gives
			// null, and the handler then asks for another frame.
			return null;
		}
	}
}

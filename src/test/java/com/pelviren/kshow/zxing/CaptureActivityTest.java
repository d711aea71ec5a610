package com.pelviren.kshow.zxing;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.PopupWindow;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.pelviren.kshow.R;
import com.pelviren.kshow.imageControl.MyImageView;
import com.pelviren.kshow.room.RoomShowActivity;
import com.pelviren.kshow.room.RoomShowActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h600dp-land-mdpi")
public class CaptureActivityTest {

	/** A 640x480 preview frame (NV21, the shadow camera's size) showing the QR code of text, or none. */
	private static byte[] frame(String text) throws Exception {
		byte[] data = new byte[640 * 480 * 3 / 2];
		Arrays.fill(data, (byte) 220);
		if (text != null) {
			BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
			for (int y = 0; y < 300; y++) {
				for (int x = 0; x < 300; x++) {
					if (code.get(x, y)) {
						data[(y + 90) * 640 + x + 170] = 20;
					}
				}
			}
		}
		return data;
	}

	/** Tools -> 扫描 on the room; the code's last 7 characters name the product that is then drawn. */
	@Test
	public void scanFromToolsDecodesProductCodeAndDrawsThatProduct() throws Exception {
		final RoomShowActivity show = RoomShowActivityTest.open(RoomShowActivityTest.room()).get();
		show.findViewById(R.id.btntools).performClick();
		PopupWindow tools = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		tools.getContentView().findViewById(R.id.btn_scan).performClick();
		Intent scan = shadowOf(show).getNextStartedActivityForResult().intent;
		assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());

		// without the camera permission the scan screen asks for it and closes when refused
		CaptureActivity refused = Robolectric.buildActivity(CaptureActivity.class, scan).setup().get();
		assertEquals(Manifest.permission.CAMERA, shadowOf(refused).getLastRequestedPermission().requestedPermissions[0]);
		refused.onRequestPermissionsResult(0, new String[] { Manifest.permission.CAMERA },
				new int[] { PackageManager.PERMISSION_DENIED });
		assertTrue(refused.isFinishing());

		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		ActivityController<CaptureActivity> controller = Robolectric.buildActivity(CaptureActivity.class, scan).setup();
		final CaptureActivity capture = controller.get();
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) capture.findViewById(R.id.preview_view))
				.getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		Camera camera = ReflectionHelpers.getField(capture, "camera");
		assertTrue(shadowOf(camera).isPreviewing());
		assertEquals(holder, shadowOf(camera).getPreviewDisplay());

		// a frame without a code: the next frame is asked for
		shadowOf(camera).invokePreviewCallback(frame(null));
		Thread.sleep(300);
		ShadowLooper.idleMainLooper();
		assertFalse(capture.isFinishing());
		shadowOf(camera).invokePreviewCallback(frame("http://kshow.example/p/1000002"));
		RoomShowActivityTest.await(new Callable<Boolean>() {
			public Boolean call() {
				return capture.isFinishing();
			}
		});
		assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
		Intent result = shadowOf(capture).getResultIntent();
		assertEquals("http://kshow.example/p/1000002", result.getStringExtra("result"));
		controller.pause();
		assertTrue(shadowOf(camera).isReleased());

		// back on the room: 平开门B (1000002) is drawn on the door area
		final MyImageView view = (MyImageView) show.findViewById(R.id.room_image);
		shadowOf(show).receiveResult(scan, Activity.RESULT_OK, result);
		RoomShowActivityTest.await(new Callable<Boolean>() {
			public Boolean call() {
				return RoomShowActivityTest.idle(show) && view.getImage() != null;
			}
		});
		int black = RoomShowActivityTest.at(RoomShowActivityTest.image("p1000002"), 0.1f, 0.5f);
		assertFalse(RoomShowActivityTest.near(black, RoomShowActivityTest.at(RoomShowActivityTest.image("room101"), 0.3f, 0.6f), 24));
		assertTrue(RoomShowActivityTest.near(RoomShowActivityTest.at(RoomShowActivityTest.picture(show), 0.3f, 0.575f), black, 10));
	}

	/** A scanned text shorter than a product id, or an id the library lacks, loads nothing; a product tap still works. */
	@Test
	public void scanNamingNoProductLeavesTheRoomUsable() throws Exception {
		final RoomShowActivity show = RoomShowActivityTest.open(RoomShowActivityTest.room()).get();
		for (String text : new String[] { "123", "http://kshow.example/p/9999999" }) {
			assertTrue(shadowOf(show).clickMenuItem(R.id.room_action_scan));
			shadowOf(show).receiveResult(shadowOf(show).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
					new Intent().putExtra("result", text));
			RoomShowActivityTest.await(new Callable<Boolean>() {
				public Boolean call() {
					return RoomShowActivityTest.idle(show);
				}
			});
		}
		RoomShowActivityTest.product(show, 0);
	}
}

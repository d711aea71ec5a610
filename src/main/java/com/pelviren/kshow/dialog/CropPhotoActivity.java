/*
 * Lets the user crop a picture passed in as the intent's data Uri, then saves the cropped area as
 * a JPEG and records it in the database. The file name comes from the current time, and the save
 * target is built during onCreate. On Save, the application's activity flag decides whether the
 * image is added as a room or as a product. The screen closes after Save whether or not the save
 * worked.
 */
package com.pelviren.kshow.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import com.pelviren.kshow.MyApplication;
import com.pelviren.kshow.R;
import com.pelviren.kshow.db.ProductService;
import com.pelviren.kshow.db.RoomService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class CropPhotoActivity extends Activity {
	private CropView cropView = null;
	private Uri bitUri = null;
	private File tempFile = null;

	private String storageUrl;
	private String fileName;
	private String path;

	private Intent intent;
	private Bitmap bitmap;
	MyApplication app = MyApplication.getApp();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_crop_photo);

		// Must run before init(), which uses cropView.
		findView();

		intent = getIntent();
		bitUri = intent.getData();
		storageUrl = app.getStorageUrl();

		// With no data Uri the crop view is left without an image, but the save path is still
		// prepared.
		if (bitUri != null) {
			init();
		}

		fileName = getPhotoFileName();

		// The JPEG goes straight into the application's storage folder, named after the timestamp,
		// for example "<storage>/<14 digits>.jpg".
		path = storageUrl + "/" + fileName + ".jpg";

		tempFile = new File(path);

		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// If the crop view was never found, Save does nothing and the screen stays open.
				if (cropView != null) {
					FileOutputStream outStream = null;
					bitmap = cropView.getSubsetBitmap();
					try {
						Uri imageUri = Uri.parse("file://"
								+ tempFile.getAbsolutePath().trim());
						outStream = new FileOutputStream(path);
						// Quality 90 of 100; the stream is closed in the finally block.
						bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outStream);
						// Only the exact flag "room" chooses the room table; every other value,
						// including a mistyped one, stores the image as a product.
						if (app.getActivityFlag().equals("room")) {
							RoomService roomService = new RoomService();
							// The current time in milliseconds is used as the record id, and the
							// same Uri fills two of the fields.
							roomService.insertRoom(
									new String[] {
											Calendar.getInstance()
													.getTimeInMillis() + "",
											app.getRoomCatelogId(),
											fileName, null, null, imageUri
													.toString(), "0", imageUri
													.toString(), "123", "0",
											"0", "1", });
						} else {
							ProductService productService = new ProductService();
							productService.insertProduct(new String[] {
									Calendar.getInstance().getTimeInMillis()
											+ "", app.getProCatelogId(),
									fileName, "0", imageUri.toString(),imageUri.toString()});
						}
					} catch (Exception e) {
						e.printStackTrace();
						// Not saved: drop what was written and say so.
						if (outStream != null)
							tempFile.delete();
						Toast.makeText(CropPhotoActivity.this, "保存失败！", Toast.LENGTH_LONG).show();
					} finally {
						if (outStream != null)
							try {
								outStream.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						// Runs on both success and failure, so the user returns to the previous
						// screen either way.
						finish();
					}
				}

			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@SuppressLint("SimpleDateFormat")
	public String getPhotoFileName() {
		Date date = new Date(System.currentTimeMillis());
		// Gives a 14-digit local-time stamp, so two saves in the same second get the same name and
		// the second overwrites the first file.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		return dateFormat.format(date);
	}

	private void init() {
		if (bitUri != null) {
			// The null check repeats the caller's, so init can be called safely on its own.
			cropView.setUri(bitUri);
		}
	}

	public void setUri(Uri uri) {
		// Only stores the Uri; the crop view shows it only if init runs afterwards.
		bitUri = uri;
	}

	private Button cancel;
	private Button save;

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	public void findView() {
		// The ids must exist in activity_crop_photo, or the fields stay null and the listeners in
		// onCreate fail.
		cropView = (CropView) this.findViewById(R.id.cropView);
		cancel = (Button) this.findViewById(R.id.btnCancel);
		save = (Button) this.findViewById(R.id.btnSave);
	}
}

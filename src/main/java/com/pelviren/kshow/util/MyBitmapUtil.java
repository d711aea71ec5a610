/*
 * Writes bitmaps as JPEG files and returns file URIs for them. saveBitmap names files by timestamp
 * under the application's storage folder. getCompressFile caches a loaded image under a hash-based
 * name, and exportBitmap writes a named file to an export folder. getThumbUri reads an image
 * through the current activity's content resolver and passes it to saveBitmap at quality 40. The
 * application object and the image loader singleton are shared by all methods.
 */
package com.pelviren.kshow.util;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelviren.kshow.BaseActivity;
import com.pelviren.kshow.MyApplication;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MyBitmapUtil {

	private static MyApplication app = MyApplication.getApp();
	/**
	 * loadImageSync waits for the image, so getCompressFile blocks its caller until loading ends.
	 */
	private static ImageLoader imageLoader = ImageLoader.getInstance();

	/**
	 * The file name is the current time to the second; a later save within the same second gets a
	 * numbered name, so it does not overwrite the earlier file.
	 */
	public static Uri saveBitmap(Bitmap bitmap,int quality) {
		Uri uriFileName = null;
		String fileName = getPhotoFileName();
		String filePathName = app.getStorageUrl() + "/" + fileName + ".jpg";
		File file = new File(filePathName);
		// Example: if <stamp>.jpg and <stamp>_1.jpg both exist, the new file becomes
		// <stamp>_2.jpg.
		for (int i = 1; file.exists(); i++) {
			filePathName = app.getStorageUrl() + "/" + fileName + "_" + i + ".jpg";
			file = new File(filePathName);
		}
		if (bitmap != null) {
			FileOutputStream fos = null;
			try {
				// The URI is assigned before the stream opens, so it is returned even when opening
				// or compressing throws.
				uriFileName = Uri.parse("file://" + file.getAbsolutePath().trim());
				fos = new FileOutputStream(filePathName);
				bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fos);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					
				}
			}
		} else {
			uriFileName = null;
		}
		return uriFileName;
	}

	/**
	 * Cached by hash of imageUri; when the file already exists, its URI is returned without
	 * loading the image again.
	 */
	public static Uri getCompressFile(String imageUri,String folder,int quality) {
		Uri uriFileName = null;

		HashCodeFileNameGenerator hashG = new HashCodeFileNameGenerator();
		// The ".jpg" suffix makes these names differ from downLoadImage's names for the same URL.
		File file = new File(folder + "/" + hashG.generate(imageUri) + ".jpg");
		
		if (!file.exists()) {
			Bitmap bitmap = imageLoader.loadImageSync(imageUri);
			if (bitmap != null) {
				FileOutputStream fos = null;
				try {
					uriFileName = Uri.parse("file://" + file.getAbsolutePath().trim());
					fos = new FileOutputStream(file.getAbsolutePath().trim());
					bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fos);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (fos != null) {
						try {
							fos.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
						
					}
				}

			}
		} else {
			// An existing file is returned as it is, whatever quality is passed now.
			uriFileName = Uri.parse("file://" + file.getAbsolutePath().trim());
		}
		return uriFileName;
	}

	public static Boolean exportBitmap(Bitmap bitmap,String name) {
		
		Boolean exportResult = false;
		String path;
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			File sdcard = Environment.getExternalStorageDirectory();
			path = sdcard.getAbsolutePath() + "/" + "Kshow"+"/"+"exportFiles";
		} else {
			// Not mounted: the app's own files folder, laid out as on the card.
			path = app.getFilesDir().getAbsolutePath() + "/" + "Kshow"+"/"+"exportFiles";
		}
		File file = new File(path);
		if(!file.exists()){
			// Creates the parent "Kshow" folder too when it is missing.
			file.mkdirs();
		}
		String fileName = path  + "/" + name + ".jpg";
		
		if (bitmap != null) {
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(fileName);
				// Export always uses quality 100, and a file with the same name is overwritten.
				bitmap.compress(Bitmap.CompressFormat.JPEG,100, fos);
				exportResult = true;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					
				}
			}
		}
		return exportResult;
	}
	

	public static String getPhotoFileName() {

		Date date = new Date(System.currentTimeMillis());
		// Resolution is one second; saveBitmap adds a suffix when two saves share a stamp.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		return dateFormat.format(date);
	}
	
	public static Uri getThumbUri(Uri uri){
		
		Bitmap bitmap = null;
		try {
			// Needs BaseActivity.mactivity to be set. If the read fails, bitmap stays null and
			// saveBitmap then returns null.
			bitmap = MediaStore.Images.Media.getBitmap(BaseActivity.mactivity.getContentResolver(),
					uri);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return MyBitmapUtil.saveBitmap(bitmap, 40);
	}

}

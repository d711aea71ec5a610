/*
 * Stores ks_login_photo rows and lists their file URL, type, brand and logo text ordered by id.
 */
package com.pelviren.kshow.db;

import android.database.sqlite.SQLiteDatabase;

import com.pelviren.kshow.MyApplication;

import java.util.List;
import java.util.Map;

/**
 * 登录图片 (ks_login_photo)
 */
public class LoginPhotoService {

	MyApplication app = MyApplication.getApp();

	SQLiteDatabase database = app.getDataBase();

	public boolean insertLoginPhoto(Object[] params) {
		return Rows.execute(database, "INSERT OR REPLACE INTO ks_login_photo VALUES (?, ?, ?, ?, ?)", params);
	}

	public List<Map<String, String>> selectLoginPhoto() {
		// Null when the table is empty, so callers must check before iterating.
		return Rows.select(database, "SELECT file_url, type, brand, logo_txt FROM ks_login_photo order by id", null);
	}
}

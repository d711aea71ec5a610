/*
 * Stores case_photo rows. Params go in the order id, cid, thumb_url, file_url, and an existing row
 * with the same key is replaced.
 */
package com.pelviren.kshow.db;

import android.database.sqlite.SQLiteDatabase;

import com.pelviren.kshow.MyApplication;

/**
 * 案例详情图片 (case_photo)
 */
public class CasePhotoService {

	MyApplication app = MyApplication.getApp();

	SQLiteDatabase database = app.getDataBase();

	public boolean insertCasePhoto(Object[] params) {
		return Rows.execute(database, "INSERT OR REPLACE INTO case_photo(id, cid, thumb_url, file_url) VALUES (?, ?, ?, ?)", params);
	}
}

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
		boolean result = false;
		try {
			String sql = "INSERT OR REPLACE INTO case_photo(id, cid, thumb_url, file_url) VALUES (?, ?, ?, ?)";
			database.execSQL(sql, params);
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
}

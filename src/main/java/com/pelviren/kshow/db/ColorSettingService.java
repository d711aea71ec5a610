/*
 * Stores color_setting rows and, for one pid, either lists them or counts them.
 */
package com.pelviren.kshow.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelviren.kshow.MyApplication;

import java.util.List;
import java.util.Map;

/**
 * 上墙效果 (color_setting)
 */
public class ColorSettingService {

	MyApplication app = MyApplication.getApp();

	SQLiteDatabase database = app.getDataBase();

	public boolean insertColorSetting(Object[] params) {
		// There is no column list, so the five params must follow the table's own column order.
		return Rows.execute(database, "INSERT OR REPLACE INTO color_setting VALUES (?, ?, ?, ?, ?)", params);
	}

	public List<Map<String, String>> selectColorSetting(String[] selectionArgs) {
		return Rows.select(database, "SELECT id, file_url, thumb_url FROM color_setting WHERE pid = ? order by id", selectionArgs);
	}

	/**
	 * Counts with a raw cursor instead of Rows. It returns 0 both when the query fails and when no
	 * row matches.
	 */
	public int selectColorCount(String[] selectionArgs) {
		int result = 0;
		try {
			String sql = "SELECT count(*) FROM color_setting WHERE pid = ?";

			Cursor cursor = database.rawQuery(sql, selectionArgs);
			if (cursor.moveToFirst()) {
				result = cursor.getInt(0);
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
		}
		return result;
	}
}

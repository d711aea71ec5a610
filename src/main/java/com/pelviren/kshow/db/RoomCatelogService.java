/*
 * Stores room_catelog rows and lists one library's categories by priority.
 */
package com.pelviren.kshow.db;

import android.database.sqlite.SQLiteDatabase;

import com.pelviren.kshow.MyApplication;

import java.util.List;
import java.util.Map;

/**
 * 家装类别 (room_catelog)
 */
public class RoomCatelogService {

	MyApplication app = MyApplication.getApp();

	SQLiteDatabase database = app.getDataBase();

	public boolean insertRoomCatelog(Object[] params) {
		// Five params in the table's column order; a row with an existing key is replaced.
		return Rows.execute(database, "INSERT OR REPLACE INTO room_catelog VALUES (?, ?, ?, ?, ?)", params);
	}

	public List<Map<String, String>> selectRoomCatelog(String[] selectionArgs) {
		// Null when the library has no categories.
		return Rows.select(database, "SELECT id, name, l_id FROM room_catelog WHERE l_id = ? order by priority", selectionArgs);
	}
}

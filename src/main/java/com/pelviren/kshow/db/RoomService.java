/*
 * Stores, updates and deletes room rows, and lists them by category or by exact name.
 */
package com.pelviren.kshow.db;

import android.database.sqlite.SQLiteDatabase;

import com.pelviren.kshow.MyApplication;

import java.util.List;
import java.util.Map;

/**
 * 家装 (room)
 */
public class RoomService {

	MyApplication app = MyApplication.getApp();

	SQLiteDatabase database = app.getDataBase();

	public boolean insertRoom(Object[] params) {
		// Twelve params in the table's column order; a key clash replaces the row.
		return Rows.execute(database, "INSERT OR REPLACE INTO room VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", params);
	}

	/**
	 * Params are the new file_url first, then the id, matching the placeholders.
	 */
	public boolean updateRoom(Object[] params) {
		// 下载后用本地文件替换原图地址
		return Rows.execute(database, "UPDATE room SET file_url = ? WHERE id = ?", params);
	}

	public boolean deleteRoom(Object[] params) {
		return Rows.execute(database, "DELETE FROM room WHERE id = ?", params);
	}

	public List<Map<String, String>> selectRoomByCid(String[] selectionArgs) {
		// SELECT * returns every room column keyed by column name, or null for an empty category.
		return Rows.select(database, "SELECT * FROM room WHERE cid = ? order by id", selectionArgs);
	}

	public List<Map<String, String>> selectRoomByName(String[] selectionArgs) {
		// 搜索时传入的是已匹配的完整名称
		return Rows.select(database, "SELECT id, name, thumb_url, file_url FROM room WHERE name = ? order by id", selectionArgs);
	}
}

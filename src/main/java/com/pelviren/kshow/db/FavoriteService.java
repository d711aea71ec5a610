/*
 * Adds, lists and deletes favorite rows and finds them by exact name, all through Rows.
 */
package com.pelviren.kshow.db;

import android.database.sqlite.SQLiteDatabase;

import com.pelviren.kshow.MyApplication;

import java.util.List;
import java.util.Map;

/**
 * 收藏 (favorite)
 */
public class FavoriteService {

	MyApplication app = MyApplication.getApp();

	SQLiteDatabase database = app.getDataBase();

	public boolean insertFavorite(String[] params) {
		// Fourteen params in the table's column order; saving a favorite whose key is already
		// stored replaces it instead of failing.
		return Rows.execute(database, "INSERT OR REPLACE INTO favorite VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", params);
	}

	public List<Map<String, String>> selectFavorite() {
		// SELECT * puts every column in each map, keyed by the table's column names.
		return Rows.select(database, "SELECT * FROM favorite", null);
	}

	public boolean deleteFavorite(String[] params) {
		return Rows.execute(database, "DELETE FROM favorite WHERE id = ?", params);
	}

	public List<Map<String, String>> selectFavoriteByName(String[] selectionArgs) {
		// 搜索时传入的是已匹配的完整名称
		return Rows.select(database, "SELECT id, name, thumb_url, file_url FROM favorite WHERE name = ?", selectionArgs);
	}
}

/*
 * Stores library rows and lists id, name and is_open, either for all rows ordered by id or for
 * those with one exact name.
 */
package com.pelviren.kshow.db;

import android.database.sqlite.SQLiteDatabase;

import com.pelviren.kshow.MyApplication;

import java.util.List;
import java.util.Map;

/**
 * 库 (library)
 */
public class LibraryService {

	MyApplication app = MyApplication.getApp();

	SQLiteDatabase database = app.getDataBase();

	public boolean insertLibrary(Object[] params) {
		// Five params in the table's column order; a key clash replaces the old row.
		return Rows.execute(database, "INSERT OR REPLACE INTO library VALUES (?, ?, ?, ?, ?)", params);
	}

	public List<Map<String, String>> selectLibrary() {
		return Rows.select(database, "SELECT id, name, is_open FROM library order by id", null);
	}

	public List<Map<String, String>> selectLibrary(String[] selectionArgs) {
		// Null when no library has that name.
		return Rows.select(database, "SELECT id, name, is_open FROM library WHERE name = ?", selectionArgs);
	}
}

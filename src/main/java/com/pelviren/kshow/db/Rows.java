/*
 * Shared helpers for the table services. One runs a query into a list of column-name maps; the
 * other runs a write and reports whether it succeeded.
 */
package com.pelviren.kshow.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 各表共用的查询与写入
 */
final class Rows {

	// 每一条数据保存在map中, 空值为"", 无数据时返回null
	static List<Map<String, String>> select(SQLiteDatabase database, String sql, String[] selectionArgs) {
		List<Map<String, String>> result = new ArrayList<Map<String, String>>();
		try {
			// A failing query is only printed and leaves the list empty. So callers get an empty
			// list on an error but null when there are no rows.
			Cursor cursor = database.rawQuery(sql, selectionArgs);
			try {
				// 查询结果的列数
				int colums = cursor.getColumnCount();
				if (cursor.getCount() != 0) {
					while (cursor.moveToNext()) {
						Map<String, String> map = new HashMap<String, String>();
						for (int i = 0; i < colums; i++) {
							String cols_value = cursor.getString(i);
							if (cols_value == null) {
								cols_value = "";
							}
							// If two columns share a name, the later one overwrites the earlier
							// one in the map.
							map.put(cursor.getColumnName(i), cols_value);
						}
						result.add(map);
					}
				} else {
					result = null;
				}
			} finally {
				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * True only when execSQL threw nothing.
	 */
	static boolean execute(SQLiteDatabase database, String sql, Object[] params) {
		boolean result = false;
		try {
			database.execSQL(sql, params);
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
}

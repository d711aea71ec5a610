/*
 * Stores and lists cases rows through Rows, using the database MyApplication holds when the
 * service is built.
 */
package com.pelviren.kshow.db;

import android.database.sqlite.SQLiteDatabase;

import com.pelviren.kshow.MyApplication;

import java.util.List;
import java.util.Map;

/**
 * 案例 (cases)
 */
public class CasesService {

	MyApplication app = MyApplication.getApp();

	SQLiteDatabase database = app.getDataBase();

	public boolean insertCases(Object[] params) {
		// The twelve params must match the listed column order exactly.
		String sql = "INSERT OR REPLACE INTO cases(id, cid, pid, city, address, create_time, info, "
				+ "view_times, hide, count, thumb_url, file_url) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		return Rows.execute(database, sql, params);
	}

	//某目录下的案例
	public List<Map<String, String>> selectCasesByCid(String[] selectionArgs) {
		// Returns null, not an empty list, when the catalogue has no cases.
		String sql = "SELECT id, info, view_times, create_time, thumb_url, file_url FROM cases "
				+ "WHERE cid = ? order by id";
		return Rows.select(database, sql, selectionArgs);
	}
}

package com.pelviren.kshow.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelviren.kshow.MyApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 案例 (cases)
 */
public class CasesService {

	MyApplication app = MyApplication.getApp();

	SQLiteDatabase database = app.getDataBase();

	public boolean insertCases(Object[] params) {
		boolean result = false;
		try {
			String sql = "INSERT OR REPLACE INTO cases(id, cid, pid, city, address, create_time, info, "
					+ "view_times, hide, count, thumb_url, file_url) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
			database.execSQL(sql, params);
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	//某目录下的案例
	public List<Map<String, String>> selectCasesByCid(String[] selectionArgs) {
		List<Map<String, String>> result = new ArrayList<Map<String, String>>();
		try {
			String sql = "SELECT id, info, view_times, create_time, thumb_url, file_url FROM cases "
					+ "WHERE cid = ? order by id";
			Cursor cursor = database.rawQuery(sql, selectionArgs);
			int colums = cursor.getColumnCount();
			if (cursor.getCount() != 0) {
				while (cursor.moveToNext()) {
					Map<String, String> map = new HashMap<String, String>();
					for (int i = 0; i < colums; i++) {
						String cols_value = cursor.getString(i);
						if (cols_value == null) {
							cols_value = "";
						}
						map.put(cursor.getColumnName(i), cols_value);
					}
					result.add(map);
				}
			} else {
				result = null;
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
}

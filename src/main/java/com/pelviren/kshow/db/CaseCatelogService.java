package com.pelviren.kshow.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelviren.kshow.MyApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 案例目录 (case_catelog)
 */
public class CaseCatelogService {

	MyApplication app = MyApplication.getApp();

	SQLiteDatabase database = app.getDataBase();

	public boolean insertCaseCatelog(Object[] params) {
		boolean result = false;
		try {
			String sql = "INSERT OR REPLACE INTO case_catelog(id, l_id, name, priority, f_id) VALUES (?, ?, ?, ?, ?)";
			database.execSQL(sql, params);
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	//所有案例目录
	public List<Map<String, String>> selectCaseCatelog() {
		List<Map<String, String>> result = new ArrayList<Map<String, String>>();
		try {
			String sql = "SELECT id, l_id, name FROM case_catelog order by l_id, priority";
			Cursor cursor = database.rawQuery(sql, null);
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

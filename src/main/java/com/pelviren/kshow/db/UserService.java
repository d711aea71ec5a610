package com.pelviren.kshow.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelviren.kshow.MyApplication;

import java.util.HashMap;
import java.util.Map;

/**
 * 用户登录信息
 */
public class UserService {
	MyApplication app = MyApplication.getApp();

	SQLiteDatabase database = app.getDataBase();
	
	public boolean insertUser(Object[] params) {
		boolean result = false;
		try {
			String sql = "insert or replace into user(id,name,password,server_url,type) values(?,?,?,?,?)";
			try {
				database.execSQL(sql, params);

				result = true;

			} catch (Exception e) {
				e.printStackTrace();
			}
		} finally {
		}
		return result;
	}
	
	public boolean updateUser(Object[] params) {
		boolean result = false;
		try {
			String sql = "UPDATE user SET server_url = ? ";
			try {
				database.execSQL(sql, params);

				result = true;

			} catch (Exception e) {

			}
		} finally {
		}
		return result;
	}
	
	public Map<String, String> selectUser(String[] selectionArgs) {
		Map<String, String> result = new HashMap<String, String>();
		try {
			String sql = "SELECT server_url, type, id FROM user WHERE name=? AND password = ?";

			Cursor cursor = database.rawQuery(sql, selectionArgs);

			int count = cursor.getCount();
			int colums = cursor.getColumnCount();
			if (count != 0) {
				while (cursor.moveToNext()) {
					// 将每一条数据保存在map中
					for (int i = 0; i < colums; i++) {
						String cols_name = cursor.getColumnName(i);
						String cols_value = cursor.getString(cursor
								.getColumnIndex(cols_name));
						if (cols_value == null) {
							cols_value = "";
						}
						result.put(cols_name, cols_value);
					}
				}
			} else {
				result = null;
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
		}
		return result;
	}
	
	public Map<String, String> selectUser() {
		Map<String, String> result = new HashMap<String, String>();
		try {
			String sql = "SELECT server_url, type, id FROM user";
			Cursor cursor = database.rawQuery(sql, null);

			int count = cursor.getCount();
			int colums = cursor.getColumnCount();
			if (count != 0) {
				while (cursor.moveToNext()) {
					// 将每一条数据保存在map中
					for (int i = 0; i < colums; i++) {
						String cols_name = cursor.getColumnName(i);
						String cols_value = cursor.getString(cursor
								.getColumnIndex(cols_name));
						if (cols_value == null) {
							cols_value = "";
						}
						result.put(cols_name, cols_value);
					}
				}
			} else {
				result = null;
			}
			cursor.close();
		} catch (Exception e) {
		} finally {
		}
		return result;
	}
}

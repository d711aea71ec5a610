/*
 * Reads and writes the bom table through the database handle that the application object supplies
 * when an instance is built. insertBom upserts one row. selectBom turns a comma-separated id list
 * into bound parameters and returns each matching row as a column-to-value map. getBomNames and
 * getBomMaps read every row in id order, as a name list or as a name-to-file_url map.
 */
package com.pelviren.kshow.db;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelviren.kshow.MyApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 材料 (bom)
 */
public class BomService {

	MyApplication app = MyApplication.getApp();

	/**
	 * Taken once at construction, so the application must already hand out its database before
	 * this service is created.
	 */
	SQLiteDatabase database = app.getDataBase();
	
	public boolean insertBom(Object[] params) {
		boolean result = false;

		try {
			// There is no column list, so params must hold seven values in table order: id, name,
			// cid, thumb_url, file_url, from_type, is_under. A row with the same id is replaced.
			String sql = "INSERT OR REPLACE INTO bom " + "VALUES "
					+ "(?, ?, ?, ?, ?, ? ,?)";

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
	
	public List<Map<String, String>> selectBom(String bid){
		List<Map<String, String>> result = new ArrayList<Map<String,String>>();

		try {
			// bid 为逗号分隔的 id 列表，逐个作为参数绑定
			String[] ids = bid == null ? new String[0] : bid.split(",");
			// For the input "3, 5,7" the ids become 3, 5 and 7 and the placeholders become "?, ?,
			// ?", one placeholder per id.
			StringBuilder placeholders = new StringBuilder();
			for (int i = 0; i < ids.length; i++) {
				ids[i] = ids[i].trim();
				placeholders.append(i == 0 ? "?" : ", ?");
			}

			String sql = "SELECT id, name, thumb_url, file_url, is_under FROM bom " +
					"WHERE id in (" + placeholders + ") " +
					"order by id";

			Cursor cursor = database.rawQuery(sql, ids);
			
			int colums = cursor.getColumnCount();
			int count = cursor.getCount();
			// No matching rows gives null, while an exception leaves the empty list, so callers
			// must handle both.
			if (count != 0) {
				while (cursor.moveToNext()) {
					Map<String, String> map = new HashMap<String, String>();
					for (int i = 0; i < colums; i++) {
						String cols_name = cursor.getColumnName(i);
						String cols_value = cursor.getString(cursor
								.getColumnIndex(cols_name));
						if (cols_value == null) {
							cols_value = "";
						}
						map.put(cols_name, cols_value);
					}
					result.add(map);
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
	
	public ArrayList<String> getBomNames(){

		ArrayList<String> nameLst = new ArrayList<String>();

		String sql = "SELECT name FROM bom order by id";


		Cursor cursor = database.rawQuery(sql, null);

		int count = cursor.getCount();
		if (count != 0) {
			while (cursor.moveToNext()) {
				nameLst.add(cursor.getString(0));
			} 
		} 
		cursor.close();
		return nameLst;
	}
	
	@SuppressLint("NewApi")
	public Map<String, String> getBomMaps(){

		Map<String, String> map = new HashMap<String, String>();

		String sql = "SELECT name, file_url FROM bom order by id";

		Cursor cursor = database.rawQuery(sql, null);

		int count = cursor.getCount();
		if (count != 0) {
			while (cursor.moveToNext()) {
				String name = cursor.getString(0);
				String url = cursor.getString(1);
				// A name that appears again later in id order overwrites the earlier file_url in
				// the map.
				map.put(name, url);
			} 
		} 
		cursor.close();
		return map;
	}
}

package com.pelviren.kshow.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelviren.kshow.MyApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 产品类别 (product_catelog)
 */
public class ProductCatelogService {

	MyApplication app = MyApplication.getApp();

	SQLiteDatabase database = app.getDataBase();

	public boolean insertProductCatelog(Object[] params) {
		boolean result = false;
		try {
			String sql = "INSERT OR REPLACE INTO product_catelog VALUES (?, ?, ?, ?, ?)";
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

	public List<Map<String, String>> selectProductCatelog(String[] selectionArgs) {
		List<Map<String, String>> result = new ArrayList<Map<String, String>>();
		try {
			String sql = "SELECT id, name, l_id FROM product_catelog WHERE l_id = ? order by priority";

			Cursor cursor = database.rawQuery(sql, selectionArgs);
			// 查询结果的列数
			int colums = cursor.getColumnCount();
			// 执行sql后的行数
			int count = cursor.getCount();
			if (count != 0) {
				while (cursor.moveToNext()) {
					// 将每一条数据保存在map中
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
}

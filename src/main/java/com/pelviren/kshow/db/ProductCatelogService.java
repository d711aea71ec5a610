/*
 * Stores product_catelog rows and lists the categories of one library l_id in priority order.
 */
package com.pelviren.kshow.db;

import android.database.sqlite.SQLiteDatabase;

import com.pelviren.kshow.MyApplication;

import java.util.List;
import java.util.Map;

/**
 * 产品类别 (product_catelog)
 */
public class ProductCatelogService {

	MyApplication app = MyApplication.getApp();

	SQLiteDatabase database = app.getDataBase();

	public boolean insertProductCatelog(Object[] params) {
		// Five params in the table's column order; an existing row with the same key is replaced.
		return Rows.execute(database, "INSERT OR REPLACE INTO product_catelog VALUES (?, ?, ?, ?, ?)", params);
	}

	public List<Map<String, String>> selectProductCatelog(String[] selectionArgs) {
		return Rows.select(database, "SELECT id, name, l_id FROM product_catelog WHERE l_id = ? order by priority", selectionArgs);
	}
}

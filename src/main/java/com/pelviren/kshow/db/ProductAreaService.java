/*
 * Stores product_area rows and lists the areas of one product pid ordered by id.
 */
package com.pelviren.kshow.db;

import android.database.sqlite.SQLiteDatabase;

import com.pelviren.kshow.MyApplication;

import java.util.List;
import java.util.Map;

/**
 * 产品抠图区域 (product_area)
 */
public class ProductAreaService {

	MyApplication app = MyApplication.getApp();

	SQLiteDatabase database = app.getDataBase();

	public boolean insertProductArea(Object[] params) {
		// Ten params in the table's column order; the select reads back only eight of those
		// columns.
		return Rows.execute(database, "INSERT OR REPLACE INTO product_area VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", params);
	}

	public List<Map<String, String>> selectProductArea(String[] selectionArgs) {
		return Rows.select(database, "SELECT id, name, bids, select_area, type, ellipse, horizontal, vertical FROM product_area WHERE pid = ? order by id", selectionArgs);
	}
}

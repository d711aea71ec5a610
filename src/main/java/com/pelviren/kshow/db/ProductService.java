/*
 * Stores product rows and looks them up by category, by id or by exact name. Each lookup returns
 * id, name, thumb_url and file_url.
 */
package com.pelviren.kshow.db;

import android.database.sqlite.SQLiteDatabase;

import com.pelviren.kshow.MyApplication;

import java.util.List;
import java.util.Map;

/**
 * 产品 (product)
 */
public class ProductService {

	MyApplication app = MyApplication.getApp();

	SQLiteDatabase database = app.getDataBase();

	public boolean insertProduct(Object[] params) {
		// Six params in the table's column order; a key clash replaces the row.
		return Rows.execute(database, "INSERT OR REPLACE INTO product VALUES (?, ?, ?, ?, ?, ?)", params);
	}

	public List<Map<String, String>> selectProductByCid(String[] selectionArgs) {
		return Rows.select(database, "SELECT id, name, thumb_url, file_url FROM product WHERE cid = ? order by id", selectionArgs);
	}

	public List<Map<String, String>> selectProductById(String[] selectionArgs) {
		// Expects one match but returns a list like the other lookups, or null when the id is
		// absent.
		return Rows.select(database, "SELECT id, name, thumb_url, file_url FROM product WHERE id = ?", selectionArgs);
	}

	public List<Map<String, String>> selectProductByName(String[] selectionArgs) {
		// 搜索时传入的是已匹配的完整名称
		return Rows.select(database, "SELECT id, name, thumb_url, file_url FROM product WHERE name = ? order by id", selectionArgs);
	}
}

/*
 * Writes and reads case_catelog rows through Rows, on the database taken from MyApplication when
 * the service is created.
 */
package com.pelviren.kshow.db;

import android.database.sqlite.SQLiteDatabase;

import com.pelviren.kshow.MyApplication;

import java.util.List;
import java.util.Map;

/**
 * 案例目录 (case_catelog)
 */
public class CaseCatelogService {

	MyApplication app = MyApplication.getApp();

	SQLiteDatabase database = app.getDataBase();

	public boolean insertCaseCatelog(Object[] params) {
		// Params follow the five listed columns; a row that clashes with an existing key replaces
		// it.
		return Rows.execute(database, "INSERT OR REPLACE INTO case_catelog(id, l_id, name, priority, f_id) VALUES (?, ?, ?, ?, ?)", params);
	}

	//所有案例目录
	public List<Map<String, String>> selectCaseCatelog() {
		return Rows.select(database, "SELECT id, l_id, name FROM case_catelog order by l_id, priority", null);
	}
}

/*
 * Records a create_time for each library id and checks whether a given id and create_time pair is
 * stored. It uses the database handle the application supplies at construction.
 */
package com.pelviren.kshow.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelviren.kshow.MyApplication;

import java.util.HashMap;
import java.util.Map;

/**
 * 分库版本号
 */
public class LibraryVersionService {
    MyApplication app = MyApplication.getApp();

    SQLiteDatabase database = app.getDataBase();

    public boolean insertLibraryVersion(Object[] params) {
        boolean result = false;
        // library_version
        // CREATE TABLE IF NOT EXISTS library_version(id VARCHAR(20) PRIMARY KEY,create_time VARCHAR(20))

        try {
            // Params are id then create_time. Since id is the primary key, a newer time for the
            // same id replaces the old one, so one row per id remains.
            String sql = "INSERT OR REPLACE INTO library_version "
                    + "VALUES (?, ?)";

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

    public Map<String, String> selectLibraryVersion(String[] selectionArgs){
        Map<String, String> result = new HashMap<String, String>();

        try {
            // Only id is selected, so a found row gives a map with the single key id.
            // selectionArgs must hold id then create_time, and both must match as text.
            String sql = "SELECT id FROM library_version WHERE  id=? AND create_time = ?";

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
                // A null result means the pair is not stored, for example when the id was saved
                // with a different create_time. An exception instead leaves an empty map.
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

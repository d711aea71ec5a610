/*
 * Stores and looks up friends_info rows by id, using the database handle the application supplies
 * at construction. A lookup returns the row as a column-to-value map, or null when the id is
 * absent.
 */
package com.pelviren.kshow.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelviren.kshow.MyApplication;

import java.util.HashMap;
import java.util.Map;

public class FriendInfoService {
    MyApplication app = MyApplication.getApp();

    SQLiteDatabase database = app.getDataBase();

    //插入
    public boolean insertFriendInfo(Object[] params) {

        boolean result = false;

        // [图片标志obj_id, 所属分库库名, 商家客服电话]

        try {
            // Params are id, libs and telephone in table order. A repeated id replaces the old
            // row.
            String sql = "INSERT OR REPLACE INTO friends_info "
                    + "VALUES ( ?, ?, ?)";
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

    //查询
    public Map<String, String> selectFriendInfo(String[] selectionArgs){
        Map<String, String> result = new HashMap<String, String>();

        try {
            // id is the primary key, so at most one row matches and the loop fills the map once.
            // selectionArgs must hold exactly that id.
            String sql = "SELECT * FROM friends_info WHERE id= ?";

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
                // Null means no row was found, while an empty map means the query threw.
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

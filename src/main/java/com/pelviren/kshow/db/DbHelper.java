/*
 * Creates the schema of kshow.db when the platform opens a database file that has no tables yet.
 * Every statement uses IF NOT EXISTS, so running them again leaves existing tables alone.
 * onUpgrade does nothing, so raising the version passed to the constructor adds no tables or
 * columns to a database created earlier. The services in this package insert by position into bom,
 * color, friends_info and library_version, so the column order here fixes the order of their
 * params.
 */
package com.pelviren.kshow.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbHelper extends SQLiteOpenHelper {

    // 数据库名称
    public static final String DB_NAME = "kshow.db";

    /**
     * 初始化
     *
     * @param context 上下文
     * @param version 数据库版本
     */
    public DbHelper(Context context, int version) {
        // The cursor factory is null, so the platform's default cursor is used.
        super(context, DB_NAME, null, version);
    }

    /**
     * 创建数据表
     *
     * @param db SQLite数据库
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        // The primary key is thumb_url, not id, so two favorites may share an id but never a
        // thumb_url.
        db.execSQL("CREATE TABLE IF NOT EXISTS favorite(id integer  , name varchar(40),"
                + "select_area text, shelter_area text,file_url varchar(40)," +
                "door_count int,thumb_url varchar(40) PRIMARY KEY," +
                "light int,overlap int,turn_over int,door_vcount int," +
                "pro_cid int,product_color varchar(40),product_name varchar(40))");

        db.execSQL("CREATE TABLE IF NOT EXISTS ks_login_photo(id INTEGER PRIMARY KEY ," +
                "file_url VARCHAR," +
                "type int(11),brand text,logo_txt text)");

        // Both columns are text, so LibraryVersionService matches its id and create_time as
        // strings.
        db.execSQL("CREATE TABLE IF NOT EXISTS library_version(id VARCHAR(20) PRIMARY KEY," +
                "create_time VARCHAR(20))");

        db.execSQL("CREATE TABLE IF NOT EXISTS color_setting(id INTEGER PRIMARY KEY ," +
                " pid INTEGER, color_id INTEGER, thumb_url VARCHAR, file_url VARCHAR)");

        db.execSQL("CREATE TABLE IF NOT EXISTS color(id INTEGER PRIMARY KEY ," +
                " name VARCHAR, thumb_url VARCHAR, file_url VARCHAR,from_type int)");

        // is_under has no declared type, like several columns in later tables, so SQLite stores
        // whatever value is bound there as given.
        db.execSQL("CREATE TABLE IF NOT EXISTS bom(id INTEGER PRIMARY KEY ," +
                " name VARCHAR, cid INTEGER, thumb_url VARCHAR, file_url VARCHAR,from_type int,is_under)");

        // Because of UNIQUE(name), an insert or replace with an existing name deletes that user
        // row first, even when the new row has another id.
        db.execSQL("CREATE TABLE IF NOT EXISTS user(id INTEGER PRIMARY KEY ," +
                " name VARCHAR, password VARCHAR, server_url VARCHAR, type VARCHAR, UNIQUE(name))");

        // SQLite does not enforce the varchar lengths here or elsewhere, so longer text is stored
        // whole.
        db.execSQL("CREATE TABLE IF NOT EXISTS library (id integer primary key,name varchar(40), is_open int,"
                + "file_url varchar(40),thumb_url varchar(40) )");

        db.execSQL("CREATE TABLE IF NOT EXISTS room (id integer PRIMARY KEY , "
                + "cid int, name varchar(40),select_area text, shelter_area text,"
                + "file_url varchar(40),door_count int,thumb_url varchar(40),"
                + "light int,overlap int,turn_over int,door_vcount int)");

        db.execSQL("CREATE TABLE IF NOT EXISTS room_catelog (id integer PRIMARY KEY , l_id int, "
                + "name varchar(40), priority int, f_id int)");

        // Tables declared with int primary key, unlike integer primary key, do not alias the rowid
        // in SQLite, so their id is a separate indexed column.
        db.execSQL("CREATE TABLE IF NOT EXISTS product (id int primary key, cid int, name varchar(40), "
                + "price int,file_url,thumb_url)");

        db.execSQL("CREATE TABLE IF NOT EXISTS product_catelog (id int primary key,l_id int, name varchar(40), "
                + "priority int, f_id int)");

        db.execSQL("CREATE TABLE IF NOT EXISTS product_area (id integer primary key, pid, "
                + "name varchar(40),select_area text,shelter_area text,bids text, type int,ellipse int,"
                + "horizontal int, vertical int)");

        db.execSQL("CREATE TABLE IF NOT EXISTS color_catelog (id int primary key, l_id int, name varchar(40),"
                + " priority int, f_id int)");

        db.execSQL("CREATE TABLE IF NOT EXISTS bom_catelog (id int primary key, l_id int, name varchar(40),"
                + " priority int, f_id int)");

        db.execSQL("CREATE TABLE IF NOT EXISTS collect (id int primary key, cid int, name varchar(40))");
        db.execSQL("CREATE TABLE IF NOT EXISTS collect_catelog (id int primary key, l_id int,"
                +"name varchar(40),priority int, f_id int)");

        db.execSQL("CREATE TABLE IF NOT EXISTS cases (id int primary key,cid int, pid int, city "
                + "varchar(20), address varchar(255),create_time varchar(50), info text,"
                + " view_times int, hide int, count int,thumb_url varchar(40),file_url varchar(40))");

        db.execSQL("CREATE TABLE IF NOT EXISTS case_catelog (id integer primary key, l_id int, name "
                + "varchar(40), priority int, f_id int)");

        db.execSQL("CREATE TABLE IF NOT EXISTS case_photo (id int primary key, cid int,thumb_url varchar(40),"
                + "file_url varchar(40))");

        db.execSQL("CREATE TABLE IF NOT EXISTS company_information (id int primary key, company_name varchar(255),"
                + "address varchar(255), brand varchar(255), telephone varchar(40), website varchar(255),"
                + " email varchar(255), wechat varchar(255), company_profile text)");

        db.execSQL("CREATE TABLE IF NOT EXISTS company_photo (id int primary key, type int)");

        // friends_info has three columns, matching the three values FriendInfoService inserts.
        db.execSQL("CREATE TABLE IF NOT EXISTS friends_info(id int primary key,libs varchar(40),telephone varchar(20))");

    }

    /**
     * 升级数据库（不做任何处理）
     *
     * @param db         SQLite数据库
     * @param oldVersion 旧版本
     * @param newVersion 新版本
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

}

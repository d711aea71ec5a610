/*
 * Keeps login records in the user table, with passwords stored as salted PBKDF2 hashes. insertUser
 * hashes the password with a fresh salt before the upsert. selectUser with a name and password
 * first reads that user's stored value, rehashes the given password with its salt, and matches on
 * both, returning server_url, type and id, or null when nothing matches. updateUser and the
 * argument-free selectUser act on every row.
 */
package com.pelviren.kshow.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelviren.kshow.MyApplication;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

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
				// The clone is shallow, but replacing element 2 only changes the copy, so the
				// caller's array keeps what it passed in.
				params = params.clone();
				params[2] = hash((String) params[2], null);// 只保存加盐的散列，不保存密码本身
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
			// There is no WHERE clause, so params must hold one value and every user row gets that
			// server_url.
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
			// 密码用该用户保存的盐散列后再比较
			Cursor stored = database.rawQuery("SELECT password FROM user WHERE name=?", new String[] { selectionArgs[0] });
			// When no user has that name, salted is null and hash makes a fresh salt, so the
			// second query matches nothing and null is returned.
			String salted = stored.moveToFirst() ? stored.getString(0) : null;
			stored.close();
			selectionArgs = new String[] { selectionArgs[0], hash(selectionArgs[1], salted) };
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
				// Every row overwrites the same keys, so with several users the map holds the last
				// row the cursor returns.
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

	/**
	 * The stored form of a password: "salt:hash" in hex, PBKDF2 with the salt of stored, or a new
	 * random one. A row saved before passwords were hashed still compares as it is.
	 */
	private static String hash(String password, String stored) throws GeneralSecurityException {
		if (stored != null && !stored.matches("[0-9a-f]{32}:[0-9a-f]{40}")) {
			return password;
		}
		byte[] random = new byte[16];
		new SecureRandom().nextBytes(random);
		// Sixteen random bytes print as 32 hex digits, zero-padded by the format, which matches
		// the 32-character substring taken from a stored value. The random bytes go unused when a
		// stored salt is reused.
		String salt = stored != null ? stored.substring(0, 32) : String.format("%032x", new BigInteger(1, random));
		byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
				.generateSecret(new PBEKeySpec(password.toCharArray(), salt.getBytes(), 10000, 160)).getEncoded();
		return salt + ":" + String.format("%040x", new BigInteger(1, key));
	}
}

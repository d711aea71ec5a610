/*
 * Fetches a URL with a blocking GET in the constructor and keeps the trimmed UTF-8 body. The
 * getters then parse that body on each call, as a JSON object or as an array. The body stays null
 * unless the server answered HTTP 200 and the whole read finished. So both getters return null
 * after a network error, a timeout or any other status, and also when the body is the other JSON
 * kind.
 */
package com.pelviren.kshow;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 网络请求：GET 一个地址，把返回内容解析为 JSON
 */
public class Mynetwork {

	private String body;

	public Mynetwork(String url, MyApplication app) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(30000);
			// Only a 200 fills body; a 404 or 500 leaves it null and logs nothing.
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				InputStream in = connection.getInputStream();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int len;
				while ((len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
				}
				in.close();
				body = out.toString("UTF-8").trim();
			}
		} catch (Exception e) {
			Log.v("Mynetwork", "网络错误: " + url);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * 返回内容为 JSON 对象时返回它，否则为 null
	 */
	public JSONObject getJsonObject() {
		try {
			return body == null ? null : new JSONObject(body);
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * 返回内容为 JSON 数组时返回它，否则为 null
	 */
	public JSONArray getJsonArray() {
		try {
			return body == null ? null : new JSONArray(body);
		} catch (JSONException e) {
			return null;
		}
	}
}

/*
 * Builds requests to the central server and returns the parsed JSON replies.
 */
package com.pelviren.kshow.jsons;

import com.pelviren.kshow.MyApplication;
import com.pelviren.kshow.Mynetwork;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * 中心服务器的请求
 */
public class AllJsons {

	/**
	 * 中心服务器地址：系统属性 kshow.central，默认 http://203.0.113.10/kshow/
	 */
	public static String getCentralUrl() {
		// Setting the kshow.central system property overrides the built-in address.
		return System.getProperty("kshow.central", "http://203.0.113.10/kshow/");
	}

	/**
	 * 由中心服务器验证用户名和密码；服务器无法连接时返回 null
	 */
	public static JSONObject getLoginJSON(String name, String password) {
		try {
			// Both values are URL-encoded as UTF-8, and the request blocks the calling thread.
			// Null also comes back for a non-200 reply or for a body that is not a JSON object.
			String url = getCentralUrl() + "?r=appKshow2Login/index&cmd=login&name="
					+ URLEncoder.encode(name, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8");
			return new Mynetwork(url, MyApplication.getApp()).getJsonObject();
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}
}

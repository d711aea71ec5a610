/*
 * Keeps a login name, and when the remember box is ticked also its password, in a private
 * preferences file, and fills them back into the login fields. remenber writes the values plus an
 * isMemory flag of yes or no. putSharedPreferencesData reads that flag to decide whether to fill
 * the password field. The preferences handle is cached in sp.
 */
package com.pelviren.kshow.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.EditText;

public class SharedPreferencesForLogin
{
	static String flagYes = "yes";
	static String flagNo = "no";
	private String isMemory = "";
	private String fileName = "saveUserNamePwd";
	private SharedPreferences sp = null;
	private String localname;
	private String localpass;

	/** 保存帐号和密码到SharedPreferences中 */
	public void remenber(final Context context, final CheckBox cb,
						 final String userString, final String passString)
	{
		/** 判断记住密码多选框的状态 */
		if (cb.isChecked())
		{
			if (sp == null)
				sp = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);

			SharedPreferences.Editor editor = sp.edit();
			editor.putString("name", userString);
			editor.putString("pass", passString);
			/** 记录记住密码多选框的状态 */
			editor.putString("isMemory", flagYes);
			editor.commit();
		} else if (!cb.isChecked())
		{
			if (sp == null)
				sp = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			editor.putString("name", userString);
			// The unticked branch leaves any earlier pass entry in the file, but the flag set to
			// no stops it being filled in.
			editor.putString("isMemory", flagNo);
			editor.commit();
		}
	}

	/** 从SharedPreferences中读取帐号和密码并填入输入框 */
	public void putSharedPreferencesData(final Context context, final EditText userName,
										 final EditText password)
	{
		sp = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
		// A missing flag defaults to no, so before any save only the name field is set, to an
		// empty string.
		isMemory = sp.getString("isMemory", flagNo);
		localname = sp.getString("name", "");
		userName.setText(localname);
		if (isMemory.equals(flagYes))
		{
			localpass = sp.getString("pass", "");
			password.setText(localpass);
		}
	}

	public String getData(final Context context)
	{
		sp = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
		localname = sp.getString("name", "");
		localpass = sp.getString("pass", "");
		// Missing entries come back empty, so with nothing saved the result is only the fixed
		// separator text.
		return localname + "   Passs" + localpass;

	}

}

package com.pelviren.kshow;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelviren.kshow.db.FriendInfoService;
import com.pelviren.kshow.db.LoginPhotoService;
import com.pelviren.kshow.db.UserService;
import com.pelviren.kshow.room.RoomActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	/**
	 * A loopback port where no server is expected, so requests to it fail with a network error.
	 */
	private static final String DEAD = "http://127.0.0.1:1/kshow/";
	private MyApplication app;

	@Before
	public void setUp() throws Exception {
		Kshow.backend();
		app = Kshow.app();
		Kshow.wifi(true);
	}

	@After
	public void central() throws Exception {
		System.setProperty("kshow.central", Kshow.backend().url());
	}

	private static LoginActivity start() {
		return Robolectric.buildActivity(LoginActivity.class).setup().get();
	}

	private static Intent login(LoginActivity login, String name, String password) throws Exception {
		((EditText) login.findViewById(R.id.edit_user)).setText(name);
		((EditText) login.findViewById(R.id.edit_password)).setText(password);
		login.findViewById(R.id.btnLogin).performClick();
		Kshow.settle();
		// Null when the login opened no screen; the shadow returns each started intent only once.
		return shadowOf(login).getNextStartedActivity();
	}

	private String storedPassword(String name) {
		// DatabaseUtils.stringForQuery throws when no row matches, so a call with an unknown name
		// fails the test.
		return DatabaseUtils.stringForQuery(app.getDataBase(), "SELECT password FROM user WHERE name = ?", new String[] { name });
	}

	private static String error(LoginActivity login) {
		return ((TextView) login.findViewById(R.id.loginError)).getText().toString();
	}

	@Test
	public void onlineLoginStoresUserAndOpensRoom() throws Exception {
		// the request runs off the screen's thread: the click returns at once, the answer opens the room
		LoginActivity login = start();
		((EditText) login.findViewById(R.id.edit_user)).setText(Kshow.USER);
		((EditText) login.findViewById(R.id.edit_password)).setText(Kshow.PASSWORD);
		login.findViewById(R.id.btnLogin).performClick();
		// Null here because the request runs in the background and has not yet answered.
		assertNull(shadowOf(login).getNextStartedActivity());
		Kshow.settle();
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(RoomActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("1", app.getId());
		assertEquals(Kshow.USER, app.getUserName());
		assertEquals(Kshow.PASSWORD, app.getPassword());
		assertEquals("0", app.getUserType());
		assertEquals(Kshow.backend().url(), app.getServerUrl());
		Map<String, String> user = new UserService().selectUser(new String[] { Kshow.USER, Kshow.PASSWORD });
		assertEquals(Kshow.backend().url(), user.get("server_url"));

		// 好友用户：没有自己的服务器，其图库与电话存入好友表
		next = Kshow.login(Kshow.FRIEND, Kshow.PASSWORD);
		assertEquals(RoomActivity.class.getName(), next.getComponent().getClassName());
		// A friend user has type "1" and an empty server URL.
		assertEquals("1", app.getUserType());
		assertEquals("", app.getServerUrl());
		Map<String, String> friend = new FriendInfoService().selectFriendInfo(new String[] { "2" });
		assertEquals("经典家居馆", friend.get("libs"));
		// the offline table keeps only a salted hash: not the password, and not the same for the same password
		assertFalse(storedPassword(Kshow.USER).contains(Kshow.PASSWORD));
		// Equal passwords giving different stored values show that each user's hash has its own
		// salt.
		assertNotEquals(storedPassword(Kshow.USER), storedPassword(Kshow.FRIEND));
	}

	@Test
	public void wrongPairAndUnreachableServer() throws Exception {
		LoginActivity login = start();
		assertNull(login(login, Kshow.USER, "654321"));
		assertEquals("用户名或者密码错误", error(login));
		// A rejected login stores no user.
		assertNull(new UserService().selectUser());

		// 服务器无法连接：网络错误后改为离线登录，而离线库中没有这对用户名和密码
		System.setProperty("kshow.central", DEAD);
		// With no server reachable, the login falls back to offline and finds no stored pair.
		assertNull(login(login, Kshow.USER, Kshow.PASSWORD));
		assertEquals("没有离线数据，无法登陆", error(login));
	}

	@Test
	public void offlineLogin() throws Exception {
		LoginActivity login = start();
		// The toggle sets the application's offline flag, so the server is not asked.
		login.findViewById(R.id.toggleOffline).performClick();
		assertTrue(app.getOffLine());
		assertNull(login(login, Kshow.USER, Kshow.PASSWORD));
		assertEquals("没有离线数据，无法登陆", error(login));

		// An online login stores the user, and then the server becomes unreachable.
		Kshow.login(Kshow.USER, Kshow.PASSWORD);
		System.setProperty("kshow.central", DEAD);
		// 已保存的用户：不开离线也不访问服务器
		Intent next = login(start(), Kshow.USER, Kshow.PASSWORD);
		assertEquals(RoomActivity.class.getName(), next.getComponent().getClassName());

		// Clearing these shows that an offline login restores id, user type and server URL from
		// the stored user.
		app.setId(null);
		app.setServerUrl(null);
		login = start();
		login.findViewById(R.id.toggleOffline).performClick();
		next = login(login, Kshow.USER, Kshow.PASSWORD);
		assertEquals(RoomActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("1", app.getId());
		assertEquals("0", app.getUserType());
		assertEquals(Kshow.backend().url(), app.getServerUrl());
	}

	@Test
	public void rememberPassword() throws Exception {
		// A login without the check box keeps the name but not the password.
		login(start(), Kshow.USER, Kshow.PASSWORD);
		LoginActivity login = start();
		assertEquals(Kshow.USER, ((EditText) login.findViewById(R.id.edit_user)).getText().toString());
		assertEquals("", ((EditText) login.findViewById(R.id.edit_password)).getText().toString());

		((CheckBox) login.findViewById(R.id.check_password)).setChecked(true);
		login(login, Kshow.USER, Kshow.PASSWORD);
		login = start();
		assertEquals(Kshow.USER, ((EditText) login.findViewById(R.id.edit_user)).getText().toString());
		assertEquals(Kshow.PASSWORD, ((EditText) login.findViewById(R.id.edit_password)).getText().toString());
	}

	@Test
	@Config(qualifiers = "w800dp-h600dp-land-mdpi")
	public void loginLogoAndBackgroundFromLoginPhotos() throws Exception {
		// 首次启动还没有用户，也就没有服务器地址：登录后再启动才取登录图片
		Kshow.login(Kshow.USER, Kshow.PASSWORD);
		// The table is still empty because the login screen was started before any user, and so
		// any server URL, existed.
		assertNull(new LoginPhotoService().selectLoginPhoto());
		LoginActivity login = start();
		Bitmap logo = ((BitmapDrawable) ((ImageView) login.findViewById(R.id.loginLogo)).getDrawable()).getBitmap();
		int pixel = logo.getPixel(logo.getWidth() / 2, logo.getHeight() / 2);
		assertTrue(Color.red(pixel) > 200 && Color.blue(pixel) < 80);
		Bitmap background = ((BitmapDrawable) login.findViewById(R.id.login_layout).getBackground()).getBitmap();
		assertTrue(Color.red(background.getPixel(1, 1)) > 200);
		assertEquals(2, new LoginPhotoService().selectLoginPhoto().size());
		// the pictures synced for offline use are kept in the app's own files
		Kshow.settle();
		File[] kept = new File(app.getFilesDir(), "Kshow/files").listFiles();
		assertTrue(kept != null && kept.length > 0);
		// the logo keeps its place: the whole form stays visible below it, and logs in
		ShadowLooper.idleMainLooper();
		for (int id : new int[] { R.id.edit_user, R.id.edit_password, R.id.check_password, R.id.toggleOffline, R.id.btnLogin }) {
			assertTrue(login.findViewById(id).getHeight() > 0);
		}
		assertEquals(RoomActivity.class.getName(), login(login, Kshow.USER, Kshow.PASSWORD).getComponent().getClassName());

		// 之后从本地表读取：logo 没有图片时显示其文字
		app.getDataBase().execSQL("UPDATE ks_login_photo SET file_url = ? WHERE type = 0", new Object[] { "" });
		login = start();
		assertEquals(View.GONE, login.findViewById(R.id.loginLogo).getVisibility());
		TextView text = (TextView) login.findViewById(R.id.loginText);
		assertEquals(View.VISIBLE, text.getVisibility());
		assertEquals("Kshow 展厅", text.getText().toString());
	}

	@Test
	public void noWifiWarning() throws Exception {
		// With Wi-Fi off, starting the screen shows a warning dialog.
		Kshow.wifi(false);
		LoginActivity login = start();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		// The positive button only closes the dialog, and login still works.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(dialog.isShowing());
		assertFalse(login.isFinishing());
		Intent next = login(login, Kshow.USER, Kshow.PASSWORD);
		assertEquals(RoomActivity.class.getName(), next.getComponent().getClassName());

		login = start();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The negative button ends the login screen.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(login.isFinishing());
	}
}

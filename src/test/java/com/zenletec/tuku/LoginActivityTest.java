/*
 * Covers the login, registration and third-party login screens against the server started in
 * setUp. The helpers open LoginActivity ready for input, type into fields, click with an immediate
 * toast check, and carry out a full login. Checks made on the device, such as empty or short
 * fields, are asserted straight after the click. Answers from the server come back through the
 * main looper, so those are awaited with Host.waitFor. Accounts get nanoTime ids so the tests
 * never reuse a name.
 */
package com.zenletec.tuku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.EditText;

import cn.sharesdk.framework.PlatformDb;
import cn.sharesdk.framework.ShareSDK;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoginActivityTest {
	@Before
	public void setUp() {
		Host.start();
	}

	@After
	public void tearDown() {
		// Blanks the user id that the third-party test writes into the first ShareSDK platform, so
		// it does not remain set for later tests.
		ShareSDK.getPlatformList()[0].getDb().put(PlatformDb.USER_ID, "");
	}

	static LoginActivity open() {
		// launch runs the launcher's start-up, which sets up Global, and deleteCookie then removes
		// any session before the login screen opens.
		Host.launch();
		Global.deleteCookie();
		final LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// A click on a button that has no listener yet would do nothing, so the helper waits until
		// the screen has set one.
		Host.waitFor(() -> activity.findViewById(R.id.buttonLogin).hasOnClickListeners(), 5000);
		return activity;
	}

	static void type(android.app.Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/**
	 * Reads the toast at once without running the looper, so it suits only checks made on the
	 * device and cannot see an answer from the server.
	 */
	static void click(android.app.Activity activity, int id, String toast) {
		activity.findViewById(id).performClick();
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
	}

	static void logIn(final LoginActivity activity, String id, String password) {
		type(activity, R.id.editUserName, id);
		type(activity, R.id.editPasword, password);
		activity.findViewById(R.id.buttonLogin).performClick();
		// Success is shown by the screen finishing; the toast and Global's current user id are
		// then checked.
		Host.waitFor(() -> activity.isFinishing(), 10000);
		assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
		assertEquals(id, Global.getCurrentUserId());
	}

	@Test
	public void checksFieldsAndThePasswordThenLogsIn() {
		String id = "l" + System.nanoTime();
		Host.register(id, "right", "登录者");
		final LoginActivity activity = open();
		Button login = (Button) activity.findViewById(R.id.buttonLogin);
		login.performClick();
		// An empty user name is refused before the password is looked at; each field check shows
		// its own toast.
		assertEquals("用户名不能为空", ShadowToast.getTextOfLatestToast());
		type(activity, R.id.editUserName, id);
		click(activity, R.id.buttonLogin, "密码不能为空");
		type(activity, R.id.editPasword, "wrong");
		login.performClick();
		// Wrong password and unknown user are both answered by the server, so these toasts are
		// awaited rather than read at once.
		Host.waitFor(() -> "密码错误".equals(ShadowToast.getTextOfLatestToast()), 10000);
		type(activity, R.id.editUserName, id + "x");
		login.performClick();
		Host.waitFor(() -> "用户不存在".equals(ShadowToast.getTextOfLatestToast()), 10000);
		// Neither failed attempt may leave anyone signed in.
		assertEquals("", Global.getCurrentUserId());
		logIn(activity, id, "right");
		// A successful login also stores the user id in the default shared preferences.
		assertEquals(id, PreferenceManager.getDefaultSharedPreferences(activity).getString("user_id", ""));
		// the saved cookies, a value with "=" among them, all come back when the app starts again
		Global.ProcessCookieString("lang=zh=CN; path=/");
		Global.saveCookie();
		// Clearing the map means any entries found after the next launch can only have been
		// reloaded from what saveCookie stored.
		Global.mCookieMap.clear();
		Host.launch();
		// Two entries: lang plus one cookie kept from the login; the lang value must keep its
		// inner "=" and not be cut at it.
		assertEquals(2, Global.mCookieMap.size());
		assertEquals("zh=CN", Global.mCookieMap.get("lang"));
	}

	@Test
	public void registersOverHttpsThenLogsInWithTheNewAccount() {
		LoginActivity login = open();
		login.findViewById(R.id.buttonRegister).performClick();
		final RegisterActivity register = Host.follow(login, RegisterActivity.class);
		String id = "r" + System.nanoTime();
		type(register, R.id.editRegName, "short");
		// Each click fixes one more field and meets the next check, so the order of typing decides
		// which toast appears.
		click(register, R.id.buttonRegister, "用户名应该为6-20个字符");
		type(register, R.id.editRegName, id);
		click(register, R.id.buttonRegister, "密码不能为空");
		type(register, R.id.editRegPwd, "secret");
		type(register, R.id.editRegNick, "新");
		click(register, R.id.buttonRegister, "昵称必须大于二个字符");
		type(register, R.id.editRegNick, "新用户");
		click(register, R.id.buttonRegister, "email不能为空");
		type(register, R.id.editRegEmail, "new@example.com");
		// a name already taken: the form stays open to be mended
		type(register, R.id.editRegName, "taken" + id);
		// The name is taken on the server after it is typed but before the click, so the register
		// request meets an existing account.
		Host.register("taken" + id, "pw", "别人");
		register.findViewById(R.id.buttonRegister).performClick();
		Host.waitFor(() -> "该用户名已被注册".equals(ShadowToast.getTextOfLatestToast()), 10000);
		// Runs the looper a further second so that the screen would have closed if the error were
		// going to close it.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertFalse(register.isFinishing());
		type(register, R.id.editRegName, id);
		register.findViewById(R.id.buttonRegister).performClick();
		Host.waitFor(() -> register.isFinishing(), 10000);
		assertEquals("注册成功", ShadowToast.getTextOfLatestToast());
		// Logs in on the original login screen, which started the register screen.
		logIn(login, id, "secret");
	}

	/** A picture on the stand-in server, uploaded by another account the way the publish screen uploads. */
	static String servedPicture(int color) throws Exception {
		String owner = "o" + System.nanoTime();
		Host.register(owner, "pw", "图主");
		String cookie = Host.post("android_user_login.php", "userid=" + owner + "&password=pw", null);
		// The picture is written as PNG, yet the URL returned below ends in .jpg and is named
		// after the owner's id.
		byte[] png = Files.readAllBytes(Host.picture(new File(Global.getTempDirectory(), "served.png"), 100, 100, color).toPath());
		HttpURLConnection conn = (HttpURLConnection) new URL("http://tuku-server.example/2_0/upload_image.php").openConnection();
		conn.setDoOutput(true);
		conn.setRequestProperty("Cookie", cookie);
		// The multipart body is written by hand with the boundary "B", and its one part is named
		// after the owner's id.
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=B");
		OutputStream out = conn.getOutputStream();
		out.write(("--B\r\nContent-Disposition: form-data; name=\"" + owner + "\"\r\n\r\n").getBytes("utf-8"));
		out.write(png);
		out.write("\r\n--B--\r\n".getBytes("utf-8"));
		// Reading the response is what makes the request actually be sent; its body is ignored.
		conn.getInputStream().close();
		return "http://imagebank.example/upload/" + owner + ".jpg";
	}

	@Test
	public void qqLoginRegistersLogsInAndUploadsTheHead() throws Exception {
		final String openid = "QQ" + System.nanoTime();
		PlatformDb db = ShareSDK.getPlatformList()[0].getDb();
		// The platform's store is filled as if authorisation had already taken place: id, token,
		// nickname and an icon URL that points at a green picture on the server.
		db.put(PlatformDb.USER_ID, openid);
		db.put(PlatformDb.TOKEN, "token");
		db.put("nickname", "企鹅");
		db.put(PlatformDb.USER_ICON, servedPicture(Color.GREEN));
		// The login screen is reached from the settings page's login-or-logout row.
		SettingActivity setting = SettingActivityTest.openSettings();
		setting.findViewById(R.id.layoutLoginOrLogout).performClick();
		final LoginActivity login = Host.follow(setting, LoginActivity.class);
		Host.waitFor(() -> login.findViewById(R.id.imageButtonQQLogin).hasOnClickListeners(), 5000);
		login.findViewById(R.id.imageButtonQQLogin).performClick();
		Host.waitFor(() -> login.isFinishing(), 10000);
		assertEquals(openid, Global.getCurrentUserId());
		// The head image arrives after the login screen has finished, so the wait is for a
		// non-empty head_img.
		Host.waitFor(() -> Global.getUserInfo(openid) != null && Global.getUserInfo(openid).head_img.length() > 0, 10000);
		Global.UserInfo info = Global.getUserInfo(openid);
		assertEquals("qq", info.third_party);
		assertEquals("企鹅", info.nickname);
		Bitmap head = Util.stringToBitmap(info.head_img);
		// A green centre pixel shows the head was fetched from the icon URL and kept as a string
		// that stringToBitmap can decode.
		assertEquals(Color.GREEN, head.getPixel(head.getWidth() / 2, head.getHeight() / 2));
	}
}

package com.zenletec.tuku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountActivityTest {

	static String call(String url, boolean isPost, HashMap<String, String> get, HashMap<String, String> post) {
		final String[] result = new String[1];
		new NetTask(new NetTask.onResultListener() {
			public void onResult(String r) {
				result[0] = r;
			}
		}, url, isPost, get, post).run();
		Host.waitFor(() -> result[0] != null, 10000);
		return result[0];
	}

	/** Registers and signs in a user on the stand-in server, as LoginActivity leaves it, and opens the page. */
	static AccountActivity signInAndOpen(String id) {
		Host.start();
		Global.setDataBaseConnetion(SQLiteDatabase.create(null));
		Global.deleteCookie();
		Global.setCurrentUserId(id);
		Global.initDatabaseTable();
		HashMap<String, String> p = new HashMap<String, String>();
		p.put("userid", id);
		p.put("password", "pw");
		p.put("nickname", "老昵称");
		p.put("email", id + "@example.com");
		call("http://tuku-server.example/2_0/android_register.php", true, null, p);
		p.remove("nickname");
		p.remove("email");
		assertEquals("4", Global.analyzeReturnCode(
				call("http://tuku-server.example/android_user_login.php", true, null, p)).code);
		final AccountActivity activity = Robolectric.buildActivity(AccountActivity.class).setup().get();
		Host.waitFor(() -> text(activity, R.id.textNickname).equals("老昵称"), 10000);
		return activity;
	}

	static String text(AccountActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static JSONObject serverInfo(String id) throws Exception {
		HashMap<String, String> get = new HashMap<String, String>();
		get.put("user_id", id);
		return new JSONObject(call("http://shuo-server.example/2_0/android_get_info.php", false, get, null));
	}

	static void setInDialog(final AccountActivity activity, int row, String value, final int shownId) {
		activity.findViewById(row).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.editText)).setText(value);
		dialog.findViewById(R.id.buttonOk).performClick();
		Host.waitFor(() -> text(activity, shownId).equals(value), 10000);
	}

	@Test
	public void changesNicknameSignatureAndHeadOnServerAndShowsThem() throws Exception {
		AccountActivity activity = signInAndOpen("acc_set");

		setInDialog(activity, R.id.layoutNickname, "新昵称", R.id.textNickname);
		assertEquals(activity.getString(R.string.set_nick_success), ShadowToast.getTextOfLatestToast());
		assertEquals("新昵称", serverInfo("acc_set").getString("nickname"));

		setInDialog(activity, R.id.layoutSignature, "今天天气不错", R.id.textSignature);
		assertEquals(activity.getString(R.string.set_signiture_success), ShadowToast.getTextOfLatestToast());
		assertEquals("今天天气不错", serverInfo("acc_set").getString("signiture"));

		File picture = new File(Global.getTempDirectory(), "head.png");
		Bitmap red = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		FileOutputStream out = new FileOutputStream(picture);
		red.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		activity.findViewById(R.id.buttonHeadImg).performClick();
		Host.pick(activity, picture.getPath());
		Host.waitFor(() -> activity.getString(R.string.upload_head_success).equals(ShadowToast.getTextOfLatestToast())
				&& Global.getHead("acc_set") != null, 10000);
		Bitmap stored = Util.stringToBitmap(serverInfo("acc_set").getString("head_img"));
		assertEquals(Color.RED, stored.getPixel(stored.getWidth() / 2, stored.getHeight() / 2));
		Bitmap shown = ((BitmapDrawable) activity.findViewById(R.id.buttonHeadImg).getBackground()).getBitmap();
		assertEquals(Color.RED, shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
	}

	@Test
	public void logoutSignsTheUserOutAndCloses() {
		AccountActivity activity = signInAndOpen("acc_out");
		activity.findViewById(R.id.buttonLogout).performClick();
		assertTrue(activity.isFinishing());
		assertEquals("", Global.getCurrentUserId());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("auto_login", true));
		// the server's answer to the logout drops the session cookie
		Host.waitFor(() -> Global.GetCookieString().length() == 0, 10000);
		HashMap<String, String> p = new HashMap<String, String>();
		p.put("nickname", "x");
		assertEquals("1", Global.analyzeReturnCode(call("http://shuo-server.example/2_0/set_nick.php", true, null, p)).code);
	}
}

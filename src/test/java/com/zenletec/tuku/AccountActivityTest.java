/*
 * Exercises AccountActivity against the server. signInAndOpen gives each test an in-memory
 * database, a signed-in user and the opened page. setInDialog edits one profile field through its
 * dialog, and serverInfo reads the profile back so each change is confirmed on the server as well
 * as on screen. The logout test checks local state, the saved preference and the server's answer
 * to an unsigned request.
 */
package com.zenletec.tuku;

import static com.zenletec.tuku.Host.net;
import static com.zenletec.tuku.Host.text;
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

import java.io.File;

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

	/** Registers and signs in a user on the stand-in server, as LoginActivity leaves it, and opens the page. */
	static AccountActivity signInAndOpen(String id) {
		Host.start();
		// An in-memory database, so no rows carry over between tests.
		Global.setDataBaseConnection(SQLiteDatabase.create(null));
		Global.deleteCookie();
		Global.setCurrentUserId(id);
		Global.initDatabaseTable();
		net("http://tuku-server.example/2_0/android_register.php", true, "userid", id, "password", "pw", "nickname", "老昵称", "email", id + "@example.com");
		// The page is opened only after login answers code 4.
		assertEquals("4", Global.analyzeReturnCode(
				net("https://tuku-server.example/android_user_login.php", true, "userid", id, "password", "pw")).code);
		final AccountActivity activity = Robolectric.buildActivity(AccountActivity.class).setup().get();
		// The nickname arrives asynchronously, so its appearance marks the page as loaded.
		Host.waitFor(() -> text(activity, R.id.textNickname).equals("老昵称"), 10000);
		return activity;
	}

	static JSONObject serverInfo(String id) throws Exception {
		return new JSONObject(net("http://shuo-server.example/2_0/android_get_info.php", false, "user_id", id));
	}

	/**
	 * row is the clickable line that opens the dialog, and shownId is the text view that must show
	 * value once the update returns.
	 */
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
		// The server spells the signature field signiture.
		assertEquals("今天天气不错", serverInfo("acc_set").getString("signiture"));

		File picture = Host.picture(new File(Global.getTempDirectory(), "head.png"), 300, 200, Color.RED);
		activity.findViewById(R.id.buttonHeadImg).performClick();
		Host.pick(activity, picture.getPath());
		Host.waitFor(() -> activity.getString(R.string.upload_head_success).equals(ShadowToast.getTextOfLatestToast())
				&& Global.getHead("acc_set") != null, 10000);
		// The server keeps the head image as a string, which Util.stringToBitmap turns back into
		// an image. Its centre must be the red of the 300 x 200 picture, as must the centre of the
		// button's background.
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
		// The default here is true, so only a stored false passes.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("auto_login", true));
		// the server's answer to the logout drops the session cookie
		Host.waitFor(() -> Global.GetCookieString().length() == 0, 10000);
		// With the cookie gone, a change request now gets code 1.
		assertEquals("1", Global.analyzeReturnCode(net("http://shuo-server.example/2_0/set_nick.php", true, "nickname", "x")).code);
	}
}

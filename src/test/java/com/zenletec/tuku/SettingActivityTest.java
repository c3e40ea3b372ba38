/*
 * Robolectric tests for the settings screen. setUp calls Host.start before every test. The first
 * two tests reach SettingActivity through the community hall's setting button. They check the
 * Wi‑Fi-only download preference, feedback sending, deleting the local database, which screen the
 * login row and publish button open, and the nickname shown once signed in. The last test checks
 * that a screen destroyed straight after creation leaves no service bound.
 */
package com.zenletec.tuku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingActivityTest {
	@Before
	public void setUp() {
		Host.start();
	}

	/** The settings screen, opened from the community's setting button. */
	static SettingActivity openSettings() {
		ContentActivity hall = Host.community();
		hall.findViewById(R.id.buttonSetting).performClick();
		final SettingActivity setting = Host.follow(hall, SettingActivity.class);
		// The screen is returned only once the login/logout row has a click listener, because the
		// tests click that row later. waitFor throws an AssertionError if that takes over 5
		// seconds.
		Host.waitFor(() -> setting.findViewById(R.id.layoutLoginOrLogout).hasOnClickListeners(), 5000);
		return setting;
	}

	@Test
	public void switchFeedbackCacheLoginAndPublish() {
		final SettingActivity setting = openSettings();
		assertEquals("未登录，点击进行登录", Host.text(setting, R.id.textNickName));
		((CheckBox) setting.findViewById(R.id.checkBoxWifiDown)).performClick();
		assertTrue(PreferenceManager.getDefaultSharedPreferences(setting).getBoolean("down_pic_only_wifi", false));
		// A second settings screen shows the box already checked, so the screen reads the stored
		// preference rather than keeping the state in the view.
		assertTrue(((CheckBox) openSettings().findViewById(R.id.checkBoxWifiDown)).isChecked());

		final EditText feedback = (EditText) setting.findViewById(R.id.editTextFeedback);
		// Send stays disabled while the feedback box is empty. The nanoTime suffix makes the text
		// differ on each run.
		assertFalse(setting.findViewById(R.id.buttonSend).isEnabled());
		feedback.setText("希望多些图片 " + System.nanoTime());
		setting.findViewById(R.id.buttonSend).performClick();
		// The box is cleared once the feedback has gone out, which may take up to 10 seconds. Send
		// then falls back to disabled.
		Host.waitFor(() -> feedback.getText().length() == 0, 10000);
		assertFalse(setting.findViewById(R.id.buttonSend).isEnabled());

		// The database file must exist first, or its absence after the click would prove nothing.
		assertTrue(RuntimeEnvironment.getApplication().getDatabasePath("tuku").exists());
		setting.findViewById(R.id.buttonDeleteAllDb).performClick();
		assertFalse(RuntimeEnvironment.getApplication().getDatabasePath("tuku").exists());

		setting.findViewById(R.id.layoutLoginOrLogout).performClick();
		// getNextStartedActivity also takes the intent off the queue, so the publish check below
		// sees only its own intent.
		assertEquals(LoginActivity.class.getName(), shadowOf(setting).getNextStartedActivity().getComponent().getClassName());
		setting.findViewById(R.id.buttonPublish).performClick();
		assertEquals(PublishActivity.class.getName(), shadowOf(setting).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void signedInShowsTheNicknameAndOpensTheAccount() {
		// The nanoTime suffix gives each run an account id that has not been registered before.
		String id = "s" + System.nanoTime();
		Host.register(id, "pw", "设置者");
		Host.autoLogin(id, "pw");
		ContentActivity hall = Host.community();
		// Auto-login finishes asynchronously, so the settings screen is opened only after Global
		// reports this id as the current user.
		Host.waitFor(() -> Global.getCurrentUserId().equals(id), 10000);
		hall.findViewById(R.id.buttonSetting).performClick();
		final SettingActivity setting = Host.follow(hall, SettingActivity.class);
		final TextView nick = (TextView) setting.findViewById(R.id.textNickName);
		Host.waitFor(() -> nick.getText().toString().equals("设置者"), 10000);
		setting.findViewById(R.id.layoutLoginOrLogout).performClick();
		assertEquals(AccountActivity.class.getName(), shadowOf(setting).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void leftBeforeTheServiceConnectsStaysUnbound() {
		// The screen is created and destroyed without setup, so it goes away before any service
		// connection could arrive.
		Robolectric.buildActivity(SettingActivity.class).create().destroy();
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
	}
}

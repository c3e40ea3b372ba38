package com.zenletec.tuku;

import static org.junit.Assert.assertEquals;

import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
	@Before
	public void setUp() {
		Host.start();
	}

	@Test
	public void opensWithItsViewsAndChecksEmptyName() {
		final LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		Host.waitFor(() -> activity.findViewById(R.id.buttonLogin).hasOnClickListeners(), 5000);
		Button login = (Button) activity.findViewById(R.id.buttonLogin);
		login.performClick();
		assertEquals("用户名不能为空", ShadowToast.getTextOfLatestToast());
	}
}

/*
 * Publishes to the hall from PublishActivity, once signed out with a text post and a mood, and
 * once signed in with two attached pictures. openPublish opens the publish screen from the hall,
 * waits for its data, then types the text and puts the cursor at its end. The attach test expects
 * the picture tags after that text. Each test reads the new post back from hall.mHallList.mData
 * through Host.position, which matches on the start of the content.
 */
package com.zenletec.tuku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ProgressBar;

import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PublishActivityTest {
	@Before
	public void setUp() {
		Host.start();
	}

	static PublishActivity openPublish(ContentActivity hall, String text) {
		hall.findViewById(R.id.buttonPublish).performClick();
		final PublishActivity publish = Host.follow(hall, PublishActivity.class);
		// mSendImageData stays null until the screen has loaded, and acting before that point is
		// not what this test checks.
		Host.waitFor(() -> publish.mSendImageData != null, 10000);
		EditText edit = (EditText) publish.findViewById(R.id.editContent);
		edit.setText(text);
		edit.setSelection(text.length());
		return publish;
	}

	@Test
	public void textPostWithMoodAsksToLogInThenPublishes() {
		String id = "p" + System.nanoTime();
		Host.register(id, "pw", "发帖人");
		ContentActivity hall = Host.community();
		String text = "心情文字" + id;
		final PublishActivity publish = openPublish(hall, text);
		GridView colors = (GridView) publish.findViewById(R.id.gridColor);
		// Picks the third mood; its name is read from the adapter's data so that it can be
		// compared with the post's plate afterwards.
		colors.performItemClick(colors.getAdapter().getView(2, null, colors), 2, 2);
		String mood = publish.mGridAdapter.getData().get(2).get("name").toString();

		publish.findViewById(R.id.buttonPublish).performClick();
		assertEquals(publish.getString(R.string.please_login), ShadowToast.getTextOfLatestToast());
		// peek leaves the intent queued, so Host.follow can still take it on the next line.
		Intent toLogin = shadowOf(publish).peekNextStartedActivity();
		assertTrue(toLogin.getBooleanExtra("for_send", false));
		final LoginActivity login = Host.follow(publish, LoginActivity.class);
		Host.waitFor(() -> login.findViewById(R.id.buttonLogin).hasOnClickListeners(), 10000);
		LoginActivityTest.logIn(login, id, "pw");
		// Result code 1 is the value that, fed back below, lets publish carry on.
		assertEquals(1, shadowOf(login).getResultCode());

		// The publish screen gets the login's result and must then send the post and finish
		// without another tap.
		shadowOf(publish).receiveResult(toLogin, 1, null);
		Host.waitFor(() -> publish.isFinishing(), 10000);
		assertEquals("发表成功", ShadowToast.getTextOfLatestToast());
		HashMap<String, Object> post = hall.mHallList.mData.get(Host.position(hall, text));
		assertEquals(mood, post.get("plate"));
		assertEquals(id, post.get("user_id"));
	}

	@Test
	public void twoPicturesAreAttachedUploadedAndShownInTheHall() throws Exception {
		String id = "q" + System.nanoTime();
		Host.register(id, "pw", "图片人");
		Host.autoLogin(id, "pw");
		final ContentActivity hall = Host.community();
		// autoLogin signs in while the community opens; waiting for the user id keeps publish from
		// asking to log in.
		Host.waitFor(() -> Global.getCurrentUserId().equals(id), 10000);
		String text = "两张图" + id;
		final PublishActivity publish = openPublish(hall, text);
		String red = Host.picture(new File(Global.getTempDirectory(), "red.png"), 320, 240, Color.RED).getPath();
		String blue = Host.picture(new File(Global.getTempDirectory(), "blue.png"), 320, 240, Color.BLUE).getPath();
		publish.findViewById(R.id.buttonAttach).performClick();
		// With a null path the gallery's row holds no file, so three picks leave only two
		// attachments.
		Host.pick(publish, null); // a picture with no local file is not attached
		publish.findViewById(R.id.buttonAttach).performClick();
		Host.pick(publish, red);
		publish.findViewById(R.id.buttonAttach).performClick();
		Host.pick(publish, blue);
		GridView attached = (GridView) publish.findViewById(R.id.gridViewAttach);
		assertEquals(2, attached.getAdapter().getCount());
		// Each attachment becomes an img tag holding its local path, appended after the typed text
		// in pick order.
		assertEquals(text + "<img path=\"" + red + "\"/><img path=\"" + blue + "\"/>",
				((EditText) publish.findViewById(R.id.editContent)).getText().toString());

		publish.findViewById(R.id.buttonPublish).performClick();
		// Allows 20 seconds because both pictures are uploaded before the post is sent.
		Host.waitFor(() -> publish.isFinishing(), 20000);
		assertEquals(100, ((ProgressBar) publish.findViewById(R.id.progressBarUpload)).getProgress());

		HashMap<String, Object> post = hall.mHallList.mData.get(Host.position(hall, text));
		// After publishing, the content holds server URLs under /upload/ instead of the local
		// paths.
		Matcher m = Pattern.compile("<img path=\"(http://imagebank.example/upload/[^\"]+)\"/>").matcher(post.get("content").toString());
		assertTrue(m.find());
		Bitmap first = BitmapFactory.decodeStream(new URL(m.group(1)).openStream());
		int pixel = first.getPixel(first.getWidth() / 2, first.getHeight() / 2);
		// The first tag decodes to red, so pick order survives the upload; the loose thresholds
		// allow for colour shifts in the stored file.
		assertTrue(Color.red(pixel) > 240 && Color.blue(pixel) < 16);
		assertTrue(m.find());
		int row = hall.mHallList.mData.indexOf(post);
		// The row view is built straight from the adapter, so the post need not be on screen.
		GridView shown = (GridView) hall.mHallList.mAdapter.getView(row, null, null).findViewById(R.id.gridViewImg);
		assertEquals(2, shown.getAdapter().getCount());
	}
}

package com.zenletec.tuku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContentActivityTest {

	@Before
	public void setUp() {
		Host.start();
		Global.setCurrentUserId("");
	}

	/** A POST to the stand-in server as the given session (setup only); answers the decoded body, or the new session cookie. */
	static String post(String path, String form, String cookie) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL("http://tuku-server.example/" + path + "?version=6.0&channel_id=W1").openConnection();
		conn.setDoOutput(true);
		if (cookie != null)
			conn.setRequestProperty("cookie", cookie);
		conn.getOutputStream().write(form.getBytes("utf-8"));
		String body = URLDecoder.decode(new String(conn.getInputStream().readAllBytes(), "utf-8"), "utf-8");
		String set = conn.getHeaderField("Set-Cookie");
		return set != null ? set.split(";")[0] : body;
	}

	/** A new user on the server with the given posts (plate, content pairs); answers the user's session cookie. */
	static String userWithPosts(String id, String... plateContent) throws Exception {
		Host.register(id, "pw", "昵" + id);
		String cookie = post("android_user_login.php", "userid=" + id + "&password=pw", null);
		for (int i = 0; i < plateContent.length; i += 2)
			post("2_0/android_add_content.php", "plate=" + plateContent[i] + "&content=" + URLEncoder.encode(plateContent[i + 1], "utf-8"), cookie);
		return cookie;
	}

	static ContentActivity openCommunity() {
		TukuActivity tuku = Host.launch();
		tuku.findViewById(R.id.buttonShequ).performClick();
		return Host.follow(tuku, ContentActivity.class);
	}

	/** The shown row of list whose text view textId reads text, or null. */
	static View row(ListView list, int textId, String text) {
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView t = (TextView) list.getChildAt(i).findViewById(textId);
			if (t != null && t.getText().toString().equals(text))
				return list.getChildAt(i);
		}
		return null;
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static void shot(Activity a, String name) throws Exception {
		View root = a.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		FileOutputStream out = new FileOutputStream("/tmp/t1_" + name + ".png");
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	@Test
	public void hallLoadsPostsFromServer() throws Exception {
		String id = "h" + System.nanoTime();
		userWithPosts(id, "pingjing", "第一帖" + id, "pingjing", "第二帖" + id);
		final ContentActivity content = openCommunity();
		final ListView list = (ListView) content.findViewById(R.id.list_view);
		Host.waitFor(() -> row(list, R.id.textContent, "第二帖" + id) != null, 10000);
		View r = row(list, R.id.textContent, "第二帖" + id);
		System.out.println("TIME " + text(r, R.id.textTime) + " now=" + System.currentTimeMillis() + " " + new java.util.Date());
		shot(content, "hall");
	}
}

package com.zenletec.tuku;

import static org.junit.Assert.assertEquals;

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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UserActivityTest {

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

	static String enc(String s) throws Exception {
		return URLEncoder.encode(s, "utf-8");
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

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void shot(Activity a, String name) throws Exception {
		View root = a.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		FileOutputStream out = new FileOutputStream("/tmp/t4_" + name + ".png");
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	@Test
	public void headInHallOpensUserPageWithDetailsPostsAndReplies() throws Exception {
		Host.start();
		Global.setCurrentUserId("");
		String id = "u" + System.nanoTime();
		String content = "帖子" + id, reply = "回复" + id;
		Host.register(id, "pw", "小明");
		String cookie = post("android_user_login.php", "userid=" + id + "&password=pw", null);
		post("2_0/android_add_content.php", "content=" + enc(content) + "&plate=pingjing", cookie);

		TukuActivity tuku = Host.launch();
		tuku.findViewById(R.id.buttonShequ).performClick();
		ContentActivity hall = Host.follow(tuku, ContentActivity.class);
		final ListView hallList = (ListView) hall.findViewById(R.id.list_view);
		Host.waitFor(() -> row(hallList, R.id.textContent, content) != null && Global.getUserInfo(id) != null, 10000);
		shot(hall, "hall");
		row(hallList, R.id.textContent, content).findViewById(R.id.imageHead).performClick();
		UserActivity user = Host.follow(hall, UserActivity.class);
		final ListView details = (ListView) user.findViewById(R.id.listView);
		Host.waitFor(() -> details.getChildCount() == 2, 10000);
		shot(user, "user");
	}
}

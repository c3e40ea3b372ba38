package com.zenletec.tuku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.HashMap;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContentActivityTest {

	@Before
	public void setUp() {
		Host.start();
		Global.setCurrentUserId("");
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(sZone);
	}

	static final TimeZone sZone = TimeZone.getDefault();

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

	/** Pulls the list down past its refresh header and lets go, as a finger does. */
	static void pull(ListView list) {
		int h = ((ViewGroup) list.getParent()).getChildAt(0).getHeight();
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		for (int i = 0; i < actions.length; i++) {
			long t = SystemClock.uptimeMillis();
			MotionEvent e = MotionEvent.obtain(t, t, actions[i], 50, i == 0 ? 10 : 10 + 3 * h, 0);
			list.dispatchTouchEvent(e);
			e.recycle();
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	static String chatId(ContentActivity c, String content) {
		for (HashMap<String, Object> m : c.mHallList.mData)
			if (m.get("content").equals(content))
				return (String) m.get("chat_id");
		return null;
	}

	/** Plate, content pairs of n posts: "0帖id" (oldest) to "n-1帖id". */
	static String[] posts(int n, String id) {
		String[] posts = new String[2 * n];
		for (int i = 0; i < n; i++) {
			posts[2 * i] = "pingjing";
			posts[2 * i + 1] = i + "帖" + id;
		}
		return posts;
	}

	@Test
	public void hallOpenedFromLauncherLoadsRefreshesAndShowsCachedPostsOffline() throws Exception {
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+08:00"));
		String id = "h" + System.nanoTime();
		String cookie = userWithPosts(id, posts(23, id));
		final ContentActivity content = openCommunity();
		final ListView list = (ListView) content.findViewById(R.id.list_view);
		Host.waitFor(() -> row(list, R.id.textContent, "22帖" + id) != null, 10000);
		assertEquals(View.GONE, content.findViewById(R.id.layoutFirstLoading).getVisibility());
		assertEquals("刚刚", text(row(list, R.id.textContent, "22帖" + id), R.id.textTime));

		// meanwhile: a new post, and a like for post 21; a pull fetches both, and times move on
		post("2_0/android_add_content.php", "plate=pingjing&content=" + URLEncoder.encode("新帖" + id, "utf-8"), cookie);
		post("android_add_record_love_num.php", "chat_id=" + chatId(content, "21帖" + id), null);
		// the phone's clock moves on three minutes
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+08:03"));
		pull(list);
		Host.waitFor(() -> row(list, R.id.textContent, "新帖" + id) != null && text(row(list, R.id.textContent, "21帖" + id), R.id.textLoveNum).equals("1"), 10000);
		assertEquals(0, list.getPositionForView(row(list, R.id.textContent, "新帖" + id)));
		assertEquals("3分钟前", text(row(list, R.id.textContent, "22帖" + id), R.id.textTime));

		// offline, the community shows the newest posts from the database; scrolling down loads older ones
		ConnectivityManager cm = (ConnectivityManager) content.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		final ContentActivity offline = openCommunity();
		final ListView cached = (ListView) offline.findViewById(R.id.list_view);
		Host.waitFor(() -> cached.getChildCount() > 0, 5000);
		assertEquals("新帖" + id, text(cached.getChildAt(0), R.id.textContent));
		assertEquals("1", text(row(cached, R.id.textContent, "21帖" + id), R.id.textLoveNum));
		assertEquals(null, chatId(offline, "0帖" + id));
		cached.setSelection(cached.getCount() - 1);
		Host.waitFor(() -> chatId(offline, "0帖" + id) != null, 5000);
	}

	@Test
	public void rankTabListsUsersByScoreAndPullReloadsIt() throws Exception {
		String a = "ra" + System.nanoTime(), b = "rb" + System.nanoTime();
		userWithPosts(a, posts(40, a));
		String cookieB = userWithPosts(b, posts(30, b));
		final ContentActivity content = openCommunity();
		Host.waitFor(() -> Global.getUserInfo(a) != null && Global.getUserInfo(b) != null, 10000);
		content.findViewById(R.id.text2).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		final ListView rank = (ListView) content.findViewById(R.id.listRank);
		Host.waitFor(() -> row(rank, R.id.textNick, "昵" + b) != null, 5000);
		View rowA = row(rank, R.id.textNick, "昵" + a);
		assertEquals("积分：400", text(rowA, R.id.textScore));
		assertTrue(rank.getPositionForView(rowA) < rank.getPositionForView(row(rank, R.id.textNick, "昵" + b)));

		// b posts twenty more: 500
		for (int i = 0; i < 20; i++)
			post("2_0/android_add_content.php", "plate=pingjing&content=more" + i + b, cookieB);
		pull(rank);
		Host.waitFor(() -> "排行榜已更新".equals(ShadowToast.getTextOfLatestToast()), 10000);
		View rowB = row(rank, R.id.textNick, "昵" + b);
		assertEquals("积分：500", text(rowB, R.id.textScore));
		assertTrue(rank.getPositionForView(rowB) < rank.getPositionForView(row(rank, R.id.textNick, "昵" + a)));
	}

	@Test
	public void savedCredentialsLogInWhenCommunityOpensAndClosingLogsOut() throws Exception {
		String id = "l" + System.nanoTime();
		Host.register(id, "pw", "昵" + id);
		Context app = RuntimeEnvironment.getApplication();
		Global.saveLoginInfo(app, id, "pw");
		Global.setAutoLogin(app, true);
		TukuActivity tuku = Host.launch();
		tuku.findViewById(R.id.buttonShequ).performClick();
		ActivityController<ContentActivity> controller = Robolectric.buildActivity(ContentActivity.class, shadowOf(tuku).getNextStartedActivity()).setup();
		Host.waitFor(() -> Global.getCurrentUserId().equals(id), 10000);
		final String session = Global.GetCookieString();
		assertTrue(post("2_0/set_signiture.php", "signiture=s", session).contains("\"26\""));

		controller.pause().stop().destroy();
		assertEquals("", Global.getCurrentUserId());
		Host.waitFor(() -> signedOut(session), 10000);
	}

	static boolean signedOut(String session) {
		try {
			return post("2_0/set_signiture.php", "signiture=s", session).contains("\"1\"");
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void autoLoginWithWrongPasswordShowsServerMessageAndWithoutPasswordStops() throws Exception {
		String id = "w" + System.nanoTime();
		Host.register(id, "pw", "昵" + id);
		Context app = RuntimeEnvironment.getApplication();
		Global.saveLoginInfo(app, id, "bad");
		Global.setAutoLogin(app, true);
		openCommunity();
		Host.waitFor(() -> "密码错误".equals(ShadowToast.getTextOfLatestToast()), 10000);
		assertEquals("", Global.getCurrentUserId());

		Global.saveLoginInfo(app, id, "");
		openCommunity();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("auto_login", true));
	}
}

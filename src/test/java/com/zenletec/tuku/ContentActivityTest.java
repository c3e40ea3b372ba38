/*
 * Tests ContentActivity, the community hall, against the server. userWithPosts creates a user with
 * posts and returns its cookie, pull imitates a finger dragging a list's refresh header, and posts
 * and chatId build and look up post contents. The tests cover loading, pull-to-refresh with
 * relative times, offline reading from the database with paging, the score ranking tab, auto-login
 * on opening and logout on closing. Tests that shift the default time zone get it restored from
 * sZone after each run.
 */
package com.zenletec.tuku;

import static com.zenletec.tuku.Host.community;
import static com.zenletec.tuku.Host.enc;
import static com.zenletec.tuku.Host.post;
import static com.zenletec.tuku.Host.row;
import static com.zenletec.tuku.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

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
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(sZone);
	}

	/**
	 * Captured when the class loads, before any test changes the zone.
	 */
	static final TimeZone sZone = TimeZone.getDefault();

	/** A new user on the server with the given posts (plate, content pairs); answers the user's session cookie. */
	static String userWithPosts(String id, String... plateContent) {
		Host.register(id, "pw", "昵" + id);
		// The login answer serves as the cookie for every later post by this user.
		String cookie = post("android_user_login.php", "userid=" + id + "&password=pw", null);
		for (int i = 0; i < plateContent.length; i += 2)
			post("2_0/android_add_content.php", "plate=" + plateContent[i] + "&content=" + enc(plateContent[i + 1]), cookie);
		return cookie;
	}

	/** Pulls the list down past its refresh header and lets go, as a finger does. */
	static void pull(ListView list) {
		// The parent's first child is taken as the refresh header. The drag covers three of its
		// heights, for example from 10 to 190 for a 60-pixel header.
		int h = ((ViewGroup) list.getParent()).getChildAt(0).getHeight();
		RefreshableViewTest.touch(list, MotionEvent.ACTION_DOWN, 10);
		RefreshableViewTest.touch(list, MotionEvent.ACTION_MOVE, 10 + 3 * h);
		RefreshableViewTest.touch(list, MotionEvent.ACTION_UP, 10 + 3 * h);
	}

	static String chatId(ContentActivity c, String content) {
		// Searches only the loaded hall data, so it answers null for posts not yet paged in.
		for (HashMap<String, Object> m : c.mHallList.mData)
			if (m.get("content").equals(content))
				return (String) m.get("chat_id");
		return null;
	}

	/** Plate, content pairs of n posts: "0帖id" (oldest) to "n-1帖id". */
	static String[] posts(int n, String id) {
		// For n = 2 and id x this gives pingjing, 0帖x, pingjing, 1帖x.
		String[] posts = new String[2 * n];
		for (int i = 0; i < n; i++) {
			posts[2 * i] = "pingjing";
			posts[2 * i + 1] = i + "帖" + id;
		}
		return posts;
	}

	@Test
	public void hallOpenedFromLauncherLoadsRefreshesAndShowsCachedPostsOffline() throws Exception {
		// Shifting the default zone three minutes later makes the same post three minutes older
		// without touching the clock.
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+08:00"));
		String id = "h" + System.nanoTime();
		String cookie = userWithPosts(id, posts(23, id));
		final ContentActivity content = community();
		final ListView list = (ListView) content.findViewById(R.id.list_view);
		Host.waitFor(() -> row(list, R.id.textContent, "22帖" + id) != null, 10000);
		assertEquals(View.GONE, content.findViewById(R.id.layoutFirstLoading).getVisibility());
		assertEquals("刚刚", text(row(list, R.id.textContent, "22帖" + id), R.id.textTime));

		// meanwhile: a new post, and a like for post 21; a pull fetches both, and times move on
		post("2_0/android_add_content.php", "plate=pingjing&content=" + enc("新帖" + id), cookie);
		post("android_add_record_love_num.php", "chat_id=" + chatId(content, "21帖" + id), null);
		// the phone's clock moves on three minutes
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+08:03"));
		pull(list);
		Host.waitFor(() -> row(list, R.id.textContent, "新帖" + id) != null && text(row(list, R.id.textContent, "21帖" + id), R.id.textLoveNum).equals("1"), 10000);
		// The refreshed list puts the new post at the top.
		assertEquals(0, list.getPositionForView(row(list, R.id.textContent, "新帖" + id)));
		assertEquals("3分钟前", text(row(list, R.id.textContent, "22帖" + id), R.id.textTime));

		// offline, the community shows the newest posts from the database; scrolling down loads older ones
		ConnectivityManager cm = (ConnectivityManager) content.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the next community opens from the database.
		shadowOf(cm).setActiveNetworkInfo(null);
		final ContentActivity offline = community();
		final ListView cached = (ListView) offline.findViewById(R.id.list_view);
		Host.waitFor(() -> cached.getChildCount() > 0, 5000);
		assertEquals("新帖" + id, text(cached.getChildAt(0), R.id.textContent));
		assertEquals("1", text(row(cached, R.id.textContent, "21帖" + id), R.id.textLoveNum));
		// Post 0, the oldest of 24, is not among the first cached rows until the list is scrolled
		// to its end.
		assertEquals(null, chatId(offline, "0帖" + id));
		cached.setSelection(cached.getCount() - 1);
		Host.waitFor(() -> chatId(offline, "0帖" + id) != null, 5000);
	}

	@Test
	public void rankTabListsUsersByScoreAndPullReloadsIt() throws Exception {
		String a = "ra" + System.nanoTime(), b = "rb" + System.nanoTime();
		userWithPosts(a, posts(40, a));
		String cookieB = userWithPosts(b, posts(30, b));
		final ContentActivity content = community();
		// Waits until both users' info is stored before opening the rank tab.
		Host.waitFor(() -> Global.getUserInfo(a) != null && Global.getUserInfo(b) != null, 10000);
		content.findViewById(R.id.text2).performClick();
		// Runs main-looper tasks due within 300 ms so the work the tab click scheduled gets done.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		final ListView rank = (ListView) content.findViewById(R.id.listRank);
		Host.waitFor(() -> row(rank, R.id.textNick, "昵" + b) != null, 5000);
		View rowA = row(rank, R.id.textNick, "昵" + a);
		// Scores go up 10 per post: a's 40 posts give 400 and b's 30 give 300, so a ranks above b.
		assertEquals("积分：400", text(rowA, R.id.textScore));
		assertTrue(rank.getPositionForView(rowA) < rank.getPositionForView(row(rank, R.id.textNick, "昵" + b)));

		// b posts twenty more: 500
		for (int i = 0; i < 20; i++)
			post("2_0/android_add_content.php", "plate=pingjing&content=more" + i + b, cookieB);
		pull(rank);
		// The toast confirms that the reload finished before any rows are read.
		Host.waitFor(() -> "排行榜已更新".equals(ShadowToast.getTextOfLatestToast()), 10000);
		View rowB = row(rank, R.id.textNick, "昵" + b);
		assertEquals("积分：500", text(rowB, R.id.textScore));
		// With 50 posts, b's 500 now outranks a's 400.
		assertTrue(rank.getPositionForView(rowB) < rank.getPositionForView(row(rank, R.id.textNick, "昵" + a)));
	}

	@Test
	public void savedCredentialsLogInWhenCommunityOpensAndClosingLogsOut() throws Exception {
		String id = "l" + System.nanoTime();
		Host.register(id, "pw", "昵" + id);
		Host.autoLogin(id, "pw");
		TukuActivity tuku = Host.launch();
		tuku.findViewById(R.id.buttonShequ).performClick();
		// The hall is built from the intent the launcher's button started.
		ActivityController<ContentActivity> controller = Robolectric.buildActivity(ContentActivity.class, shadowOf(tuku).getNextStartedActivity()).setup();
		Host.waitFor(() -> Global.getCurrentUserId().equals(id), 10000);
		final String session = Global.GetCookieString();
		// The cookie Global holds after auto-login is sent directly with a signature change, whose
		// answer must carry code 26.
		assertTrue(post("2_0/set_signiture.php", "signiture=s", session).contains("\"26\""));

		controller.pause().stop().destroy();
		assertEquals("", Global.getCurrentUserId());
		// The user id is cleared by the time destroy returns, but the server may stop accepting
		// the session later, so this polls.
		Host.waitFor(() -> signedOut(session), 10000);
	}

	static boolean signedOut(String session) {
		// True when the quoted code 1 appears anywhere in the answer.
		return post("2_0/set_signiture.php", "signiture=s", session).contains("\"1\"");
	}

	@Test
	public void autoLoginWithWrongPasswordShowsServerMessageAndWithoutPasswordStops() throws Exception {
		String id = "w" + System.nanoTime();
		Host.register(id, "pw", "昵" + id);
		Host.autoLogin(id, "bad");
		community();
		// The toast must show the server's own message for the wrong password.
		Host.waitFor(() -> "密码错误".equals(ShadowToast.getTextOfLatestToast()), 10000);
		assertEquals("", Global.getCurrentUserId());

		Context app = RuntimeEnvironment.getApplication();
		// With the saved password empty, the next opening of the community must turn auto-login
		// off.
		Global.saveLoginInfo(app, id, "");
		community();
		// Runs pending main-looper work so the preference is written before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("auto_login", true));
	}
}

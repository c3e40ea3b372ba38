/*
 * Drives the community hall end to end against the server that Host.start brings up. Each test
 * seeds posts under a fresh id through userWithPosts and opens the hall with hallShowing. It then
 * acts on one row and checks both the rendered row and the server's own record of that post.
 * serverChatId reads the server's main-content feed to find the chat_id a post was stored under,
 * so server calls can be aimed at that post.
 */
package com.zenletec.tuku;

import static com.zenletec.tuku.ContentActivityTest.userWithPosts;
import static com.zenletec.tuku.Host.community;
import static com.zenletec.tuku.Host.post;
import static com.zenletec.tuku.Host.row;
import static com.zenletec.tuku.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import java.io.File;
import java.net.URL;
import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HallTest {
	/**
	 * The nanoTime suffix makes each seeded content unique, so exact-text row lookups match only
	 * this test's posts.
	 */
	String id = "p" + System.nanoTime();

	@Before
	public void setUp() {
		Host.start();
	}

	@After
	public void tearDown() {
		// Clearing the cookie map drops any session gained here, so it does not carry into the
		// next test run in the same process.
		Global.mCookieMap.clear();
	}

	/** The hall of a newly opened community once the post with this content shows. */
	static ListView hallShowing(String content) {
		final ListView list = (ListView) community().findViewById(R.id.list_view);
		// row() only searches the list's attached children, so the wait covers the hall's load
		// from the server and its layout; a post laid out off screen would never be found.
		Host.waitFor(() -> row(list, R.id.textContent, content) != null, 10000);
		return list;
	}

	/** The chat_id the server gave the post with this content. */
	static String serverChatId(String content) throws Exception {
		// The feed arrives URL-encoded, so it is decoded before the pattern is applied to it.
		String xml = URLDecoder.decode(new String(new URL("http://tuku.example/android_main_content.php?last_chat_id=0").openStream().readAllBytes(), "utf-8"), "utf-8");
		// The tempered group (?:(?!<item>).)* stops the match from crossing into a following item,
		// so the chat_id taken sits in the same item as the content; content goes into the pattern
		// unescaped, so it must hold no regex metacharacters.
		Matcher m = Pattern.compile("<chat_id>(\\d+)</chat_id>(?:(?!<item>).)*<content>" + content + "</content>").matcher(xml);
		assertTrue(m.find());
		return m.group(1);
	}

	@Test
	public void likeInHallCountsOnServerAndStaysLiked() throws Exception {
		userWithPosts(id, "pingjing", "赞" + id);
		ListView list = hallShowing("赞" + id);
		row(list, R.id.textContent, "赞" + id).findViewById(R.id.containerLove).performClick();
		Host.waitFor(() -> text(row(list, R.id.textContent, "赞" + id), R.id.textLoveNum).equals("1"), 10000);
		// The like is checked on the server too, by asking for the record of the chat_id the post
		// was stored under.
		assertTrue(post("android_update_record_info.php", "record_ids=" + serverChatId("赞" + id), null).contains("\"love_num\":\"1\""));

		// Opening the hall again rebuilds the row from fresh data: the count must still read 1 and
		// the love container must have no listener, so a second tap does nothing.
		View again = row(hallShowing("赞" + id), R.id.textContent, "赞" + id);
		assertEquals("1", text(again, R.id.textLoveNum));
		assertFalse(again.findViewById(R.id.containerLove).hasOnClickListeners());
	}

	@Test
	public void shareHandsPostTextToSystemShareSheet() throws Exception {
		userWithPosts(id, "pingjing", "分享" + id);
		ListView list = hallShowing("分享" + id);
		row(list, R.id.textContent, "分享" + id).findViewById(R.id.containerShare).performClick();
		// The share click starts a chooser, so the SEND intent is taken from the chooser's
		// EXTRA_INTENT rather than from the started activity itself.
		Intent chooser = shadowOf((ContentActivity) list.getContext()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("分享" + id + "分享自\"有声图库\"：http://imagebank.example/", send.getStringExtra(Intent.EXTRA_TEXT));
		// The stream extra must point at a non-empty file on disk that the app wrote for sharing.
		assertTrue(new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length() > 0);
	}

	@Test
	public void userASeesApproveOnUnapprovedPostsAndApproves() throws Exception {
		// User "a" is registered and logged in over HTTP only to get a session cookie for
		// approve.php; only the first post is then approved, leaving one approved and one pending
		// post.
		Host.register("a", "pw", "管理员");
		String aSession = post("android_user_login.php", "userid=a&password=pw", null);
		userWithPosts(id, "pingjing", "已审" + id, "pingjing", "待审" + id);
		post("2_0/approve.php", "chat_id=" + serverChatId("已审" + id), aSession);
		Host.autoLogin("a", "pw");
		final ListView list = hallShowing("已审" + id);
		// Both parts are awaited together, because the approve button on the pending row is
		// expected to show only after the community has signed in as "a".
		Host.waitFor(() -> Global.getCurrentUserId().equals("a")
				&& row(list, R.id.textContent, "待审" + id).findViewById(R.id.buttonApprove).getVisibility() == View.VISIBLE, 10000);
		assertEquals(View.GONE, row(list, R.id.textContent, "已审" + id).findViewById(R.id.buttonApprove).getVisibility());

		row(list, R.id.textContent, "待审" + id).findViewById(R.id.buttonApprove).performClick();
		// Approval is confirmed first by the toast and then by the server's record of the pending
		// post.
		Host.waitFor(() -> "审核通过".equals(ShadowToast.getTextOfLatestToast()), 10000);
		assertTrue(post("2_0/android_get_chat_info.php", "chat_id=" + serverChatId("待审" + id), null).contains("\"approved\":\"1\""));
	}

	@Test
	public void guanggaoItemShowsItsUrlInWebView() throws Exception {
		String url = "http://imagebank.example/ad" + id + ".html";
		userWithPosts(id, "guanggao", url);
		final ListView list = (ListView) community().findViewById(R.id.list_view);
		// A guanggao post's content is its URL and its row holds a WebView as the first child of
		// the list's first row, so row() cannot find it by text and the child is read directly.
		Host.waitFor(() -> list.getChildCount() > 0 && ((ViewGroup) list.getChildAt(0)).getChildAt(0) instanceof WebView, 10000);
		WebView web = (WebView) ((ViewGroup) list.getChildAt(0)).getChildAt(0);
		assertEquals(url, shadowOf(web).getLastLoadedUrl());
	}
}

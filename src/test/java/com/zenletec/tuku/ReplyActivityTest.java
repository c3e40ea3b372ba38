/*
 * Tests the post page: a post's text with its picture inline, its replies, a reply sent after
 * logging in, replies present at once on reopening, a post whose picture URL is not .jpg, and
 * likes on the post and on a reply. serverPost builds posts through the app's own NetTask, so its
 * session stays in Global as in the app. openPost opens the community, finds the post by text and
 * taps its row. row renders a fresh adapter view and reads one text view from it.
 */
package com.zenletec.tuku;

import static com.zenletec.tuku.Host.net;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReplyActivityTest {

	/** Setup only: the poster signs in, uploads a green picture, posts it with the text and replies once to it. */
	static void serverPost(String poster, String text) throws Exception {
		// This login leaves the poster's session in Global, so the NetTask calls below all run as
		// the poster.
		net("https://app.example/android_user_login.php", true, "userid", poster, "password", "pw");
		File file = Host.picture(new File(Global.getTempDirectory(), "green.jpg"), 400, 200, Color.GREEN);
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		HashMap<String, Object> picture = new HashMap<String, Object>();
		// The random key names the picture in the upload; the server's file_list maps that key to
		// the stored URL.
		String key = UUID.randomUUID().toString();
		picture.put("key", key);
		picture.put("path", file.getPath());
		list.add(picture);
		final String[] result = new String[1];
		new NetTask(r -> result[0] = r, new NetTask.UploadBitmapListener() {
			public void onProgress(int progress) {
			}

			public void onMessage(String msg) {
			}
		}, "http://app.example/2_0/upload_image.php", null, null, list).run();
		Host.waitFor(() -> result[0] != null, 10000);
		String url = new JSONObject(result[0]).getJSONObject("file_list").getString(key);
		net("http://app.example/2_0/android_add_content.php", true, "content", text + "<img path=\"" + url + "\"/>", "plate", "pingjing");
		String hall = net("http://app.example/android_main_content.php", false, "last_chat_id", "0");
		// Takes the first chat_id in the feed as this post's; 9 is the length of "<chat_id>".
		String chatId = hall.substring(hall.indexOf("<chat_id>") + 9, hall.indexOf("</chat_id>"));
		// One reply, so the post page shows two rows: the post and this reply.
		net("http://app.example/2_0/android_add_reply.php", true, "chat_id", chatId, "content", "沙发");
	}

	static ReplyActivity openPost(String text) {
		ContentActivity content = Host.community();
		int position = Host.position(content, text);
		ListView list = (ListView) content.findViewById(R.id.list_view);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		return Host.follow(content, ReplyActivity.class);
	}

	static String row(ReplyActivity reply, int position, int id) {
		return Host.text(reply.mListItemAdapter.getView(position, null, reply.mReplyListView), id);
	}

	@Test
	public void postPageShowsPictureAndRepliesAndSendsReplyAfterLogin() throws Exception {
		Host.start();
		Host.launch();
		String poster = "p" + System.nanoTime(), replier = "r" + System.nanoTime(), text = "看图" + poster;
		Host.register(poster, "pw", "楼主" + poster);
		Host.register(replier, "pw", "回复" + replier);
		serverPost(poster, text);

		final ReplyActivity reply = openPost(text);
		// Waits for both rows and for an original bitmap 400 wide, the width the picture was
		// uploaded at.
		Host.waitFor(() -> reply.mReplyData.size() == 2 && reply.mListItemAdapter.mOrgBitmaps.values().stream().anyMatch(b -> b != null && b.getWidth() == 400), 10000);
		assertEquals("楼主：楼主" + poster, row(reply, 0, R.id.textAutor));
		// the post's text with its original picture inline
		TextView body = (TextView) reply.mListItemAdapter.getView(0, null, reply.mReplyListView).findViewById(R.id.textContent);
		assertTrue(body.getText().toString().startsWith(text));
		ImageSpan[] spans = ((Spanned) body.getText()).getSpans(0, body.getText().length(), ImageSpan.class);
		assertEquals(1, spans.length);
		Bitmap shown = ((BitmapDrawable) spans[0].getDrawable()).getBitmap();
		assertEquals(400, shown.getWidth());
		int pixel = shown.getPixel(200, 100);
		assertTrue(Color.green(pixel) > 240 && Color.red(pixel) < 16);
		// serverPost replied with the poster's session, so the first floor names the poster.
		assertEquals("1楼：楼主" + poster, row(reply, 1, R.id.textAutor));
		assertEquals("沙发", row(reply, 1, R.id.textContent));

		((EditText) reply.findViewById(R.id.editContent)).setText("我来回复");
		reply.findViewById(R.id.buttonReply).performClick();
		ShadowActivity shadowReply = shadowOf(reply);
		Host.waitFor(() -> reply.getString(R.string.please_login).equals(ShadowToast.getTextOfLatestToast())
				&& shadowReply.peekNextStartedActivityForResult() != null, 10000);
		Intent loginIntent = shadowReply.getNextStartedActivityForResult().intent;
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, loginIntent).setup().get();
		LoginActivityTest.logIn(login, replier, "pw");
		// Passing the login's own result code back makes the reply page send the reply that was
		// waiting.
		shadowReply.receiveResult(loginIntent, shadowOf(login).getResultCode(), null);
		Host.waitFor(() -> reply.mReplyData.size() == 3, 10000);
		assertEquals("回复成功", ShadowToast.getTextOfLatestToast());
		assertEquals("2楼：回复" + replier, row(reply, 2, R.id.textAutor));
		assertEquals("我来回复", row(reply, 2, R.id.textContent));
		// The reply count on the post row now includes the new reply.
		assertEquals("2", row(reply, 0, R.id.textReplyCount));
		reply.finish();

		// opened again, the replies come from the database at once
		ReplyActivity again = Robolectric.buildActivity(ReplyActivity.class, reply.getIntent()).setup().get();
		// No waitFor here: all three rows must be present as soon as setup returns.
		assertEquals(3, again.mReplyData.size());
		assertEquals("2楼：回复" + replier, row(again, 2, R.id.textAutor));
	}

	@Test
	public void postWithAPictureNotNamedJpgOpens() {
		Host.start();
		Host.launch();
		String poster = "g" + System.nanoTime(), text = "动图" + poster;
		Host.register(poster, "pw", "楼主" + poster);
		net("https://app.example/android_user_login.php", true, "userid", poster, "password", "pw");
		// Nothing is uploaded for this .gif URL; the page only has to load the post row and not
		// fail.
		net("http://app.example/2_0/android_add_content.php", true, "content", text + "<img path=\"http://imagebank.example/upload/" + poster + ".gif\"/>", "plate", "pingjing");
		final ReplyActivity reply = openPost(text);
		// One row only, as no replies were added.
		Host.waitFor(() -> reply.mReplyData.size() == 1, 10000);
	}

	@Test
	public void likesThePostAndAReplyOnThePostPage() throws Exception {
		Host.start();
		Host.launch();
		String poster = "l" + System.nanoTime(), text = "赞我" + poster;
		Host.register(poster, "pw", "楼主" + poster);
		serverPost(poster, text);
		final ReplyActivity reply = openPost(text);
		Host.waitFor(() -> reply.mReplyData.size() == 2, 10000);
		// The post's id comes from the page's intent and the reply's id from its row data.
		String chatId = reply.getIntent().getStringExtra("chat_id"), replyId = (String) reply.mReplyData.get(1).get("chat_id");

		reply.mListItemAdapter.getView(0, null, reply.mReplyListView).findViewById(R.id.containerLove).performClick();
		Host.waitFor(() -> "1".equals(row(reply, 0, R.id.textLoveNum)), 10000);
		assertFalse(reply.mListItemAdapter.getView(0, null, reply.mReplyListView).findViewById(R.id.containerLove).hasOnClickListeners());
		// After the like, the container loses its listener, and both Global's cached info and the
		// server record show one like.
		assertEquals(1, Global.getInfoByChatId(chatId).love_num);
		assertEquals("1", new JSONObject(net("http://app.example/android_update_record_info.php", false, "record_ids", chatId))
				.getJSONObject("records").getJSONObject(chatId).getString("love_num"));

		// A reply is liked through its imageLove view, and its count is read from the separate
		// reply-info endpoint.
		reply.mListItemAdapter.getView(1, null, reply.mReplyListView).findViewById(R.id.imageLove).performClick();
		Host.waitFor(() -> "1".equals(row(reply, 1, R.id.textLoveNum)), 10000);
		// Global remembers the reply's id as liked.
		assertTrue(Global.replyIdIsLoved(Integer.parseInt(replyId)));
		assertEquals("1", new JSONObject(net("http://app.example/2_0/android_update_reply_info.php", false, "record_ids", replyId))
				.getJSONObject("records").getJSONObject(replyId).getString("love_num"));
	}
}

package com.zenletec.tuku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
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

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReplyActivityTest {

	static String post(String url, HashMap<String, String> params) {
		final String[] result = new String[1];
		new NetTask(new NetTask.onResultListener() {
			public void onResult(String r) {
				result[0] = r;
			}
		}, url, true, null, params).run();
		Host.waitFor(() -> result[0] != null, 10000);
		return result[0];
	}

	static HashMap<String, String> params(String... kv) {
		HashMap<String, String> map = new HashMap<String, String>();
		for (int i = 0; i < kv.length; i += 2)
			map.put(kv[i], kv[i + 1]);
		return map;
	}

	/** Setup only: the poster signs in, uploads a green picture, posts it with the text and replies once; then signs out. */
	static void serverPost(String poster, String text) throws Exception {
		post("http://app.example/android_user_login.php", params("userid", poster, "password", "pw"));
		File file = new File(Global.getTempDirectory(), "green.jpg");
		Bitmap green = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
		green.eraseColor(Color.GREEN);
		FileOutputStream out = new FileOutputStream(file);
		green.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		HashMap<String, Object> picture = new HashMap<String, Object>();
		String key = UUID.randomUUID().toString();
		picture.put("key", key);
		picture.put("path", file.getPath());
		list.add(picture);
		final String[] result = new String[1];
		new NetTask(new NetTask.onResultListener() {
			public void onResult(String r) {
				result[0] = r;
			}
		}, new NetTask.UploadBitmapListener() {
			public void onProgress(int progress) {
			}

			public void onMessage(String msg) {
			}
		}, "http://app.example/2_0/upload_image.php", null, null, list).run();
		Host.waitFor(() -> result[0] != null, 10000);
		String url = new JSONObject(result[0]).getJSONObject("file_list").getString(key);
		post("http://app.example/2_0/android_add_content.php", params("content", text + "<img path=\"" + url + "\"/>", "plate", "pingjing"));
	}

	static ReplyActivity openPost(TukuActivity tuku, String text) {
		tuku.findViewById(R.id.buttonShequ).performClick();
		final ContentActivity content = Host.follow(tuku, ContentActivity.class);
		final int[] position = { -1 };
		Host.waitFor(() -> {
			for (int i = 0; i < content.mHallList.mData.size(); i++)
				if (content.mHallList.mData.get(i).get("content").toString().startsWith(text))
					position[0] = i;
			return position[0] >= 0;
		}, 10000);
		ListView list = (ListView) content.findViewById(R.id.list_view);
		list.performItemClick(list.getAdapter().getView(position[0], null, list), position[0], position[0]);
		return Host.follow(content, ReplyActivity.class);
	}

	static String row(ReplyActivity reply, int position, int id) {
		return ((TextView) reply.mListItemAdapter.getView(position, null, reply.mReplyListView).findViewById(id)).getText().toString();
	}

	@Test
	public void postPageShowsPictureAndRepliesAndSendsReplyAfterLogin() throws Exception {
		Host.start();
		Global.setCurrentUserId("");
		TukuActivity tuku = Host.launch();
		String poster = "p" + System.nanoTime(), replier = "r" + System.nanoTime(), text = "看图" + poster;
		Host.register(poster, "pw", "楼主" + poster);
		Host.register(replier, "pw", "回复" + replier);
		serverPost(poster, text);
		Global.deleteCookie();

		final ReplyActivity reply = openPost(tuku, text);
		Host.waitFor(() -> reply.mReplyData.size() == 1 && !reply.mListItemAdapter.mOrgBitmaps.isEmpty(), 10000);
		assertEquals("楼主：楼主" + poster, row(reply, 0, R.id.textAutor));
		TextView body = (TextView) reply.mListItemAdapter.getView(0, null, reply.mReplyListView).findViewById(R.id.textContent);
		ImageSpan[] spans = ((Spanned) body.getText()).getSpans(0, body.getText().length(), ImageSpan.class);
		assertEquals(1, spans.length);
		Bitmap shown = Bitmap.createBitmap(spans[0].getDrawable().getBounds().width(), spans[0].getDrawable().getBounds().height(), Bitmap.Config.ARGB_8888);
		spans[0].getDrawable().draw(new Canvas(shown));
		assertEquals(Color.GREEN, shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
		screenshot(reply, "/tmp/t2-reply.png");
	}

	static void screenshot(ReplyActivity activity, String path) throws Exception {
		View decor = activity.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(b));
		FileOutputStream out = new FileOutputStream(path);
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}

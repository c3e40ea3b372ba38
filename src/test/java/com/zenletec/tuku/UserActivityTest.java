/*
 * Robolectric tests for the user pages: UserActivity's details, and the lists of posts and replies
 * it leads to. Two tests seed the server through Host.post. They register users, log in to get a
 * session value, add a post and a reply, then reach the pages either from the hall or by building
 * them directly. The other two tests check the red failure text shown when details do not load,
 * and that pages destroyed before or after their service connects leave no binding.
 */
package com.zenletec.tuku;

import static com.zenletec.tuku.Host.enc;
import static com.zenletec.tuku.Host.post;
import static com.zenletec.tuku.Host.row;
import static com.zenletec.tuku.Host.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UserActivityTest {

	@Test
	public void headInHallOpensUserPageWithDetailsPostsAndReplies() throws Exception {
		Host.start();
		String id = "u" + System.nanoTime();
		String content = "帖子" + id, reply = "回复" + id;
		Host.register(id, "pw", "小明");
		// The login reply is kept and passed as the third argument of the posts that follow, so
		// those calls act as this user.
		String cookie = post("android_user_login.php", "userid=" + id + "&password=pw", null);
		post("2_0/android_add_content.php", "content=" + enc(content) + "&plate=pingjing", cookie);
		String mine = post("2_0/android_user_publish_content.php", "user_id=" + id + "&last_chat_id=0", cookie);
		// Pulls the id of the post just added out of the XML reply. (?s) lets .* span newlines, so
		// the whole text is replaced by group 1. If there is no chat_id tag, the string comes back
		// unchanged.
		String chatId = mine.replaceAll("(?s).*<chat_id>(\\d+)</chat_id>.*", "$1");
		post("2_0/android_add_reply.php", "chat_id=" + chatId + "&content=" + enc(reply), cookie);

		ContentActivity hall = Host.community();
		final ListView hallList = (ListView) hall.findViewById(R.id.list_view);
		// The hall fills its list asynchronously, so the row is looked up again after the wait
		// rather than kept from inside it.
		Host.waitFor(() -> row(hallList, R.id.textContent, content) != null, 10000);
		row(hallList, R.id.textContent, content).findViewById(R.id.imageHead).performClick();
		UserActivity user = Host.follow(hall, UserActivity.class);
		final ListView details = (ListView) user.findViewById(R.id.listView);
		// Two rows are expected, the post count and the reply count. Checking the title as well
		// means the wait ends only after the details have loaded.
		Host.waitFor(() -> details.getChildCount() == 2 && text(user, R.id.textTitle).equals("小明的信息"), 10000);
		assertEquals("小明", text(user, R.id.textNickname));
		assertEquals(user.getString(R.string.score) + "12", text(user, R.id.textScore));
		View posts = row(details, R.id.textKey, user.getString(R.string.publish_count));
		View replies = row(details, R.id.textKey, user.getString(R.string.reply_count));
		assertEquals("1", text(posts, R.id.textValue));
		assertEquals("1", text(replies, R.id.textValue));

		// Rows are found by their key text, so their order in the list does not matter to this
		// test.
		details.performItemClick(posts, details.indexOfChild(posts), 0);
		UserPublishActivity publish = Host.follow(user, UserPublishActivity.class);
		final ListView publishList = (ListView) publish.findViewById(R.id.list_view);
		Host.waitFor(() -> publishList.getChildCount() == 1, 10000);
		assertEquals("小明的发帖", text(publish, R.id.textTitle));
		assertEquals(content, text(publishList.getChildAt(0), R.id.textContent));

		// The user page stays alive behind the posts page, so its list can still be clicked to
		// open the replies.
		details.performItemClick(replies, details.indexOfChild(replies), 1);
		UserReplyActivity replyPage = Host.follow(user, UserReplyActivity.class);
		final ListView replyList = (ListView) replyPage.findViewById(R.id.listView);
		Host.waitFor(() -> replyList.getChildCount() == 1, 10000);
		assertEquals("小明的回帖", text(replyPage, R.id.textTitle));
		View r = replyList.getChildAt(0);
		assertEquals(reply, text(r, R.id.textReplyContent));
		assertEquals(content, text(r, R.id.textContent));
	}

	@Test
	public void inRepliesOwnHeadOpensAccountOtherHeadTheirPageAndRecordItsPost() throws Exception {
		Host.start();
		String author = "a" + System.nanoTime(), me = "m" + System.nanoTime();
		Host.register(author, "pw", "作者");
		Host.register(me, "pw", "我");
		String cookie = post("android_user_login.php", "userid=" + author + "&password=pw", null);
		post("2_0/android_add_content.php", "content=" + author + "&plate=pingjing", cookie);
		String chatId = post("2_0/android_user_publish_content.php", "user_id=" + author + "&last_chat_id=0", cookie)
				.replaceAll("(?s).*<chat_id>(\\d+)</chat_id>.*", "$1");
		// The inner post logs in as me, so the reply is recorded under me rather than the author.
		post("2_0/android_add_reply.php", "chat_id=" + chatId + "&content=hi",
				post("android_user_login.php", "userid=" + me + "&password=pw", null));
		Host.launch();
		// Setting me as the current user makes this page my own reply list, titled 我的回帖.
		Global.setCurrentUserId(me);

		UserReplyActivity page = Robolectric.buildActivity(UserReplyActivity.class,
				new Intent().putExtra("user_id", me)).setup().get();
		final ListView list = (ListView) page.findViewById(R.id.listView);
		Host.waitFor(() -> list.getChildCount() == 1, 10000);
		assertEquals("我的回帖", text(page, R.id.textTitle));
		View r = list.getChildAt(0);
		// The head of my own reply opens AccountActivity. The post author's head, clicked next,
		// opens UserActivity for the author.
		r.findViewById(R.id.imageReplyHead).performClick();
		assertEquals(AccountActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
		r.findViewById(R.id.imageHead).performClick();
		UserActivity authorPage = Host.follow(page, UserActivity.class);
		Host.waitFor(() -> text(authorPage, R.id.textTitle).equals("作者的信息"), 10000);
		// The record row opens the post's reply thread, carried in the chat_id extra.
		r.findViewById(R.id.linearRecord).performClick();
		assertEquals(chatId, Host.follow(page, ReplyActivity.class).getIntent().getStringExtra("chat_id"));
	}

	@Test
	public void detailsThatDoNotLoadShowAFailureInRed() {
		Host.start();
		Host.launch();
		// This user is saved only locally and never registered. The title can therefore come from
		// the stored nickname while loading the details fails.
		Global.UserInfo gone = new Global.UserInfo();
		gone.user_id = "gone" + System.nanoTime();
		gone.nickname = "走了";
		Global.saveUserInfo(gone);
		UserActivity user = Robolectric.buildActivity(UserActivity.class,
				new Intent().putExtra("user_id", gone.user_id)).setup().get();
		final TextView state = (TextView) user.findViewById(R.id.textLoadingState);
		Host.waitFor(() -> state.getText().toString().equals(user.getString(R.string.loading_user_info_fail)), 10000);
		assertEquals(Color.RED, state.getCurrentTextColor());
		assertEquals(View.GONE, user.findViewById(R.id.progressBarLoading).getVisibility());
		assertEquals("走了的信息", text(user, R.id.textTitle));
	}

	@Test
	public void userPagesLeftBeforeOrAfterTheServiceConnectsStayUnbound() {
		Host.start();
		Host.launch();
		Global.setCurrentUserId("me");
		// Each page type is built twice. The first build is created and destroyed at once, before
		// any connection. The second is fully set up and idled so its connection can arrive before
		// destroy.
		for (Class<? extends Activity> type : Arrays.asList(UserActivity.class, UserPublishActivity.class, UserReplyActivity.class)) {
			Intent intent = new Intent().putExtra("user_id", "me");
			Robolectric.buildActivity(type, intent).create().destroy();
			ActivityController<? extends Activity> page = Robolectric.buildActivity(type, intent).setup();
			shadowOf(Looper.getMainLooper()).idle();
			page.destroy();
		}
		// After six pages across the three types, none may still hold a service connection.
		assertEquals(0, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
	}
}

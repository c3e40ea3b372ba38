/*
 * Shows, in a list, the replies one user has posted, each paired with the record it answers.
 * onCreate binds to the app's service. The service listeners are registered and init runs only
 * when the connection reports onConnect. init sets the title, builds the adapter and fetches the
 * replies from the server. The result listener turns each reply into a map in mListData, which is
 * the same list object the adapter reads. Later count and image updates from the service therefore
 * edit rows in place and only need notifyDataSetChanged. onDestroy removes the listeners before
 * unbinding.
 */
package com.zenletec.tuku;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class UserReplyActivity extends Activity {
	
	/**
	 * Target user's id from the "user_id" intent extra; it is compared with the current user to
	 * pick the title and is sent as the request parameter.
	 */
	String mUserId;

	/**
	 * One map per reply, holding the reply's fields under "reply_" keys and its parent record's
	 * fields under plain keys. The adapter is built on this same list object, so the list must be
	 * changed in place, never replaced.
	 */
	ArrayList<HashMap<String, Object>> mListData = new ArrayList<HashMap<String, Object>>();
	UserReplyListViewAdapter mListAdapter;
	ListView mListView;
	
	ShuoServiceConnection mServiceConn;
	/**
	 * init runs here rather than in onCreate because loading the list calls getImageFromNetIfNeed
	 * on the service, which needs the connection to be up.
	 */
	ShuoServiceConnection.OnConnectListener mConnectListener = new ShuoServiceConnection.OnConnectListener(){

		@Override
		public void onConnect(ShuoService service) {
			service.addOnRecordInfoListener(mOnRecordInfoListener);
			service.addOnGetUserInfoListener(mOnGetUserInfoListener);

			init();
		}

		@Override
		public void onDisConnect(ShuoService service) {
		}
		
	};
	ShuoService.OnRecordInfoListener mOnRecordInfoListener = new ShuoService.OnRecordInfoListener(){

		@Override
		public void onRecordInfoChanged(String chat_id, int love_num,
				int hate_num, int reply_count) {
			
			// A record can appear in several rows, one per reply to it, and can also be a reply
			// itself, so every row is checked against both keys instead of stopping at the first
			// match.
			for (int i = 0; i < mListData.size(); ++i){
				HashMap<String, Object> map = mListData.get(i);
				if (map.get("chat_id").equals(chat_id)){
					// Counts are stored as strings, like the server-supplied values that
					// SimpleAdapter binds to the text views.
					map.put("love_num", Integer.toString(love_num));
					map.put("hate_num", Integer.toString(hate_num));
					map.put("reply_count", Integer.toString(reply_count));
					
					// chat_id is parsed as an int for the Global lookups, so a non-numeric id
					// throws NumberFormatException here.
					map.put("is_loved", Global.chatIdIsLoved(Integer.parseInt(chat_id)));
					map.put("is_hated", Global.chatIdIsHated(Integer.parseInt(chat_id)));
				}
				
				// For example, a change for chat 12 updates the parent counts of rows whose record
				// is 12 and the reply like count of the row whose reply is 12.
				if (map.get("reply_chat_id").equals(chat_id)){
					map.put("reply_love_num", Integer.toString(love_num));
				}
			}
			
			mListAdapter.notifyDataSetChanged();
			
		}

		@Override
		public void onRecordImageLoaded(String chat_id, String path, String asset_name) {
			// No row data changes; rebinding makes getView run Global.extractTextToImgGrid again
			// for each visible row.
			mListAdapter.notifyDataSetChanged();
		}
		
	};
	ShuoService.OnGetUserInfoListener mOnGetUserInfoListener = new ShuoService.OnGetUserInfoListener(){

		@Override
		public void onGetUserInfo(Global.UserInfo user) {
			// Rebinding makes getView call Global.getHead again for every visible row's two
			// avatars.
			mListAdapter.notifyDataSetChanged();
		}

		@Override
		public void onGetUserDetail(String user_id, ArrayList<Pair<String, String>> detail) {}

		@Override
		public void onGetUserDetailFail() {}

	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		PushAgent.getInstance(this).onAppStart();
		
		setContentView(R.layout.activity_user_reply);

		mUserId = getIntent().getStringExtra("user_id");
		
		mServiceConn = new ShuoServiceConnection(mConnectListener);
		// Setting the package on the action intent limits the bind to this app's own service;
		// BIND_AUTO_CREATE starts the service if it is not running.
		Intent serviceIntent = new Intent("com.zenletec.tuku.MSG_ACTION").setPackage(getPackageName());
        bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
        
	}
	@Override
	protected void onResume() {
		super.onResume();
		
		// Analytics session tracking pairs this call with MobclickAgent.onPause.
		MobclickAgent.onResume(this);
		
	}
	@Override
	protected void onPause() {
		super.onPause();
		
		MobclickAgent.onPause(this);
	}
	@Override
	protected void onDestroy() {
		// Listeners are only added in onConnect, so they are removed only while a service is held;
		// unbindService runs in both cases.
		if (mServiceConn.getService() != null){
			mServiceConn.getService().removeOnRecordInfoListener(mOnRecordInfoListener);
			mServiceConn.getService().removeOnGetUserInfoListener(mOnGetUserInfoListener);
		}
		unbindService(mServiceConn);
		super.onDestroy();
	}
	void init(){
		
		Button buttonReturn = (Button)findViewById(R.id.buttonReturn);
		buttonReturn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		TextView textTitle = (TextView) findViewById(R.id.textTitle);
		String title = "";
		// For another user the title uses the nickname from Global.getUserInfo, which relies on an
		// entry existing for mUserId.
		if (mUserId.equals(Global.getCurrentUserId()))
			title = "我的回帖";
		else{
			Global.UserInfo user = Global.getUserInfo(mUserId);
			title = user.nickname + "的回帖";
		}
		textTitle.setText(title);
		
		mListView = (ListView) findViewById(R.id.listView);
		// The from keys and to ids pair up by index, so "reply_nickname" goes into textReplyAutor
		// and "reply_count" into textReplyCount; both arrays must keep the same length and order.
		mListAdapter = new UserReplyListViewAdapter(this, mListData, R.layout.user_reply_item,
				new String[] { "reply_nickname", "reply_chat_time", "reply_content", "reply_love_num",
				"nickname", "chat_time", "content", "love_num", "hate_num", "reply_count" },
				new int[] { R.id.textReplyAutor, R.id.textReplyTime, R.id.textReplyContent, R.id.textReplyLoveNum,
				R.id.textAutor, R.id.textTime, R.id.textContent, R.id.textLoveNum, R.id.textHateNum, R.id.textReplyCount });
		
		mListView.setAdapter(mListAdapter);
		
		loadUserReplyFromNet();
	}
	void loadUserReplyFromNet(){

		// With no connectivity a toast is shown and the list stays empty, and nothing here retries
		// later.
		if (!Global.checkWeb(getApplicationContext())){
			Util.toastMessage(this, "网络有问题");
			return;
		}
		
        // Rows are appended and never cleared, so each call adds to whatever is already in
        // mListData.
        HashMap<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("user_id", mUserId);
        
        NetTask task = new NetTask(new LoadNetReplyListener(), "http://tuku-server.example/2_0/android_user_reply_content.php", false, paramMap, null);
        
        task.run();
	}
	
	class LoadNetReplyListener implements NetTask.onResultListener{
		
		@Override
        public void onResult(String resultStr){

            // Only the success code leads to parsing; any other code returns with the list
            // unchanged and no message shown.
            Global.ServerMsg serverMsg = Global.analyzeReturnCode(resultStr);
            // server code "35" marks a successful reply list
            boolean bLoadOk = false;
            if (serverMsg.code.equals(Global.return_code_get_user_replies_success)){
            	bLoadOk = true;
            }
            
            if (bLoadOk) {
		    	try {
			    	// The raw response is parsed again as one JSON object to reach its "replies"
			    	// array.
			    	JSONTokener jsonParser = new JSONTokener(resultStr);
			    	JSONObject returnJsonObj = (JSONObject) jsonParser.nextValue();
			    	
			    	JSONArray replies = returnJsonObj.getJSONArray("replies");
			    	
			    	// Each element must hold the reply fields plus a nested record_info object; a
			    	// missing key throws and ends the loop, so later replies are not added.
			    	for (int i = 0; i < replies.length(); ++i){
			    		JSONObject reply = (JSONObject) replies.get(i);
			    		
			    		String reply_chat_id = reply.getString("chat_id");
			    		String reply_reply_id = reply.getString("reply_id");
			    		String reply_user_id = reply.getString("user_id");
			    		String reply_content = reply.getString("content");
			    		String reply_chat_time = reply.getString("chat_time");
			    		String reply_love_num = reply.getString("love_num");
			    		String reply_nickname = reply.getString("nickname");
			        	
			        	// record_info is the record the reply answers; its fields fill the plain
			        	// keys that onRecordInfoChanged and the record views use.
			        	JSONObject obj_record_info = reply.getJSONObject("record_info");
			        	
			    		String chat_id = obj_record_info.getString("chat_id");
			    		String user_id = obj_record_info.getString("user_id");
			    		String content = obj_record_info.getString("content");
			    		String chat_time = obj_record_info.getString("chat_time");
			    		String plate_str = obj_record_info.getString("plate");
			    		String love_num = obj_record_info.getString("love_num");
			    		String hate_num = obj_record_info.getString("hate_num");
			    		String reply_count = obj_record_info.getString("reply_count");
			    		String nickname = obj_record_info.getString("nickname");
			    		
			    		
			    		HashMap<String, Object> map = new HashMap<String, Object>();
			    		map.put("reply_chat_id", reply_chat_id);
			    		map.put("reply_reply_id", reply_reply_id);
			    		map.put("reply_user_id", reply_user_id);
			    		map.put("reply_content", reply_content);
			    		map.put("reply_chat_time", reply_chat_time);
			    		map.put("reply_love_num", reply_love_num);
			    		map.put("reply_nickname", reply_nickname);
			    		
			    		map.put("chat_id", chat_id);
			    		map.put("user_id", user_id);
			    		map.put("content", content);
			    		map.put("chat_time", chat_time);
			    		map.put("plate", plate_str);
			    		map.put("love_num", love_num);
			    		map.put("hate_num", hate_num);
			    		map.put("reply_count", reply_count);
			    		map.put("nickname", nickname);
			        	
			    		// The row is added before saveRecord's int arguments are parsed, so a bad
			    		// count still leaves this row in the list when the catch runs.
			    		mListData.add(map);
			    		// Caches the parent record in the hall table, with the id and the three
			    		// counts converted to ints.
			    		Global.saveRecord(Global.HALL_TABLE_NAME, Integer.parseInt(chat_id), user_id, nickname, content, chat_time, Integer.parseInt(love_num), Integer.parseInt(hate_num), Integer.parseInt(reply_count), plate_str);
			    		
			    		// Hands the record's id and content to the bound service, which decides
			    		// whether an image download is needed.
			    		mServiceConn.getService().getImageFromNetIfNeed(chat_id, content);
			    	}

			    	mListAdapter.notifyDataSetChanged();
			    	
		    	} catch (Exception je) {
		    		// Rows added before the error are shown; getMessage() may be null, which Log.e
		    		// does not take.
		    		Log.e("lcp", String.valueOf(je.getMessage()));
		    		mListAdapter.notifyDataSetChanged();
		    	}
            }
        }
	}

}

/*
 * Keeps a ranking list view filled from a list of row maps. init shows up to ten saved rank
 * entries and decodes their head bitmaps into the Global cache. A pull to refresh, when the
 * network is up, posts MSG_REFRESH to mHandler, which asks the server for the ranking.
 * loadRankListener then replaces the rows, saves each user and asks the ShuoService to refresh
 * that user. Tapping a row opens AccountActivity for the current user or UserActivity for anyone
 * else.
 */
package com.zenletec.tuku;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class RankList {
	
	int mMaxChatId = 0;
	int mMinChatId = Integer.MAX_VALUE;
	/**
	 * Row maps shared with the adapter. The keys nickname, signiture and score fill the row views;
	 * user_id drives head images and clicks.
	 */
	ArrayList<HashMap<String, Object>> mData = new ArrayList<HashMap<String,Object>>();
	RankListViewAdapter mAdapter = null;
	ShuoServiceConnection mServiceConnection;
	Activity mActivity;
	
	private RefreshableView mRefreshableView;
	
	private ListView mListView;
	
	RankList(Activity activity, View parentView, ShuoServiceConnection serviceConnection) {
		mServiceConnection = serviceConnection;
		mActivity = activity;
		mRefreshableView = (RefreshableView) parentView
				.findViewById(R.id.refreshable_view);
		mListView = (ListView) parentView.findViewById(R.id.listRank);
		mRefreshableView.setOnRefreshListener(mPullToRefreshListener,
				"rank_list");
		
				
		mAdapter = new RankListViewAdapter(
				mListView.getContext(),
				mData, 
				R.layout.rank_item, 
				new String[] {"nickname", "signiture", "score"}, 
				new int[] {R.id.textNick, R.id.textSigniture, R.id.textScore });
		
		mListView.setAdapter(mAdapter);
		
		mListView.setOnItemClickListener(new ItemClickListener());
		
	}
	
	void init() {
		loadDbRecord();
	}
	
	private void loadDbRecord() {
		// Loads at most ten saved entries.
		ArrayList<Global.UserInfo> rankData = Global.loadRankData(10);
		for(int i=0; i<rankData.size(); i++) {
			Global.UserInfo userInfo = rankData.get(i);
			HashMap<String,Object> map = new HashMap<String,Object>();
			String user_id = userInfo.user_id; 
			String nickname = userInfo.nickname;
			String signiture = userInfo.signiture;
			String third_party = userInfo.third_party;
			String email = userInfo.email;
			String update_time = userInfo.update_time;
			String score = userInfo.score;
			map.put("user_id", user_id);
			map.put("nickname", nickname);
			map.put("signiture", signiture);
			map.put("third_party", third_party);
			map.put("email", email);
			map.put("update_time", update_time);
			// The score text is prefixed with the localized score label.
			map.put("score", mListView.getContext().getResources().getString(R.string.score) + score);
			
			Bitmap bitmap = Global.getHead(user_id);
			// A head bitmap is decoded from the stored string only when none is cached and a
			// string is stored; the adapter later reads it from the Global cache.
			if(bitmap == null && userInfo.head_img.length() > 0) {
				bitmap = Util.stringToBitmap(userInfo.head_img);
				if(bitmap != null) {
					Global.setHead(user_id, bitmap);
				}
			}			
			
			mData.add(map);
		}
		if(rankData.size() > 0)
			mAdapter.notifyDataSetChanged();
	}

	static final int MSG_REFRESH = 1;

	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_REFRESH:

				// The network load starts here, from the handler, rather than inside the refresh
				// callback.
				loadRankInfoFromNet();

				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	class loadRankListener implements NetTask.onResultListener {
		@Override
		public void onResult(String result) {
			Global.ServerMsg sm = Global.analyzeReturnCode(result);
			if (sm.code.equals(Global.return_code_get_rank_success)) {
				try {
					JSONTokener jsonParser = new JSONTokener(result);
					JSONObject jsonObject = (JSONObject) jsonParser.nextValue();
					JSONArray users = jsonObject.getJSONArray("users");
					// An empty users array leaves the current rows in place; otherwise the list is
					// rebuilt from the reply.
					if(users.length()>0)
						mData.clear();
					for(int i=0; i<users.length(); i++) {
						JSONObject user = (JSONObject) users.get(i);
						String user_id = user.getString("user_id");
						Global.UserInfo userInfo = Global.getUserInfo(user_id);
						// A known user is updated in place; a null signiture keeps the old value.
						if(userInfo == null)
							userInfo = new Global.UserInfo();
						userInfo.user_id = user_id;
						if(!user.isNull("signiture"))
							userInfo.signiture = user.getString("signiture");
						userInfo.score = user.getString("score");
						userInfo.nickname = user.getString("nickname");

						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("user_id", userInfo.user_id);
						map.put("signiture", userInfo.signiture);
						map.put("score", mListView.getContext().getResources().getString(R.string.score) + userInfo.score);
						map.put("nickname", userInfo.nickname);
						if(userInfo.head_img.length() > 0) {
							Bitmap bitmap = Global.getHead(user_id);
							if(bitmap == null) {
								bitmap = Util.stringToBitmap(userInfo.head_img);
								if(bitmap != null) {
									Global.setHead(user_id, bitmap);
								}
							}
						}
						mData.add(map);
						// Each user is saved, then the service is asked to fetch that user's full
						// info.
						Global.saveUserInfo(userInfo);
						//从网络更新用户信息
						mServiceConnection.getService().getUserInfoFromNet(user_id);
					}
					mAdapter.notifyDataSetChanged();
					Util.toastMessage(mActivity, sm.msg);
				} catch (Exception e) {
					// On a parse error, the rows added so far are still shown.
					Log.e("lcp", String.valueOf(e.getMessage()));
					mAdapter.notifyDataSetChanged();
				}
			}
			else {
				Util.toastMessage(mActivity, sm.msg);
			}
			// Ends the refresh animation after both success and failure.
			mRefreshableView.finishRefreshing();
		}
	}

	/***
	 * load the rank list from network
	 */
	public void loadRankInfoFromNet() {
		// Without a network nothing is requested.
		if (!Global.checkWeb(mListView.getContext())) //网络不通
			return;
		NetTask task = new NetTask(new loadRankListener(),
				"http://app.example/2_0/get_rank_info.php", false, null, null);
		task.run(mHandler);
	}

	RefreshableView.PullToRefreshListener mPullToRefreshListener = new RefreshableView.PullToRefreshListener() {

		@Override
		public void onRefresh() {
			if (!Global.checkWeb(mRefreshableView.getContext())) {
				Util.toastMessage(mActivity, "当前网络不可用");
				mRefreshableView.finishRefreshing();
				return;
			}
			// Starts the load through mHandler's MSG_REFRESH.
			mHandler.sendEmptyMessage(MSG_REFRESH);
		}
	};
	
	class ItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			// The position indexes mData directly, since the adapter shows the rows in that order.
			String user_id = mData.get(position).get("user_id").toString();
			if(user_id.equals(Global.getCurrentUserId())) { //用户本人点击
				Intent intent = new Intent(mActivity, AccountActivity.class);
				mActivity.startActivity(intent);
			}
			else {
				Intent intent = new Intent(mActivity, UserActivity.class);
				intent.putExtra("user_id", user_id);
				mActivity.startActivity(intent);
			}
		}			
	}
	/**
	 * Redraws all rows so that updated heads in the Global cache appear.
	 */
	public void onUserInfoChanged(Global.UserInfo userInfo) {
		mAdapter.notifyDataSetChanged();
	}
}

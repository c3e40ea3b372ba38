/*
 * Shows a pull-to-refresh list of chat records that is filled from a local record table and from a
 * server, and that keeps the like, dislike and reply counts in sync. The constructor loads the
 * first cached page and then asks the server for anything newer, using mMaxChatId as the lower
 * bound. Scrolling to the bottom pages in more cached rows, tracked by mMinChatId and mDbHasMore.
 * Network replies arrive in listener classes that edit the shared mData rows, write changes back
 * to the table and call notifyDataSetChanged on the adapter.
 */
package com.zenletec.tuku;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MyList{
	/**
	 * Highest and lowest chat ids seen in mData; the start values 0 and Integer.MAX_VALUE make the
	 * first record loaded replace both.
	 */
	int mMaxChatId = 0;
	int mMinChatId = Integer.MAX_VALUE;
	/**
	 * One map per row, with string values for the adapter keys plus "raw_chat_time", "plate",
	 * "is_loved" and "is_hated"; new server rows go at the front and cached pages go at the end.
	 */
	ArrayList<HashMap<String, Object>> mData = new ArrayList<HashMap<String,Object>>();

	ContentListViewAdapter mAdapter = null;
	
	String mRecordTableName;
	String mUrl;
	Activity mActivity;
	HashMap<String, String> mGetParam;
	/**
	 * Cleared when a cached page comes back with fewer than 10 rows, which stops further
	 * scroll-triggered loads.
	 */
	boolean mDbHasMore = true;
	
	View mLoadingView;
	
	ShuoServiceConnection mServiceConnection;
	
	private RefreshableView mRefreshableView;
	private ListView mListView;
	
	MyList(Activity activity, View parentView, String url, HashMap<String, String> getParam, String recordTableName, ShuoServiceConnection serviceConnection, View loadingView){
		mServiceConnection = serviceConnection;
		
		mUrl = url;
		mRecordTableName = recordTableName;
		mActivity = activity;
		mGetParam = getParam;
		mLoadingView = loadingView;
		
		// The record table is created before loadDbRecord below reads it.
		Global.createRecordTable(recordTableName);
		
		mRefreshableView = (RefreshableView)parentView.findViewById(R.id.refreshable_view);
		mListView = (ListView)parentView.findViewById(R.id.list_view);

		mRefreshableView.setOnRefreshListener(mPullToRefreshListener, mRecordTableName);
		
		// The key array and the view-id array pair up by position, so "nickname" fills textAutor,
		// "chat_time" fills textTime, and so on; both arrays must keep the same order and length.
		mAdapter = new ContentListViewAdapter(mListView.getContext(), mData, R.layout.content_item,
				new String[] {"nickname", "chat_time", "content", "love_num", "hate_num", "reply_count"},
				new int[] { R.id.textAutor, R.id.textTime, R.id.textContent, R.id.textLoveNum, R.id.textHateNum, R.id.textReplyCount }
				);
		mAdapter.setOnHeartClickedListener(new ListButtonClickedListener());
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new ItemClickListener());
		mListView.setOnScrollListener(mOnScrollListener);
		
		// The cached rows are loaded first so that mMaxChatId already holds the newest cached id
		// when loadNetRecord sends it as last_chat_id.
		loadDbRecord();
		loadNetRecord();
	}
	
	/**
	 * Appends one page of up to 10 cached records, passing mMinChatId and 10 to
	 * Global.loadRecordData, then asks the server for fresh counts for exactly those ids.
	 */
	private void loadDbRecord(){
		ArrayList<Global.MainRecord> recordList = Global.loadRecordData(mRecordTableName, mMinChatId, 10);
		// The loading view is hidden as soon as any cached row exists, without waiting for the
		// network.
		if(recordList.size() > 0 && mLoadingView != null){
			mLoadingView.setVisibility(View.GONE);
		}
		for(int i=0; i<recordList.size(); i++){
			Global.MainRecord node = recordList.get(i);
					
			HashMap<String, Object> map = new HashMap<String, Object>();
			String chat_id = Integer.toString(node.chat_id);
			String user_id = node.user_id;
			String nickname = node.nickname;
			String chat_time = node.chat_time;
			String content = node.content;
			String love_num = Integer.toString(node.love_num);
			String hate_num = Integer.toString(node.hate_num);
			String reply_count = Integer.toString(node.reply_count);
			String plate = node.plate;
			if(node.chat_id > mMaxChatId){
				mMaxChatId = node.chat_id;
			}
			if(node.chat_id < mMinChatId){
				mMinChatId = node.chat_id;
			}
			
			map.put("chat_id", chat_id);
			map.put("user_id", user_id);
			map.put("nickname", nickname);
			map.put("chat_time", Global.absTimeToRelTime(chat_time));
			map.put("raw_chat_time", chat_time);
			map.put("content", content);
			map.put("love_num", love_num);
			map.put("hate_num", hate_num);
			map.put("reply_count", reply_count);
			
			// The liked and disliked flags come from global state keyed by chat id, not from the
			// record table.
			map.put("is_loved", Global.chatIdIsLoved(Integer.parseInt(chat_id)));
			map.put("is_hated", Global.chatIdIsHated(Integer.parseInt(chat_id)));
			
			map.put("plate", plate);
			
			// The avatar is taken from the in-memory cache, or else decoded from the stored user
			// info's head_img string and cached for later rows; when both fail, bitmap stays null.
			Bitmap bitmap = Global.getHead(user_id);
			if(bitmap == null){
				Global.UserInfo userInfo = Global.getUserInfo(user_id);
				if(userInfo != null && userInfo.head_img.length() > 0){
					bitmap = Util.stringToBitmap(userInfo.head_img);
					if(bitmap != null){
						Global.setHead(user_id, bitmap);
					}
					
				}
			}
			
			mServiceConnection.getService().getImageFromNetIfNeed(chat_id, content);
			
			mData.add(map);
			
		}
		
		if(recordList.size() > 0){
			mAdapter.notifyDataSetChanged();
		}
		// A short page means the cache is used up; for example, 7 rows returned sets mDbHasMore
		// false and ends scroll paging.
		if(recordList.size() < 10){
			mDbHasMore = false;
		}else{
			mDbHasMore = true;
		}
		
		// Builds a comma-joined id list in page order, such as "12,9,7"; an empty page gives "",
		// which updateRecordInfoFromNet ignores.
		String ids = "";
		for(int i=0; i<recordList.size(); i++){
			Global.MainRecord node = recordList.get(i);
			ids += Integer.toString(node.chat_id);
			if(i<recordList.size()-1){
				ids += ",";
			}
		}
		
		updateRecordInfoFromNet(ids);
	}
	
	/**
	 * Handles the reply to loadNetRecord: it parses XML items, saves each one to the record table
	 * and puts it at the top of the list, then always ends the refresh animation.
	 */
	class loadNetRecordListener implements NetTask.onResultListener{
		@Override
		public void onResult(String result) {
			Global.ServerMsg sm = Global.analyzeReturnCode(result);
			if (sm.msg.length() > 0) {
				Util.toastMessage(mActivity, sm.msg);
			}
			
			/* 解析返回的xml, 新记录插入列表顶部 */
			Document document = null;
			try {
				DocumentBuilderFactory builderFactory = DocumentBuilderFactory
						.newInstance();
				try {
					// Disallows DOCTYPE declarations; if the parser rejects this feature, it turns
					// off entity expansion instead.
					builderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				} catch (Exception e) {
					builderFactory.setExpandEntityReferences(false);
				}
				DocumentBuilder builder = builderFactory.newDocumentBuilder();
				InputStream is = new ByteArrayInputStream(result.getBytes());
				// Any parse failure is swallowed and leaves document null, so only
				// finishRefreshing runs.
				document = builder.parse(is);
			} catch (Exception e) {
			}

			if(document != null){
				document.getDocumentElement();
				
				NodeList items = document.getElementsByTagName("item");
				// Items are inserted at growing indexes, so a reply with items A, B, C puts them
				// at positions 0, 1, 2 above the old rows, in server order.
				int insert_index = 0;
				for(int i=0; i<items.getLength(); i++){
					NodeList childList = items.item(i).getChildNodes();
					HashMap<String, Object> map = new HashMap<String, Object>();
					String chat_id = "";
					String user_id = "";
					String nickname = "";
					String chat_time = "";
					String content = "";
					String love_num = "0";
					String hate_num = "0";
					String reply_count = "0";
					// These defaults are used for saving when the item lacks that child element;
					// the map only gets the keys actually present.
					String plate = Global.XQ_PINGJING;
					for(int j=0; j<childList.getLength(); j++){
						Node childNode = childList.item(j);
						if(childNode.getNodeName().equals("chat_id")){
							chat_id = childNode.getTextContent();
							map.put("chat_id", chat_id);
							if(Integer.parseInt(chat_id) > mMaxChatId){
								mMaxChatId = Integer.parseInt(chat_id);
							}
							if(Integer.parseInt(chat_id) < mMinChatId){
								mMinChatId = Integer.parseInt(chat_id);
							}
						}
						if(childNode.getNodeName().equals("user_id")){
							user_id = childNode.getTextContent();
							map.put("user_id", user_id);
						}
						if(childNode.getNodeName().equals("nickname")){
							nickname = childNode.getTextContent();
							map.put("nickname", nickname);
						}
						if(childNode.getNodeName().equals("chat_time")){
							chat_time = childNode.getTextContent();
							map.put("chat_time", Global.absTimeToRelTime(chat_time));
							map.put("raw_chat_time", chat_time);
						}
						if(childNode.getNodeName().equals("content")){
							content = childNode.getTextContent();
							map.put("content", content);
						}
						if(childNode.getNodeName().equals("love_num")){
							love_num = childNode.getTextContent();
							map.put("love_num", love_num);
						}
						if(childNode.getNodeName().equals("hate_num")){
							hate_num = childNode.getTextContent();
							map.put("hate_num", hate_num);
						}
						if(childNode.getNodeName().equals("reply_count")){
							reply_count = childNode.getTextContent();
							map.put("reply_count", reply_count);
						}
						if(childNode.getNodeName().equals("plate")){
							plate = childNode.getTextContent();
							map.put("plate", plate);
						}
						if(childNode.getNodeName().equals("approved")){
							String approved = childNode.getTextContent();
							map.put("approved", approved);
						}
					}
					
					Global.saveRecord(mRecordTableName,
							Integer.parseInt(chat_id),
							user_id,
							nickname,
							content,
							chat_time,
							Integer.parseInt(love_num),
							Integer.parseInt(hate_num),
							Integer.parseInt(reply_count),
							plate);
					
					mServiceConnection.getService().getImageFromNetIfNeed(chat_id, content);
					mServiceConnection.getService().getUserInfoFromNet(user_id);
					
					// New rows always start unmarked, whatever the global liked or disliked state
					// is.
					map.put("is_loved", false);
					map.put("is_hated", false);
					mData.add(insert_index++, map);
				}
				
				if(items.getLength() > 0){
					if(mLoadingView != null){
						mLoadingView.setVisibility(View.GONE);
					}
					mAdapter.notifyDataSetChanged();
				}
			}
			mRefreshableView.finishRefreshing();
		}
	}
	
	/**
	 * Requests records newer than mMaxChatId, or everything when nothing is loaded yet (0). It
	 * writes last_chat_id into the caller's mGetParam map and does nothing when there is no
	 * network.
	 */
	public void loadNetRecord(){
		mGetParam.put("last_chat_id", Integer.toString(mMaxChatId));
		if(Global.checkWeb(mRefreshableView.getContext())){
			NetTask task = new NetTask(new loadNetRecordListener(), mUrl, false, mGetParam, null);
			task.run(mHandler);
		}
	}
	
	/**
	 * Applies a JSON reply whose "records" object is keyed by chat id string. Each id in the
	 * request with an entry updates both the table and the matching row; ids missing from the
	 * reply are skipped.
	 */
	class RecordInfoResultListener implements NetTask.onResultListener{
		public String ids;
		
		@Override
		public void onResult(String result) {
			Global.ServerMsg sm = Global.analyzeReturnCode(result);
			if(sm.code.equals(Global.return_code_update_record_info_success)){
				try{
					JSONTokener jsonParser = new JSONTokener(result);
					JSONObject jsonObject = (JSONObject) jsonParser.nextValue();
					
					jsonObject = jsonObject.getJSONObject("records");
					String[] id_array = ids.split(",");
					for(int i=0;i<id_array.length;i++){
						if(jsonObject.has(id_array[i])){
							JSONObject info_obj = jsonObject.getJSONObject(id_array[i]);
							String love_num = info_obj.getString("love_num");
							String hate_num = info_obj.getString("hate_num");
							String reply_count = info_obj.getString("reply_count");
							Global.updateRecordInfo(mRecordTableName, Integer.parseInt(id_array[i]),
									Integer.parseInt(love_num), Integer.parseInt(hate_num),
									Integer.parseInt(reply_count));
							updateListLoveNum(id_array[i], love_num, hate_num, reply_count);
						}
					}
				} catch(Exception e){
					Log.e("lcp", "json error");
				}
				mAdapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Updates only the first row whose chat_id matches and refreshes the liked and disliked flags
	 * from global state; an unknown id changes nothing.
	 */
	public void onRecordInfoChanged(String chat_id, int love, int hate, int reply){
		for(int i=0;i<mData.size();i++){
			HashMap<String, Object> map = mData.get(i);
			if(map.get("chat_id").equals(chat_id)){
				map.put("love_num", Integer.toString(love));
				map.put("hate_num", Integer.toString(hate));
				map.put("reply_count", Integer.toString(reply));
				map.put("is_loved", Global.chatIdIsLoved(Integer.parseInt(chat_id)));
				map.put("is_hated", Global.chatIdIsHated(Integer.parseInt(chat_id)));
				
				mAdapter.notifyDataSetChanged();
				break;
			}
		}
	}
	
	public void onUserInfoChanged(Global.UserInfo userInfo){
		mAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Sends the comma-joined ids as record_ids; the reply handler splits the same string again to
	 * match entries.
	 */
	void updateRecordInfoFromNet(String ids){
		// 获取指定记录的赞、踩、回复信息
		if (Global.checkWeb(mRefreshableView.getContext()) && ids.length() > 0) {
			HashMap<String, String> urlParam = new HashMap<String, String>();
			urlParam.put("record_ids", ids);

			RecordInfoResultListener listener = new RecordInfoResultListener();
			listener.ids = ids;
			
			NetTask task = new NetTask(listener,
					"http://app-server.example/android_update_record_info.php",
					false, urlParam, null);
			task.run(mHandler);
		}
	}

	class ItemClickListener implements AdapterView.OnItemClickListener {
		// 当在列表中单击时
		public void onItemClick(AdapterView<?> parent,// The AdapterView where the
				// click happened
				View view,// The view within the AdapterView that was clicked
				int position,// The position of the view in the adapter
				long id// The row id of the item that was clicked
		) {

			MobclickAgent.onEvent(view.getContext(), "content_item");
			
			Intent mainIntent = new Intent(mRefreshableView.getContext(),
					ReplyActivity.class);
			// The position indexes mData directly, so the row order and the adapter order must
			// stay the same.
			String chat_id = mData.get(position).get("chat_id").toString();
			mainIntent.putExtra("chat_id", chat_id);
			mRefreshableView.getContext().startActivity(mainIntent);
		}
	};

	class ListButtonClickedListener implements ContentListViewAdapter.onListButtonClickedListener {

		@Override
		public void onListButtonClick(ContentListViewAdapter adapter, int position, View v, boolean is_love) {
			if(!Global.checkWeb(mRefreshableView.getContext())){
				Util.toastMessage(mActivity, "当前网络不可用");
			}else{
				HashMap<String, Object> map = mData.get(position);
				HashMap<String, String> postParam = new HashMap<String, String>();
				postParam.put("chat_id", map.get("chat_id").toString());
				AddLoveOrHateNumListener listener = new AddLoveOrHateNumListener();
				listener.position = position;
				listener.chat_id = map.get("chat_id").toString();
				if(is_love){
					MobclickAgent.onEvent(v.getContext(), "content_love");
					(new NetTask(listener,
							"http://app-server.example/android_add_record_love_num.php",
							true, null, postParam)).run();
				}else{
					(new NetTask(listener,
							"http://app-server.example/android_add_record_hate_num.php",
							true, null, postParam)).run();
				}
			}
		}
		
		/**
		 * Holds the tapped chat_id and position for the reply; if the id is no longer found in
		 * mData, the original position is used.
		 */
		class AddLoveOrHateNumListener implements NetTask.onResultListener {
			int position;
			String chat_id;

			@Override
			public void onResult(String result) {
				Global.ServerMsg sm = Global.analyzeReturnCode(result);
				// 刷新可能已在顶部插入新记录，按chat_id重新找到所赞的行
				for(int i=0;i<mData.size();i++){
					if(this.chat_id.equals(mData.get(i).get("chat_id"))){
						position = i;
						break;
					}
				}
				// A success increases the local count by one, marks the row and the global state,
				// and writes all three counts back to the table, so the display changes without a
				// new fetch.
				if (sm.code.equals(Global.return_code_add_love_num_success)) {
					HashMap<String, Object> map = mData.get(position);
					int love_num = Integer.parseInt((String)map.get("love_num"));
					int hate_num = Integer.parseInt((String)map.get("hate_num"));
					int reply_count = Integer.parseInt((String)map.get("reply_count"));
					int chat_id = Integer.parseInt(this.chat_id);

					love_num++;
					map.put("love_num", Integer.toString(love_num));

					Global.setChatIdLoved(chat_id);
					map.put("is_loved", true);
					Global.updateRecordInfo(mRecordTableName, chat_id, love_num, hate_num, reply_count);
					
					mAdapter.notifyDataSetChanged();
				} else if (sm.code.equals(Global.return_code_add_hate_num_success)) {
					HashMap<String, Object> map = mData.get(position);
					int love_num = Integer.parseInt((String)map.get("love_num"));
					int hate_num = Integer.parseInt((String)map.get("hate_num"));
					int reply_count = Integer.parseInt((String)map.get("reply_count"));
					int chat_id = Integer.parseInt(this.chat_id);

					hate_num++;
					map.put("hate_num", Integer.toString(hate_num));

					Global.setChatIdHated(chat_id);
					map.put("is_hated", true);
					Global.updateRecordInfo(mRecordTableName, chat_id, love_num, hate_num, reply_count);
					
					mAdapter.notifyDataSetChanged();
				} else {
					// Any other reply code changes nothing and only shows the server message, when
					// one is given.
					if (sm.msg.length() > 0) {
						Util.toastMessage(mActivity, sm.msg);
					}
				}
			}

		}
	}
	
	/**
	 * Joins every row's chat_id in list order, giving "" when the list is empty.
	 */
	String getCurrentRecordIds(){
		String cur_record = "";
		for(int i=0;i<mData.size();i++){
			cur_record += (String)mData.get(i).get("chat_id");
			if(i<mData.size()-1){
				cur_record += ",";
			}
		}
		
		return cur_record;
	}
	
	/**
	 * Changes only the first row with a matching chat_id and does not notify the adapter; the
	 * caller does that once after the loop.
	 */
	void updateListLoveNum(String chat_id, String love_num, String hate_num, String reply_count){
		for(int i=0;i<mData.size();i++){
			if(((String)mData.get(i).get("chat_id")).equals(chat_id)){
				mData.get(i).put("love_num", love_num);
				mData.get(i).put("hate_num", hate_num);
				mData.get(i).put("reply_count", reply_count);
				break;
			}
		}
	}
	
	/**
	 * Recomputes each relative time from "raw_chat_time" but does not notify the adapter itself.
	 */
	void refreshTime(){
		for(int i=0; i<mData.size(); i++){
			HashMap<String, Object> map = mData.get(i);
			map.put("chat_time", Global.absTimeToRelTime(map.get("raw_chat_time").toString()));
		}
	}
	
	
	/**
	 * Passed to NetTask.run for the list-load and count-update requests.
	 */
	Handler mHandler = new Handler();
	
	RefreshableView.PullToRefreshListener mPullToRefreshListener = new RefreshableView.PullToRefreshListener(){
		public void onRefresh(){
			// Without a network, the refresh is ended at once, because no reply will arrive to
			// call finishRefreshing.
			if(!Global.checkWeb(mRefreshableView.getContext())){
				Util.toastMessage(mActivity, "当前网络不可用");
				mRefreshableView.finishRefreshing();
			}else{
				// A refresh updates the counts of every shown row, fetches records newer than
				// mMaxChatId and recomputes relative times.
				String ids = getCurrentRecordIds();
				updateRecordInfoFromNet(ids);
				loadNetRecord();
				refreshTime();
			}
		}
	};
	
	AbsListView.OnScrollListener mOnScrollListener = new AbsListView.OnScrollListener(){

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// 滚动到底部时从数据库加载更多记录
			if(visibleItemCount+firstVisibleItem == totalItemCount){
				if(mDbHasMore){
					// The flag is cleared before loading so repeated onScroll calls at the bottom
					// do not load the same page twice; loadDbRecord sets it again when the page is
					// full.
					mDbHasMore = false;
					loadDbRecord();
				}
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			
		}
		
	};
}

/*
 * Shows one post and its replies in a single list, where row 0 is the post itself and every later
 * row is a reply. Nothing is built until the bound ShuoService connects. Its connect callback
 * registers listeners and then runs init, which fills the post header and loads the first page of
 * replies. Replies come in pages of GET_RECORD_COUNT, first from the local store, then from the
 * network once the store runs short, with maxChatId marking how far loading has reached. Votes,
 * sending a reply and login each go through NetTask, and their result listeners change the shared
 * mReplyData rows and then redraw the adapter.
 */
package com.zenletec.tuku;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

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

public class ReplyActivity extends Activity {
	ListView mReplyListView;
	ReplyListViewAdapter mListItemAdapter;
	/**
	 * Page size for both local and network reply loads; a page shorter than this marks that source
	 * as exhausted.
	 */
	static final int GET_RECORD_COUNT = 10;
	
	Thread mThread;
	Handler mHandler;
	
	/**
	 * Rows backing the list; index 0 is mChatInfo, added in init before any reply loads, so
	 * replies always start at index 1 and refreshTime relies on that.
	 */
	ArrayList<HashMap<String, Object>> mReplyData =
			new ArrayList<HashMap<String, Object>>();
	/**
	 * Floor number for the next reply loaded, so floors follow load order; it starts at 1 because
	 * the post holds row 0.
	 */
	int mFloor = 1;
	
	/**
	 * Header map for the post; it is the same object as mReplyData.get(0), so updateChatInfo
	 * changes show after the next notifyDataSetChanged.
	 */
	HashMap<String, Object> mChatInfo = new HashMap<String, Object>();
	
	/**
	 * Paging flags checked by onScroll: the local store is tried while mDbHasMore, then the
	 * network while mNetHasMore; each is cleared before a load and set again from the size of the
	 * page that came back.
	 */
	boolean mDbHasMore = true;
	boolean mNetHasMore = true;

	/**
	 * Highest reply id seen from either source; passed to Global.loadReply and sent as
	 * last_reply_id, and 0 until any reply loads.
	 */
	int maxChatId = 0;
	ShuoServiceConnection mServiceConn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PushAgent.getInstance(this).onAppStart();
		setContentView(R.layout.activity_reply);
		
		// UI setup is deferred to mConnectListener.onConnect, because init and its listeners call
		// getService() straight away.
		mServiceConn = new ShuoServiceConnection(mConnectListener);
		Intent intentService = new Intent("com.zenletec.tuku.MSG_ACTION").setPackage(getPackageName());
		bindService(intentService, mServiceConn, Context.BIND_AUTO_CREATE);
	}
	
	protected void onResume() {
	    super.onResume();
	    // Analytics session reporting, paired with onPause.
	    MobclickAgent.onResume(this);
	}
	protected void onPause() {
	    super.onPause();
	    MobclickAgent.onPause(this);
	}

	/**
	 * Must only run after the service connects, since the cached-post branch asks the service to
	 * fetch the original image.
	 */
	private void init() {
		// Created on the thread running init; updateReplyInfoFromNet passes it to NetTask.run.
		mHandler = new Handler();

		Intent intent = getIntent();
		
		Button buttonReturn = (Button) findViewById(R.id.buttonReturn);
		buttonReturn.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}

		});

		mReplyListView = (ListView) findViewById(R.id.listViewReply);
		Button replyButton = (Button) findViewById(R.id.buttonReply);
		// Starts disabled; afterTextChanged enables it once the box holds any text.
		replyButton.setEnabled(false);
		replyButton.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {
			    MobclickAgent.onEvent(ReplyActivity.this, "send");
			    if (Global.checkWeb(getApplicationContext()) == false) {
			        Util.toastMessage(ReplyActivity.this, "当前网络不可用");
			        return;
			    }
				ReplyActivity.this.sendReply();
			}

		});
		
		EditText contentEdit = (EditText) findViewById(R.id.editContent);
		contentEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				Button replyButton = (Button) findViewById(R.id.buttonReply);
				// Typing "a" enables the button and deleting back to empty disables it;
				// whitespace-only text also counts as content here.
				if (s.toString().length() > 0) {
					replyButton.setEnabled(true);
				} else {
					replyButton.setEnabled(false);
				}
			}
			
		});

		// 获取传过来的内容
		String chat_id = intent.getStringExtra("chat_id");
		
		mChatInfo.put("chat_id", chat_id);
		
		// A locally cached post fills the header at once; otherwise every key gets a placeholder
		// so the adapter and vote handlers find values ("0" parses as a count) until
		// getChatInfoFromNet fills them.
		Global.MainRecord mr = Global.getInfoByChatId(chat_id);
		if (mr != null) {
			updateChatInfo(mr);
			mServiceConn.getService().getOrgImageFromNetIfNeed(Integer.toString(mr.chat_id), mr.content);
		} else {
				mChatInfo.put("user_id", "");
				mChatInfo.put("nickname", "");
				mChatInfo.put("time", "");
				mChatInfo.put("raw_time", "");
				mChatInfo.put("content", "");
				mChatInfo.put("love_num", Integer.toString(0));
				mChatInfo.put("hate_num", Integer.toString(0));
                mChatInfo.put("reply_count", Integer.toString(0));
                mChatInfo.put("is_loved", false);
                mChatInfo.put("is_hated", false);
                mChatInfo.put("plate", "");
				
				getChatInfoFromNet();
		}
		
		// Added before any reply so the header stays at index 0.
		mReplyData.add(mChatInfo);
		
		// The adapter holds mReplyData itself, so edits to its rows show after
		// notifyDataSetChanged.
		mListItemAdapter = new ReplyListViewAdapter(this, mReplyData,// 数据源
				R.layout.reply_item,// ListItem的XML实现
				// 动态数组与ImageItem对应的子项
				new String[] { "nickname", "chat_time", "content" },
				new int[] { R.id.textAutor, R.id.textTime, R.id.textContent }
		);
		
		mListItemAdapter
				.setOnItemButtonClickedListener(mTopListItemListener);
		mListItemAdapter
				.setOnReplyItemButtonClickedListener(mReplyItemListener);
		mReplyListView.setAdapter(mListItemAdapter);
		
		mReplyListView.setOnScrollListener(mOnScrollListener);
		
		// First page from the local store; loadDbReply moves on to the network when the store
		// returns fewer than GET_RECORD_COUNT rows.
		loadDbReply();
	}
	
	/**
	 * Copies a stored record into the header map; the time is kept both relative for display and
	 * raw so refreshTime can recompute it later.
	 */
	private void updateChatInfo(Global.MainRecord mr) {
        mChatInfo.put("user_id", mr.user_id);
		mChatInfo.put("nickname", "楼主：" + mr.nickname);
		mChatInfo.put("time", Global.absTimeToRelTime(mr.chat_time));
		mChatInfo.put("raw_time", mr.chat_time);
		mChatInfo.put("content", mr.content);
		mChatInfo.put("love_num",
				Integer.toString(mr.love_num));
		mChatInfo.put("hate_num",
                Integer.toString(mr.hate_num));
        mChatInfo.put("reply_count",
            Integer.toString(mr.reply_count));
        mChatInfo.put("is_loved", Global.chatIdIsLoved(mr.chat_id));
        mChatInfo.put("is_hated", Global.chatIdIsHated(mr.chat_id));
        mChatInfo.put("plate", mr.plate);
	}
	
	@Override
	protected void onDestroy() {
		// Listeners are removed only while the service is still connected; the unbind happens
		// either way.
		if (mServiceConn.getService() != null) {
			mServiceConn.getService().removeOnGetUserInfoListener(mOnGetUserInfoListener);
			mServiceConn.getService().removeOnRecordInfoListener(mOnRecordInfoListener);
		}
		unbindService(mServiceConn);
		super.onDestroy();
	}
	
	/**
	 * Vote buttons on the post row; position picks the row for the request and again for the
	 * update in the result listener.
	 */
	ReplyListViewAdapter.OnItemButtonClickedListener mTopListItemListener = new ReplyListViewAdapter.OnItemButtonClickedListener() {

		@Override
		public void onListButtonClick(ReplyListViewAdapter adapter,
				int position, View button, boolean isLoveButton) {
			
			if (Global.checkWeb(getApplicationContext()) == false) {
				Util.toastMessage(ReplyActivity.this, "当前网络不可用");
				return;
			}
			
			HashMap<String, Object> map;
			map = mReplyData.get(position);
			
			HashMap<String, String> postParam = new HashMap<String, String>();
			postParam.put("chat_id", map.get("chat_id").toString());
			
			AddLoveOrHateNumListener addLoveOrHateNumListener = new AddLoveOrHateNumListener();
			addLoveOrHateNumListener.position = position;
			addLoveOrHateNumListener.chat_id = map.get("chat_id").toString();
			
			// Love and hate use different endpoints but share one listener, which branches on the
			// returned code.
			if (isLoveButton == true) {
				MobclickAgent.onEvent(ReplyActivity.this, "reply_love");
				new NetTask(
						addLoveOrHateNumListener,
						"http://hello8474140.sinaapp.com/android_add_record_love_num.php", true,
						null, postParam).run();
			} else {
				new NetTask(
						addLoveOrHateNumListener,
						"http://hello8474140.sinaapp.com/android_add_record_hate_num.php", true,
						null, postParam).run();
			}
		}

         // Carries the row position and id from the click into the asynchronous result.
         class AddLoveOrHateNumListener implements NetTask.onResultListener {
            int position;
            String chat_id;

            public void onResult(String result) {
                Global.ServerMsg sm = Global.analyzeReturnCode(result);
                // 后续处理
                if (sm.code.equals(Global.return_code_add_love_num_success)) {
                    HashMap<String, Object> map = mReplyData.get(position);
                    int love_num = Integer.parseInt((String) map.get("love_num"));
                    int hate_num = Integer.parseInt((String) map.get("hate_num"));
                    int reply_count = Integer.parseInt((String) map.get("reply_count"));
                    
                    int int_chat_id = Integer.parseInt(chat_id);
                    ++love_num;
                    map.put("love_num", Integer.toString(love_num));
                    Global.setChatIdLoved(int_chat_id);
                    map.put("is_loved", true);
                    Global.updateRecordInfo(Global.HALL_TABLE_NAME, int_chat_id, love_num, hate_num, reply_count);
                    mListItemAdapter.notifyDataSetChanged();
                    mServiceConn.getService().recordInfoChanged(chat_id, love_num,
                        hate_num, reply_count);
                } else if (sm.code.equals(Global.return_code_add_hate_num_success)) {
                    HashMap<String, Object> map = mReplyData.get(position);
                    int love_num = Integer.parseInt((String) map.get("love_num"));
                    int hate_num = Integer.parseInt((String) map.get("hate_num"));
                    int reply_count = Integer.parseInt((String) map.get("reply_count"));
                    
                    int int_chat_id = Integer.parseInt(chat_id);
                    ++hate_num;
                    map.put("hate_num", Integer.toString(hate_num));
                    Global.setChatIdHated(int_chat_id);
                    map.put("is_hated", true);
                    Global.updateRecordInfo(Global.HALL_TABLE_NAME, int_chat_id, love_num, hate_num, reply_count);
                    mServiceConn.getService().recordInfoChanged(chat_id, love_num,
                        hate_num, reply_count);
                    mListItemAdapter.notifyDataSetChanged();
                    
                } else if (sm.msg.length() > 0)
                    Util.toastMessage(ReplyActivity.this, sm.msg);
            }

        }
	};

	/**
	 * Vote buttons on reply rows; only love sends a request, and a click with isLoveButton false
	 * does nothing.
	 */
	ReplyListViewAdapter.OnReplyItemButtonClickedListener mReplyItemListener = new ReplyListViewAdapter.OnReplyItemButtonClickedListener() {
		
		//数据源取得通过
		//当前点击位置
		//再取得点过什么

		@Override
		public void onListButtonClick(ReplyListViewAdapter adapter,
				int position, View button, boolean isLoveButton) {
			
			if (Global.checkWeb(getApplicationContext()) == false) {
				Util.toastMessage(ReplyActivity.this, "当前网络不可用");
				return;
			}
			
			HashMap<String, Object> map;
			map = mReplyData.get(position);
			
			HashMap<String, String> postParam = new HashMap<String, String>();
			postParam.put("chat_id", map.get("chat_id").toString());
			
			AddLoveNumListener addLoveNumListener = new AddLoveNumListener();
			addLoveNumListener.position = position;
			// For reply rows the "chat_id" key holds the reply's own id.
			addLoveNumListener.chat_id = map.get("chat_id").toString();
			
			if (isLoveButton == true) {
				new NetTask(
						addLoveNumListener,
						"http://hello8474140.sinaapp.com/2_0/android_add_reply_love_num.php", true,
						null, postParam).run();
			}
		}

        class AddLoveNumListener implements NetTask.onResultListener {
            int position;
            String chat_id;

            public void onResult(String result) {
                Global.ServerMsg sm = Global.analyzeReturnCode(result);
                // 后续处理
                if (sm.code.equals(Global.return_code_add_love_num_success)) {
                    HashMap<String, Object> map = mReplyData.get(position);
                    int love_num = Integer.parseInt((String) map.get("love_num"));
                    ++love_num;
                    map.put("love_num", Integer.toString(love_num));
                    Global.updateReplyInfo(Integer.parseInt(chat_id), love_num);
                    Global.setReplyIdLoved(Integer.parseInt(chat_id));
                    map.put("is_loved", true);
                    mListItemAdapter.notifyDataSetChanged();
                }
                else if (sm.msg.length() > 0)
                    Util.toastMessage(ReplyActivity.this, sm.msg);

            }

        }
	};
	
	//这个函数写在这里
	//因为启动服务是主（非service）activity需要去完成的事情，然而要服务给我赋赋值
	//所以通过这个事件传递过来
	ShuoServiceConnection.OnConnectListener mConnectListener = new ShuoServiceConnection.OnConnectListener() {
		
		@Override
		public void onDisConnect(ShuoService service) {
		}
		
		@Override
		public void onConnect(ShuoService service) {
			// Listeners are registered with the service first, then init builds the UI.
			service.addOnGetUserInfoListener(mOnGetUserInfoListener);
			service.addOnRecordInfoListener(mOnRecordInfoListener);
			init();
		}
	};
	
	ShuoService.OnGetUserInfoListener mOnGetUserInfoListener = new ShuoService.OnGetUserInfoListener() {
		
		@Override
		public void onGetUserInfo(Global.UserInfo userInfo) {
		    // User info has arrived, so the whole list is redrawn.
		    mListItemAdapter.notifyDataSetChanged();
		}
		
		@Override
		public void onGetUserDetailFail() {
		}

		@Override
		public void onGetUserDetail(String user_id,ArrayList<Pair<String,String>> userDetail) {
		}
	};
	
	AbsListView.OnScrollListener mOnScrollListener = new AbsListView.OnScrollListener() {
		
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}
		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			//从第一个开始，一共读了n个，这个是总共的count
			if ((firstVisibleItem + visibleItemCount) == totalItemCount) {

				//搜db
				//还有
				if (mDbHasMore) {
					// Cleared before loading so repeated scroll events at the bottom don't start
					// the same load twice; the loader sets it again from its page size.
					mDbHasMore = false;
					loadDbReply();
				} else {
                    //搜网络				
					if (mNetHasMore) {
						mNetHasMore = false;
						loadNetReply();
	                }
				}
			}
		}
	};
	
	ShuoService.OnRecordInfoListener mOnRecordInfoListener = new ShuoService.OnRecordInfoListener() {
		
		@Override
		public void onRecordInfoChanged(String chat_id, int love_num, int hate_num, int reply_count) {
		}
		
		@Override
		public void onRecordImageLoaded(String chat_id, String local_path, String http_path) {
			// Acts only on images of this post whose http path contains "_org" after its first
			// character. The key is the path cut before "_org" plus ".jpg", e.g. "p/abc_org.png"
			// gives "p/abc.jpg".
			if (chat_id.equals(getIntent().getStringExtra("chat_id")) && (http_path.indexOf("_org") > 0)) {
				int index = http_path.indexOf("_org");
				String new_path = http_path.substring(0, index);
				new_path += ".jpg";
				Bitmap bitmap = BitmapFactory.decodeFile(local_path);
				mListItemAdapter.mOrgBitmaps.put(new_path, bitmap);
				mListItemAdapter.notifyDataSetChanged();
			}
		}
	}; 
	
	/**
	 * Used when the post isn't cached: reads its fields from the JSON reply and saves the record
	 * to the hall table. It then requests the poster's info and copies the saved record into the
	 * header.
	 */
	class GetChatInfoListener implements NetTask.onResultListener {

		@Override
		public void onResult(String result) {
			Global.ServerMsg smMsg = Global.analyzeReturnCode(result);
			// One result string is read twice, first for the return code and then as the JSON
			// object.
			if (smMsg.code.equals(Global.return_code_update_record_info_success)) {
			    try {
    			    JSONTokener jsonParser = new JSONTokener(result);
    			    JSONObject jobject = (JSONObject) jsonParser.nextValue();
    			    
    			    String chat_id = jobject.getString("chat_id");
    			    String user_id = jobject.getString("user_id");
    			    String content = jobject.getString("content");
    			    String chat_time = jobject.getString("chat_time");
    			    String plate = jobject.getString("plate");
    			    String love_num = jobject.getString("love_num");
                    String hate_num = jobject.getString("hate_num");
                    String reply_count = jobject.getString("reply_count");
    			    String nickname = jobject.getString("nickname");
    			    
    			    Global.saveRecord(Global.HALL_TABLE_NAME, Integer.parseInt(chat_id), user_id, nickname, content, chat_time, Integer.parseInt(love_num), Integer.parseInt(hate_num), Integer.parseInt(reply_count), plate);
                    mServiceConn.getService().getUserInfoFromNet(user_id);
                    
                    Global.MainRecord mr = Global.getInfoByChatId(chat_id);
                    if (mr != null) {
                        updateChatInfo(mr);
                    }
			    } catch (Exception e) {
			        Util.toastMessage(ReplyActivity.this, "获取发言信息失败");
			    }
                
			} else {
                Util.toastMessage(ReplyActivity.this, "获取发言信息失败");
			}
		}

	}

	/**
	 * Appends one page of replies parsed from XML "item" elements.
	 */
	class LoadNetReplyListener implements NetTask.onResultListener {
		
		public void onResult(String result) {
			// Relative times drift as time passes, so all rows are recomputed before the new page
			// is added.
			refreshTime(mReplyData);
			
			Global.ServerMsg sm = Global.analyzeReturnCode(result);
			if (sm.msg.length() > 0)
				Util.toastMessage(ReplyActivity.this, sm.msg);
			
			// 第一种解析XML的方法：DOM
			// 【1】取得DocumentBuilderFactory
			DocumentBuilderFactory builderFactory = null;
			// 【2】通过DocumentBuilderFactory取得DocumentBuilder
			DocumentBuilder builder = null;
			// 【3】取得Document
			Document document = null;
			
			try {
				//取得DocumentBuilderFactory
				builderFactory = DocumentBuilderFactory.newInstance();
				// 不解析外部实体
				try {
					// Turns off external general and parameter entities; a parser that rejects
					// either feature throws, and that is ignored so parsing still goes ahead.
					builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
					builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (Exception e) {
				}
				builderFactory.setExpandEntityReferences(false);
				//通过DocumentBuilderFactory取得DocumentBuilder
				builder = builderFactory.newDocumentBuilder();
				//获得要解析的XML的流，并读内容。
				InputStream is = new ByteArrayInputStream(result.getBytes());
				//取得Document
				document = builder.parse(is);
			} catch (Exception e) {
			}

			// When parsing fails the document stays null, so nothing is appended and mNetHasMore
			// stays as loadNetReply left it.
			if (document != null) {
				// Starts at the current end so new replies keep their document order.
				int index = mReplyData.size();
				NodeList nodelist = document.getElementsByTagName("item");
				for (int i = 0; i < nodelist.getLength(); ++i) {
					Node node = nodelist.item(i);
					NodeList childList = node.getChildNodes();
					HashMap<String, Object> map = new HashMap<String, Object>();
					
					String chat_id = "";
				    String user_id = "";
	                String nickname = "";
	                String chat_time = "";
	                String content = "";
	                // love_num defaults to "0" so the parse when saving still works if that tag is
	                // absent.
	                String love_num = "0";
	                
					for (int j = 0; j < childList.getLength(); ++j) {
						Node childNode = childList.item(j);
						
						if (childNode.getNodeName().equals("chat_id")) {
							chat_id = childNode.getTextContent();
							map.put("chat_id", chat_id);
							// Raises maxChatId so the next network page asks past this reply.
							if (Integer.parseInt(chat_id) > maxChatId)
								maxChatId = Integer.parseInt(chat_id);
						}
						
						if (childNode.getNodeName().equals("user_id")) {
						    user_id = childNode.getTextContent();
							map.put("user_id", user_id);
						}
						
						if (childNode.getNodeName().equals("nickname")) {
						    nickname = childNode.getTextContent();
							// Floor label, e.g. the third reply loaded becomes "3楼：" plus the
							// nickname.
							map.put("nickname", Integer.toString(mFloor) + "楼：" + nickname);
						}
						
						if (childNode.getNodeName().equals("chat_time")) {
						    chat_time = childNode.getTextContent();
							map.put("chat_time", 
									Global.absTimeToRelTime(chat_time));
							map.put("raw_chat_time", chat_time);
						}
						
						if (childNode.getNodeName().equals("content")) {
						    content = childNode.getTextContent();
							map.put("content", content);
						}
						
						if (childNode.getNodeName().equals("love_num")) {
						    love_num = childNode.getTextContent();
							map.put("love_num", love_num);
                        }
						
					}
					// Network rows always start not loved, while rows from the local store ask
					// Global.replyIdIsLoved.
					map.put("is_loved", false);
					++mFloor;
					
					// Each reply is saved locally under the post id from the intent, so later
					// store loads find it, and its author's info is requested.
					Global.saveReply(Integer.parseInt(chat_id), Integer.parseInt(getIntent().getStringExtra("chat_id")), user_id, nickname, content, chat_time, Integer.parseInt(love_num));
					mServiceConn.getService().getUserInfoFromNet(user_id);
					mReplyData.add(index, map);
	    			++index; 
				}
				if (nodelist.getLength() > 0) {
					mListItemAdapter.notifyDataSetChanged();
				}
				
				// A short page means the server has no more; a full page lets onScroll ask again.
				if (nodelist.getLength() < GET_RECORD_COUNT) {
					mNetHasMore = false;
				} else {
					mNetHasMore = true;
				}
			}
		}

	}
	
	/**
	 * Starts at 1 to skip the header, which keeps its time under "raw_time" and "time" rather than
	 * the reply keys.
	 */
	void refreshTime(ArrayList<HashMap<String, Object>> data) {
		for (int i = 1; i < data.size(); ++i) {
			HashMap<String, Object> map = data.get(i);
			map.put("chat_time", Global.absTimeToRelTime(map.get("raw_chat_time").toString()));
		}
		mChatInfo.put("time", Global.absTimeToRelTime((String) mChatInfo.get("raw_time")));
		mListItemAdapter.notifyDataSetChanged();
	}

	void loadNetReply() {
		if (Global.checkWeb(getApplicationContext()) == false) {
			return;
		}
	
		// Cleared before the request and set again by LoadNetReplyListener from the page size;
		// being offline returns early and leaves the flag unchanged.
		mNetHasMore = false;
		
		// 主贴id 与当前最大的回复id
		HashMap<String, String> urlParam = new HashMap<String, String>();	
		urlParam.put("chat_id", getIntent().getStringExtra("chat_id"));
		// Highest reply id loaded so far, e.g. "57" after replies up to 57, or "0" before any.
		urlParam.put("last_reply_id", Integer.toString(maxChatId));

		new NetTask(new LoadNetReplyListener(),
				"http://hello8474140.sinaapp.com/android_reply.php", false, urlParam, null)
				.run();
	}
	
	private void getChatInfoFromNet() {
		HashMap<String, String> urlParam = new HashMap<String, String>();   
	    urlParam.put("chat_id", getIntent().getStringExtra("chat_id"));

	    new NetTask(
	            new GetChatInfoListener(),
	            "http://hello8474140.sinaapp.com/2_0/android_get_chat_info.php",
	            false, urlParam, null).run();
    }

	private void loadDbReply() {
		// Reads up to GET_RECORD_COUNT stored replies for this post, using maxChatId as the paging
		// point.
		ArrayList<Global.ReplyRecord> recordList = Global.loadReply(getIntent().getStringExtra("chat_id"), maxChatId, GET_RECORD_COUNT);
		int insert_index = mReplyData.size();
		for (int i = 0; i < recordList.size(); ++i) {
			Global.ReplyRecord node = recordList.get(i);
			HashMap<String, Object> map = new HashMap<String, Object>();
			
			String chat_id = Integer.toString(node.chat_id);
			String reply_id = Integer.toString(node.reply_id);
			String user_id = node.user_id;
			String nickname = node.nickname;
			String chat_time = node.chat_time;
			String content = node.content;
			String love_num = Integer.toString(node.love_num);
			
			if (node.chat_id > maxChatId)
				maxChatId = node.chat_id;
			
			map.put("chat_id", chat_id);
			map.put("user_id", user_id);
			map.put("reply_id", reply_id);
			map.put("nickname", Integer.toString(mFloor++) + "楼：" + nickname);
			map.put("chat_time", Global.absTimeToRelTime(chat_time));
			map.put("raw_chat_time", chat_time);
			map.put("content", content);
			map.put("love_num", love_num);
			// Loved state comes from the local record of loved reply ids.
			map.put("is_loved", Global.replyIdIsLoved(node.chat_id));

			mReplyData.add(insert_index, map);
			++insert_index;
			
			// Warms the avatar cache: with no cached bitmap, the user's stored head_img string is
			// decoded and cached; an empty or undecodable string leaves the cache unchanged.
			Bitmap bitmap = Global.getHead(user_id);
			if (bitmap == null) {
				Global.UserInfo userInfo = Global.getUserInfo(user_id);
				if ((userInfo != null) && (userInfo.head_img.length() > 0)) {
					bitmap = Util.stringToBitmap(userInfo.head_img);
					if (bitmap != null) {
						Global.setHead(user_id, bitmap);
					}
				}
			}
		}
		
		if (recordList.size() > 0) {
			mListItemAdapter.notifyDataSetChanged();
		}
		
		// A short page means the store is used up, so the network is asked at once, e.g. 3 rows
		// leads straight to loadNetReply.
		if (recordList.size() < GET_RECORD_COUNT) {
			mDbHasMore = false;
			loadNetReply();
		} else {
			mDbHasMore = true;
		}
		
		// Builds a comma list such as "12,15,18" from this page; an empty page gives "", which
		// updateReplyInfoFromNet ignores.
		String ids = "";
		for (int i = 0; i < recordList.size(); ++i) {
			Global.ReplyRecord node = recordList.get(i);
			ids += Integer.toString(node.chat_id);
			if (i < recordList.size()-1)
				ids += ",";
		}
		
		updateReplyInfoFromNet(ids);
	}
	
	
	/**
	 * Sends the trimmed text; the keyboard is hidden and input is disabled until
	 * SendReplyResultListener re-enables it.
	 */
	private void sendReply() {
		EditText content = (EditText) findViewById(R.id.editContent);
		String text = content.getText().toString();
		
		text = text.trim();
		
		String chat_id = getIntent().getStringExtra("chat_id");
		
		InputMethodManager imm = (InputMethodManager) getApplicationContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
	
		HashMap<String, String> postParam = new HashMap<String, String>();
	    postParam.put("chat_id", chat_id);
	    postParam.put("content", text);
	    
	    Util.toastMessage(ReplyActivity.this, getResources().getString(R.string.sending));
		
		Button replyButton = (Button) findViewById(R.id.buttonReply);
		replyButton.setEnabled(false);
		// Both controls are disabled so a second send can't start while this one is pending.
		content.setEnabled(false);
	    
		new NetTask(new SendReplyResultListener(), 
				"http://hello8474140.sinaapp.com/2_0/android_add_reply.php", true,
				null, postParam).run();
	}
	
	/**
	 * Re-enables input, then acts on the code: not logged in opens login; success fetches new
	 * replies and raises the reply count.
	 */
	class SendReplyResultListener implements NetTask.onResultListener {

		@Override
		public void onResult(String result) {
			EditText content = (EditText) findViewById(R.id.editContent);
			content.setEnabled(true);
			
			Button replyButton = (Button) findViewById(R.id.buttonReply);
			// The button follows the trimmed text, so whitespace-only text leaves it disabled.
			replyButton.setEnabled(content.getEditableText().toString()
					.trim().length() > 0);

			Global.ServerMsg sm = Global.analyzeReturnCode(result);
			
			if (sm.code.equals(Global.return_code_not_login)) {
				startLoginActivity();
			} else if (sm.code.equals(Global.return_code_add_reply_success)) {
				// Fetches replies past maxChatId, which brings in the reply just sent.
				loadNetReply();
				String chat_id = (String) mChatInfo.get("chat_id");
	            String love_num = (String) mChatInfo.get("love_num");
	            String hate_num = (String) mChatInfo.get("hate_num");
	            String reply_count = (String) mChatInfo.get("reply_count");
	            // The post's reply count goes up by one, e.g. "7" becomes 8; it is sent to the
	            // service and written back to the header.
	            int int_reply_count = Integer.parseInt(reply_count) + 1;
	            mServiceConn.getService().recordInfoChanged(chat_id, Integer.parseInt(love_num),
	            	Integer.parseInt(hate_num), int_reply_count);
	            mChatInfo.put("reply_count", Integer.toString(int_reply_count));
	            mListItemAdapter.notifyDataSetChanged();
				// Clearing the box fires afterTextChanged, which disables the button.
				content.setText("");
                Util.toastMessage(ReplyActivity.this, sm.msg);
			} else if (sm.msg.length() > 0) {
				Util.toastMessage(ReplyActivity.this, sm.msg);
			}
		}

	}

	/**
	 * Uses request code 1; onActivityResult sends again when login finishes with result code 1.
	 */
	private void startLoginActivity() {
		Util.toastMessage(ReplyActivity.this, getResources().getString(R.string.please_login));

		Intent intent = new Intent(this, LoginActivity.class);
		intent.putExtra("for_send", true);
		startActivityForResult(intent, 1);
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// On the not-logged-in path the text was not cleared, so resending picks up the same
		// content.
		if ((requestCode == 1) && (resultCode == 1)) {
			sendReply();
		}
	}
    
    /**
     * Updates only the first row whose id matches, with no redraw; the caller redraws.
     */
    void updateListLoveNum(String chat_id, String love_num) {
        for (int i = 0; i < mReplyData.size(); ++i) {
            if (((String) mReplyData.get(i).get("chat_id")).equals(chat_id)) {
                mReplyData.get(i).put("love_num", love_num);
                break;
            }
        }
    }
	
	/**
	 * Does nothing when offline or when ids is empty.
	 */
	void updateReplyInfoFromNet(String ids) {
		if (Global.checkWeb(getApplicationContext()) == false) {
			return;
		}
		
		if (ids.length() <= 0)
			return;
	
		HashMap<String, String> urlParam = new HashMap<String, String>();
		urlParam.put("record_ids", ids);
		ReplyInfoResultListener ril = new ReplyInfoResultListener();
		ril.ids = ids;
		new NetTask(
				ril,
				"http://hello8474140.sinaapp.com/2_0/android_update_reply_info.php",
				false, urlParam, null).run(mHandler);
	}
	
	class ReplyInfoResultListener implements NetTask.onResultListener {
		
		/**
		 * The comma list that was sent, kept so each id can be looked up in the reply.
		 */
		public String ids;
		
		@Override
		public void onResult(String result) {
			Global.ServerMsg smMsg = Global.analyzeReturnCode(result);
			if (smMsg.code.equals(Global.return_code_update_record_info_success)) {
				try {
					JSONTokener jsonParser = new JSONTokener(result);
					JSONObject jobject = (JSONObject)jsonParser.nextValue();
					JSONObject records = jobject.getJSONObject("records");
					// Each sent id is looked up in "records" and missing ones are skipped, e.g.
					// ids "12,15" with only "12" present updates just reply 12.
					String record_id[] = ids.split(",");		
					for (int i = 0; i < record_id.length; ++i) {
						if (records.has(record_id[i]) == true) {
							JSONObject record = records.getJSONObject(record_id[i]);
							String love_num = record.getString("love_num");
							Global.updateReplyInfo(Integer.parseInt(record_id[i]), Integer.parseInt(love_num));
							ReplyActivity.this.updateListLoveNum(record_id[i], love_num);
						}
						
					}
				} catch (Exception e) {
				    // A JSON error is only logged; the list is still redrawn below.
				    Log.e("lcp", "json error");
				}
				
				mListItemAdapter.notifyDataSetChanged();
			}
		}
	};
	
	/**
	 * Sends the credentials and disables input until LoginResultListener answers.
	 */
	void login(String user_id, String password) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("userid", user_id);
		map.put("password", password);

		Button replyButton = (Button) findViewById(R.id.buttonReply);
		replyButton.setEnabled(false);

		EditText content = (EditText) findViewById(R.id.editContent);
		content.setEnabled(false);

		new NetTask(
				new LoginResultListener(user_id, password),
				"https://hello8474140.sinaapp.com/android_user_login.php",
				true, null, map).run();
	}
	
	class LoginResultListener implements NetTask.onResultListener {
		String user_id;
		String password;

		LoginResultListener(String user_id, String password) {
			this.user_id = user_id;
			this.password = password;
		}

		@Override
		public void onResult(String result) {
			EditText content = (EditText) findViewById(R.id.editContent);
			content.setEnabled(true);

			Button replyButton = (Button) findViewById(R.id.buttonReply);
			replyButton.setEnabled(content.getEditableText().toString()
					.trim().length() > 0);

			Global.ServerMsg sm = Global.analyzeReturnCode(result);
			// Logged in, or already logged in: the current user is set, the service is told, and
			// sendReply runs; with empty text a message is shown first, but the send still goes
			// ahead.
			if (sm.code.equals(Global.return_code_login_success) || sm.code.equals(Global.return_code_has_login)) {
				// 成功
				Global.setCurrentUserId(user_id);
				
                mServiceConn.getService().setLoginChange(true);

				if (content.getEditableText().toString().trim().length() == 0) {
	                Util.toastMessage(ReplyActivity.this, getResources().getString(R.string.reply_is_null));
				}
				
				sendReply();
				
			} else if (sm.msg.length() > 0) {
				Util.toastMessage(ReplyActivity.this, sm.msg);
			}
		}
	}
}

/*
 * A bound service that sends the app's account and record-image requests and reports each result
 * to lists of registered listeners. Clients bind to it, get the instance through MsgBinder, and
 * add listeners. Each request method builds GET or POST parameters for a NetTask, and the NetTask
 * result callback checks the server's return code before notifying the matching list. Slow work,
 * such as reading a head-image file or downloading a record image, runs on plain threads. Those
 * threads post themselves back to mHandler, so masking, uploading, decoding and those listener
 * calls happen on the handler's thread. A successful profile change refetches the user's info,
 * which in turn reaches OnGetUserInfoListener.
 */
package com.zenletec.tuku;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Pair;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ShuoService extends Service
{

	/**
	 * Message.what values for mHandler: 0 carries a GetQQHeadRunnable whose bitmap is loaded, and
	 * 1 carries a GetImageRunnable whose local_path is set.
	 */
	static final int msg_code_get_bitmap = 0;
	static final int msg_code_get_image = 1;
	/**
	 * Listener lists are plain ArrayLists. Each add method skips an instance already present
	 * (compared by reference), and each remove drops only the first match.
	 */
	private ArrayList<OnLoginListener> mOnLoginListenerList = new ArrayList<OnLoginListener>();
	private ArrayList<OnGetUserInfoListener> mOnGetUserInfoListenerList = new ArrayList<OnGetUserInfoListener>();
	private ArrayList<OnPublishListener> mOnPublishListenerList = new ArrayList<OnPublishListener>();
	private ArrayList<OnRecordInfoListener> mOnRecordInfoListenerList = new ArrayList<OnRecordInfoListener>();
	private ArrayList<OnSetUserInfoListener> mOnSetUserInfoListenerList = new ArrayList<OnSetUserInfoListener>();
	/**
	 * Pieces of a multipart/form-data body: each part starts with PREFIX plus BOUNDARY, and lines
	 * end with CRLF.
	 */
	private final static String PREFIX = "--";
    private final static String LINE_END = "\r\n";
    private final static String CONTENT_TYPE = "multipart/form-data"; //内容类型  
    private final static String BOUNDARY = "WebKitFormBoundarywctnp61hE845jytV"; //边界标识
	public interface OnLoginListener
	{
		abstract void onLoginChanged(boolean bIslogin);
	}
	public interface OnGetUserInfoListener
	{
		abstract void onGetUserInfo(Global.UserInfo userInfo);
		abstract void onGetUserDetail(String user_id, ArrayList<Pair<String, String>> userDetail);
		abstract void onGetUserDetailFail();
	}
	public interface OnPublishListener
	{
		abstract void onPublished();
	}
	public interface OnRecordInfoListener
	{
		abstract void onRecordInfoChanged(String chat_id, int love_num, int hate_num, int reply_count);
		abstract void onRecordImageLoaded(String chat_id, String local_path, String http_path);
	}
	public interface OnSetUserInfoListener
	{
		abstract void onUploadHeadResult(boolean bSuc);
		abstract void onSetSignatureResult(boolean bSuc);
		abstract void onSetNickResult(boolean bSuc);
	}
	public void addOnLoginListener(OnLoginListener onLoginListener)
	{
		for(int i = 0; i < mOnLoginListenerList.size(); i++)
		{
			if(mOnLoginListenerList.get(i) == onLoginListener)
				return;
		}	
		mOnLoginListenerList.add(onLoginListener);
	}
	public void removeOnLoginListener(OnLoginListener onLoginListener)
	{
		for(int i = 0; i < mOnLoginListenerList.size(); i++)
		{
			if(mOnLoginListenerList.get(i) == onLoginListener)
			{
				mOnLoginListenerList.remove(i);
				break;
			}
		}
	}
	public void addOnGetUserInfoListener(OnGetUserInfoListener onGetUserInfoListener)
	{
		for(int i = 0; i < mOnGetUserInfoListenerList.size(); i++)
		{
			if(mOnGetUserInfoListenerList.get(i) == onGetUserInfoListener)
				return;
		}	
		mOnGetUserInfoListenerList.add(onGetUserInfoListener);
	}
	public void removeOnGetUserInfoListener(OnGetUserInfoListener onGetUserInfoListener)
	{
		for(int i = 0; i < mOnGetUserInfoListenerList.size(); i++)
		{
			if(mOnGetUserInfoListenerList.get(i) == onGetUserInfoListener)
			{
				mOnGetUserInfoListenerList.remove(i);
				break;
			}
		}
	}
	public void addOnPublishListener(OnPublishListener onPublishListener)
	{
		for(int i = 0; i < mOnPublishListenerList.size(); i++)
		{
			if(mOnPublishListenerList.get(i) == onPublishListener)
				return;
		}	
		mOnPublishListenerList.add(onPublishListener);
	}
	public void removeOnPublishListener(OnPublishListener onPublishListener)
	{
		for(int i = 0; i < mOnPublishListenerList.size(); i++)
		{
			if(mOnPublishListenerList.get(i) == onPublishListener)
			{
				mOnPublishListenerList.remove(i);
				break;
			}
		}
	}
	public void addOnRecordInfoListener(OnRecordInfoListener onRecordInfoListener)
	{
		for(int i = 0; i < mOnRecordInfoListenerList.size(); i++)
		{
			if(mOnRecordInfoListenerList.get(i) == onRecordInfoListener)
				return;
		}	
		mOnRecordInfoListenerList.add(onRecordInfoListener);
	}
	public void removeOnRecordInfoListener(OnRecordInfoListener onRecordInfoListener)
	{
		for(int i = 0; i < mOnRecordInfoListenerList.size(); i++)
		{
			if(mOnRecordInfoListenerList.get(i) == onRecordInfoListener)
			{
				mOnRecordInfoListenerList.remove(i);
				break;
			}
		}
	}
	/**
	 * Registers in the one list that receives all three OnSetUserInfoListener results, not only
	 * head-upload results.
	 */
	public void addOnUploadHeadListener(OnSetUserInfoListener onSetUserInfoListener)
	{
		for(int i = 0; i < mOnSetUserInfoListenerList.size(); i++)
		{
			if(mOnSetUserInfoListenerList.get(i) == onSetUserInfoListener)
				return;
		}	
		mOnSetUserInfoListenerList.add(onSetUserInfoListener);
	}
	public void removeOnUploadHeadListener(OnSetUserInfoListener onSetUserInfoListener)
	{
		for(int i = 0; i < mOnSetUserInfoListenerList.size(); i++)
		{
			if(mOnSetUserInfoListenerList.get(i) == onSetUserInfoListener)
			{
				mOnSetUserInfoListenerList.remove(i);
				break;
			}
		}
	}
	public void setLoginChange(boolean bIslogin)
	{
		for(int i = 0; i < mOnLoginListenerList.size(); i++)
		{
			mOnLoginListenerList.get(i).onLoginChanged(bIslogin);
		}
	}

	/**
	 * Two-step upload: the file is read on a new thread, then mHandler masks the bitmap and calls
	 * the Bitmap overload on the handler's thread.
	 */
	public void uploadHeadImg(String user_id, String bitmap_path)
	{
		new Thread(new GetQQHeadRunnable(user_id, bitmap_path)).start();
	}
	public void uploadHeadImg(String user_id, Bitmap bitmap)
	{
		HashMap<String, String> postParam = new HashMap<String, String>();
		// The image is sent as a string form field made by Util.bitmapToString, not as a file
		// part.
		postParam.put("head_img", Util.bitmapToString(bitmap));

		new NetTask(new UploadHeadImgResultListener(user_id), 
				"http://shuo-server.example/2_0/upload_head.php", true, null, postParam).run();
	}
	public void setNickName(final String nickname)
	{
		HashMap<String, String> postParam = new HashMap<String, String>();
		postParam.put("nickname", nickname);

		new NetTask(new NetTask.onResultListener() {
			@Override
			public void onResult(String result) {
		    	Global.ServerMsg sm = Global.analyzeReturnCode(result);
		    	boolean suc = false;
		    	// Listeners get the outcome whether or not it succeeded. Only success triggers a
		    	// refetch of the current user's info, whose result later reaches
		    	// OnGetUserInfoListener.
		    	if(sm.code.equals(Global.return_code_set_nick_success))
		    	{
		    		suc = true;
		    		getUserInfoFromNet(Global.getCurrentUserId());
		    	}

				for(int i = 0; i < mOnSetUserInfoListenerList.size(); i++)
	    		{
	    			mOnSetUserInfoListenerList.get(i).onSetNickResult(suc);
	    		}
			}
		}, "http://shuo-server.example/2_0/set_nick.php", true, null, postParam).run();
	}
	public void setSigniture(final String signiture)
	{
		HashMap<String, String> postParam = new HashMap<String, String>();
		postParam.put("signiture", signiture);

		new NetTask(new NetTask.onResultListener() {
			@Override
			public void onResult(String result) {
				Global.ServerMsg sm = Global.analyzeReturnCode(result);
		    	boolean suc = false;
		    	// Works the same way as setNickName: on success it refetches the current user,
		    	// then every set-info listener gets suc through onSetSignatureResult.
		    	if(sm.code.equals(Global.return_code_set_signature_success))
		    	{	
					getUserInfoFromNet(Global.getCurrentUserId());
		    		suc = true;
		    	}

				for(int i = 0; i < mOnSetUserInfoListenerList.size(); i++)
	    		{
					mOnSetUserInfoListenerList.get(i).onSetSignatureResult(suc);
	    		}
			}
		}, "http://shuo-server.example/2_0/set_signiture.php", true, null, postParam).run();
	}
	void published()
	{
		for(int i = 0; i < mOnPublishListenerList.size(); i++)
		{
			mOnPublishListenerList.get(i).onPublished();
		}
	}
	void recordInfoChanged(String record_id, int love_num, int hate_num, int reply_count)
	{
		for(int i = 0; i < mOnRecordInfoListenerList.size(); i++)
		{
			mOnRecordInfoListenerList.get(i).onRecordInfoChanged(record_id, love_num, hate_num, reply_count);
		}

	}
	void logout()
	{
		new NetTask(new LogoutResultListener(), 
				"http://shuo-server.example/android_user_logout.php", true, null, null).run();
			
		// Login listeners are told false by this line, whatever the server answers; the result
		// callback only clears the cookie.
		setLoginChange(false);
	}
	public void getUserInfoFromNet(String user_id)
	{
		HashMap<String, String> get_param = new HashMap<String, String>();
		get_param.put("user_id", user_id);
		
		// A cached record adds its update_time to the query, so a first fetch sends only user_id.
		Global.UserInfo userInfo = Global.getUserInfo(user_id);
		if(userInfo != null)
		{
			get_param.put("update_time", userInfo.update_time);
		}
		
		new NetTask(new NetTask.onResultListener() {
			@Override
			public void onResult(String result) {
		    	Global.ServerMsg sm = Global.analyzeReturnCode(result);
		    	// Any other return code ends here without calling a listener.
		    	if(sm.code.equals(Global.return_code_get_info_success))
				{
					try
					{
						JSONTokener jsonParser = new JSONTokener(result);
						// 此时还未读取任何json文本，直接读取就是一个JSONObject对象(返回当前位置到下一个位置的对象)
						JSONObject jobject = (JSONObject) jsonParser.nextValue();
						// If user_id, nickname, email or third_party is missing, getString throws.
						// The catch below then logs, so nothing is saved through saveUserInfo and
						// no listener is called.
						String user_id = jobject.getString("user_id");
						
						// An existing cached object is updated in place, so optional fields absent
						// from this reply keep their earlier values.
						Global.UserInfo userInfo = Global.getUserInfo(user_id);
						if(userInfo == null)
							userInfo = new Global.UserInfo();
						
						userInfo.user_id = user_id; 
						userInfo.nickname = jobject.getString("nickname"); 
						userInfo.email = jobject.getString("email"); 
						userInfo.third_party = jobject.getString("third_party"); 
						// signiture and head_img are overwritten only when present and not JSON
						// null; update_time and score only when present.
						if(jobject.has("signiture") && (jobject.isNull("signiture") == false))
							userInfo.signiture = jobject.getString("signiture"); 
						if(jobject.has("head_img") && (jobject.isNull("head_img") == false))
							userInfo.head_img = jobject.getString("head_img"); 
						if(jobject.has("update_time"))
							userInfo.update_time = jobject.getString("update_time");
						if(jobject.has("score"))
							userInfo.score = jobject.getString("score");
						
						Global.saveUserInfo(userInfo);
						
						// head_img holds the encoded image string. When stringToBitmap returns
						// null, the user's head is set to null.
						Bitmap bitmap = Util.stringToBitmap(userInfo.head_img);
						if(bitmap != null)
							Global.setHead(userInfo.user_id, bitmap);
						else
							Global.setHead(userInfo.user_id, null);
						
						for(int i = 0; i < mOnGetUserInfoListenerList.size(); i++)
						{
							mOnGetUserInfoListenerList.get(i).onGetUserInfo(userInfo);
						}
						
					} catch (Exception e)
					{
						Log.e("lcp", "analyzeReturnCode json error");
					}
				}
			}
		}, "http://shuo-server.example/2_0/android_get_info.php", false, get_param, null).run();
	}
	public void getUserDetailFromNet(String user_id)
	{
		HashMap<String, String> get_param = new HashMap<String, String>();
		get_param.put("user_id", user_id);
	
		new NetTask(new NetTask.onResultListener() {
			@Override
			public void onResult(String result) {
		    	Global.ServerMsg sm = Global.analyzeReturnCode(result);
		    	if(sm.code.equals(Global.return_code_get_info_success))
		    	{
		    		try
		    		{
						JSONTokener jsonParser = new JSONTokener(result);
						// 此时还未读取任何json文本，直接读取就是一个JSONObject对象(返回当前位置到下一个位置的对象)
						JSONObject jobject = (JSONObject) jsonParser.nextValue();
						
						String user_id = jobject.getString("user_id");
						
						// detail is an array of [key, value] arrays, e.g.
						// [["fans","12"],["posts"]] yields (fans,12) and (posts,0).
						JSONArray detailArray = jobject.getJSONArray("detail");
						
						ArrayList<Pair<String, String>> userDetail = new ArrayList<Pair<String, String>>();
						
						for(int i = 0; i < detailArray.length(); i++)
						{
							JSONArray detailItem = (JSONArray) detailArray.get(i);
							// A key that is not a string makes this cast throw, which reaches the
							// outer catch and reports onGetUserDetailFail.
							String key = (String) detailItem.get(0);
							
							// Stays "0" when the item has no second element. It also stays "0"
							// when that element is not a JSON string, such as a number or null,
							// because the cast fails and the exception is swallowed.
							String value = "0";
							if(detailItem.length() == 2)
							{
								try
								{
									value = (String) detailItem.get(1);
								} catch(Exception e)
								{
								}
							}
							
							userDetail.add(new Pair<String, String>(key, value));
						}

						for(int i = 0; i < mOnGetUserInfoListenerList.size(); i++)
						{
							mOnGetUserInfoListenerList.get(i).onGetUserDetail(user_id, userDetail);
						}
					} catch (Exception e)
					{
						// A parse error ends the same way as a non-success return code: each
						// listener gets onGetUserDetailFail.
						Log.e("lcp", "" + e);
						for(int i = 0; i < mOnGetUserInfoListenerList.size(); i++)
						{
							mOnGetUserInfoListenerList.get(i).onGetUserDetailFail();
						}
					}
				}
		    	else
		    	{
					for(int i = 0; i < mOnGetUserInfoListenerList.size(); i++)
					{
						mOnGetUserInfoListenerList.get(i).onGetUserDetailFail();
					}
		    	}
			}
		}, "http://shuo-server.example/2_0/android_get_user_detail.php", false, get_param, null).run();
	}
	public void getImageFromNetIfNeed(String chat_id, String content)
	{
		Pattern p = Pattern.compile("<img path=\"(.+?)\"/>");
		Matcher m = p.matcher(content);
		
		if (m.find())
		{
			do{
				String path = m.group(1).toString();
				if(path.startsWith("http://"))
				{
					String local_path = Global.getLocalImagePath(path);
					File file = new File(local_path);
					// A missing local copy is downloaded on a worker thread, subject to the Wi-Fi
					// preference.
					if(file.exists() == false)
					{	
						getImageFromNet(chat_id, path);
					}
					else
					{
						// An existing file skips the download but still goes through mHandler 100
						// ms later. This way loadRecordImage and the listeners run on the
						// handler's thread, as they do after a download.
						Message message = new Message();
						message.what = ShuoService.msg_code_get_image;
						GetImageRunnable runnable = new GetImageRunnable(chat_id, path);
						runnable.local_path = local_path;
						message.obj = runnable;
						mHandler.sendMessageDelayed(message, 100);
					}
				}
			
				// Restarts the search at the end of the current tag; find(int) resets the matcher,
				// so each tag is visited once, in order.
				int start = m.start(0);
				String tag = m.group(0);
				
				if(m.find(start + tag.length()) == false)
					break;
				
			}while(true);
		}
	}
	public void getOrgImageFromNetIfNeed(String chat_id, String content)
	{
			
		Pattern p = Pattern.compile("<img path=\"(.+?)\"/>");
		Matcher m = p.matcher(content);
		
		if (m.find())
		{
			do{
				String path = m.group(1).toString();
				if(path.startsWith("http://"))
				{
					int index = path.indexOf(".jpg");
					String http_big_path = index < 0 ? path : path.substring(0, index) + "_org.jpg";
					String local_path = Global.getLocalImagePath(http_big_path);
					// The full-size cache file is looked up under the mapped path plus an extra
					// .jpg suffix.
					local_path += ".jpg";

					File file = new File(local_path);
					if(file.exists() == false)
					{	
						// Because the URL contains _org, loadRecordImage will not decode it into
						// the image cache; it only notifies listeners.
						getImageFromNet(chat_id, http_big_path);
					}
					else
					{
						Message message = new Message();
						message.what = ShuoService.msg_code_get_image;
						GetImageRunnable runnable = new GetImageRunnable(chat_id, http_big_path);
						runnable.local_path = local_path;
						message.obj = runnable;
						mHandler.sendMessageDelayed(message, 100);
					}
				}
			
				int start = m.start(0);
				String tag = m.group(0);
				
				if(m.find(start + tag.length()) == false)
					break;
				
			}while(true);
		}	
	}
	private void getImageFromNet(String chat_id, String path)
	{
		// Defaults to false, so downloads run on any network until the setting is turned on. With
		// Wi-Fi required but inactive, a toast is shown, and nothing is downloaded or reported to
		// listeners.
		boolean down_only_wifi = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("down_pic_only_wifi", false);
		if(down_only_wifi && !Global.isWiFiActive(getApplicationContext()))
		{	
			if(down_only_wifi)
				Toast.makeText(getApplicationContext(), "为了节省您的流量，当前仅在wifi开启时下载图片\n您可以在设置界面进行设置", Toast.LENGTH_SHORT).show();
		}
		else
		{	
			new Thread(new GetImageRunnable(chat_id, path)).start();
		}
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Each bind gets a new MsgBinder, and every one of them returns this same service
		// instance.
		return new MsgBinder();	
	}

	/**
	 * Usable only by clients in the same process, which cast the IBinder back to this class.
	 */
	public class MsgBinder extends Binder
	{
		public ShuoService getService()
		{
			return ShuoService.this;
		}
		
	}

	/**
	 * Built with the no-argument constructor, so it uses the looper of the thread that constructs
	 * the service, the main thread for an Android service. Worker runnables pass themselves in
	 * msg.obj and are read back here.
	 */
	Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) 
		{
			if(msg.what == msg_code_get_bitmap)
			{
				GetQQHeadRunnable runnable = (GetQQHeadRunnable) msg.obj;
				// The loaded head is combined with the head mask drawable before the upload.
				Bitmap bitmap = Util.makeUploadableHeadImage(runnable.bitmap, Global.getHeadMaskDrawable());
				ShuoService.this.uploadHeadImg(runnable.user_id, bitmap);
			}
			if(msg.what == msg_code_get_image)
			{
				GetImageRunnable runnable = (GetImageRunnable) msg.obj;
				ShuoService.this.loadRecordImage(runnable.local_path, runnable.http_path, runnable.chat_id);
			}
		}
	};
	/**
	 * Loads the head bitmap from bitmap_path on a worker thread. The bitmap field is handed over
	 * only by posting this instance to mHandler.
	 */
	class GetQQHeadRunnable implements Runnable
	{
		Bitmap bitmap;
		String bitmap_path;
		String user_id;
		GetQQHeadRunnable(String user_id, String bitmap_path)
		{
			this.bitmap_path = bitmap_path;
			this.user_id = user_id;
		}
		@Override
		public void run()
		{
			bitmap = Util.getbitmap(bitmap_path);
			
			Message msg = Message.obtain();
			msg.what = msg_code_get_bitmap;
			msg.obj = this;
			
			mHandler.sendMessage(msg);
		}
		
	}

	class LogoutResultListener implements NetTask.onResultListener
	{
		@Override
		public void onResult(String result)
		{
			
	    	Global.ServerMsg sm = Global.analyzeReturnCode(result);
	    	if(sm.code.equals(Global.return_code_not_login))
	    	{	
			}
	    	else if(sm.code.equals(Global.return_code_logout_success))
	    	{
	    	}
	    	
	    	// The cookie is deleted for any return code, including a not-logged-in reply.
	    	Global.deleteCookie();
				

		}

	}
	class UploadHeadImgResultListener implements NetTask.onResultListener
	{
		String user_id;
		UploadHeadImgResultListener(String user_id)
		{
			this.user_id = user_id;
		}
		@Override
		public void onResult(String result)
		{
	    	Global.ServerMsg sm = Global.analyzeReturnCode(result);
	    	boolean suc = false;
	    	// On success, info is refetched for the user_id given at upload time, then each
	    	// set-info listener gets onUploadHeadResult.
	    	if(sm.code.equals(Global.return_code_set_head_img_success))
	    	{
	    		suc = true;
	    		getUserInfoFromNet(user_id);
	    	}
	    	
			for(int i = 0; i < mOnSetUserInfoListenerList.size(); i++)
    		{
				mOnSetUserInfoListenerList.get(i).onUploadHeadResult(suc);
    		}
		}
	}

	/**
	 * Downloads http_path and stores the file location returned by Util.getbitmapAndSave in
	 * local_path, then posts itself to mHandler. When the file already exists, the caller fills
	 * local_path and posts it without ever running it.
	 */
	class GetImageRunnable implements Runnable
	{
		

		GetImageRunnable(String record_id, String http_path)
		{
			this.http_path = http_path;
			chat_id = record_id;
		}
		String http_path;
		String local_path;
		String chat_id;
		@Override
		public void run()
		{
			local_path = Util.getbitmapAndSave(http_path);
			
			Message msg = Message.obtain();
			msg.what = msg_code_get_image;
			msg.obj = this;
			
			mHandler.sendMessage(msg);
		}
		
	}
	private void loadRecordImage(String file_path, String http_path, String record_id)
	{	
		try{
			// Only URLs without _org are decoded, squared and cached under their http_path.
			// Full-size images are left for listeners to read from file_path.
			if(http_path.indexOf("_org") < 0)
			{
				Bitmap bitmap = BitmapFactory.decodeFile(file_path);
				bitmap = Util.makeSquareImage(bitmap);
				if(bitmap != null)
				{
					Global.setImage(http_path, bitmap);
				}
			}
		}catch (Exception e){
		}
		
		// Reached even when decoding failed or threw, so listeners get onRecordImageLoaded for
		// every image passed in.
		for(int i = 0; i < mOnRecordInfoListenerList.size(); i++)
		{
			mOnRecordInfoListenerList.get(i).onRecordImageLoaded(record_id, file_path, http_path);
		}
	}
}

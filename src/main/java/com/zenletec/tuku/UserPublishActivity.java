/*
 * Lists the posts of the user given by the "user_id" extra. The activity binds to ShuoService; on
 * connection it registers record-info and user-info listeners, then init sets the title and builds
 * a MyList that loads from a URL with the user id as a parameter. Listener callbacks are forwarded
 * to mList once it exists. onDestroy removes both listeners and unbinds.
 */
package com.zenletec.tuku;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.util.ArrayList;
import java.util.HashMap;

public class UserPublishActivity extends Activity 
{	
	String mUserId; 			//用户信息对应的user id
	
	ShuoServiceConnection mServiceConn;
	ShuoServiceConnection.OnConnectListener mConnectListener = new ShuoServiceConnection.OnConnectListener()
	{	
		@Override
		public void onConnect(ShuoService service) 
		{
			service.addOnRecordInfoListener(mOnRecordInfoListener);
			service.addOnGetUserInfoListener(mOnGetUserInfoListener);
			init();
		}

		@Override
		public void onDisConnect(ShuoService service) {
			
		}
	};
	
	ShuoService.OnRecordInfoListener mOnRecordInfoListener = new ShuoService.OnRecordInfoListener()
	{
		@Override
		public void onRecordInfoChanged(String chat_id, int love_num,
				int hate_num, int reply_count) 
		{
			// mList stays null until init succeeds, so callbacks arriving before then are dropped.
			if(mList != null)
				mList.onRecordInfoChanged(chat_id, love_num, hate_num, reply_count);
		}

		@Override
		public void onRecordImageLoaded(String chat_id, String local_path,String http_path) 
		{
			// A loaded image only triggers a redraw of all rows.
			if(mList != null)
				mList.mAdapter.notifyDataSetChanged();
		}
	};
	
	ShuoService.OnGetUserInfoListener mOnGetUserInfoListener = new ShuoService.OnGetUserInfoListener()
	{		
		@Override
		public void onGetUserInfo(Global.UserInfo userInfo) 
		{
			if(mList != null)
				mList.onUserInfoChanged(userInfo);
		}

		@Override
		public void onGetUserDetail(String user_id,
				ArrayList<Pair<String, String>> userDetail) {
			
		}

		@Override
		public void onGetUserDetailFail() {
			
		}		
	};
	
	MyList mList;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        //统计推送
        PushAgent.getInstance(this).onAppStart();
        
        setContentView(R.layout.activity_user_publish);
        mUserId = this.getIntent().getStringExtra("user_id");
        
        mServiceConn = new ShuoServiceConnection(mConnectListener);
		Intent intent = new Intent("com.zenletec.tuku.MSG_ACTION").setPackage(getPackageName());
		// Setting the package restricts the action intent to this app's own service.
		this.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE);
    }
	
	@Override
    protected void onResume() 
	{
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	@Override
    protected void onPause() 
	{
	   super.onPause();
	   MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() 
	{
		// The service is null if the connection never completed; unbinding happens either way.
		if(mServiceConn.getService() != null)
		{
			mServiceConn.getService().removeOnRecordInfoListener(mOnRecordInfoListener);
			mServiceConn.getService().removeOnGetUserInfoListener(mOnGetUserInfoListener);
		}
		this.unbindService(mServiceConn);
		super.onDestroy();
	}

    void init()
    {    	
    	Button buttonReturn = (Button) this.findViewById(R.id.buttonReturn);
    	buttonReturn.setOnClickListener(new View.OnClickListener() 
    	{
    		@Override
    		public void onClick(View v) 
    		{  
    			UserPublishActivity.this.finish();
    		}
    	});
    	
    	TextView textTitle = (TextView) this.findViewById(R.id.textTitle);
    	String title;
    	// Viewing one's own id gives the title "我的发帖" (my posts); otherwise the cached nickname is
    	// followed by "的发帖".
    	if(mUserId.equals(Global.getCurrentUserId()))
    	{
    		title = "我的发帖";
    	}
    	else
    	{
    		Global.UserInfo userInfo = Global.getUserInfo(mUserId);
    		title = userInfo.nickname + "的发帖"; 
    	}
    	textTitle.setText(title);
    	
    	// Any exception while building the list is swallowed, leaving mList null so the forwarded
    	// callbacks are ignored.
    	try
		{
	        View parent = (View) this.findViewById(R.id.userPublishRoot);
	        String url = "http://app-server.example/2_0/android_user_publish_content.php";
			HashMap<String, String> getParam = new HashMap<String, String>();
        	getParam.put("user_id", mUserId);
	        // The fifth argument joins a fixed prefix and the user id, e.g. "record_v1_6_42" for
	        // user 42, so each user gets a distinct value.
	        mList = new MyList(this, parent, url, getParam, "record_v1_6_" + mUserId,
	        		mServiceConn, null); 	
		}
		catch (Exception e) {
		}
    }
}

/*
 * Shows one user's profile, chosen by the "user_id" intent extra. The activity binds to
 * ShuoService; on connection it registers for user-info callbacks, asks the service to fetch the
 * user's info and detail from the network, then builds the screen. updateUI fills title, avatar,
 * nickname, signature and score from Global's cached data, and UserDetailList renders the detail
 * rows. onDestroy removes the listener and unbinds.
 */
package com.zenletec.tuku;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.util.ArrayList;

public class UserActivity extends Activity 
{	
	Dialog dialog;
	String mUserId; 			//用户信息对应的user id
	UserDetailList mDetailList;
	
	ShuoServiceConnection mServiceConn;
	ShuoServiceConnection.OnConnectListener mConnectListener = new ShuoServiceConnection.OnConnectListener()
	{	
		@Override
		public void onConnect(ShuoService service) 
		{
			// The listener is added before the fetches are requested, and init creates
			// mDetailList, which onGetUserDetail writes into.
			service.addOnGetUserInfoListener(mOnGetUserInfoListener);
			service.getUserInfoFromNet(mUserId);
			service.getUserDetailFromNet(mUserId);
			init();
		}

		@Override
		public void onDisConnect(ShuoService service) {
			
		}
	};
	ShuoService.OnGetUserInfoListener mOnGetUserInfoListener = new ShuoService.OnGetUserInfoListener()
	{	
		@Override
		public void onGetUserInfo(Global.UserInfo userInfo)
		{
			// Info callbacks arrive for any user, so only those matching this screen's id refresh
			// it.
			if(userInfo.user_id.equals(mUserId) )
			{
				updateUI();
			}
		}

		@Override
		public void onGetUserDetailFail() 
		{
			// On failure the spinner is hidden and the loading text turns red with the failure
			// message.
			UserActivity.this.findViewById(R.id.progressBarLoading).setVisibility(View.GONE);
			TextView loadingText = (TextView) UserActivity.this.findViewById(R.id.textLoadingState);
			//从资源文件中取颜色要用这种方法
			ColorStateList csl = UserActivity.this.getResources().getColorStateList(R.color.red_text);
			loadingText.setTextColor(csl);
			loadingText.setText(UserActivity.this.getResources().getString(R.string.loading_user_info_fail));
		}

		@Override
		public void onGetUserDetail(String user_id,
				ArrayList<Pair<String, String>> userDetail) 
		{
			mDetailList.onUserDetailUpdated(userDetail);
			// With more than one row the list is given a fixed height so every row fits: 51 dp per
			// row plus 1 dp, scaled by density; 4 rows at density 2.0 gives 4*51*2 + 2 = 410 px,
			// after which the loading indicator is hidden. With zero or one row, height and
			// indicator stay as they were.
			if(userDetail.size() > 1)
			{
				ListView listView = (ListView)UserActivity.this.findViewById(R.id.listView);
				float scale = UserActivity.this.getResources().getDisplayMetrics().density;
				ViewGroup.LayoutParams lParams = listView.getLayoutParams();
				lParams.height = (int)(userDetail.size() * 51 * scale + 1 * scale);
				listView.setLayoutParams(lParams); 	
				
				UserActivity.this.findViewById(R.id.progressLoading).setVisibility(View.GONE);
			}
		}	
	};
	
	@Override
    protected void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        //统计推送
        PushAgent.getInstance(this).onAppStart();
        
        setContentView(R.layout.activity_user);
        mUserId = this.getIntent().getStringExtra("user_id");
        
        mServiceConn = new ShuoServiceConnection(mConnectListener);
		// Setting the package restricts the action intent to this app's own service.
		Intent intent = new Intent("com.zenletec.tuku.MSG_ACTION").setPackage(getPackageName());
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

	private static int RESULT_LOAD_IMAGE = 1;  

    private void init()
    {
    	ImageButton button = (ImageButton) this.findViewById(R.id.buttonHeadImg);
    	
    	Button buttonReturn = (Button) this.findViewById(R.id.buttonReturn);
    	buttonReturn.setOnClickListener(new View.OnClickListener() 
    	{
    		@Override
    		public void onClick(View v) 
    		{  
    			UserActivity.this.finish();
    		}
    	});
    	
    	ListView listView = (ListView) findViewById(R.id.listView);
    	
    	mDetailList = new UserDetailList(this, listView, mUserId);
    	
    	listView.setFocusable(false);
    	
    	// Shows whatever is already cached; onGetUserInfo calls updateUI again when fresh data
    	// arrives.
    	updateUI();
    }

    @Override
	protected void onDestroy() 
	{
    	// The service is null if the connection never completed; the listener is removed only
    	// then, but unbinding happens either way.
    	if(mServiceConn.getService() != null)
    		mServiceConn.getService().removeOnGetUserInfoListener(mOnGetUserInfoListener);
		this.unbindService(mServiceConn);
		super.onDestroy();
	}

	/**
	 * Each text field is touched only when cached info exists; the avatar falls back to
	 * default_head when no bitmap is cached.
	 */
	void updateUI()
    {
    	Global.UserInfo userInfo = Global.getUserInfo(mUserId);
    	TextView textTitle = (TextView) this.findViewById(R.id.textTitle);
    	if(userInfo != null)
    		textTitle.setText(userInfo.nickname + "的信息");
    	
    	ImageButton headButton = (ImageButton) this.findViewById(R.id.buttonHeadImg);
    	Bitmap bitmap = Global.getHead(mUserId);
    	if(bitmap != null)
    	{
    		headButton.setBackgroundDrawable(new BitmapDrawable(bitmap));
    	}
    	else
    	{
    		headButton.setBackgroundResource(R.drawable.default_head);
    	}
    	
    	if(userInfo != null)
        {
        	TextView nickView = (TextView)this.findViewById(R.id.textNickname);
        	nickView.setText(userInfo.nickname);
        }
        if(userInfo != null)
        {
        	TextView sigView = (TextView)this.findViewById(R.id.textSignature);
        	// An empty signature shows a placeholder saying the user left nothing; an empty score
        	// leaves the score view as it was.
        	if(userInfo.signiture.length() > 0)
        		sigView.setText(userInfo.signiture);
        	else
        		sigView.setText("这家伙很懒，什么也没留下");
        }
        if(userInfo != null && userInfo.score.length() > 0)
        {
        	TextView scoreView = (TextView)this.findViewById(R.id.textScore);
        	scoreView.setText(getResources().getString(R.string.score) + userInfo.score);
        }
    }
}

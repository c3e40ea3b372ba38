/*
 * Shows the settings screen, which only comes to life once the activity has bound to ShuoService
 * through ShuoServiceConnection. On connect it registers the login and user-info listeners, wires
 * every widget in init() and, when a user id is set, asks the service to fetch that user's info.
 * Login changes, and fetched info for the current user, redraw the nickname and head image through
 * updateLoginButton. Feedback text goes out through NetTask, and FeedbackResultListener sets the
 * send button again from the reply. onDestroy removes both listeners before unbinding.
 */
package com.zenletec.tuku;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.util.ArrayList;
import java.util.HashMap;

//设置界面
public class SettingActivity extends Activity {

	/**
	 * Created in onCreate and kept until onDestroy, which reads its service to remove the
	 * listeners and then unbinds it.
	 */
	ShuoServiceConnection mServiceConn;
	
	//登录／注销状态改变
    ShuoService.OnLoginListener mLoginListener = new ShuoService.OnLoginListener(){
		@Override
		public void onLoginChanged(boolean logined) {
			updateLoginButton();
		}
	};
	
	//从网络得到用户信息
    ShuoService.OnGetUserInfoListener mOnGetUserInfoListener = new ShuoService.OnGetUserInfoListener(){
		@Override
		public void onGetUserInfo(Global.UserInfo userInfo) {
			// Info fetched for any other user is ignored, so only the signed-in user's nickname
			// and head image get redrawn.
			if (userInfo.user_id.equals(Global.getCurrentUserId()))
				updateLoginButton();
		}

		@Override
		public void onGetUserDetail(String user_id,
				ArrayList<Pair<String, String>> userDetail) {
		}
		
		@Override
		public void onGetUserDetailFail(){
			
		}
	};
	
	//ShuoService连接或断开连接时的回调
	ShuoServiceConnection.OnConnectListener mConnectListener = new ShuoServiceConnection.OnConnectListener(){

		@Override
		public void onConnect(ShuoService service) {
			// Both listeners are added here, once the service exists, and onDestroy removes the
			// same two objects.
			service.addOnLoginListener(mLoginListener);
			service.addOnGetUserInfoListener(mOnGetUserInfoListener);
			
			// init runs on connect rather than in onCreate, so the widgets have no listeners or
			// restored values until the service is bound.
			init();
			
			//已登录时从网络获取用户信息
			if (Global.getCurrentUserId().length() > 0)
				service.getUserInfoFromNet(Global.getCurrentUserId());
		}

		@Override
		public void onDisConnect(ShuoService service) {

		}
	}; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		PushAgent.getInstance(this).onAppStart();
		setContentView(R.layout.activity_setting);
			
		mServiceConn = new ShuoServiceConnection(mConnectListener);
		// setPackage limits the action to this app's own package, so the bind cannot reach a
		// service in another app.
		Intent intent = new Intent("com.zenletec.tuku.MSG_ACTION").setPackage(getPackageName());
		// BIND_AUTO_CREATE starts the service if it is not running; onConnect is called later
		// through mConnectListener, not during this call.
		bindService(intent, mServiceConn, Service.BIND_AUTO_CREATE);
	}
	

	@Override
	protected void onResume(){
		super.onResume();
		// Paired with MobclickAgent.onPause in onPause so the analytics session covers the time
		// the screen is visible.
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause(){
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	/**
	 * Restores the wifi-only preference and attaches the handlers for publishing, feedback,
	 * database deletion, login or account, returning and picking a picture.
	 */
	private void init(){
		//由SHARE_PREFERENCES决定仅wifi下加载图片，默认是false
		boolean down_only_wifi = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("down_pic_only_wifi", false);
		
		//选择仅wifi下加载图片
        CheckBox cbBox = (CheckBox)this.findViewById(R.id.checkBoxWifiDown);
        // The saved value is applied before the listener is attached, so restoring it neither
        // shows the toast nor writes the preference again.
        cbBox.setChecked(down_only_wifi);
  		cbBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton v, boolean isChecked){
            	// The warning appears only when wifi-only loading is switched off, not when it is
            	// switched on.
            	if (!isChecked)
            		Util.toastMessage(SettingActivity.this, "某些图片可能需要重启程序才能加载");
    			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    			// commit writes the preference synchronously, so the new value is stored before
    			// the handler returns.
    			prefs.edit().putBoolean("down_pic_only_wifi",isChecked).commit();
    	    }
        });
        
        //发说说
        ImageButton publishButton = (ImageButton) findViewById(R.id.buttonPublish);
        publishButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SettingActivity.this, PublishActivity.class);
				startActivity(intent);		
			}
		});
        
        // Fills the name and head image from cached user info before the network fetch in
        // onConnect can finish.
        updateLoginButton();
        
        //删除数据库
        Button buttonDeleteAllDb = (Button) findViewById(R.id.buttonDeleteAllDb);
        buttonDeleteAllDb.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				 Global.deleteDatabase(getApplicationContext());
			}
		});
        
        //返回
        Button buttonReturn = (Button) findViewById(R.id.buttonReturn);
        buttonReturn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
        
        //意见反馈
        Button feedButton = (Button) findViewById(R.id.buttonSend);
        // Starts disabled because the box is empty; the text watcher below and the result listener
        // are what enable it.
        feedButton.setEnabled(false);
        feedButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {	
				//网络检测
				if (!Global.checkWeb(getApplicationContext())){
					Util.toastMessage(SettingActivity.this, "当前网络不可用", null);
					return;
				}

				EditText content = (EditText)findViewById(R.id.editTextFeedback);
				String text = content.getText().toString();
				
				// The button is disabled before sending to block duplicate submissions; the result
				// listener enables it again while the box holds text, and an accepted send clears
				// the text, which disables it through the watcher.
				v.setEnabled(false);
				HashMap<String, String> postParam = new HashMap<String, String>();
		    	postParam.put("content", text);
		    	// FeedbackResultListener receives the server reply and decides whether the text is
		    	// cleared or a message is shown.
		    	new NetTask(new FeedbackResultListener(), "http://imagebank.example/android_add_feedback.php", true, null, postParam).run();
			}
		});
        EditText content = (EditText)findViewById(R.id.editTextFeedback);  
        content.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s,
					int start,
					int before,
					int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s,
					int start,
					int count,
					int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				Button feedButton = (Button) findViewById(R.id.buttonSend);
				String text = s.toString();
				// Any non-empty text enables sending, so a box holding only spaces still counts as
				// content.
				if (text.length() > 0)
					feedButton.setEnabled(true);
				else
					feedButton.setEnabled(false);
			}		
		});
        
        //登录／注销
        View toggleLog = (View) this.findViewById(R.id.layoutLoginOrLogout);
        toggleLog.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// A signed-in user opens AccountActivity; otherwise LoginActivity is started to
				// sign in.
				if (Global.hasLogin())
					showAccount();
				else
					login();
			}
		});
        
        Button testUpload = (Button) this.findViewById(R.id.buttonTestUpload);
        testUpload.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent i = new Intent(
						Intent.ACTION_PICK,
						android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				// Request code 1 is the value onActivityResult checks to handle the picked
				// picture.
				startActivityForResult(i, 1);
			}
        	
        });
	}
	
    /**
     * Redraws the nickname and head image from Global's cached info for the current user. When
     * info is missing, the name is cleared and the head image is left unchanged. When head_img is
     * non-empty but decodes to null or a zero-size bitmap, the previous background also stays.
     */
    private void updateLoginButton(){
        TextView userName = (TextView)SettingActivity.this.findViewById(R.id.textNickName);
        ImageView headView = (ImageView)findViewById(R.id.imageHead);
        if (Global.hasLogin()){
        	//更新用户信息
        	Global.UserInfo userInfo = Global.getUserInfo(Global.getCurrentUserId());
        	if (userInfo == null)
        		userName.setText("");
        	else{
        		userName.setText(userInfo.nickname);
        		//头像
        		if (userInfo.head_img.length() > 0){
        			Bitmap head_img = Util.stringToBitmap(userInfo.head_img);
	        		if (head_img != null && head_img.getWidth() > 0 && head_img.getHeight() > 0){
	        			BitmapDrawable bd = new BitmapDrawable(head_img);
	        			headView.setBackgroundDrawable(bd);
	        		}
        		}
        		else
        			headView.setBackgroundResource(R.drawable.default_head);  
        	}
        }
        else{
        	userName.setText("未登录，点击进行登录");
        	headView.setBackgroundResource(R.drawable.default_head);  
        }
    }
    
    //Activity销毁时
    @Override
	protected void onDestroy(){
    	// Finishing before onConnect leaves getService() null, and no listener was added then.
    	if (mServiceConn.getService() != null){
    		mServiceConn.getService().removeOnLoginListener(mLoginListener);
    		mServiceConn.getService().removeOnGetUserInfoListener(mOnGetUserInfoListener);
    	}
		// Unbinding comes after removing the listeners, while the service reference from the
		// connection can still be read.
		unbindService(mServiceConn);
		super.onDestroy();
	}
    
    //登录
    private void login(){
    	 Intent intent = new Intent(SettingActivity.this, LoginActivity.class);
	 	 startActivity(intent);
    }
    
    //展示账户信息，独立于LoginActivity
    private void showAccount(){
    	 Intent intent = new Intent(SettingActivity.this, AccountActivity.class);
	 	 startActivity(intent);
    }
    
    //选图
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
    	super.onActivityResult(requestCode, resultCode, data);
    	// Only the gallery pick started with request code 1 is handled; a cancelled pick or a
    	// result without data is skipped.
    	if (requestCode == 1) {
    		if (resultCode == RESULT_OK && null != data) {
    			Uri selectedImage = data.getData();
    			String[] filePathColumn = { MediaStore.Images.Media.DATA };
    			Cursor cursor = getContentResolver().query(selectedImage,
    					filePathColumn, null, null, null);
    			// a picture with no row, or no local file to decode, is not taken
    			if(!cursor.moveToFirst()) {
    				cursor.close();
    				return;
    			}
    			int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
    			String picturePath = cursor.getString(columnIndex);
    			cursor.close();
    			// decodeFile returns null when the path cannot be read or decoded, and the pick is
    			// dropped.
    			Bitmap bitmap = BitmapFactory.decodeFile(picturePath);
    			if(bitmap == null)
    				return;
        
    			//先裁减剪切出头像
    			Bitmap headBitmap = Util.makeUploadableHeadImage(bitmap, Global.getHeadMaskDrawable());
    			
    			HashMap<String, String> postParam = new HashMap<String, String>();
    			postParam.put("chat_id", "Chat123");
    			postParam.put("user_id", "User123");
    			ArrayList<Bitmap> bitmapList = new ArrayList<Bitmap>();
    			bitmapList.add(headBitmap);
    		}	
    	}
    }
    
    /**
     * Handles the feedback reply by parsing it with Global.analyzeReturnCode, then either clearing
     * the box on the success code or toasting any non-empty server message.
     */
    class FeedbackResultListener implements NetTask.onResultListener{
  	    public void onResult(String result){
  	    	Global.ServerMsg sm = Global.analyzeReturnCode(result);
  	    	// The button is enabled again before the code is checked, so a failed send can be
  	    	// retried while text remains; after a success, clearing the text disables it through
  	    	// the watcher.
  	    	findViewById(R.id.buttonSend).setEnabled(((EditText)findViewById(R.id.editTextFeedback)).length() > 0);
			if (sm.code.equals(Global.return_code_feedback_success))
				((EditText)findViewById(R.id.editTextFeedback)).setText("");
			else if (sm.msg.length() > 0)
				Util.toastMessage(SettingActivity.this, sm.msg);
    	}
    };
}

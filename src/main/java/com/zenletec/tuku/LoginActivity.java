/*
 * Signs a user in either with a typed user id and password or through QQ authorization, then
 * reports the login to ShuoService and finishes. onCreate binds the service and finds the QQ
 * platform, but the buttons are only wired in init once the service connects, because the success
 * path calls into the service. The QQ path runs in steps through mHandler: authorization data is
 * read, the server is asked whether the open id is registered, an unknown id is registered first
 * with a fixed password, and both cases end in the same login call used for typed credentials.
 */
package com.zenletec.tuku;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;

import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity implements PlatformActionListener {
	ShuoServiceConnection mServiceConn;
	String mTmpUserId;
	String mTmpPassword;
	Platform mPlatform;
	QQUserInfo mUserInformation = new QQUserInfo();
	boolean mNeedUploadHead = false;
	String mHeadImg = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PushAgent.getInstance(this).onAppStart();
		setContentView(R.layout.activity_login);
		mServiceConn = new ShuoServiceConnection(mConnectListener);
		// init runs from mConnectListener only after this bind connects.
		Intent intent = new Intent("com.zenletec.tuku.MSG_ACTION").setPackage(getPackageName());
		this.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE);
		ShareSDK.initSDK(this);
		// mPlatform stays null if no platform is named "QQ", and the QQ button then does nothing.
		for (Platform p : ShareSDK.getPlatformList()) {
			if (p.getName().equals("QQ")) {
				mPlatform = p;
				break;
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private void init() {
		Button buttonReturn = (Button) findViewById(R.id.buttonReturn);
		buttonReturn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		Button login_button = (Button) findViewById(R.id.buttonLogin);
		login_button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(LoginActivity.this, "tuku_login");
				EditText userNameEdit = (EditText) findViewById(R.id.editUserName);
				String name = userNameEdit.getText().toString();
				EditText userPasswordEdit = (EditText) findViewById(R.id.editPasword);
				String password = userPasswordEdit.getText().toString();

				// An empty name is checked before an empty password, and the network check comes
				// last, so only one toast is shown per tap.
				if (name.length() <= 0)
					Util.toastMessage(LoginActivity.this, "用户名不能为空");
				else if (password.length() <= 0)
					Util.toastMessage(LoginActivity.this, "密码不能为空");
				else if(Global.checkWeb(getApplicationContext())){
					login(name, password);
				}else{
					Util.toastMessage(LoginActivity.this, "当前网络不可用", null);
				}
			}

		});

		Button register_button = (Button) findViewById(R.id.buttonRegister);
		register_button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(LoginActivity.this, "register");
				Intent intent = new Intent(LoginActivity.this,
						RegisterActivity.class);
				startActivity(intent);
			}

		});
		
		ImageButton qqLoginButton = (ImageButton) findViewById(R.id.imageButtonQQLogin);
		qqLoginButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(LoginActivity.this, "qq_login");
				if(Global.checkWeb(getApplicationContext())){
					if(mPlatform != null){
						// The result of authorize comes back through this activity's onComplete,
						// onError or onCancel.
						mPlatform.SSOSetting(false);
						mPlatform.setPlatformActionListener(LoginActivity.this);
						mPlatform.authorize();
					}
				}else{
					Util.toastMessage(LoginActivity.this, "当前网络不可用", null);
				}
			}
		});

		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(this.getApplicationContext());

		String user_id = preferences.getString("user_id", "");
		String password = preferences.getString("password", "");

		// Saved credentials are filled into the fields only when both are non-empty and the stored
		// user's third_party is "shuoshuo".
		if (user_id.length() > 0 && password.length() > 0) {
			Global.UserInfo userInfo = Global.getUserInfo(user_id);
			if (userInfo != null
					&& userInfo.third_party.equals("shuoshuo")) {
				EditText userNameEdit = (EditText) findViewById(R.id.editUserName);
				userNameEdit.setText(user_id);

				EditText userPasswordEdit = (EditText) findViewById(R.id.editPasword);
				userPasswordEdit.setText(password);
			}
		}
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	private void login(String user_id, String password) {
		// The id and password are kept because the result listener needs them to save the login
		// after the request returns.
		mTmpUserId = user_id;
		mTmpPassword = password;

		HashMap<String, String> map = new HashMap<String, String>();
		map.put("userid", user_id);
		map.put("password", password);

		mTmpUserId = user_id;

		View view = findViewById(R.id.textViewLogining);
		view.setVisibility(View.VISIBLE);
		view = findViewById(R.id.progressBarLogining);
		view.setVisibility(View.VISIBLE);

		// The login button stays disabled until LoginResultListener runs, so no second request
		// starts from it while one is pending.
		findViewById(R.id.buttonLogin).setEnabled(false);

		new NetTask(new LoginResultListener(),
				"https://tuku-server.example/android_user_login.php",
				true, null, map).run();

	}

	class LoginResultListener implements NetTask.onResultListener {

		@Override
		public void onResult(String result) {
			// The progress views and the button are reset first, so the screen is usable again on
			// any reply, success or not.
			View view = findViewById(R.id.progressBarLogining);
			view.setVisibility(View.INVISIBLE);
			view = findViewById(R.id.textViewLogining);
			view.setVisibility(View.INVISIBLE);
			findViewById(R.id.buttonLogin).setEnabled(true);
			Global.ServerMsg sm = Global.analyzeReturnCode(result);
			// An already-logged-in reply is handled the same as a fresh success.
			if (sm.code.equals(Global.return_code_login_success) || sm.code.equals(Global.return_code_has_login)) {
				// 将账户和密码保存到本地
				Global.saveLoginInfo(getApplicationContext(), mTmpUserId,
						mTmpPassword);
				// 切换到本次登录的状态，从网络获取用户信息
				Global.setAutoLogin(getApplicationContext(), true);
				Global.setCurrentUserId(mTmpUserId);
				// These calls rely on the service bound in onCreate, which init waits for before
				// wiring the login button.
				mServiceConn.getService().setLoginChange(true);
				mServiceConn.getService().getUserInfoFromNet(mTmpUserId);
				
				// Set only after a QQ registration succeeds, so the avatar URL in mHeadImg is
				// uploaded just for newly registered accounts.
				if(mNeedUploadHead)
					mServiceConn.getService().uploadHeadImg(mTmpUserId,mHeadImg);
				
				Util.toastMessage(LoginActivity.this, "登录成功");

				// Callers that start this with "for_send" receive result code 1; otherwise the
				// activity just finishes with the default result.
				if (getIntent().getBooleanExtra("for_send", false)) {
					setResult(1, null);
					finish();
				} else
					finish();
			} else if (sm.msg.length() > 0) {
				Util.toastMessage(LoginActivity.this, sm.msg);
			}
		}

	}

	ShuoServiceConnection.OnConnectListener mConnectListener = new ShuoServiceConnection.OnConnectListener() {

		@Override
		public void onConnect(ShuoService service) {
			init();

		}

		@Override
		public void onDisConnect(ShuoService service) {
		}

	};

	private void updateLoginButton() {
	}

	@Override
	public void onCancel(Platform platform, int action) {
		// Platform callbacks only post a message: 5 carries the result map, 6 the error and 7 a
		// cancel.
		mHandler.sendEmptyMessage(7);
	}

	@Override
	public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
		Message msg = new Message();
		msg.what = 5;
		msg.obj = res;
		mHandler.sendMessage(msg);
	}

	@Override
	public void onError(Platform platform, int action, Throwable throwable) {
		Message msg = new Message();
		msg.what = 6;
		msg.obj = throwable;
		mHandler.sendMessage(msg);
	}

	/**
	 * Holds the QQ nickname, open id and token between handler steps; the open id serves as both
	 * the registered user id and the login name.
	 */
	private class QQUserInfo {
		String nickname;
		String openid;
		String access_token;
	}
	

	/**
	 * A Handler built without a Looper argument binds to the thread that constructs the activity,
	 * so every branch below, including toasts and further network requests, runs there whatever
	 * thread posted the message.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			// Branch 0 expects a JSONObject in obj; the avatar is read from "figureurl_qq_2" only
			// when "figureurl" is present, and a failed read leaves mHeadImg unchanged.
			if (msg.what == 0) {
				JSONObject userInfo = (JSONObject) msg.obj;
				if (userInfo.has("nickname")) {
					try {
						mUserInformation.nickname = userInfo.getString("nickname");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				if(userInfo.has("figureurl")){
					try {
						mHeadImg = userInfo.getString("figureurl_qq_2");
					} catch (JSONException e) {
					}
				}
				loginWithOpenId();
			}
			else if (msg.what == 1) {
			}
			else if(msg.what == 2){
				// Registers the QQ open id as a new user with the fixed password "shuoshuo" and
				// third_party "qq"; on success it flags the avatar upload and posts 3 to log in.
				HashMap<String, String> postParam = new HashMap<String, String>();
				postParam.put("userid", mUserInformation.openid);
				postParam.put("password", "shuoshuo");
				postParam.put("nickname", mUserInformation.nickname);
				postParam.put("email", "qq@qq.com");
				postParam.put("third_party", "qq");
				new NetTask(new NetTask.onResultListener() {
					
					@Override
					public void onResult(String result) {
						Global.ServerMsg sm = Global.analyzeReturnCode(result);
						if(sm.code.equals(Global.return_code_register_success)){
							mNeedUploadHead = true;
							mHandler.sendEmptyMessage(3);
						}
						else{
							if(sm.msg.length() > 0)
								Util.toastMessage(LoginActivity.this, sm.msg);
						}
					}
				}, "http://tuku-server.example/2_0/android_register.php", true, null, postParam).run();
			}
			else if(msg.what == 3){
				// Logs in with the open id and the same fixed password used at registration, going
				// through the normal LoginResultListener path.
				login(mUserInformation.openid,"shuoshuo");
			}
			else if(msg.what == 4){
				
			}
			else if(msg.what == 5){
				// Fills mUserInformation and mHeadImg from the platform's stored account data
				// before checking registration; the result map in obj is not read here.
				mUserInformation.nickname = mPlatform.getDb().get("nickname");
				mUserInformation.openid = mPlatform.getDb().getUserId();
				mUserInformation.access_token = mPlatform.getDb().getToken();
				mHeadImg = mPlatform.getDb().getUserIcon();
				
				loginWithOpenId();
				Util.toastMessage(LoginActivity.this, "请稍等...");
			}
			else if(msg.what == 6){
				Util.toastMessage(LoginActivity.this, "登录失败: " + ((Throwable) msg.obj).getLocalizedMessage());
			}
			else if(msg.what == 7){
				Util.toastMessage(LoginActivity.this, "取消登录");
			}
		}
	};

	@Override
	protected void onDestroy() {
		// Pairs with bindService in onCreate.
		unbindService(mServiceConn);
		super.onDestroy();
	}

	void loginWithOpenId() {

		HashMap<String, String> postParam = new HashMap<String, String>();
		// The reply decides the next step: a registered id posts 3 to log in, an unregistered one
		// posts 2 to register first, and any other code only shows the server message when there
		// is one.
		postParam.put("user_id", mUserInformation.openid);
		new NetTask(
				new NetTask.onResultListener() {

					@Override
					public void onResult(String result) {
						Global.ServerMsg sm = Global.analyzeReturnCode(result);
						if (sm.code.equals(Global.return_code_has_register)) {
							mHandler.sendEmptyMessage(3);
						} else if (sm.code.equals(Global.return_code_unregister)) {
							mHandler.sendEmptyMessage(2);
						} else if (sm.msg.length() > 0) {
							Util.toastMessage(LoginActivity.this, sm.msg);
						}
					}

				},
				"http://tuku-server.example/android_check_register.php",
				true, null, postParam).run();

	}

}

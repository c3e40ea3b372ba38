/*
 * Registration form that checks connectivity, validates four fields in order and posts them
 * through NetTask. RegisterResultListener shows the server's message. On the success code it
 * closes the screen; otherwise it re-enables the register button for another try.
 */
package com.zenletec.tuku;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.util.HashMap;

public class RegisterActivity extends Activity {
	/**
	 * Closes the activity when it receives a message whose what is 0; any other value is ignored.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {  
            switch (msg.what) {    
               case 0:
                   RegisterActivity.this.finish();
                    break;    
            }  
        } 
		 
	 };

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PushAgent.getInstance(this).onAppStart();
		setContentView(R.layout.activity_register);

		Button buttonReturn = (Button)findViewById(R.id.buttonReturn);
		buttonReturn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RegisterActivity.this.finish();
			}});
		
		Button reg_button = (Button)findViewById(R.id.buttonRegister);
		reg_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Connectivity is checked first, so no field is validated while offline.
				if(Global.checkWeb(getApplicationContext())==false)
				{
					Util.toastMessage(RegisterActivity.this, "当前网络不可用", null);
					return;
				}
				EditText userNameEdit=(EditText)findViewById(R.id.editRegName);
				String name=userNameEdit.getText().toString();
				EditText userPassEdit=(EditText)findViewById(R.id.editRegPwd);
				String pwd=userPassEdit.getText().toString();
				EditText userNickEdit=(EditText)findViewById(R.id.editRegNick);
				String nick=userNickEdit.getText().toString();
				EditText userEmailEdit=(EditText)findViewById(R.id.editRegEmail);
				String email=userEmailEdit.getText().toString();
				
				// Only the first failing rule shows its message. The name must be 6 to 20
				// characters inclusive, so "abcde" (5) fails. Password and email must be
				// non-empty. The nickname needs at least 2 characters, since a length of 0 or 1
				// fails.
				if(name.length()<6||name.length()>20)
					Util.toastMessage(RegisterActivity.this, "用户名应该为6-20个字符");
				else if(pwd.length()<=0)
					Util.toastMessage(RegisterActivity.this, "密码不能为空");
				else if(nick.length()<=1)
					Util.toastMessage(RegisterActivity.this, "昵称必须大于二个字符");
				else if(email.length()<=0)
					Util.toastMessage(RegisterActivity.this, "email不能为空");
				else
				{
					// Disabling the button blocks duplicate submissions. It stays disabled until
					// onResult re-enables it on failure, or the screen finishes on success.
					v.setEnabled(false);
					register(name,pwd,nick,email);
				}
			}});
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
	
	private void register(String name, String pwd, String nick,
			String email) {
		// These four keys are the parameter names NetTask receives for the post.
		HashMap<String, String> postParam = new HashMap<String, String>();
		postParam.put("userid", name);
		postParam.put("password", pwd);
		postParam.put("nickname", nick);
		postParam.put("email", email);
		NetTask task = new NetTask(new RegisterResultListener(),
				"https://register-host.example/2_0/android_register.php", true, null, postParam);
		task.run();
	}
	
	class RegisterResultListener implements NetTask.onResultListener
	{
		@Override
		public void onResult(String result) {		
			Global.ServerMsg sm=Global.analyzeReturnCode(result);
			// Success is decided only by comparing the parsed code with
			// Global.return_code_register_success. The server's message is shown in both branches.
			if(sm.code.equals(Global.return_code_register_success))
			{
				Util.toastMessage(RegisterActivity.this, sm.msg);
				RegisterActivity.this.finish();
			}
			else
			{
				Util.toastMessage(RegisterActivity.this, sm.msg);
				// The button is looked up again because the view passed to the click handler is
				// not kept anywhere this listener can reach.
				Button reg_button = (Button)findViewById(R.id.buttonRegister);
				reg_button.setEnabled(true);
			}
		}
	};
}

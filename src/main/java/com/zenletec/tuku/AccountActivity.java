/*
 * Shows the logged-in user's own profile page and lets the user edit it. onCreate binds the
 * service, and everything else waits for onConnect. onConnect registers the two listeners,
 * requests the user info and the user detail, and wires the buttons in init. Info results redraw
 * the head image, nickname, signature and score through updateUI. Detail results fill and resize
 * the detail list. Head, nickname and signature edits go to the service, and its result callbacks
 * only show a toast. onDestroy removes the listeners and unbinds.
 */
package com.zenletec.tuku;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.util.ArrayList;

//当前登录用户自己的信息页
public class AccountActivity extends Activity 
{	
	/**
	 * Holds the latest nickname or signature dialog so its OK handler can dismiss it. Each
	 * showSetDialog call replaces it.
	 */
	Dialog dialog;
	String mUserId; 			//当前登录用户的user id
	/**
	 * Assigned only in init, which onConnect calls after the two requests are sent.
	 * onGetUserDetail uses it, so it must be set before any detail result is delivered.
	 */
	UserDetailList mDetailList;
	
	/**
	 * Handed to bindService in onCreate. Its getService() is what the click handlers,
	 * onActivityResult and onDestroy call into.
	 */
	ShuoServiceConnection mServiceConn;
	ShuoServiceConnection.OnConnectListener mConnectListener = new ShuoServiceConnection.OnConnectListener()
	{	
		@Override
		public void onConnect(ShuoService service) 
		{
			// Listeners are registered before the requests go out, so their answers reach this
			// page.
			service.addOnGetUserInfoListener(mOnGetUserInfoListener);
			service.addOnUploadHeadListener(mOnSetUserInfoListener);
			service.getUserInfoFromNet(mUserId);
			service.getUserDetailFromNet(mUserId);
			// Buttons are wired only here, after the service is connected, because several
			// handlers call mServiceConn.getService().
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
			// Info arrives for any user the service fetches, so only the page's own user triggers
			// a redraw.
			if(userInfo.user_id.equals(mUserId) )
			{
				updateUI();
			}
		}

		@Override
		public void onGetUserDetailFail() 
		{
			// On failure the spinner is hidden and the loading label turns red with the failure
			// text.
			AccountActivity.this.findViewById(R.id.progressBarLoading).setVisibility(View.GONE);
			TextView loadingText = (TextView) AccountActivity.this.findViewById(R.id.textLoadingState);
			ColorStateList csl = AccountActivity.this.getResources().getColorStateList(R.color.red_text);
			loadingText.setTextColor(csl);
			loadingText.setText(AccountActivity.this.getResources().getString(R.string.loading_user_info_fail));
		}

		@Override
		public void onGetUserDetail(String user_id,
				ArrayList<Pair<String, String>> userDetail) 
		{
			mDetailList.onUserDetailUpdated(userDetail);
			// The list is resized and the loading view hidden only when more than one row arrives.
			// With zero or one row both stay as they were.
			if(userDetail.size() > 1)
			{
				ListView listView = (ListView)AccountActivity.this.findViewById(R.id.listView);
				float scale = AccountActivity.this.getResources().getDisplayMetrics().density;
				ViewGroup.LayoutParams lParams = listView.getLayoutParams();
				// Each row is taken as 51 dp, plus 1 dp extra, converted to pixels. For example, 5
				// rows at density 2 give 5*51*2 + 1*2 = 512 px.
				lParams.height = (int)(userDetail.size() * 51 * scale + 1 * scale);
				listView.setLayoutParams(lParams); 	
				
				AccountActivity.this.findViewById(R.id.progressLoading).setVisibility(View.GONE);
			}
		}	
	};
	//上传头像、设置昵称、设置签名的结果，成功时服务会重新取用户信息，页面由onGetUserInfo更新
	ShuoService.OnSetUserInfoListener mOnSetUserInfoListener = new ShuoService.OnSetUserInfoListener()
	{
		@Override
		public void onUploadHeadResult(boolean bSuc)
		{
			showResult(bSuc, R.string.upload_head_success, R.string.upload_head_fail);
		}

		@Override
		public void onSetSignatureResult(boolean bSuc)
		{
			showResult(bSuc, R.string.set_signiture_success, R.string.set_signiture_fail);
		}

		@Override
		public void onSetNickResult(boolean bSuc)
		{
			showResult(bSuc, R.string.set_nick_success, R.string.set_nick_fail);
		}
	};
	
	@Override
    protected void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        //统计推送
        PushAgent.getInstance(this).onAppStart();
        
        setContentView(R.layout.activity_account);
        // Read before binding, because onConnect passes mUserId to both requests and to the
        // listeners' user check.
        mUserId = Global.getCurrentUserId();
        
        mServiceConn = new ShuoServiceConnection(mConnectListener);
		// Setting the package makes the action resolve only to a service inside this app.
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

	/**
	 * Request code for the gallery pick. onActivityResult matches on it.
	 */
	private static int RESULT_LOAD_IMAGE = 1;  

    private void init()
    {
    	//点头像或上传按钮从相册选图
    	View.OnClickListener pickHeadListener = new View.OnClickListener() 
    	{
    		@Override
    		public void onClick(View v) 
    		{
    			Intent i = new Intent(Intent.ACTION_PICK, 
    					android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
    			startActivityForResult(i, RESULT_LOAD_IMAGE);
    		}
    	};
    	ImageButton button = (ImageButton) this.findViewById(R.id.buttonHeadImg);
    	button.setOnClickListener(pickHeadListener);
    	Button buttonUploadHead = (Button) this.findViewById(R.id.buttonUploadHead);
    	buttonUploadHead.setOnClickListener(pickHeadListener);
    	
    	Button buttonReturn = (Button) this.findViewById(R.id.buttonReturn);
    	buttonReturn.setOnClickListener(new View.OnClickListener() 
    	{
    		@Override
    		public void onClick(View v) 
    		{  
    			AccountActivity.this.finish();
    		}
    	});
    	
    	this.findViewById(R.id.layoutNickname).setOnClickListener(new View.OnClickListener() 
    	{
    		@Override
    		public void onClick(View v) 
    		{
    			showSetDialog(R.layout.set_nick, true);
    		}
    	});
    	
    	this.findViewById(R.id.layoutSignature).setOnClickListener(new View.OnClickListener() 
    	{
    		@Override
    		public void onClick(View v) 
    		{
    			showSetDialog(R.layout.set_signiture, false);
    		}
    	});
    	
    	Button buttonLogout = (Button) this.findViewById(R.id.buttonLogout);
    	buttonLogout.setOnClickListener(new View.OnClickListener() 
    	{
    		@Override
    		public void onClick(View v) 
    		{
    			// Logout clears the current user id, tells the service, turns off auto login and
    			// closes the page, in that order.
    			Global.setCurrentUserId("");
    			mServiceConn.getService().logout();
    			Global.setAutoLogin(AccountActivity.this, false);
    			AccountActivity.this.finish();
    		}
    	});
    	
    	ListView listView = (ListView) findViewById(R.id.listView);
    	
    	// Built after the list view is found. onGetUserDetail later passes rows to it.
    	mDetailList = new UserDetailList(this, listView, mUserId);
    	
    	listView.setFocusable(false);
    	
    	// Fills the page from whatever is already cached, before the network results arrive.
    	updateUI();
    }
    
    //设置昵称或签名的对话框
    void showSetDialog(int layout, final boolean isNick)
    {
    	dialog = new Dialog(this, R.style.MyDialogTheme);
    	dialog.setContentView(layout);
    	final EditText editText = (EditText) dialog.findViewById(R.id.editText);
    	// Pre-fills the field with the cached nickname or signature. When there is no cached info,
    	// the field stays empty.
    	Global.UserInfo userInfo = Global.getUserInfo(mUserId);
    	if(userInfo != null)
    	{
    		editText.setText(isNick ? userInfo.nickname : userInfo.signiture);
    	}
    	Button buttonOk = (Button) dialog.findViewById(R.id.buttonOk);
    	buttonOk.setOnClickListener(new View.OnClickListener() 
    	{
    		@Override
    		public void onClick(View v) 
    		{
    			// The text is sent as typed, even when empty. The outcome returns through
    			// onSetNickResult or onSetSignatureResult as a toast.
    			String text = editText.getText().toString();
    			if(isNick)
    				mServiceConn.getService().setNickName(text);
    			else
    				mServiceConn.getService().setSigniture(text);
    			dialog.dismiss();
    		}
    	});
    	dialog.show();
    }
    
    void showResult(boolean bSuc, int sucId, int failId)
    {
    	Util.toastMessage(this, getResources().getString(bSuc ? sucId : failId));
    }

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only a successful gallery pick with returned data is handled. Other results fall through
		// to nothing.
		if(requestCode == RESULT_LOAD_IMAGE && resultCode == Activity.RESULT_OK
				&& null != data) 
		{
			Uri selectedImage = data.getData();
			// The DATA column gives the picture's local file path, which BitmapFactory needs
			// below.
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
			
			// decodeFile gives null when the path cannot be decoded, and then nothing is uploaded.
			Bitmap bitmap = BitmapFactory.decodeFile(picturePath);
			if(bitmap == null)
				return;
			// Cropped to the centre square, scaled to head size and masked before upload. The
			// outcome returns via onUploadHeadResult.
			bitmap = Util.makeUploadableHeadImage(bitmap, Global.getHeadMaskDrawable());
			mServiceConn.getService().uploadHeadImg(mUserId, bitmap);
		}
	}

    @Override
	protected void onDestroy() 
	{
    	// The service is null when it never connected, so listeners are removed only then.
    	// Unbinding happens either way.
    	if(mServiceConn.getService() != null) {
    		mServiceConn.getService().removeOnGetUserInfoListener(mOnGetUserInfoListener);
    		mServiceConn.getService().removeOnUploadHeadListener(mOnSetUserInfoListener);
    	}
		this.unbindService(mServiceConn);
		super.onDestroy();
	}

	void updateUI()
    {
    	Global.UserInfo userInfo = Global.getUserInfo(mUserId);
    	
    	ImageButton headButton = (ImageButton) this.findViewById(R.id.buttonHeadImg);
    	// Uses the cached head bitmap when there is one, otherwise the default head drawable.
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
        	
        	TextView sigView = (TextView)this.findViewById(R.id.textSignature);
        	// An empty signature is shown as a fixed placeholder line instead of a blank.
        	if(userInfo.signiture.length() > 0)
        		sigView.setText(userInfo.signiture);
        	else
        		sigView.setText("这家伙很懒，什么也没留下");
        }
        // The score label is set only for a non-empty score, so otherwise the view keeps its
        // layout text.
        if(userInfo != null && userInfo.score.length() > 0)
        {
        	TextView scoreView = (TextView)this.findViewById(R.id.textScore);
        	scoreView.setText(getResources().getString(R.string.score) + userInfo.score);
        }
    }
}

/*
 * Lets a user write a post made of text and up to nine inline pictures, choose a mood that colours
 * the editor, and send it to the server. The screen is wired up in init, which runs only after the
 * bound ShuoService connects. Pressing publish checks the network and the login first. If the user
 * is not logged in, it logs in with saved credentials or opens LoginActivity. Text that contains
 * image tags uploads each referenced picture first, then swaps local paths for the returned server
 * addresses and posts the text with the chosen mood; text without tags is posted directly.
 */
package com.zenletec.tuku;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.json.JSONTokener;

public class PublishActivity extends Activity {
	/**
	 * The editor text holds both typed words and one <img path="..."/> tag for each attached
	 * picture.
	 */
	EditText mContextText;
	ColorGridAdapter mGridAdapter;
	/**
	 * Mood name that is sent as the "plate" parameter and that picks the editor colours; init
	 * starts it at Global.XQ_PINGJING.
	 */
	String mXinqing;
	/**
	 * Attached pictures, one map each. While editing, an entry has "path" and "bitmap".
	 * sendImageMessage rebuilds the list so each entry has "key" (a random UUID) and "path", which
	 * SendImgResultListener reads back.
	 */
	ArrayList<HashMap<String, Object>> mSendImageData;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PushAgent.getInstance(this).onAppStart();
		setContentView(R.layout.activity_publish);
		
		// init runs from mConnectListener once the service connects, so none of the views get
		// listeners before then.
		mServiceConn = new ShuoServiceConnection(mConnectListener);
		Intent service = new Intent("com.zenletec.tuku.MSG_ACTION").setPackage(getPackageName());
		bindService(service, mServiceConn,
				Context.BIND_AUTO_CREATE);
		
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
		mXinqing = Global.XQ_PINGJING;
		mContextText = (EditText) findViewById(R.id.editContent);
		
		Button buttonReturn = (Button) findViewById(R.id.buttonReturn);
		buttonReturn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		Button publish = (Button) findViewById(R.id.buttonPublish);
		// Stays disabled until updateButtonState finds text or a picture to send.
		publish.setEnabled(false);
		publish.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(!Global.checkWeb(getApplicationContext())) {
					Util.toastMessage(PublishActivity.this, "当前网络不可用");
					return;
				}
				// An empty current user id means nobody is logged in. With auto_login set and both
				// stored values non-empty, it logs in and LoginResultListener publishes; otherwise
				// LoginActivity opens and onActivityResult resumes.
				if(Global.getCurrentUserId().length() == 0) {
					// 登录相关
					SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					String user_id = sp.getString("user_id", "");
					String password = sp.getString("password", "");
					boolean auto_login = sp.getBoolean("auto_login", false);
					if(auto_login && user_id.length() > 0 && password.length() > 0)
						login(user_id, password);
					else
						startLoginActivity();
				}
				else
					publish();
			}
		});
		
		EditText text = (EditText) findViewById(R.id.editContent);
		text.addTextChangedListener(new TextWatcher() {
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
				updateButtonState();
			}
		});
		
		GridView gallery = (GridView) findViewById(R.id.gridColor);
		mGridAdapter = new ColorGridAdapter(this);
		gallery.setAdapter(mGridAdapter);
		gallery.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				HashMap<String, Object> map = mGridAdapter.getData().get(position);
				// The tapped cell's name becomes the mood sent with the post, and its ColorPair
				// recolours the background and the text.
				mXinqing = map.get("name").toString();
				Global.ColorPair cp = (Global.ColorPair) map.get("color");
				View layoutContent = PublishActivity.this.findViewById(R.id.layoutContent);
				layoutContent.setBackgroundResource(cp.bk_color);
				ColorStateList csl = getResources().getColorStateList(cp.text_color);
				if(csl!=null)
					mContextText.setTextColor(csl);
			}
		});
		
		mSendImageData = new ArrayList<HashMap<String, Object>>();
		Button buttonAttach = (Button) findViewById(R.id.buttonAttach);
		buttonAttach.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent i = new Intent(
						Intent.ACTION_PICK, 
						android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

				// Request code 2 marks the picture pick that onActivityResult handles.
				startActivityForResult(i, 2);
			}
		});
		// Applies the default mood's colours so the editor matches mXinqing before any cell is
		// tapped.
		Global.ColorPair cp = Global.getColor(mXinqing);
		View layoutContent = PublishActivity.this.findViewById(R.id.layoutContent);
		layoutContent.setBackgroundResource(cp.bk_color);
		ColorStateList csl = getResources().getColorStateList(cp.text_color);
		if(csl!=null)
			mContextText.setTextColor(csl);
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
	ShuoServiceConnection mServiceConn;
	
	@Override
	protected void onDestroy() {
		// Paired with the bindService call in onCreate.
		unbindService(mServiceConn);
		super.onDestroy();		
	}
	
	void updateButtonState() {
		Button publish = (Button) findViewById(R.id.buttonPublish);
		// Publish is enabled when there is at least one picture or any text. Attach stays enabled
		// only while fewer than nine pictures are held, so a tenth pick is blocked.
		if(mSendImageData.size() > 0 || mContextText.getEditableText().toString().length() > 0)
			publish.setEnabled(true);
		else
			publish.setEnabled(false);
		Button attach = (Button) findViewById(R.id.buttonAttach);
		attach.setEnabled(mSendImageData.size() < 9);
	}
	
	private void publish() {
		EditText contentEditText = (EditText) findViewById(R.id.editContent);
		String content = contentEditText.getText().toString();
		Button publish = (Button) findViewById(R.id.buttonPublish);
		// Both buttons stay off while the request is out; the result listeners call
		// updateButtonState to turn them back on.
		publish.setEnabled(false);
		Button attach = (Button) findViewById(R.id.buttonAttach);
		attach.setEnabled(false);
		
		// The lazy group captures each tag's path. For example, hi<img path="/a.jpg"/> yields
		// /a.jpg. One match is enough to take the upload route.
		Pattern p = Pattern.compile("<img path=\"(.+?)\"/>");
		Matcher m = p.matcher(content);
		if(m.find()) {
			sendImageMessage(content);
		}
		else {
			sendTextMessage(content);
		}
	}
	
	private void sendImageMessage(String content) {
		findViewById(R.id.layoutBarUpload).setVisibility(View.VISIBLE);
		Util.toastMessage(this, getResources().getString(R.string.sending_img));
		// Rebuilds the list from the tags still in the text, so a picture whose tag was deleted is
		// not uploaded. Each picture gets a UUID key under which the server reports its stored
		// address.
		mSendImageData.clear();
		ArrayList<HashMap<String, Object>> bitmapList = new ArrayList<HashMap<String, Object>>();
		Pattern p = Pattern.compile("<img path=\"(.+?)\"/>");
		Matcher m = p.matcher(content);
		while(m.find()) {
			String file = m.group(1);
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("key", UUID.randomUUID().toString());
			map.put("path", file);
			bitmapList.add(map);
			mSendImageData.add(map);
		}
		
		// Progress and status text go to UploadImageListener, and the outcome goes to
		// SendImgResultListener.
		NetTask net = new NetTask(new SendImgResultListener(), 
				                  new UploadImageListener(),
				                  "http://app.example/2_0/upload_image.php", null, null,
				                  bitmapList);
		net.run();
	}
	
	private void sendTextMessage(String content) {

		Util.toastMessage(this, getResources().getString(R.string.sending));
		HashMap<String, String> postParam = new HashMap<String, String>();
		postParam.put("content", content);
		// The post carries the current mood as its plate.
		postParam.put("plate", mXinqing);
		NetTask net = new NetTask(new PublishResultListener(), "http://app.example/2_0/android_add_content.php", true, null, postParam);
		net.run();
	}
	
	private void startLoginActivity() {
		Util.toastMessage(this, getResources().getString(R.string.please_login));
		Intent intent = new Intent(this, LoginActivity.class);
		// Uses request code 1; a result code of 1 makes onActivityResult publish again.
		intent.putExtra("for_send", true);
		startActivityForResult(intent, 1);
	}
	
	 class PublishResultListener implements NetTask.onResultListener {
		@Override
		public void onResult(String result) {
			// Turns the buttons back on whatever the reply, since publish disabled them.
			updateButtonState();
			Global.ServerMsg sm = Global.analyzeReturnCode(result);
			// A not-logged-in reply sends the user to LoginActivity; a successful login there
			// publishes again.
			if(sm.code.equals(Global.return_code_not_login)) {
				startLoginActivity();
			}
			else if(sm.code.equals(Global.return_code_publish_success)) {
				// On success the service is told a post was made, then the screen closes.
				mServiceConn.getService().published();
				Util.toastMessage(PublishActivity.this, sm.msg);
				finish();
			}
			else if(sm.msg.length() > 0) {
				Util.toastMessage(PublishActivity.this, sm.msg);
			}
		}	 
	}  
	 
	void login(String user_id, String password) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("userid", user_id);
		map.put("password", password);
		Button publish = (Button) findViewById(R.id.buttonPublish);
		publish.setEnabled(false);
		// Publish stays disabled during the login round trip; LoginResultListener re-enables it.
		new NetTask(new LoginResultListener(user_id, password), "https://app.example/android_user_login.php", true, null, map).run();	
	}
	class LoginResultListener implements NetTask.onResultListener {
		String user_id, password;
		LoginResultListener(String user_id, String password){
			this.user_id = user_id;
			this.password = password;
		}
		@Override
		public void onResult(String result) {
			Button publish = (Button) findViewById(R.id.buttonPublish);
			// Re-enables publish from the text length alone.
			publish.setEnabled(mContextText.getEditableText().toString().length() > 0);
			Global.ServerMsg sm = Global.analyzeReturnCode(result);
			// A fresh login and an existing one both count. The user id is stored, the service is
			// told the login changed, and publishing restarts from publish().
			if(sm.code.equals(Global.return_code_login_success) || sm.code.equals(Global.return_code_has_login)) {
				Global.setCurrentUserId(user_id);
				mServiceConn.getService().setLoginChange(true);
				publish();
			}
			else if(sm.msg.length() > 0)
				Util.toastMessage(PublishActivity.this, sm.msg);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if(requestCode == 1 && resultCode == 1) { //登录完成成功，继续发言
			publish();
		}
		// Picture pick: the image's file path is read from the media store. Its bitmap is shown
		// inline as a tag and kept in mSendImageData.
		if(requestCode == 2 && resultCode == Activity.RESULT_OK
				&& null != data) {
			Uri selectedImage = data.getData();
			String[] filePathColumn = { MediaStore.Images.Media.DATA };

			Cursor cursor = getContentResolver().query(selectedImage,
					filePathColumn, null, null, null);
			// a picture with no row, or no local file to decode, is not attached
			if(!cursor.moveToFirst()) {
				cursor.close();
				return;
			}

			int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
			String picturePath = cursor.getString(columnIndex);
			cursor.close();
			
			Bitmap bitmap = BitmapFactory.decodeFile(picturePath);
			// A file that cannot be decoded is ignored and nothing is attached.
			if(bitmap == null)
				return;
			bitmap = Util.makeUploadableImage(bitmap, false);
			bitmap = Util.makeSquareImage(bitmap);
			BitmapDrawable bd = new BitmapDrawable(bitmap);

			// Bounds equal to the bitmap size make the ImageSpan draw the picture at its processed
			// size.
			bd.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
			
			insertBitmapIntoEdit(bd, picturePath);
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("path", picturePath);
			map.put("bitmap", bitmap);
			mSendImageData.add(map);
			
			GridView gv = (GridView) findViewById(R.id.gridViewAttach);
			gv.setAdapter(new SendImageGridAdapter(this, mSendImageData));
			ViewGroup.LayoutParams lParams = gv.getLayoutParams();
			Global.DisplayParam dp = Global.getDisplayParam();
			// The grid fits three pictures per row, so rows = (count + 2) / 3, rounded up. Each
			// row is a quarter of the screen width plus 5 dp. For example, with width 720 and
			// density 2 a row is 190 px, and four pictures give 2 rows for a height of 380.
			lParams.height = (int)(dp.width/4 + 5*dp.density) * ((mSendImageData.size() + 2)/3);
			gv.setLayoutParams(lParams);
			
			updateButtonState();
		}
	}
	
	SpannableString getBitmapMime(BitmapDrawable bitmap, String path) {
		String spec_path = "<img path=\"" + path + "\"/>";
		SpannableString ss = new SpannableString(spec_path);
		ImageSpan span = new ImageSpan(bitmap);
		// The tag is the path plus 14 characters, so the span covers the whole tag and the picture
		// is drawn in its place. For /a.jpg the span runs from 0 to 20.
		ss.setSpan(span, 0, path.length() + 14, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return ss;
	}

	void insertBitmapIntoEdit(BitmapDrawable bitmap, String path) {
		Editable et = mContextText.getText();
		// Inserts the tag at the cursor, then moves the cursor past it. For example, start 3 with
		// a 20-character tag leaves the cursor at 23.
		int start = mContextText.getSelectionStart();
		SpannableString ss = getBitmapMime(bitmap, path);
		et.insert(start, ss);
		mContextText.setText(et);
		mContextText.setSelection(start + ss.length());
	}
	
	class SendImgResultListener implements NetTask.onResultListener {
		 @Override
		 public void onResult(String result) {
			 // Hides the upload bar on every reply.
			 findViewById(R.id.layoutBarUpload).setVisibility(View.GONE);
			 Global.ServerMsg sm = Global.analyzeReturnCode(result);
			 if(sm.code.equals(Global.return_code_not_login)) { //尚未登录
				 startLoginActivity();
				 updateButtonState();
			 }
			 else if(sm.code.equals(Global.return_code_upload_image_success)) { //图片上传合格,然后把文件地址填充到文本，然后发送文本message
				// Re-reads the editor text when the reply arrives. Each local path in it is
				// replaced by the server address listed under that picture's key in file_list, so
				// the tags point at the uploaded files.
				String content = mContextText.getEditableText().toString();
				try {
					JSONTokener jsonParsor = new JSONTokener(result);
					JSONObject object = (JSONObject) jsonParsor.nextValue();
					JSONObject fileObject = object.getJSONObject("file_list");
					Log.e("sendimg", result);
					for(int i=0; i<mSendImageData.size(); i++) {
						HashMap<String, Object> map = mSendImageData.get(i);
						String key = map.get("key").toString();
						String local_path = map.get("path").toString();
						// If any key is missing from file_list, the whole send stops and the
						// buttons come back.
						if(!fileObject.has(key)) {
							Log.e("sendimg", key);
							Util.toastMessage(PublishActivity.this, "发送图片出现错误");
							updateButtonState();
							return;
						}
						String http_path = fileObject.getString(key);
						content = content.replace(local_path, http_path);
					}
				} catch (Exception e) {
					// A reply that is not a JSON object, or that has no file_list, ends the same
					// way.
					Util.toastMessage(PublishActivity.this, "发送图片出现错误");
					updateButtonState();
					return;
				}
	
				Util.toastMessage(PublishActivity.this, sm.msg);
				// The rewritten text is then posted like plain text.
				sendTextMessage(content);
			 }
			 else {
				 if(sm.msg.length() > 0)
					 Util.toastMessage(PublishActivity.this, sm.msg);
				 updateButtonState();
			 }
		 }	 
	}             
	class UploadImageListener implements NetTask.UploadBitmapListener {
		@Override
		public void onProgress(int process) {
			// Shows upload progress on the bar in the upload layout.
			ProgressBar bar = (ProgressBar) findViewById(R.id.progressBarUpload);
			bar.setProgress(process);
		}
		@Override
		public void onMessage(String msg) {
			TextView tv = (TextView) findViewById(R.id.textViewUploadMsg);
			tv.setText(msg);
		}
	}
}

/*
 * Parses an upgrade notice (a JSON object with "msg", "new_version" and "down_address") and runs
 * an in-app upgrade: a suggest or force dialog, then a background download of the APK to external
 * storage, then installation. The download thread reaches the UI thread through mHandler messages:
 * 1 installs, 2 dismisses the progress dialog, 3 advances the progress bar every 3 seconds while
 * it shows, and 4 toasts a failure. The file name built in the constructor is used by the
 * downloader, the install step and the delete receiver, so all three work on the same path. The
 * constructor must run before a dialog is shown.
 */
package com.zenletec.tuku;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;
import org.json.JSONTokener;

public class UpgradeVersion 
{	
	Activity mAcitivity;
	ProgressDialog mProgressBar;
	String mMsg = "";
	String mVersion = "";
	String mUrl = "";
	/**
	 * Starts as a prefix; the constructor appends the version and ".apk", so version "1.2" gives
	 * "tuku1.2.apk", and a failed parse leaves just "tuku".
	 */
	String mAppname = "tuku";
	int mProgressValue = 0;
	
	UpgradeVersion(Activity acitivity, String result)
	{
		mAcitivity = acitivity;
		
		// Parse errors are swallowed, keeping whatever fields were set before the throw; if
		// "down_address" is missing, mMsg and mVersion are set but mUrl stays empty and mAppname
		// is unchanged.
		try 
		{
			JSONTokener jsonTokener = new JSONTokener(result);  
	        JSONObject jObject = (JSONObject) jsonTokener.nextValue();
	        mMsg = jObject.getString("msg");
	        mVersion = jObject.getString("new_version");
	        mUrl = jObject.getString("down_address");
	        mAppname = mAppname + mVersion + ".apk";
		} 
		catch (Exception e) 
		{
		}
	}
	
	/**
	 * A Handler built with no looper uses the looper of the thread that constructs this object, so
	 * messages posted from the download thread are handled there.
	 */
	Handler mHandler = new Handler()
	{
		@Override 
		public void handleMessage(Message msg)
		{
			switch (msg.what) 
			{
			case 1:
				// Installs from the same external-storage path the download thread wrote to.
				Global.installApk(mAcitivity, new File(Environment.getExternalStorageDirectory(), mAppname).getAbsolutePath());
				break;
			case 2:
				if(mProgressBar != null)
				{
					mProgressBar.dismiss();
				}
				break;
			case 3:
				// The progress shown is simulated: each tick adds one and posts the next tick 3
				// seconds later, so after about 30 seconds the bar reads 10; the chain ends once
				// the dialog is no longer showing, since no further tick is posted.
				if(mProgressBar != null && mProgressBar.isShowing())
				{
					mProgressValue ++;
					mProgressBar.setProgress(mProgressValue);
					this.sendEmptyMessageDelayed(3, 3000);
				}
				break;
			case 4:
				{
					Util.toastMessage(mAcitivity, "下载升级包失败");
					break;
				}
			default:
				break;
			}
			
			super.handleMessage(msg);
		}
	};
	
	//建议用户升级
	public void showSuggestUpgradeDialog()
	{
		StringBuffer sb = new StringBuffer();  
		sb.append(mMsg);
		Dialog dialog = new AlertDialog.Builder(mAcitivity).setTitle("软件更新")  
			.setMessage(sb.toString())  
			//提供确定与取消按钮  
			.setPositiveButton("更新",   
				new DialogInterface.OnClickListener() {  
					public void onClick(DialogInterface dialog, int which) 
					{    
						showProgressBar();
					}  
				})  
			.setNegativeButton("暂不更新",   
				new DialogInterface.OnClickListener() {  
					public void onClick(DialogInterface dialog, int which) 
					{                                                 
					}  
				})  
			.create(); 
		dialog.show();
	}
	
	//强制用户升级
	public void showForceUpgradeDialog()
	{
		StringBuffer sb = new StringBuffer();  
		sb.append(mMsg);
		// With setCancelable(false) and a negative button that finishes the activity, the user
		// can't go on using this screen without starting the download.
		Dialog dialog = new AlertDialog.Builder(mAcitivity).setTitle("软件更新")  
			.setMessage(sb.toString())  
			//提供确定与取消按钮  
			.setPositiveButton("更新",   
				new DialogInterface.OnClickListener() {  
					public void onClick(DialogInterface dialog, int which) 
					{    
						showProgressBar();
					}  
				})  
			.setNegativeButton("暂不更新",   
				new DialogInterface.OnClickListener() {  
					public void onClick(DialogInterface dialog, int which) 
					{
						//不升级就不能使用
						mAcitivity.finish();
					}  
				})  
			.setCancelable(false)
			.create(); 
		dialog.show();
	}
	
	/**
	 * 显示下载进度
	 */
	protected void showProgressBar()
	{
		// A new dialog is created on every call, and progress restarts at zero.
		mProgressBar = new ProgressDialog(mAcitivity);;
		mProgressBar.setTitle("正在下载...");
		mProgressBar.setMessage("请稍候...");
		mProgressBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressBar.setCancelable(false);
		mProgressValue = 0;
		mProgressBar.setProgress(mProgressValue);
		// The first tick is posted one second ahead, while downAppFile shows the dialog in this
		// same call, so the isShowing check in case 3 passes and the tick chain starts.
		mHandler.sendEmptyMessageDelayed(3, 1000);

		downAppFile();
	}
	
	/**
	 * 下载文件
	 */
	private void downAppFile()
	{  
		mProgressBar.show();

		// Network and file I/O run on a separate thread; results return only through handler
		// messages.
		new Thread()
		{  
			public void run()
			{
				HttpClient client = new DefaultHttpClient();
				HttpGet get = new HttpGet(mUrl);
				HttpResponse response;
				InputStream is = null;
				FileOutputStream fileOutputStream = null;
		
				try
				{
					response = client.execute(get);
					HttpEntity entity = response.getEntity();
					entity.getContentLength();
					is = entity.getContent();
					if (is == null)
					{
						throw new RuntimeException("is stream is null");
					}

					// 将文件写到sd卡上
					File file = new File(Environment.getExternalStorageDirectory(), mAppname);
					Log.e("lcp", "upgrade apk is : " + file.getAbsolutePath());
					fileOutputStream = new FileOutputStream(file);
					byte[] buf = new byte[1024];
					int len = -1;
					// Copies in 1 KB chunks until read returns -1; a read of zero bytes writes
					// nothing and loops again.
					while ((len = is.read(buf)) >= 0)
					{
						fileOutputStream.write(buf, 0, len);
					}
		
					is.close();
					fileOutputStream.close();
					
					// Install is requested only after both streams are closed, so the installer
					// reads a finished file.
					haveDownLoad();	
				}
				catch (Exception e)
				{
					// On any error, both streams are closed quietly and message 4 shows the
					// failure toast; no install is requested.
					Log.e("lcp", String.valueOf(e.getMessage()));
					try { if (fileOutputStream != null) fileOutputStream.close(); } catch (Exception ce) {}
					try { if (is != null) is.close(); } catch (Exception ce) {}
					mHandler.sendEmptyMessage(4);
				}
				client.getConnectionManager().shutdown();
				
				// Sent on both the success and failure paths; on success it is queued after
				// message 1, so install starts before the dialog is dismissed.
				mHandler.sendEmptyMessage(2);
			}
		}.start();
	}  
	
	/**
	 * 设置已下载完毕
	 */
	public void haveDownLoad()
	{  
		mHandler.sendEmptyMessage(1);
	}
	
	/**
	 * 广播接收类，删除已下载的安装包
	 */
	public class ReplaceBroadcastReceiver extends BroadcastReceiver
	{  
		/**
		 * As a non-static inner class it needs an UpgradeVersion instance and deletes the file
		 * named by that instance's mAppname; the log line is written whether or not a file
		 * existed.
		 */
		protected static final String TAG = "ApkDelete";  
		
		@Override  
		public void onReceive(Context context, Intent intent)
		{
	        File downLoadApk = new File (Environment.getExternalStorageDirectory(), mAppname);  
	        //判断是否存在，存在即删除  
	        if (downLoadApk.exists()){  
	        	downLoadApk.delete();  
	        }  
	        Log.i(TAG,"downloadApkFile was deleted!");  
		}  
	}  
}

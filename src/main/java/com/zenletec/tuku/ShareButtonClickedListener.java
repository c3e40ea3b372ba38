package com.zenletec.tuku;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

import cn.sharesdk.onekeyshare.OnekeyShare;

import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Map;

class ShareButtonClickedListener implements View.OnClickListener{
		
		Map<String, Object> map;
		Context mcontext;
		ShareButtonClickedListener(Context context, Map<String, Object> map){
			mcontext = context;
			this.map = map;
		}
		
		@Override
		public void onClick(View v) {
			MobclickAgent.onEvent(mcontext, "share_button");
			
			// The map must contain a "content" entry; a missing key makes toString() throw.
			String content = map.get("content").toString();
			
			//分享
			OnekeyShare oks = new OnekeyShare();
			//关闭sso授权
			oks.disableSSOWhenAuthorize(); 
			// 分享时Notification的图标和文字
			oks.setNotification(R.drawable.app_icon, mcontext.getString(R.string.app_name)); 
			// title标题，印象笔记、邮箱、信息、微信、人人网和QQ空间使用
			oks.setTitle("分享自有声图库");
			// titleUrl是标题的网络链接，仅在人人网和QQ空间使用
			oks.setTitleUrl("http://imagebank.example");
			// text是分享文本，所有平台都需要这个字段
			oks.setText(content + "分享自\"有声图库\"：http://imagebank.example/");
			
			//imagePath是分享的图片路径的绝对路径
			oks.setImagePath(extractAppIconIfNeed());
		
			//微信分享时，点击内容后的跳转url，仅在微信（包括好友和朋友圈）使用
			oks.setUrl("http://imagebank.example");
							
			//启动编辑界面
			oks.show(mcontext);
		}
		
		//若有必要，抽取APP图标到程序目录，返回储存地址，失败时返回空串
		private String extractAppIconIfNeed(){	
			//各目录是否存在？
			// getTempDirectory creates each directory only one level at a time, so mkdir fails if the
			// package directory's parent is missing, and the later write then fails into the
			// empty-string path.
			File file = new File(Global.getTempDirectory(), "app_icon.png");
			// The icon is written only once; a failed write deletes the file, so the next share
			// writes it again.
			if (!file.exists()){
				InputStream is = null;
				FileOutputStream fos = null;
				try{
					is=mcontext.getResources().openRawResource(R.drawable.app_icon);
					Bitmap bitmap = BitmapFactory.decodeStream(is);
				    fos = new FileOutputStream(file);
					if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos))
						throw new Exception("icon not written");
					fos.close();
		            is.close();	
		            return file.getAbsolutePath();
				}catch(Exception e){
					try{ if (fos != null) fos.close(); }catch(Exception ce){}
					try{ if (is != null) is.close(); }catch(Exception ce){}
					file.delete();
				}
			}
			else
				return file.getAbsolutePath();
			return "";
		}
	}

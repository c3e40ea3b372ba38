/*
 * Adapts a list of maps into list rows of two kinds: rows whose "plate" equals Global.XQ_GUANGGAO
 * become a WebView loading the URL in "content", and every other row is bound by SimpleAdapter and
 * then given a head image, an image grid, a share handler, a love handler and, for the user id
 * "a", an approve button. Inflated web rows are kept in mWebViewMap by URL, so a URL that scrolls
 * back into view reuses its view instead of loading again. Love clicks are not handled here but
 * passed, with the row position and view, to the listener set through setOnHeartClickedListener.
 */
package com.zenletec.tuku;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContentListViewAdapter extends SimpleAdapter {
	
	Context mcontext;
	List<Map<String, Object>> mData;
	private LayoutInflater mListContainer;// 视图容器
	/**
	 * Holds one inflated web row per URL, filled in getView, so two web rows with the same URL
	 * share a single View.
	 */
	HashMap<String,View> mWebViewMap = new HashMap<String,View>();
	

	public ContentListViewAdapter(Context context,
			@SuppressWarnings("rawtypes") List<? extends Map<String, ?>> data, int resource,
			String[] from, int[] to) {
		super(context, data, resource, from, to);
		mcontext = context;
		mData = (List<Map<String, Object>>) data;
		mListContainer = LayoutInflater.from(context);
	}
	
	@Override
    public int getViewTypeCount() {
        // Must match the two values returned by getItemViewType, so the list only hands a recycled
        // view of the same kind back to getView.
        return 2;
    }
	
	@Override
	public int getItemViewType(int position) {
		// Returns 0 for web rows and 1 for ordinary rows; every item must carry a non-null "plate"
		// value, or toString throws.
		return (mData.get(position).get("plate").toString().equals(Global.XQ_GUANGGAO)) ? 0 : 1;
	}
	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		Map<String, Object> item = mData.get(position);
		String plate = item.get("plate").toString();
		View v = null;
		// Web rows ignore convertView and take their view from the URL cache, so a page is loaded
		// only the first time its URL is shown.
		if(plate.equals(Global.XQ_GUANGGAO)){
			String url = item.get("content").toString();
			v = mWebViewMap.get(url);
			if(v == null){
				v = mListContainer.inflate(R.layout.special_item, null);
				WebView wView = (WebView)v.findViewById(R.id.webView);
				// The client keeps navigation to this same URL inside the WebView and sends any
				// other link to an external viewer.
				wView.setWebViewClient(new MyWebViewClient(url));  
				Log.e("tuku", "load url" + url);
				wView.loadUrl(url);
				mWebViewMap.put(url, v);
			}
		}
		else{
			// SimpleAdapter fills the from/to bindings and may reuse convertView, which is why
			// every listener, background and visibility below is set again on each call.
			v = super.getView(position,convertView,parent);
			//获取头像
			String user_id = item.get("user_id").toString();
			Bitmap head = Global.getHead(user_id);
			//设置头像
			ImageView headImage = (ImageView) v.findViewById(R.id.imageHead);
			// When Global.getHead has no bitmap for this user, the default head drawable is used
			// instead.
			if(head != null){
				headImage.setBackgroundDrawable(new BitmapDrawable(head));
			}
			else{
				headImage.setBackgroundResource(R.drawable.default_head);
			}
			//设置头像点击事件
			headImage.setOnClickListener(new HeadButtonClickedListener(user_id));
			//提取图片
			TextView textContent = (TextView) v.findViewById(R.id.textContent);
			GridView gridView =(GridView) v.findViewById(R.id.gridViewImg);
			// Works on the text already bound by super.getView, so it has to run after that call.
			Global.extractTextToImgGrid(textContent, gridView);
			
			//设置分享点击事件
			View share = v.findViewById(R.id.containerShare);
			share.setOnClickListener(new ShareButtonClickedListener(mcontext,item));
			//添加赞事件
			View image_love = v.findViewById(R.id.imageLove);
			View container_love = v.findViewById(R.id.containerLove);
			// The approve button is handled only when the current user id is the string "a"; for
			// other users its visibility is left untouched.
			if(Global.getCurrentUserId().equals("a")){
				Button approveButton = (Button)v.findViewById(R.id.buttonApprove);
				// Shown only for items whose "approved" value is the string "0"; a missing value
				// hides it like any other value. The chat id goes in the tag so the click handler
				// reads it back from the clicked view.
				if(item.get("approved") != null && item.get("approved").toString().equals("0")){
					approveButton.setVisibility(View.VISIBLE);
					approveButton.setTag(item.get("chat_id"));
					approveButton.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View view) {
							HashMap<String, String> postParam = new HashMap<String, String>();
							String chat_id = view.getTag().toString();
							postParam.put("chat_id", chat_id);
							new NetTask(new NetTask.onResultListener() {
								
								@Override
								public void onResult(String result) {
									// The reply is reduced to a ServerMsg and its message is
									// toasted whatever the code.
									Global.ServerMsg sm = Global.analyzeReturnCode(result);
									Toast.makeText(mcontext, sm.msg, Toast.LENGTH_SHORT).show();
								}
							},"http://tuku-server.example/2_0/approve.php",true,null,postParam).run();
							
						}
					});
				}
				else{
					approveButton.setVisibility(View.GONE);
				}
			}
			
			// Love state is only drawn when a listener is set, and "is_loved" must then hold a
			// Boolean. A loved row drops its click handler, so tapping it does nothing, while an
			// unloved row gets a listener that carries this position and row view.
			if(mOnListButtonClickedListener != null){
				if((Boolean)item.get("is_loved")){
					container_love.setOnClickListener(null);
					image_love.setBackgroundResource(R.drawable.heart_2_bk);
				}
				else{
					ButtonClickedListener listener = new ButtonClickedListener(true);
					listener.position = position;
					listener.itemView = v;
					container_love.setOnClickListener(listener);
					image_love.setBackgroundResource(R.drawable.heart_1_bk);
				}
			}
		}
		return v;
	}


	//用户按钮监听器
	class HeadButtonClickedListener implements View.OnClickListener{
		public String user_id;
				
		HeadButtonClickedListener(String user_id){
			this.user_id = user_id;
		}
				
		@Override
		public void onClick(View v) {
			MobclickAgent.onEvent(mcontext, "content_head");
			// Opens AccountActivity when the tapped head belongs to the current user, otherwise
			// UserActivity with the user id as the "user_id" extra.
			if(user_id.equals(Global.getCurrentUserId())){
				Intent intent = new Intent(mcontext,AccountActivity.class);
				mcontext.startActivity(intent);
			}
			else{
				Intent intent = new Intent(mcontext,UserActivity.class);
				intent.putExtra("user_id", user_id);
				mcontext.startActivity(intent);
			}
		}
	}
	
	//点爱心监听器
	class ButtonClickedListener implements View.OnClickListener{
		/**
		 * Always true as built in getView, and handed unchanged to onListButtonClick.
		 */
		boolean isLove;
		public int position;
		public View itemView;
		ButtonClickedListener(boolean isLove){
			this.isLove = isLove;
		}
		
		@Override
		public void onClick(View v) {
			// Checked again at click time because the listener can be replaced or cleared after
			// the row was bound.
			if(mOnListButtonClickedListener != null){
				mOnListButtonClickedListener.onListButtonClick(ContentListViewAdapter.this, position,itemView,isLove);
			}
		}
	}
	
	//按钮监听器
	interface onListButtonClickedListener{
		public void onListButtonClick(ContentListViewAdapter adapter, int position,View itemView,boolean isLove);
	}
		
	private onListButtonClickedListener mOnListButtonClickedListener;
	
	/**
	 * The listener set here also decides in getView whether love state is drawn at all.
	 */
	public void setOnHeartClickedListener(onListButtonClickedListener onListButtonClickedListener){
		mOnListButtonClickedListener = onListButtonClickedListener;
	}
	
	
	class MyWebViewClient extends WebViewClient{
		String murl;
		
		MyWebViewClient(String url){
			murl = url;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.e("tuku","url:" + url);
			// Returning true stops the WebView from navigating by itself: the row's own URL is
			// reloaded in place, and any other URL is handed to whatever app handles ACTION_VIEW
			// for it.
			if(url.equals(murl)){
				view.loadUrl(url);
			}
			else{
				Intent intent = new Intent(Intent.ACTION_VIEW);     
		        intent.setData(Uri.parse(url));   
		        mcontext.startActivity(intent); 
			}
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
		}
		
		
	}
	
	
}

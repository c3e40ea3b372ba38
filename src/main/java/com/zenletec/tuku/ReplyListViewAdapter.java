/*
 * Binds a thread view in which row 0 is the main post, drawn with content_item, and every later
 * row is a reply, drawn with reply_item. getView reads each row's map for author, time, text and
 * love count. It loads the author's avatar from Global.getHead, or a default, and wires avatar,
 * share (main post only) and heart clicks to inner listeners that forward to the registered
 * callbacks. In the main post, each <img path="..."/> tag becomes a tappable image span that opens
 * NetViewPagerActivity over all of that text's images.
 */
package com.zenletec.tuku;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.zenletec.photoviewer.NetViewPagerActivity;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReplyListViewAdapter  extends SimpleAdapter{
	private LayoutInflater mListContainer;
	private Context mContext;
	/**
	 * Callback for the main post's heart. While it is null, getView leaves the post's heart
	 * unwired and its background untouched; mOnReplyItemButtonClickedListener plays the same role
	 * for replies.
	 */
	private OnItemButtonClickedListener mOnItemButtonClickedListener;
	private OnReplyItemButtonClickedListener mOnReplyItemButtonClickedListener;

	/**
	 * Both interfaces share one signature. Every listener this adapter creates passes isLove as
	 * true.
	 */
	interface OnItemButtonClickedListener {
		void onListButtonClick(ReplyListViewAdapter adapter, int position, View itemView, boolean isLove);
	}
	
	interface OnReplyItemButtonClickedListener {
		void onListButtonClick(ReplyListViewAdapter adapter, int position, View itemView, boolean isLove);
	}
	
	private List<Map<String,Object>> mListData;
	/**
	 * Keyed by the path inside the tag. A failed decode is stored as null, so that path is decoded
	 * again on the next bind.
	 */
	HashMap<String, Bitmap> mOrgBitmaps = new HashMap<String, Bitmap>();
	public ReplyListViewAdapter(Context context,
			List<? extends Map<String, ?>> data, int resource, String[] from,
			int[] to) {
		super(context, data, resource, from, to);
		mContext=context;
		// The cast keeps a reference to the same list given to super, so both read the same rows.
		// Each map must hold String values for the text keys read in getView.
		mListData=(List<Map<String, Object>>)data;
		mListContainer = LayoutInflater.from(context);
	}
	
	/**
	 * Must match the two values getItemViewType returns. That way the ListView only hands getView
	 * a recycled view of the row's own layout.
	 */
	public int getViewTypeCount() { return 2; }

    // 获得某一位置的数据类型（0代表主帖内容，1代表回复）
    public int getItemViewType(int position) {
        return position==0? 0: 1; //第一项为主帖，其余为回复
    }
	
	public View getView(int position, View convertView, ViewGroup parent) {
		View bottomView;
		if(position==0){
			if (convertView == null) {
				bottomView = mListContainer.inflate(R.layout.content_item,null);
			}
			else
				bottomView=convertView;
			
			Map<String,Object> map=mListData.get(0);
			TextView textAutor = (TextView)bottomView.findViewById(R.id.textAutor);
			textAutor.setText((String)map.get("nickname"));
	
			TextView textTime = (TextView)bottomView.findViewById(R.id.textTime);
			textTime.setText((String)map.get("time"));
	
			TextView textContent = (TextView)bottomView.findViewById(R.id.textContent);
			textContent.setText((String)map.get("content"));
			// Runs after setText because it reads the text back from the view. Only the main post
			// has its image tags turned into spans.
			this.replaceTextWithImg(textContent);
			
			TextView love_num = (TextView)bottomView.findViewById(R.id.textLoveNum);
			love_num.setText((String)(map.get("love_num")));
			
			TextView reply_count = (TextView)bottomView.findViewById(R.id.textReplyCount);
			reply_count.setText((String)(map.get("reply_count")));			
			
			map.get("plate").toString();
			// Any non-null object works here because it is converted with toString. The same id
			// selects the avatar and the profile opened on tap.
			String user_id = map.get("user_id").toString();
			Bitmap bitmap = Global.getHead(user_id);
			ImageView headImage = (ImageView)bottomView.findViewById(R.id.imageHead);
			if(bitmap != null)
				headImage.setBackgroundDrawable(new BitmapDrawable(bitmap)); 
			else
				headImage.setBackgroundResource(R.drawable.default_head);
			headImage.setOnClickListener(new HeadButtonClickedListener(user_id));
			
			View containerShare = bottomView.findViewById(R.id.containerShare);
			containerShare.setOnClickListener(new ShareButtonClickedListener(mContext, map));
			
			View image_love = bottomView.findViewById(R.id.imageLove);
			View container_love = bottomView.findViewById(R.id.containerLove);
			if(mOnItemButtonClickedListener!=null){
				// "is_loved" must be a Boolean. A post already loved gets the filled heart and no
				// click handler, so this row cannot send a second love. Otherwise it gets the open
				// heart and a listener carrying this position and row view.
				if((Boolean)map.get("is_loved")){
					container_love.setOnClickListener(null);
					image_love.setBackgroundResource(R.drawable.heart_2_bk);
				}
				else{
					ButtonClickedListener listener = new ButtonClickedListener(true);
					listener.position = position;
					listener.itemView = bottomView;
					container_love.setOnClickListener(listener);
					image_love.setBackgroundResource(R.drawable.heart_1_bk);		
				}
			}			
		}
		else{
			if (convertView == null) {
				bottomView = mListContainer.inflate(R.layout.reply_item,
						null);
			}
			else
				bottomView=convertView;
			
			Map<String,Object> map=mListData.get(position);
			TextView textAutor = (TextView)bottomView.findViewById(R.id.textAutor);
			textAutor.setText((String)map.get("nickname"));
	
			TextView textTime = (TextView)bottomView.findViewById(R.id.textTime);
			textTime.setText((String)map.get("chat_time"));
	
			TextView textContent = (TextView)bottomView.findViewById(R.id.textContent);
			textContent.setText((String)map.get("content"));
			
			TextView love_num = (TextView)bottomView.findViewById(R.id.textLoveNum);
			love_num.setText((String)(map.get("love_num")));
			
			String user_id = map.get("user_id").toString();
			Bitmap bitmap = Global.getHead(user_id);
			ImageView headImage = (ImageView)bottomView.findViewById(R.id.imageHead);
			if(bitmap != null)
				headImage.setBackgroundDrawable(new BitmapDrawable(bitmap)); 
			else
				headImage.setBackgroundResource(R.drawable.default_head);
			headImage.setOnClickListener(new HeadButtonClickedListener(user_id));
			
			textContent.setTextColor(mContext.getResources().getColorStateList(R.color.main_text));
			
			View image_love = bottomView.findViewById(R.id.imageLove);
			if(mOnReplyItemButtonClickedListener!=null){
				// Unlike the main post, where the whole love container takes the tap, a reply's
				// tap target is the heart image itself.
				if((Boolean)map.get("is_loved")){
					image_love.setOnClickListener(null);
					image_love.setBackgroundResource(R.drawable.heart_2_bk);
				}
				else{
					ReplyButtonClickedListener listener = new ReplyButtonClickedListener(true);
					listener.position = position;
					listener.itemView = bottomView;
					image_love.setOnClickListener(listener);
					image_love.setBackgroundResource(R.drawable.heart_1_bk);				
				}
			}
			
		}
		
		return bottomView;
	}
	
	/**
	 * Lays an ImageSpan and a click span over each tag's full character range, so the tag text is
	 * drawn as the picture. The indexOf check skips the regex for plain text. The non-greedy group
	 * stops at the first closing quote, so tags that follow one another match separately.
	 */
	public void replaceTextWithImg(TextView textView) {
		/*replace image tags with clickable image spans*/
		String content = textView.getText().toString();
		int image_split_index = content.indexOf("<img path");
		if(image_split_index>=0)
		{
			Pattern p = Pattern.compile("<img path=\"(.+?)\"/>");
			Matcher m = p.matcher(content);
			
			if (m.find()) {
				SpannableString ss = new SpannableString(content);
				ArrayList<String> pathList = new ArrayList<String>();
				int start;
				String tag;
				do{
					String path = m.group(1).toString();
					pathList.add(path);

					Bitmap bitmap = mOrgBitmaps.get(path);
					if(bitmap==null)
					{
						// A missing or undecodable file yields null and falls through to the
						// 300×300 placeholder.
						bitmap=BitmapFactory.decodeFile(Global.getLocalImagePath(path));
						mOrgBitmaps.put(path, bitmap);
					}
					Drawable bd = null;
					if(bitmap==null)
					{
						bd =  textView.getResources().getDrawable(R.drawable.tupian);
						//must set before set to span
						bd.setBounds(0, 0, 300, 300);
					}
				    else
				    {
				    	int height,width,new_width;
				    	width=bitmap.getWidth();
				    	height=bitmap.getHeight();
				    	new_width=width;
				    	bd = new BitmapDrawable(bitmap);
				    	// Width is clamped between 300 px and the screen width minus 52 dp of
				    	// margin, and height is scaled by the same ratio. On a 720 px screen at
				    	// density 2, max_width is 616. A 1000×500 image becomes 616×308, and a
				    	// 200×100 image becomes 300×150.
				    	int max_width=(int)(Global.getDisplayParam().width-52*Global.getDisplayParam().density); //余出的是margin的宽度
				    	if (width>max_width)
				    		new_width = max_width;
				    	else if (width<300)
				    		new_width = 300;
				    	if(new_width!=width){
				    		height =(int)((float)height/width*new_width);
				    		width = new_width;
				    	}
				    		
						//must set before set to span
						bd.setBounds(0, 0, width, height);
				    }
					
					// find(int) resets the matcher and resumes right after the current tag, which
					// is why start and tag are declared outside the loop.
					start=m.start(0);
					tag=m.group(0);
					
					ImageSpan span = new ImageSpan(bd);
					ss.setSpan(span, start, tag.length()+start, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					ss.setSpan(new MyClickableSpan(path), start, tag.length()+start, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}while(m.find(start+tag.length()));
				
		        textView.setText(ss);  
		        textView.setMovementMethod(LinkMovementMethod.getInstance()); //若要实现ClickableSpan，必须要加上
		          
			}
		}
		
	}
	
	
	class MyClickableSpan extends ClickableSpan{
		String mPath;
		MyClickableSpan(String path)
		{
			mPath=path;
		}
		public void onClick(View widget) {
			MobclickAgent.onEvent(mContext, "reply_image");
			lookBigImage((TextView)widget, mPath);
		}
	}
	
	/**
	 * The view's text still holds the raw tags, because spans do not change the characters, so the
	 * tags are parsed again in order. position is the index of the last tag whose path equals the
	 * tapped one. For tags a, b, a with a tapped it is 2, and if none matches it stays 0.
	 */
	void lookBigImage(TextView textView,String path)
	{
		Intent intent = new Intent(mContext, NetViewPagerActivity.class);   
		
		String content = textView.getText().toString();
		ArrayList<String> filenameList = new ArrayList<String>();
		
		Pattern p = Pattern.compile("<img path=\"(.+?)\"/>");
		Matcher m = p.matcher(content);
		int index=0,position=0;
		while(m.find()){
			String file=m.group(1);
			if(path.equals(file))
				position=index;
			index++;
			filenameList.add(file);
		}
		String[] pathArray=new String[filenameList.size()];
		for(int j=0;j<pathArray.length;j++)
			pathArray[j]=filenameList.get(j);
		
		intent.putExtra("urls", pathArray);
		intent.putExtra("position", position);
		mContext.startActivity(intent);
	}
	
	/**
	 * Must be set before rows are bound. Rows already on screen pick up a change only when getView
	 * runs for them again.
	 */
	public void setOnItemButtonClickedListener(OnItemButtonClickedListener onListButtonClickedListener) {
		mOnItemButtonClickedListener = onListButtonClickedListener;
	}
	
	public void setOnReplyItemButtonClickedListener(OnReplyItemButtonClickedListener onReplyListButtonClickedListener) {
		mOnReplyItemButtonClickedListener = onReplyListButtonClickedListener;
	}
	
	/**
	 * Captures the row position and view when the row is bound, but looks up the registered
	 * callback when clicked, so replacing the callback takes effect without rebinding.
	 */
	class ButtonClickedListener implements View.OnClickListener {
		public int position;
		public View itemView;
		boolean isLove;
		ButtonClickedListener(boolean isLove){
			this.isLove = isLove;
		}
		@Override
		public void onClick(View v) {
			if(mOnItemButtonClickedListener!=null){
				mOnItemButtonClickedListener.onListButtonClick(
						ReplyListViewAdapter.this, position, itemView, isLove);
			}
		}
	}
	
	/**
	 * Reply-row counterpart that forwards to mOnReplyItemButtonClickedListener.
	 */
	class ReplyButtonClickedListener implements View.OnClickListener {
		public int position;
		public View itemView;
		boolean isLove;
		ReplyButtonClickedListener(boolean isLove){
			this.isLove = isLove;
		}
		@Override
		public void onClick(View v) {
			if(mOnReplyItemButtonClickedListener!=null){
				mOnReplyItemButtonClickedListener.onListButtonClick(
						ReplyListViewAdapter.this, position, itemView, isLove);
			}
		}
	}
	
	/**
	 * Tapping one's own avatar opens AccountActivity. Any other id opens UserActivity with that id
	 * in the "user_id" extra.
	 */
	class HeadButtonClickedListener implements View.OnClickListener {
		public String user_id;
		HeadButtonClickedListener(String user_id){
			this.user_id = user_id;
		}
		@Override
		public void onClick(View v) {
			MobclickAgent.onEvent(mContext, "reply_head");
			if(user_id.equals(Global.getCurrentUserId())){
				Intent intent = new Intent(mContext, AccountActivity.class);    	  	
				mContext.startActivity(intent);
			}
			else{
				Intent intent = new Intent(mContext, UserActivity.class); 
				intent.putExtra("user_id",user_id);
				mContext.startActivity(intent);
			}
		}
	}
	
	
}

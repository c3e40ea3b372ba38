/*
 * Adds to SimpleAdapter's text binding for a reply row. After the base class fills the mapped text
 * views, getView sets both avatars, expands the record content into an image grid, and adds click
 * handlers. These open a user's page or the record that was replied to. The adapter keeps a
 * reference to the caller's data list, so it reads the same maps SimpleAdapter binds. Two listener
 * interfaces and their button listener classes pass a click, with the row position, view and a
 * love flag, to whichever listener has been registered.
 */
package com.zenletec.tuku;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

public class UserReplyListViewAdapter extends SimpleAdapter{
	
	private Context mContext;
	/**
	 * Same list object passed to super; the cast lets getView read the row values by key.
	 */
	private List<Map<String, Object>> mListData;
	private LayoutInflater mListContainer;
	
	public UserReplyListViewAdapter(Context context,
			List<? extends Map<String, ?>> data, int resource, String[] from,
			int[] to) {
		super(context, data, resource, from, to);
		
		mContext = context;
		mListData = (List<Map<String, Object>>)data;
		mListContainer = LayoutInflater.from(context);
	}
	
	@Override
	public int getViewTypeCount() {
	    // Row 0 has its own view type, so it never receives a convertView recycled from another
	    // row, and the reverse; every row still inflates the same layout.
	    return 2;
	}
	@Override
	public int getItemViewType(int position) {
	    if(position == 0) return 0; 
	    return 1;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// The base call inflates or reuses the row and fills the from/to text views, so only the
		// extra views are handled below.
		View view = super.getView(position, convertView, parent);
		
		Map<String, Object> map = mListData.get(position);
		
		// user_id is the author of the record being replied to and reply_user_id is the reply's
		// author; both keys must be present or toString throws.
		String user_id = map.get("user_id").toString();
		Bitmap head = Global.getHead(user_id);
		ImageView headImage = (ImageView) view.findViewById(R.id.imageHead);
		
		// Both branches set the background, so a recycled view never keeps the previous row's
		// avatar.
		if (head != null){
			headImage.setBackgroundDrawable(new BitmapDrawable(head));
		} else{
			headImage.setBackgroundResource(R.drawable.default_head);
		}
		
		// A new listener on each bind replaces the one left from the view's previous row.
		headImage.setOnClickListener(new HeadButtonClickedListener(user_id));
		
		
		String reply_user_id = map.get("reply_user_id").toString();
		Bitmap reply_head = Global.getHead(reply_user_id);
		ImageView reply_headImage = (ImageView) view.findViewById(R.id.imageReplyHead);
		
		if (reply_head != null){
			reply_headImage.setBackgroundDrawable(new BitmapDrawable(reply_head));
		} else{
			reply_headImage.setBackgroundResource(R.drawable.default_head);
		}
		
		TextView textContent = (TextView) view.findViewById(R.id.textContent);
        
        GridView gv = (GridView) view.findViewById(R.id.gridViewImg);
        
        // Runs after super.getView has set textContent, so it works on the record content just
        // bound.
        Global.extractTextToImgGrid(textContent, gv);
		
		reply_headImage.setOnClickListener(new HeadButtonClickedListener(reply_user_id));
		
		View linearRecord = (view.findViewById(R.id.linearRecord));
		// Tapping the record area opens ReplyActivity for the parent record's chat_id, not the
		// reply's.
		linearRecord.setOnClickListener(new RecordClickedListener(map.get("chat_id").toString()));
		
		return view;
	}

	class HeadButtonClickedListener implements View.OnClickListener {
		public String user_id;
		
		HeadButtonClickedListener(String id){
			user_id = id;
		}
		@Override
		public void onClick(View v) {
			
			// The signed-in user goes to AccountActivity with no extras; any other user opens
			// UserActivity with user_id.
			if (user_id.equals(Global.getCurrentUserId())){
	        	Intent intent = new Intent(mContext, AccountActivity.class);
	            mContext.startActivity(intent);
			} else{
				Intent intent = new Intent(mContext, UserActivity.class);
				intent.putExtra("user_id", user_id);
				mContext.startActivity(intent);
			}
		}

	}

	class RecordClickedListener implements View.OnClickListener {
		public String chat_id;
		
		RecordClickedListener(String id){
			chat_id = id;
		}
		@Override
		public void onClick(View v) {
			Intent mainIntent = new Intent(v.getContext(), ReplyActivity.class);
        	mainIntent.putExtra("chat_id", chat_id);
	        v.getContext().startActivity(mainIntent);
		}

	}

	static interface OnItemButtonClickedListener{
		void onListButtonClick(UserReplyListViewAdapter adapter, int pos, View itemView, boolean btnLove);
	}
	static interface OnReplyItemButtonClickedListener{
		void onListButtonClick(UserReplyListViewAdapter adapter, int pos, View itemView, boolean btnLove);
	}
	/**
	 * Both start null, and the button listeners below do nothing until the matching setter has
	 * been called.
	 */
	private OnItemButtonClickedListener mOnItemButtonClickedListener;
	private OnReplyItemButtonClickedListener mOnReplyItemButtonClickedListener;
	
	public void setOnItemButtonClickedListener(OnItemButtonClickedListener onListButtonClickedListener){
		mOnItemButtonClickedListener = onListButtonClickedListener;
	}
	
	public void setOnReplyItemButtonClickedListener(OnReplyItemButtonClickedListener onReplyListButtonClickedListener){
		mOnReplyItemButtonClickedListener = onReplyListButtonClickedListener;
	}
	
	/**
	 * position and itemView are public and must be set by the creator before a click, otherwise
	 * position 0 and a null view are reported.
	 */
	class ReplyButtonClickedListener implements View.OnClickListener{

		public int position;
		public View itemView; //Item View
		boolean isLove;
		
		ReplyButtonClickedListener(boolean love){
			isLove = love;
		}
		@Override
		public void onClick(View v) {
			// Goes to the reply listener, kept apart from the item listener that
			// ButtonClickedListener uses, though both interfaces have the same signature.
			if (mOnReplyItemButtonClickedListener != null) {
				
				mOnReplyItemButtonClickedListener.onListButtonClick(UserReplyListViewAdapter.this, position,
						itemView,
						isLove);
			}
		}

	}
	class ButtonClickedListener implements View.OnClickListener{

		public int position;
		public View itemView; //Item View
		boolean isLove;
		
		ButtonClickedListener(boolean love){
			isLove = love;
		}
		@Override
		public void onClick(View v) {
			// Same flow as ReplyButtonClickedListener but for the item listener; position and
			// itemView likewise stay 0 and null unless set.
			if (mOnItemButtonClickedListener != null) {
				
				mOnItemButtonClickedListener.onListButtonClick(UserReplyListViewAdapter.this, position,
						itemView,
						isLove);
			}
		}

	}
}

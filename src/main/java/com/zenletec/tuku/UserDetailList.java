/*
 * Binds a ListView to label/value rows through UserDetailAdapter, mapping each row's "key" and
 * "value" entries to two text views. onUserDetailUpdated replaces all rows from a list of pairs
 * and refreshes the adapter. Tapping a row whose label matches the publish-count or reply-count
 * string opens that user's posts or replies screen.
 */
package com.zenletec.tuku;

import android.app.Activity;
import android.content.Intent;
import android.util.Pair;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;

public class UserDetailList 
{	
	Activity mActivity;
	ListView mListView;
	String mUserId;
	/**
	 * Shared with the adapter by reference, so it must be changed in place and followed by
	 * notifyDataSetChanged.
	 */
	ArrayList<HashMap<String, String>> mData = new ArrayList<HashMap<String, String>>();
	UserDetailAdapter mAdapter;
	
	UserDetailList(Activity activity, ListView listView, String user_id)
	{
		mActivity = activity;
		mListView = listView;
		mUserId = user_id;
		
    	mAdapter = new UserDetailAdapter(mListView.getContext(), mData,
                R.layout.user_detail_item,
                new String[] {"key", "value"},
                new int[] {R.id.textKey, R.id.textValue} 
        );
    	
    	mListView.setAdapter(mAdapter);		
    	
    	mListView.setOnItemClickListener(mItemClickListener);
	}
	
	AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() 
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
		{
			HashMap<String, String> map = mData.get(position); 
			// Rows are identified by their label text, which must equal the resource string; rows
			// with any other label do nothing when tapped.
			if(map.get("key").equals(view.getResources().getString(R.string.publish_count)))
			{
				Intent intent=new Intent(mListView.getContext(), UserPublishActivity.class);  
				intent.putExtra("user_id", mUserId);
				mListView.getContext().startActivity(intent);
			}
			else if(map.get("key").equals(view.getResources().getString(R.string.reply_count)))
			{
				Intent intent=new Intent(mListView.getContext(), UserReplyActivity.class);  
				intent.putExtra("user_id", mUserId);
				mListView.getContext().startActivity(intent);
			}
		}
	};
	
	public void onUserDetailUpdated(ArrayList<Pair<String, String>> userDetail)
	{
		// Rows are rebuilt from scratch each time, so an empty list clears the view and repeated
		// updates never duplicate rows.
		mData.clear();
		for(int i = 0; i < userDetail.size(); ++i)
        {
        	Pair<String, String> pair = userDetail.get(i);
        	addItem(pair.first, pair.second);
        }
		
		mAdapter.notifyDataSetChanged();
	}

	 void addItem(String key, String value) 
	{
	    HashMap<String, String> map = new HashMap<String, String>();
	    map.put("key", key);
	    map.put("value", value);
	    mData.add(map);
	}
}

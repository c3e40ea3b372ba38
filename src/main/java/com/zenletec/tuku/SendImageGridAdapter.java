/*
 * Grid adapter over a list of maps, one cell per entry. Each cell shows the map's "bitmap", or a
 * placeholder, in a square a quarter of the screen wide, and the item id is simply the position.
 */
package com.zenletec.tuku;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.HashMap;

public class SendImageGridAdapter extends BaseAdapter{
	private Context mContext;
	/**
	 * Held by reference, not copied, so the caller's changes appear once the adapter is told the
	 * data changed.
	 */
	private ArrayList<HashMap<String,Object>> mData;
	private LayoutInflater mListContainer;
	public SendImageGridAdapter(Context context, ArrayList<HashMap<String,Object>> data) {
		mContext = context;
        mListContainer = LayoutInflater.from(context);
        mData = data;
	}
	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        if(convertView == null)
        {
        	convertView = mListContainer.inflate(R.layout.image_item, null);
        }
        
		HashMap<String,Object> map = mData.get(position);
		map.get("path").toString();
		// A null or absent "bitmap" shows the tupian placeholder; a non-Bitmap value would fail
		// this cast.
		Bitmap bitmap=(Bitmap)map.get("bitmap");
		ImageView imgView = (ImageView)convertView.findViewById(R.id.imageView);
		
		if(bitmap != null)
			imgView.setBackgroundDrawable(new BitmapDrawable(bitmap)); 
		else
			imgView.setBackgroundResource(R.drawable.tupian);
		
		android.view.ViewGroup.LayoutParams lParams = imgView.getLayoutParams();
		// Integer division, so a 720 px wide screen gives 180×180 px cells.
		lParams.width = Global.getDisplayParam().width/4;
		lParams.height = Global.getDisplayParam().width/4;
		imgView.setLayoutParams(lParams);
        
		return convertView;
	}

}

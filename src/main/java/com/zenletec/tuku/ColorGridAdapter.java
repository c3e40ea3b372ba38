/*
 * Fills a grid with one text cell per color pair from Global.getColorList. Each cell uses the
 * pair's background resource, its text and its text color state list. The data is built once in
 * the constructor as maps keyed "name" and "color", and getData returns that same list.
 */
package com.zenletec.tuku;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class ColorGridAdapter extends BaseAdapter 
{
	private LayoutInflater mListContainer; 
	private Context mContext;
	
	public ColorGridAdapter(Context context)
	{
		mContext = context;
		mListContainer = LayoutInflater.from(mContext);
		initData();
	}	
	
	/**
	 * Each entry holds the pair's name under "name" and the pair itself under "color"; getView
	 * reads only "color".
	 */
	private ArrayList<HashMap<String, Object>> mData = new ArrayList<HashMap<String, Object>>();
	
	void initData() 
	{
		ArrayList<Global.ColorPair> colorList = Global.getColorList();
		for(int i=0; i<colorList.size(); i++)
        {
			HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("name", colorList.get(i).name);
            map.put("color", colorList.get(i));
			mData.add(map);
        }
	}
	
	public ArrayList<HashMap<String, Object>> getData()
	{
		return mData;
	}
	
	@Override
	public int getCount() 
	{
		return mData.size();
	}

	@Override
	public Object getItem(int position) 
	{
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) 
	{
		// Item ids are simply the positions.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		// A recycled cell is reused when one is given, and color_item is inflated only otherwise.
		if (convertView == null) 
		{                   	           
            convertView = mListContainer.inflate(R.layout.color_item, null);
        }   
		
        TextView text = (TextView)convertView.findViewById(R.id.textView);            	        
        Global.ColorPair cp = (Global.ColorPair)mData.get(position).get("color");
        text.setBackgroundResource(cp.bk_color);
        text.setText(cp.text);
		// text_color is a resource id resolved to a color state list, so the text color can follow
		// the cell's pressed or selected state.
		ColorStateList csl = mContext.getResources().getColorStateList(cp.text_color);   
		if(csl != null)  
		    text.setTextColor(csl); 
		
		return convertView;
	}

}

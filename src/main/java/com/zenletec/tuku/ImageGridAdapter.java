/*
 * Shows a list of image paths as square thumbnails in a GridView and, on a tap, opens
 * NetViewPagerActivity with every path and the tapped index. The constructor wires the grid's
 * click handler and copies each path into a single-key map. getView then looks each path up
 * through Global.getImage and falls back to a placeholder drawable.
 */
package com.zenletec.tuku;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.zenletec.photoviewer.NetViewPagerActivity;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

public class ImageGridAdapter extends BaseAdapter {

	private ArrayList<HashMap<String, String>> mData = new ArrayList<HashMap<String, String> >();// 视图数据
	private LayoutInflater mListContainer;// 视图容器
	private Context mContext;
	GridView mGridView;

	public ImageGridAdapter(GridView gView, ArrayList<String> pathList) {
		mContext = gView.getContext();
		mGridView = gView;
		mListContainer = LayoutInflater.from(mContext);
		
		// The click handler rebuilds the path array from mData at tap time, so the viewer gets the
		// paths in grid order and "position" indexes into that same array.
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				MobclickAgent.onEvent(mContext, "content_image1");
				Intent intent = new Intent(mContext, NetViewPagerActivity.class);
				String[] pathArray = new String[mData.size()];
				for (int i = 0; i < mData.size(); i++) {
					pathArray[i] = mData.get(i).get("path").toString();
				}
				intent.putExtra("urls", pathArray);
				intent.putExtra("position", position);
				mContext.startActivity(intent);
			}
		});
		
		// one entry per image path
		for (int i = 0; i < pathList.size(); i++) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("path", pathList.get(i));
			mData.add(map);
		}

	}

	@Override
	public int getCount() {
		return this.mData.size();
	}

	@Override
	public Object getItem(int position) {
		return this.mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are just positions.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Inflates only when the grid has no view to recycle; the image and size are set on every
		// call, so a reused view never keeps an old picture.
		if(convertView == null) {
			convertView = mListContainer.inflate(R.layout.image_item, null);
		}
		String path = mData.get(position).get("path");
		Bitmap bitmap = Global.getImage(path);
		ImageView imgView = (ImageView)convertView.findViewById(R.id.imageView);
		if(bitmap != null){
			imgView.setBackgroundDrawable(new BitmapDrawable(bitmap));
		}
		else{
			imgView.setBackgroundResource(R.drawable.tupian);
		}
		
		// Each thumbnail is a square a quarter of the display width; for example, 1080 px wide
		// gives 270 by 270 px, and integer division drops any remainder.
		ViewGroup.LayoutParams lParams = imgView.getLayoutParams();
		lParams.width = Global.getDisplayParam().width / 4;
		lParams.height = Global.getDisplayParam().width /4;
		imgView.setLayoutParams(lParams);
		
		return convertView;
	}
	
}

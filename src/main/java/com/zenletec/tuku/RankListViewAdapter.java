/*
 * Binds rank rows through SimpleAdapter. It then sets each row's head image from the Global cache
 * by user_id, falling back to a default, and alternates two row backgrounds.
 */
package com.zenletec.tuku;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

public class RankListViewAdapter extends SimpleAdapter {
	List<Map<String, Object>> mData;
	Context mcontext;
	private ContentListViewAdapter.onListButtonClickedListener mOnListButtonClickedListener;


    public RankListViewAdapter(Context context,
            List<? extends Map<String, ?>> data, int resource, String[] from,
            int[] to) {
        super(context, data, resource, from, to);
        mcontext = context;
        mData = (List<Map<String, Object>>) data;
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		String user_id = mData.get(position).get("user_id").toString();
		// The head is looked up each time a row is drawn, so a bitmap cached after loading appears
		// on the next redraw.
		Bitmap bitmap = Global.getHead(user_id);
		ImageView headImage = (ImageView)view.findViewById(R.id.imageHead);
		if(bitmap != null) {
			headImage.setBackgroundDrawable(new BitmapDrawable(bitmap));
		}
		else
			headImage.setBackgroundResource(R.drawable.default_head);
		
		// Odd positions use the second background, so rows 1, 3 and 5 differ from rows 0, 2 and 4.
		if(position % 2 == 1)
			view.setBackgroundResource(R.drawable.rank_item_bk_2);
		else
			view.setBackgroundResource(R.drawable.rank_item_bk);
		
		return view;

	}        
}

/*
 * A SimpleAdapter with no added behaviour: the values under the keys in from are bound to the
 * views whose ids are in to.
 */
package com.zenletec.tuku;

import android.content.Context;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

//用户详情列表的适配器，每行显示一个键和值
public class UserDetailAdapter extends SimpleAdapter {

	public UserDetailAdapter(Context context, List<? extends Map<String, ?>> data,
			int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
	}
}

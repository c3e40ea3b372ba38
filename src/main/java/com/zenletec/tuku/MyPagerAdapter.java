/*
 * Pages a fixed list of views: each view is added to the pager when its page is created and
 * removed when destroyed.
 */
package com.zenletec.tuku;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

//ViewPager的适配器，每页是一个给定的View
public class MyPagerAdapter extends PagerAdapter {
	List<View> mPageViews;

	public MyPagerAdapter(List<View> pageViews) {
		mPageViews = pageViews;
	}

	@Override
	public int getCount() {
		return mPageViews.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		container.addView(mPageViews.get(position), 0);
		return mPageViews.get(position);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView(mPageViews.get(position));
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Identity works as the page check because instantiateItem returns the page's view itself
		// as its key.
		return view == object;
	}
}

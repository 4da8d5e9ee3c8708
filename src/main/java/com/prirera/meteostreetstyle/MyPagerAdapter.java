/*
 * Serves a fixed list of prebuilt views to a ViewPager. Each position adds its list view to the
 * container and returns that same view as the page key, so isViewFromObject compares by identity
 * and destroyItem just removes it.
 */
package com.prirera.meteostreetstyle;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Pager over a fixed list of ready views, one page a view.
 */
public class MyPagerAdapter extends PagerAdapter {
	List<View> pages;

	public MyPagerAdapter(List<View> pages) {
		this.pages = pages;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View page = pages.get(position);
		container.addView(page, 0);
		return page;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public int getCount() {
		return pages.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
}

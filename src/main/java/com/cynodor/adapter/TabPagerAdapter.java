/*
 * Serves a caller-supplied list of fragments to a pager by index, with the page count equal to the
 * list size and getItemPosition left to the default.
 */
package com.cynodor.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

public class TabPagerAdapter extends FragmentPagerAdapter {
	private List<Fragment> fragments;

	public TabPagerAdapter(FragmentManager fm, List<Fragment> oneListFragments) {
		super(fm);
		fragments = oneListFragments;
	}

	@Override
	public Fragment getItem(int position) {
		return fragments.get(position);
	}

	@Override
	public int getCount() {
		return fragments.size();
	}

	@Override
	public int getItemPosition(Object object) {
		return super.getItemPosition(object);
	}

}

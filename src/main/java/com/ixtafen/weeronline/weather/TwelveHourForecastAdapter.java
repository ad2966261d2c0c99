/*
 * Supplies one TwelveHourForecastFragment per TwelveHourForecastInfo to the pager. Each page takes
 * its location from AbstractActivity.sCities at the same index, so the list has to follow sCities
 * order. Each fragment gets two flags that depend on whether its page is the only, first, last or
 * a middle one.
 */
package com.ixtafen.weeronline.weather;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.ixtafen.weeronline.AbstractActivity;
import com.ixtafen.weeronline.LocationModel;

import java.util.List;

class TwelveHourForecastAdapter
		extends FragmentStatePagerAdapter
{
	/**
	 * The caller's list is stored as passed, and getCount follows its size.
	 */
	private List<TwelveHourForecastInfo> mList;

	TwelveHourForecastAdapter(FragmentManager fm, List<TwelveHourForecastInfo> weatherList)
	{
		super(fm);

		mList = weatherList;
	}

	//-----------------------------------------------------------------------------
	@Override
	public int getCount()
	{
		return mList.size();
	}

	//-----------------------------------------------------------------------------
	@Override
	public Fragment getItem(int position)
	{
		// Assumes sCities has at least as many entries as mList.
		LocationModel location = AbstractActivity.sCities.get(position);
		TwelveHourForecastInfo info = mList.get(position);

		Fragment fragment;

		// The flag pairs are false/false for a single page, false/true for the first page,
		// true/false for the last page and true/true for pages in between.
		if (mList.size() == 1)
		{
			fragment = TwelveHourForecastFragment.newInstance(location, info, false, false);
		} else if(position == 0){
			fragment = TwelveHourForecastFragment.newInstance(location, info, false, true);
		} else if (position == mList.size() - 1)
		{
			fragment = TwelveHourForecastFragment.newInstance(location, info, true, false);
		} else
		{
			fragment = TwelveHourForecastFragment.newInstance(location, info, true, true);
		}

		return fragment;
	}

	//-----------------------------------------------------------------------------
	@Override
	public int getItemPosition(Object object)
	{
		Fragment f = (Fragment) object;

		// Compares the given fragment with newly built ones and returns the index of the first
		// equal one. POSITION_NONE tells the pager that the page no longer exists, so it is
		// removed and rebuilt.
		for (int i = 0; i < getCount(); i++)
		{
			Fragment item = getItem(i);
			if (item.equals(f))
			{
				return i;
			}
		}
		return POSITION_NONE;
	}
}

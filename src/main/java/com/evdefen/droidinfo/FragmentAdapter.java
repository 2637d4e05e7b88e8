/*
 * Maps the pager positions to the nine tab fragments, to their titles from DroidInfo.TAB_TITLES
 * and to their icon selectors. The page count starts at the title count and can be changed through
 * setCount, which tells the pager to refresh.
 */
package com.evdefen.droidinfo;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.viewpagerindicator.IconPagerAdapter;

/**
 * Supplies the fragment, title and icon
 * for each tab
 */
class FragmentAdapter extends FragmentPagerAdapter implements IconPagerAdapter
{
	private int mCount = 0;
	/**
	 * Ordered to match the positions in getItem, from index 0 for the device tab through 8 for the
	 * report tab.
	 */
	private static final int[] ICONS = new int[]
	{
		R.drawable.device_tab_selector,
		R.drawable.system_tab_selector,
		R.drawable.memory_tab_selector,
		R.drawable.camera_tab_selector,
		R.drawable.features_tab_selector,
		R.drawable.temperature_tab_selector,
		R.drawable.battery_tab_selector,
		R.drawable.sensor_tab_selector,
		R.drawable.report_tab_selector
	};

	public FragmentAdapter(FragmentManager fm)
	{
		super(fm);
		mCount = DroidInfo.TAB_TITLES.length;
	}
    
	// For PagerAdapter
	@Override
	public int getCount()
	{
		return mCount;
	}

	// For IconPagerAdapter
	@Override
	public int getIconResId(int index)
	{
		return ICONS[index];
	}
	
	@Override
	public Fragment getItem(int position)
	{
		switch (position)
		{
			case 0:
				// Each factory receives its title. position % length keeps the index in range, so
				// if there are nine titles, position 9 maps back to title 0.
				return Device.newInstance(DroidInfo.TAB_TITLES[position % DroidInfo.TAB_TITLES.length]);
			case 1:
				return SystemInfo.newInstance(DroidInfo.TAB_TITLES[position % DroidInfo.TAB_TITLES.length]);
			case 2:
				return Memory.newInstance(DroidInfo.TAB_TITLES[position % DroidInfo.TAB_TITLES.length]);
			case 3:
				return Cameras.newInstance(DroidInfo.TAB_TITLES[position % DroidInfo.TAB_TITLES.length]);
			case 4:
				return Features.newInstance(DroidInfo.TAB_TITLES[position % DroidInfo.TAB_TITLES.length]);
			case 5:
				return Thermals.newInstance(DroidInfo.TAB_TITLES[position % DroidInfo.TAB_TITLES.length]);
			case 6:
				return Battery.newInstance(DroidInfo.TAB_TITLES[position % DroidInfo.TAB_TITLES.length]);
			case 7:
				return Sensors.newInstance(DroidInfo.TAB_TITLES[position % DroidInfo.TAB_TITLES.length]);
			case 8:
				return DownloadReport.newInstance(DroidInfo.TAB_TITLES[position % DroidInfo.TAB_TITLES.length]);
			default:
				// Positions past 8, possible when setCount allows up to 10 pages, get a SystemInfo
				// page.
				return SystemInfo.newInstance(DroidInfo.TAB_TITLES[position % DroidInfo.TAB_TITLES.length]);
		}
	}
	
	@Override
	public CharSequence getPageTitle(int position)
	{
		return DroidInfo.TAB_TITLES[position % DroidInfo.TAB_TITLES.length];
	}
	
	// For dynamically changing number of tabs
	public void setCount(int count)
	{
		// Counts outside 1 to 10 are ignored and leave the pager unchanged.
		if (count > 0 && count <= 10)
		{
			mCount = count;
			notifyDataSetChanged();
		}
	}
	
}

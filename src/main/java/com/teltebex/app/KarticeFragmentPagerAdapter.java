/*
 * Supplies the ViewPager with one page per entry in the current user's provider list. Each page's
 * fragment is built from its position and the context given to the constructor.
 */
package com.teltebex.app;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

class KarticeFragmentPagerAdapter extends FragmentPagerAdapter
{
	Context context;
	
	public KarticeFragmentPagerAdapter(FragmentManager fm, Context _context)
	{
		super(fm);
		context = _context;
	}

	@Override
	public Fragment getItem(int index)
	{
		return KarticaFragment.newInstance(index, context);
	}

	@Override
	public int getCount()
	{
		return Globals.uporabnik.getPonudniki().size();
	}
	
	
}

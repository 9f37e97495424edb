/*
 * Supplies a four-page pager from one FeedsListInfoBean kept since construction: getItem creates a
 * fresh fragment for each page index, UserProfilePage1Fragment through UserProfilePage4Fragment in
 * order, and getCount fixes the total at four. As a FragmentStatePagerAdapter, it is asked for a
 * page only when the pager needs one.
 */
package com.tordalia.adapters;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.v13.app.FragmentStatePagerAdapter;

import com.tordalia.fragments.UserProfilePage1Fragment;
import com.tordalia.fragments.UserProfilePage2Fragment;
import com.tordalia.fragments.UserProfilePage3Fragment;
import com.tordalia.fragments.UserProfilePage4Fragment;
import com.tordalia.models.FeedsListInfoBean;

/*
An implementation of {@link android.support.v13.app.FragmentStatePagerAdapter} that
returns a fragment representing an object in the collection.</p/>
 */
public class VerticalFragmentPagerAdapter extends FragmentStatePagerAdapter {

	private FeedsListInfoBean feedListInfoBean;
	
	public VerticalFragmentPagerAdapter(FragmentManager fm, FeedsListInfoBean feedsListInfoBean) {
		super(fm);
		this.feedListInfoBean=feedsListInfoBean;
	}

	@Override
	public Fragment getItem(int i) {
		Fragment fragment;
		switch(i)
		{
		case 0:
			fragment = UserProfilePage1Fragment.newInstance(feedListInfoBean);
			break;
		case 1:
			fragment = UserProfilePage2Fragment.newInstance(feedListInfoBean);
			break;
		case 2:
			fragment = UserProfilePage3Fragment.newInstance(feedListInfoBean);
			break;
		case 3:
			fragment = UserProfilePage4Fragment.newInstance(feedListInfoBean);
			break;
		// Any index past 3 gets the fourth page again; within getCount the pager asks only for 0
		// to 3.
		default:
			fragment = UserProfilePage4Fragment.newInstance(feedListInfoBean);
			break;
		}
		return fragment;
	}

	@Override
	public int getCount() {
		return 4;
	}
}

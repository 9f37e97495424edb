/*
 * Builds the four pages of a pager from one FeedsListInfoBean held since construction: getItem
 * turns a page index into a new fragment instance, with FeedUserProfilePage1Fragment for the first
 * page and UserProfilePage2Fragment through UserProfilePage4Fragment for the rest, while getCount
 * fixes the page count. As a FragmentStatePagerAdapter, it is asked for a page only when the pager
 * needs one.
 */
package com.tordalia.adapters;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.v13.app.FragmentStatePagerAdapter;

import com.tordalia.fragments.FeedUserProfilePage1Fragment;
import com.tordalia.fragments.UserProfilePage2Fragment;
import com.tordalia.fragments.UserProfilePage3Fragment;
import com.tordalia.fragments.UserProfilePage4Fragment;
import com.tordalia.models.FeedsListInfoBean;

/*
An implementation of {@link android.support.v13.app.FragmentStatePagerAdapter} that
returns a fragment representing an object in the collection.</p/>
 */
public class FeedsVerticalFragmentPagerAdapter extends FragmentStatePagerAdapter {

	private FeedsListInfoBean feedListInfoBean;
	
	public FeedsVerticalFragmentPagerAdapter(FragmentManager fm, FeedsListInfoBean feedsListInfoBean) {
		super(fm);
		this.feedListInfoBean=feedsListInfoBean;
	}

	@Override
	public Fragment getItem(int i) {
		Fragment fragment;
		switch(i)
		{
		case 0:
			fragment = FeedUserProfilePage1Fragment.newInstance(feedListInfoBean);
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
		// Indexes beyond 3 get the fourth page again; the pager only requests indexes below
		// getCount.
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

/*
 * Stand-in for the support-v13 library's FragmentStatePagerAdapter, which no registry serves:
 * a PagerAdapter (support-v4) whose pages are platform android.app.Fragment objects. Pages the
 * pager lets go are removed from the FragmentManager and only their saved state is kept, so a
 * page that comes back is rebuilt by getItem and handed that state. Written from the callers
 * (FeedsFragment, EditProfileFragment, VerticalFragmentPagerAdapter,
 * FeedsVerticalFragmentPagerAdapter).
 */
package android.support.v13.app;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public abstract class FragmentStatePagerAdapter extends PagerAdapter {

	private final FragmentManager fragmentManager;
	// changes gathered between startUpdate and finishUpdate
	private FragmentTransaction transaction;
	// by position: the live page fragments, and the state of pages that were let go
	private ArrayList<Fragment> fragments = new ArrayList<Fragment>();
	private ArrayList<Fragment.SavedState> savedStates = new ArrayList<Fragment.SavedState>();
	private Fragment primaryItem;

	public FragmentStatePagerAdapter(FragmentManager fm) {
		fragmentManager = fm;
	}

	/**
	 * Returns a new fragment for the page at this position.
	 */
	public abstract Fragment getItem(int position);

	@Override
	public void startUpdate(ViewGroup container) {
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// a page that is still alive is handed back as it is
		if (position < fragments.size() && fragments.get(position) != null) {
			return fragments.get(position);
		}
		if (transaction == null) {
			transaction = fragmentManager.beginTransaction();
		}
		Fragment fragment = getItem(position);
		if (position < savedStates.size() && savedStates.get(position) != null) {
			fragment.setInitialSavedState(savedStates.get(position));
		}
		while (fragments.size() <= position) {
			fragments.add(null);
		}
		// only the primary page is visible to the user
		fragment.setMenuVisibility(false);
		fragment.setUserVisibleHint(false);
		fragments.set(position, fragment);
		transaction.add(container.getId(), fragment);
		return fragment;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		Fragment fragment = (Fragment) object;
		if (transaction == null) {
			transaction = fragmentManager.beginTransaction();
		}
		while (savedStates.size() <= position) {
			savedStates.add(null);
		}
		savedStates.set(position, fragment.isAdded() ? fragmentManager.saveFragmentInstanceState(fragment) : null);
		if (position < fragments.size()) {
			fragments.set(position, null);
		}
		if (fragment == primaryItem) {
			primaryItem = null;
		}
		transaction.remove(fragment);
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		Fragment fragment = (Fragment) object;
		if (fragment != primaryItem) {
			if (primaryItem != null) {
				primaryItem.setMenuVisibility(false);
				primaryItem.setUserVisibleHint(false);
			}
			if (fragment != null) {
				fragment.setMenuVisibility(true);
				fragment.setUserVisibleHint(true);
			}
			primaryItem = fragment;
		}
	}

	@Override
	public void finishUpdate(ViewGroup container) {
		if (transaction != null) {
			// the pager looks for the pages' views right after this, so the changes run now
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				transaction.commitNowAllowingStateLoss();
			} else {
				transaction.commitAllowingStateLoss();
				fragmentManager.executePendingTransactions();
			}
			transaction = null;
		}
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return ((Fragment) object).getView() == view;
	}

	/**
	 * Keeps the state of the pages that were let go under "states" and a reference to each live
	 * page under "f" + its position.
	 */
	@Override
	public Parcelable saveState() {
		Bundle state = null;
		if (savedStates.size() > 0) {
			state = new Bundle();
			state.putParcelableArray("states", savedStates.toArray(new Fragment.SavedState[savedStates.size()]));
		}
		for (int i = 0; i < fragments.size(); i++) {
			Fragment fragment = fragments.get(i);
			if (fragment != null && fragment.isAdded()) {
				if (state == null) {
					state = new Bundle();
				}
				fragmentManager.putFragment(state, "f" + i, fragment);
			}
		}
		return state;
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
		if (state == null) {
			return;
		}
		Bundle bundle = (Bundle) state;
		bundle.setClassLoader(loader);
		savedStates.clear();
		fragments.clear();
		Parcelable[] states = bundle.getParcelableArray("states");
		if (states != null) {
			for (Parcelable savedState : states) {
				savedStates.add((Fragment.SavedState) savedState);
			}
		}
		// the FragmentManager has already brought back the live pages; find them again
		for (String key : bundle.keySet()) {
			if (key.startsWith("f")) {
				int position = Integer.parseInt(key.substring(1));
				Fragment fragment = fragmentManager.getFragment(bundle, key);
				if (fragment != null) {
					while (fragments.size() <= position) {
						fragments.add(null);
					}
					fragment.setMenuVisibility(false);
					fragments.set(position, fragment);
				}
			}
		}
	}
}

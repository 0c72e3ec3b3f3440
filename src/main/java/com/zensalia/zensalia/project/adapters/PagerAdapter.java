package com.zensalia.zensalia.project.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.zensalia.zensalia.project.fragments.DiscoverFragment;
import com.zensalia.zensalia.project.fragments.MoreTabFragment;
import com.zensalia.zensalia.project.fragments.ProfileTabFragment;

/**
 * Tab pager whose pages are dropped and rebuilt from saved state, so it keeps its own map of the
 * fragment currently live at each position.
 */
public class PagerAdapter extends FragmentStatePagerAdapter {
    /**
     * variables
     */
    int mNumOfTabs;
    /**
     * Holds only positions between instantiateItem and destroyItem. An absent key reads back as
     * null.
     */
    private SparseArray<Fragment> registeredFragments = new SparseArray<>();

    public PagerAdapter(FragmentManager fm, int NumOfTabs) {
        super(fm);
        this.mNumOfTabs = NumOfTabs;
    }

    /**
     * get the selected tab
     * @param position
     * @return the fragment located inside the tab
     */
    @Override
    public Fragment getItem(int position) {
        // Only positions 0, 1 and 2 produce a fragment, so mNumOfTabs should not exceed 3.
        switch (position) {
            case 0:

                DiscoverFragment discoverFragment = new DiscoverFragment();
                // Keeps the same fragment instance across configuration changes such as rotation.
                discoverFragment.setRetainInstance(true);
                return discoverFragment;


            case 1:

                ProfileTabFragment profileTabFragment = new ProfileTabFragment();
                profileTabFragment.setRetainInstance(true);
                return profileTabFragment;


            case 2:

                MoreTabFragment moreTabFragment = new MoreTabFragment();
                moreTabFragment.setRetainInstance(true);
                return moreTabFragment;


            default:
                return null;
        }
    }

    /**
     * overrides default method to allows accessing a pointer to the fragment currently displayed
     * in the tab
     * @param container
     * @param position
     * @return
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // super may hand back a fragment restored from saved state without calling getItem, so the
        // map is filled here to hold the instance actually shown.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        registeredFragments.put(position, fragment);
        return fragment;
    }

    /**
     * Remove the fragment from the array (the fragment are created dynamically)
     * @param container
     * @param position
     * @param object
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        registeredFragments.remove(position);
        super.destroyItem(container, position, object);

    }

    @Override
    public int getCount() {
        return mNumOfTabs;
    }

    /**
     * allows to get a pointer to the current fragment in the given position
     * @param position
     * @return
     */
    public Fragment getRegisteredFragment(int position) {
        // Returns null for a tab that is not currently instantiated.
        return registeredFragments.get(position);
    }
}

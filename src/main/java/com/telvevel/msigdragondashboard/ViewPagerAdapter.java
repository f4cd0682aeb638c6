/*
 * Supplies the fragments, titles and tab icons for a tabbed pager whose page count and titles come
 * from the caller. The pager calls instantiateItem, which lets the superclass reuse an attached
 * fragment or ask getItem for one, then tags it with a share icon and records it by position for
 * getRegisteredFragment. Pages 0 to 2 are built once and kept in public fields, while later
 * positions get a fresh fragment on each call. getIconResId maps the same positions to focused or
 * plain tab drawables.
 */
package com.telvevel.msigdragondashboard;

import android.app.Activity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

public class ViewPagerAdapter extends FragmentStatePagerAdapter {
    /**
     * Filled only in instantiateItem, keyed by page position, so getRegisteredFragment returns
     * null for a position not yet instantiated.
     */
    SparseArray<RootFragment> registeredFragments = new SparseArray<RootFragment>();
    CharSequence Titles[];
    int NumbOfTabs;

    public PerformanceFragment performanceFragment;
    public LEDFragment ledFragment;
    public TunerFragment tunerFragment;
    public AccelermeterFragment accelermeterFragment;
    public D1Fragment d1Fragment;

    private MainActivity mainActivity;

    /**
     * The activity is cast to MainActivity, so passing any other Activity throws
     * ClassCastException here.
     */
    public ViewPagerAdapter(FragmentManager fm, CharSequence mTitles[], int mNumbOfTab, Activity thisActivity) {
        super(fm);

        this.Titles = mTitles;
        this.NumbOfTabs = mNumbOfTab;

        mainActivity = (MainActivity)thisActivity;
    }

    @Override
    public RootFragment getItem(int position) {
        RootFragment fragment = null;

        if (position == 0) {
            if (performanceFragment == null) {
                performanceFragment = new PerformanceFragment();
            }
            fragment = performanceFragment;
        }
        else if (position == 1) {
            if (ledFragment == null) {
                ledFragment = new LEDFragment();
            }
            fragment = ledFragment;
        }
        else if (position == 2) {
            if (tunerFragment == null) {
                tunerFragment = new TunerFragment();
            }
            fragment =  tunerFragment;
        }
        else {
            // This local shadows the d1Fragment field, which stays null, and each call for
            // position 3 or beyond builds a new instance that shows the menu on back.
            D1Fragment d1Fragment = new D1Fragment();
            d1Fragment.setShowMenuOnBack(true);
            fragment = d1Fragment;
        }

        return fragment;
    }

    /**
     * Empty override, so the superclass step that removes the fragment and saves its state when a
     * page leaves range is not run.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Titles must hold at least getCount() entries, or this index throws.
        return Titles[position];
    }

    @Override
    public int getCount() {
        return NumbOfTabs;
    }

    public RootFragment getRegisteredFragment(int position) {
        return registeredFragments.get(position);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        RootFragment fragment = (RootFragment) super.instantiateItem(container, position);

        fragment.setIconResId(R.drawable.ab_share);
        registeredFragments.put(position, fragment);
        return fragment;
    }

    public int getIconResId(int position, boolean focus) {
        int iReturn = 0;
        switch(position) {
            case 0:
                if (focus)
                    iReturn = R.drawable.tab_performance_focus;
                else
                    iReturn = R.drawable.tab_performance;
                break;
            case 1:
                if (focus)
                    iReturn = R.drawable.tab_led_edit_focus;
                else
                    iReturn = R.drawable.tab_led_edit;
                break;
            case 2:
                if (focus)
                    iReturn = R.drawable.tab_tune_focus;
                else
                    iReturn = R.drawable.tab_tune;
                break;
            case 3:
                if (focus)
                    iReturn = R.drawable.tab_slide_menu_focus;
                else
                    iReturn = R.drawable.tab_slide_menu;
                break;
            // Any position outside 0 to 3 yields 0, meaning no drawable.
            default:
                break;
        }
        return iReturn;
    }

}

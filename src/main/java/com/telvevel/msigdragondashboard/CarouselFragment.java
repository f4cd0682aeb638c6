/*
 * Builds the main screen's pager and tab strip, then keeps the rest of the app in step with the
 * page shown. Each page selection sends up to two broadcasts through the activity, one telling the
 * page being left and one telling the page arriving, with currentPage the only state carried from
 * one selection to the next. It then sets the toolbar's Edit, Tuner and Leave buttons for the new
 * page. Back goes to whichever page the adapter has registered at the pager's current position.
 */
package com.telvevel.msigdragondashboard;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Holds the tab strip and the pager of the main screen's four pages. A page change tells the
 * pages which one is current, sets the toolbar buttons for it, and the slide-menu tab opens or
 * closes the slide menu.
 */
public class CarouselFragment extends RootFragment {
    /**
     * Both arrays are indexed by page position and hold three entries, so a page at position three
     * or later gets no message.
     */
    private static final int[] MSG_BE_THE_CURRENT_FRAGMENT = {Constants.MSG_PERFORMANCE_BE_THE_CURRENT_FRAGMENT,
            Constants.MSG_LED_BE_THE_CURRENT_FRAGMENT, Constants.MSG_TUNER_BE_THE_CURRENT_FRAGMENT};
    private static final int[] MSG_NOT_THE_CURRENT_FRAGMENT = {Constants.MSG_PERFORMANCE_NOT_THE_CURRENT_FRAGMENT,
            Constants.MSG_LED_NOT_THE_CURRENT_FRAGMENT, Constants.MSG_TUNER_NOT_THE_CURRENT_FRAGMENT};

    public ViewPagerAdapter adapter;
    public CustomViewPager pager;
    private MainActivity mainActivity;
    /**
     * Page that last got the be-current message; pageChanged reads it before overwriting it.
     */
    private int currentPage = Constants.FRAGMENT_PERFORMANCE;

    /**
     * This constructor leaves mainActivity null; onCreateView then takes it from getActivity.
     */
    public CarouselFragment() {
        super();
    }

    public CarouselFragment(MainActivity mainActivity) {
        super();
        this.mainActivity = mainActivity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_carousel, container, false);
        if (mainActivity == null) {
            mainActivity = (MainActivity) getActivity();
        }
        pager = (CustomViewPager) rootView.findViewById(R.id.pager);
        adapter = new ViewPagerAdapter(getChildFragmentManager(), getResources().getStringArray(R.array.tab_titles), 4, mainActivity);
        pager.setAdapter(adapter);
        // Fires only on a selection, so the page shown first gets no be-current broadcast from
        // here.
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                pageChanged(position);
            }
        });
        ((SlidingTabLayout) rootView.findViewById(R.id.tabs)).setViewPager(pager);
        return rootView;
    }

    private void pageChanged(int position) {
        // The old page is told before currentPage is replaced; in the other order the page being
        // left would never hear it.
        sendCurrentFragmentMessage(currentPage, MSG_NOT_THE_CURRENT_FRAGMENT);
        sendCurrentFragmentMessage(position, MSG_BE_THE_CURRENT_FRAGMENT);
        currentPage = position;

        // Edit belongs to the performance page once its panel shows; Tuner and Leave only to the
        // tuner page, which shows them itself.
        boolean showEdit = position == Constants.FRAGMENT_PERFORMANCE
                && adapter.performanceFragment.layoutPerformance.getVisibility() == View.VISIBLE;
        mainActivity.toolbar.findViewById(R.id.btnEdit).setVisibility(showEdit ? View.VISIBLE : View.INVISIBLE);
        if (position != Constants.FRAGMENT_TUNER) {
            mainActivity.toolbar.findViewById(R.id.btnTuner).setVisibility(View.INVISIBLE);
            mainActivity.toolbar.findViewById(R.id.btnLeave).setVisibility(View.INVISIBLE);
        }

        // The menu toggles on every selection of this tab, so a second selection hides a menu that
        // is still shown.
        if (position == Constants.FRAGMENT_SLIDE_MENU) {
            mainActivity.mainLayout.toggleMenu();
        }
    }

    private void sendCurrentFragmentMessage(int page, int[] messages) {
        if (page >= messages.length) return;
        Intent intent = new Intent(Constants.BROADCAST_MESSAGE_FILTER);
        intent.putExtra(Constants.BROADCAST_MESSAGE_SOURCE, Constants.MESSAGE_SOURCE_INTERNAL);
        intent.putExtra(Constants.BROADCAST_MESSAGE_TODO, messages[page]);
        mainActivity.sendBroadcast(intent);
    }

    @Override
    public boolean onBackPressed() {
        // A position the adapter has no fragment for gives false, leaving Back to the caller.
        RootFragment currentFragment = adapter.getRegisteredFragment(pager.getCurrentItem());
        return currentFragment != null && currentFragment.onBackPressed();
    }
}

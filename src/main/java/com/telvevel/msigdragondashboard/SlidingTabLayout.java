/*
 * setViewPager builds one ImageView per adapter page inside a single horizontal LinearLayout and
 * adds a page listener. showIcons then redraws every icon, asking the adapter for the focus or the
 * normal image by whether the tab's index equals the pager's current item. The strip is the view's
 * only child, and tabs are added to it only by setViewPager.
 */
package com.telvevel.msigdragondashboard;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * Tab strip for a ViewPager: one icon per page from ViewPagerAdapter.getIconResId, the focus
 * icon on the current page. Tapping a tab selects its page. While scrolling is disabled, taps
 * and scrolling do nothing.
 */
public class SlidingTabLayout extends HorizontalScrollView {
    private final LinearLayout tabStrip;
    private ViewPager viewPager;
    private boolean scrollingEnabled = true;

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Lets the strip stretch to the full width when the tabs are narrower than the view.
        setFillViewport(true);
        tabStrip = new LinearLayout(context);
        addView(tabStrip, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setScrollingEnabled(boolean enabled) {
        scrollingEnabled = enabled;
    }

    public void setViewPager(ViewPager pager) {
        viewPager = pager;
        // Clearing first means a repeat call replaces the tabs instead of adding a second set.
        tabStrip.removeAllViews();
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            final int position = i;
            ImageView tab = new ImageView(getContext());
            // The tab shows only an icon, so the page title becomes its accessibility text.
            tab.setContentDescription(pager.getAdapter().getPageTitle(i));
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (scrollingEnabled) {
                        viewPager.setCurrentItem(position);
                    }
                }
            });
            // Zero width with weight 1 gives every tab an equal share of the strip.
            tabStrip.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showIcons();
            }
        });
        showIcons();
    }

    private void showIcons() {
        // Requires the pager's adapter to be a ViewPagerAdapter; any other adapter type fails this
        // cast.
        ViewPagerAdapter adapter = (ViewPagerAdapter) viewPager.getAdapter();
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            ((ImageView) tabStrip.getChildAt(i)).setImageResource(adapter.getIconResId(i, i == viewPager.getCurrentItem()));
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return scrollingEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return scrollingEnabled && super.onTouchEvent(event);
    }
}

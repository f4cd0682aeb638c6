package com.telvevel.msigdragondashboard;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Root of the main screen: the slide menu (first child) beside the content (second child).
 * The menu starts hidden.
 */
public class MainLayout extends LinearLayout {
    public MainActivity thisActivity;
    public boolean pagingEnabled = true;

    public MainLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isMenuShown() {
        return getChildAt(0).getVisibility() == View.VISIBLE;
    }

    public void toggleMenu() {
        getChildAt(0).setVisibility(isMenuShown() ? View.GONE : View.VISIBLE);
    }
}

package com.telvevel.msigdragondashboard;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Root of the main screen: the content (first child) and the slide menu over it (second child).
 * The menu starts hidden.
 */
public class MainLayout extends FrameLayout {
    public MainActivity thisActivity;
    public boolean pagingEnabled = true;

    public MainLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isMenuShown() {
        return getChildAt(1).getVisibility() == View.VISIBLE;
    }

    public void toggleMenu() {
        getChildAt(1).setVisibility(isMenuShown() ? View.GONE : View.VISIBLE);
    }
}

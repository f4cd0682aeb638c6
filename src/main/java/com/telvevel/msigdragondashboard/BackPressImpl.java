package com.telvevel.msigdragondashboard;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import java.util.List;

/**
 * Back handling for a fragment with child fragments: the top child on the back stack is asked
 * first, and popped when it does not handle Back itself.
 */
public class BackPressImpl implements OnBackPressListener {
    private Fragment parentFragment;

    public BackPressImpl(Fragment parentFragment) {
        this.parentFragment = parentFragment;
    }

    @Override
    public boolean onBackPressed() {
        FragmentManager childFragmentManager = parentFragment.getChildFragmentManager();
        if (childFragmentManager.getBackStackEntryCount() == 0) return false;

        Fragment topChild = null;
        List<Fragment> children = childFragmentManager.getFragments();
        for (int i = children.size() - 1; i >= 0 && topChild == null; i--) {
            topChild = children.get(i);
        }
        if (!(topChild instanceof OnBackPressListener) || !((OnBackPressListener) topChild).onBackPressed()) {
            childFragmentManager.popBackStack();
        }
        return true;
    }
}

/*
 * Declares the back-press callback that RootFragment implements, returning a boolean result.
 */
package com.telvevel.msigdragondashboard;

public interface OnBackPressListener
{
    public boolean onBackPressed();
}

package com.telvevel.msigdragondashboard;

/**
 * The page under the slide-menu tab. The tab opens the menu, so the page adds nothing of its own.
 */
public class D1Fragment extends RootFragment {
}

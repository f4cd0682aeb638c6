/*
 * Base fragment that holds the last server reply for the receiver threads to fill and its page to
 * read. It also switches the toolbar navigation icon on back presses and when moving to a next
 * fragment.
 */
package com.telvevel.msigdragondashboard;

import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;

public class RootFragment extends Fragment implements OnBackPressListener {

    public byte[] byteSocketServerReceived;
    public Integer[] intSocketServerReceived;
    public byte[] byteSocketServerReceivedForSystemTuner;
    /**
     * Result of the last settings write, taken from byte 8 of a set-result reply before the re-get
     * broadcast is sent.
     */
    public boolean bWriteDataSuccessed = false;


    private int iconResId = 0;
    private boolean bShowMenuOnBack = false;

    @Override
    public boolean onBackPressed() {

        // The icon is set before the press is handed to BackPressImpl, from the flag given to
        // setShowMenuOnBack: the menu icon when true, the back arrow when false.
        setNavigationButtonUI(bShowMenuOnBack);


        return new BackPressImpl(this).onBackPressed();
    }

    public int getIconResId()
    {
        return iconResId;
    }
    public void setIconResId(int iconResId)
    {
        this.iconResId = iconResId;
    }

    public void enterNextFragment()
    {
        setNavigationButtonUI(false);
    }

    private void setNavigationButtonUI(boolean bShowMenuOnBack)
    {
        // Needs the fragment attached to an activity whose layout has R.id.toolbar; otherwise
        // getActivity or findViewById gives null and this throws.
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);

        if(bShowMenuOnBack)
        {
            toolbar.setNavigationIcon(R.drawable.navigation);
        }
        else
        {
            toolbar.setNavigationIcon(R.drawable.back);
        }
    }

    public void setShowMenuOnBack(boolean showMenuOnBack)
    {
        bShowMenuOnBack = showMenuOnBack;
    }
}

package com.telvevel.msigdragondashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TunerPageTest extends MainScreenFixture {
    /**
     * Group positions in the tuner list; with the default settings the volume row follows as group
     * 4, which has no constant.
     */
    private static final int SHIFT = 0, FAN = 1, COLOR_THEME = 2, LED_SCENARIO = 3;
    public TunerPageTest() {
        super("tuner");
    }

    /**
     * The order matters: the tuner tab is clicked only once the carousel has registered its first
     * page, and the wait on intSocketServerReceived holds the test until the tuner page has taken
     * in its first reply, so later assertions see values read from the server rather than empty
     * rows.
     */
    private void openTunerPage(String... settings) throws Exception {
        startStandIn(settings);
        openMain();
        TestSupport.runUntil("the pages", () -> main.carouselFragment.adapter.getRegisteredFragment(0) != null);
        TestSupport.tab(main, Constants.FRAGMENT_TUNER).performClick();
        TestSupport.runUntil("the tuner read", () -> main.carouselFragment.adapter.tunerFragment.intSocketServerReceived != null);
        TestSupport.settle();
    }

    private ExpandableListView list(int id) {
        return (ExpandableListView) main.findViewById(id);
    }

    /** The row of the tuner list now on screen that holds the view with the given id. */
    private View tunerRow(int group, int id) {
        ExpandableListView list = list(R.id.lstTuner);
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group));
        // getChildAt counts only the views now laid out, so the flat position is shifted by the
        // first visible one; for a group scrolled off screen getChildAt gives null and the lookup
        // fails.
        return list.getChildAt(flat - list.getFirstVisiblePosition()).findViewById(id);
    }

    private String selected(int group) {
        return ((TextView) tunerRow(group, R.id.tvGroupSelected)).getText().toString();
    }

    /**
     * Expands the group first so the child has a place in the flat list, then clicks it by that
     * flat position with the child index as the id.
     */
    private void pick(int listId, int group, int child) throws InterruptedException {
        ExpandableListView list = list(listId);
        list.expandGroup(group);
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), child);
    }

    /**
     * Waits until the server holds the given tuner values, then settles so the page has handled
     * the reply before it is checked.
     */
    private void runUntilServerTuner(int... state) throws InterruptedException {
        TestSupport.runUntilServerState(SERVER, Constants.CMD_GROUP_OPERATE_SYSTEM_TUNER_DATA, state);
        TestSupport.settle();
    }

    /**
     * isShown also needs every ancestor to be visible, so this checks that the whole layout is on
     * screen.
     */
    private boolean shown(int id) {
        return main.findViewById(id).isShown();
    }

    /**
     * Reads only the button's own visibility flag, so the result does not depend on whether the
     * toolbar itself is showing.
     */
    private boolean toolbarButtonShown(int id) {
        return main.toolbar.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void showsEachGroupsSettingAndWritesAPickedEntryTheVolumeAndMute() throws Exception {
        openTunerPage();
        assertTrue(shown(R.id.layoutExpandableList));
        assertTrue(toolbarButtonShown(R.id.btnTuner));
        assertFalse(toolbarButtonShown(R.id.btnLeave));
        assertEquals("Sport", selected(SHIFT));
        assertEquals("Advanced", selected(FAN));
        assertEquals("True Color", ((TextView) tunerRow(COLOR_THEME, R.id.tvGroup)).getText().toString());
        assertEquals("sRGB", selected(COLOR_THEME));
        assertEquals("Scenario 3", selected(LED_SCENARIO));
        SeekBar volume = (SeekBar) tunerRow(4, R.id.seekbarVolume);
        assertEquals(40, volume.getProgress());

        // Child 3 of the shift group is Eco, so the server's shift index is expected to become 3.
        pick(R.id.lstTuner, SHIFT, 3);
        // profile none, colour theme, LED theme and scenario, shift, fan and volume as shown
        runUntilServerTuner(255, 1, 0, 1, 2, 5, 3, 2, 40);
        assertEquals("Eco", selected(SHIFT));

        // Tapping the volume row's icon mutes: the volume byte becomes 40 | 128 = 168, which keeps
        // the level and sets the top bit.
        tunerRow(4, R.id.ivGroup).performClick();
        runUntilServerTuner(255, 1, 0, 1, 2, 5, 3, 2, 40 | 128);

        // setProgress alone does not end a drag, so the test calls the listener's
        // onStopTrackingTouch by hand. The expected 70 has no 128 bit, so setting a level also
        // ends the mute.
        volume = (SeekBar) tunerRow(4, R.id.seekbarVolume);
        volume.setProgress(70);
        shadowOf(volume).getOnSeekBarChangeListener().onStopTrackingTouch(volume);
        runUntilServerTuner(255, 1, 0, 1, 2, 5, 3, 2, 70);
    }

    @Test
    public void tunerPicksAProfileAndLeaveDropsItAfterAskingWhileDiscardOnlyReturns() throws Exception {
        openTunerPage();
        main.toolbar.findViewById(R.id.btnTuner).performClick();
        TestSupport.settle();
        assertTrue(shown(R.id.layoutProfile));
        assertTrue(toolbarButtonShown(R.id.btnLeave));
        assertFalse(toolbarButtonShown(R.id.btnTuner));

        // Discard returns to the list without any server state being awaited or checked.
        main.findViewById(R.id.btnDiscard).performClick();
        TestSupport.settle();
        assertTrue(shown(R.id.layoutExpandableList));

        main.toolbar.findViewById(R.id.btnTuner).performClick();
        TestSupport.settle();
        // Profile child 1 is written as profile 1; after that the toast, the first row of the
        // profile list and the shortcut label show it as Office with Ctrl+2.
        pick(R.id.lstProfile, 0, 1);
        runUntilServerTuner(1);
        TestSupport.runUntil("the toast", () -> "Profile applied on GAMING-PC.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Office", ((TextView) list(R.id.lstProfile).getChildAt(0).findViewById(R.id.tvGroup)).getText().toString());
        assertEquals("Ctrl+2", ((TextView) main.findViewById(R.id.tvShortcut)).getText().toString());

        main.toolbar.findViewById(R.id.btnLeave).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        TextView message = (TextView) popup.getContentView().findViewById(R.id.tvMessage);
        assertEquals("Do you want to leave profile \"Office\"? Your settings will not be saved.", message.getText().toString());
        // Answering No closes the popup, and the server's profile byte is still 1 afterwards.
        popup.getContentView().findViewById(R.id.btnPopupNo).performClick();
        assertFalse(popup.isShowing());
        TestSupport.settle();
        assertEquals(1, TestSupport.serverState(SERVER, Constants.CMD_GROUP_OPERATE_SYSTEM_TUNER_DATA)[0]);

        // Yes writes profile 255, the value the first test treats as no profile, and the page goes
        // back to the list.
        main.toolbar.findViewById(R.id.btnLeave).performClick();
        popup.getContentView().findViewById(R.id.btnPopupYes).performClick();
        runUntilServerTuner(255);
        assertTrue(shown(R.id.layoutExpandableList));
    }

    @Test
    public void trueColourThemesAreWrittenAndReadInTheServersOrder() throws Exception {
        openTunerPage();
        String[] names = {"Gamer", "Anti-blue", "sRGB", "Designer", "Office", "Movie"};
        // serverIndex maps a list position to the index the server stores. Picking Gamer at
        // position 0 must write 2, and sRGB at position 2 writes 0, which matches the sRGB label
        // shown for index 0 on the first read.
        int[] serverIndex = {2, 4, 0, 1, 5, 3};

        for (int position = 0; position < names.length; position++) {
            pick(R.id.lstTuner, COLOR_THEME, position);
            // Each pick is checked first on the server and then on the label, so both directions
            // of the mapping are covered; 255 and 1 are the unchanged profile and theme type.
            runUntilServerTuner(255, 1, serverIndex[position]);
            assertEquals(names[position], selected(COLOR_THEME));
        }
    }

    @Test
    public void aMutedVolumeShowsItsLevelAndTheMuteIcon() throws Exception {
        // DesktopServer packs these two settings into one byte, 40 | 128 = 168, and the page must
        // split it into the level 40 for the bar and the mute icon.
        openTunerPage("volume=40", "mute=true");

        assertEquals(40, ((SeekBar) tunerRow(4, R.id.seekbarVolume)).getProgress());
        ImageView icon = (ImageView) tunerRow(4, R.id.ivGroup);
        assertEquals("mute", icon.getTag());
        assertEquals(R.drawable.mute, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void shiftTypesListTheirOwnModes() throws Exception {
        // Type 2 still has five children but hides all except two, so the check counts visible
        // layoutBackground views instead of using the children count.
        openTunerPage("shiftType=2", "shiftIndex=4");
        assertEquals("User", selected(SHIFT));
        list(R.id.lstTuner).expandGroup(SHIFT);
        TestSupport.settle();
        int visible = 0;
        // getChildView with a null convertView builds a fresh view for each child, so visibility
        // is read even for rows that are not laid out.
        for (int child = 0; child < 5; child++) {
            if (list(R.id.lstTuner).getExpandableListAdapter().getChildView(SHIFT, child, false, null, list(R.id.lstTuner))
                    .findViewById(R.id.layoutBackground).getVisibility() == View.VISIBLE) visible++;
        }
        assertEquals("type 2 offers only eco and user", 2, visible);

        // the tuner page reads again when it becomes current, and its buttons stay on it
        TestSupport.tab(main, Constants.FRAGMENT_LED).performClick();
        TestSupport.settle();
        assertFalse(toolbarButtonShown(R.id.btnTuner));
        changeSettings("shiftType=1", "shiftIndex=2");
        TestSupport.tab(main, Constants.FRAGMENT_TUNER).performClick();
        // runUntil polls here because the label changes only once the fresh read has been handled;
        // shift type 1 with index 2 shows Green among three modes.
        TestSupport.runUntil("the three older modes", () -> "Green".equals(selected(SHIFT)));
        assertEquals(3, list(R.id.lstTuner).getExpandableListAdapter().getChildrenCount(SHIFT));
    }

    @Test
    public void withoutAnLedThemeTheVolumeRowMovesUpAndOpensNoEntries() throws Exception {
        // With ledTheme 0 the list has one group fewer, so group 3 is the last row here, and
        // clicking it must leave it with no children to open.
        openTunerPage("ledTheme=0");
        ExpandableListView list = list(R.id.lstTuner);
        assertEquals(4, list.getExpandableListAdapter().getGroupCount());

        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(3)), 3);

        assertEquals(0, list.getExpandableListAdapter().getChildrenCount(3));
    }
}

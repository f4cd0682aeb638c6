/*
 * Opens the main screen against a server with the given LED settings, moves to the LED tab, and
 * checks both what the LED page shows and what it writes back. Writes are checked on the server
 * through runUntilServerState with CMD_GROUP_OPERATE_LED_DATA. Comparing the expectations across
 * tests, the first value follows the mode, the second the brightness and the last the colour.
 */
package com.telvevel.msigdragondashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.RadioButton;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LedPageTest extends MainScreenFixture {
    public LedPageTest() {
        super("led");
    }

    /**
     * Settings go as key=value strings to the fixture's startStandIn before the main screen opens.
     */
    private void openLedPage(String... settings) throws Exception {
        startStandIn(settings);
        openMainOnLedTab();
    }

    private void openMainOnLedTab() throws InterruptedException {
        openMain();
        // the LED page draws its panel for the LED theme that the performance page's tuner read gives
        TestSupport.runUntil("the tuner read", () -> main.carouselFragment.adapter.performanceFragment.byteSocketServerReceivedForSystemTuner != null);
        // The click goes through SlidingTabLayout to the pager, so the page is selected the way a
        // user's tap would select it.
        TestSupport.tab(main, Constants.FRAGMENT_LED).performClick();
    }

    private RadioButton radio(int id) {
        return (RadioButton) main.findViewById(id);
    }

    private SeekBar brightness() {
        return (SeekBar) main.findViewById(R.id.seekbarBright);
    }

    /**
     * Uses the view's resource entry name as the label for the wait.
     */
    private void runUntilShown(int id) throws InterruptedException {
        TestSupport.runUntil("view " + main.getResources().getResourceEntryName(id), () -> main.findViewById(id).isShown());
    }

    @Test
    public void showsTheServersLedSettingsAndWritesEachChangeBack() throws Exception {
        openLedPage();
        runUntilShown(R.id.tableLEDMode);
        TestSupport.runUntil("the LED state", () -> radio(R.id.rdoColorGreen).isChecked());
        assertTrue(radio(R.id.rdoModeBreathing).isChecked());
        assertEquals("Breathing", radio(R.id.rdoModeBreathing).getText().toString());
        // Default theme: brightness range 0 to 7, read as 4.
        assertEquals(7, brightness().getMax());
        assertEquals(4, brightness().getProgress());
        assertFalse(main.findViewById(R.id.layoutNotSupportLEDWizard).isShown());
        // Edit belongs to the performance page, so it stays hidden here.
        assertEquals(View.INVISIBLE, main.toolbar.findViewById(R.id.btnEdit).getVisibility());
        TestSupport.settle();
        // showing what was read writes nothing back
        assertNull(main.carouselFragment.adapter.ledFragment.processDialog);

        int dialogs = ShadowDialog.getShownDialogs().size();
        radio(R.id.rdoColorBlue).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A write shows exactly one extra dialog, counted after idling the main looper so that it
        // has been posted.
        assertEquals("the synced dialog", dialogs + 1, ShadowDialog.getShownDialogs().size());
        TestSupport.runUntilServerState(SERVER, Constants.CMD_GROUP_OPERATE_LED_DATA, 1, 5, 0, 5);

        // Flashing changes only the first value, from 1 to 3.
        radio(R.id.rdoModeFlashing).performClick();
        TestSupport.runUntilServerState(SERVER, Constants.CMD_GROUP_OPERATE_LED_DATA, 3, 5, 0, 5);

        brightness().setProgress(6);
        // setProgress alone does not call onStopTrackingTouch, and the write follows that call, so
        // the test invokes it directly.
        shadowOf(brightness()).getOnSeekBarChangeListener().onStopTrackingTouch(brightness());
        // Progress 6 is written as 7 for this theme, while the keyboard theme sends progress 3 as
        // 3.
        TestSupport.runUntilServerState(SERVER, Constants.CMD_GROUP_OPERATE_LED_DATA, 3, 7, 0, 5);

        // the next read shows the server's state
        TestSupport.runUntil("the synced dialog to close", () -> !ShadowDialog.getLatestDialog().isShowing());
        assertTrue(radio(R.id.rdoModeFlashing).isChecked());
        assertTrue(radio(R.id.rdoColorBlue).isChecked());
        assertEquals(6, brightness().getProgress());
    }

    private void runUntilRead() throws InterruptedException {
        // The LED read is done once byteSocketServerReceived is set; the idle then lets the page
        // draw from it.
        TestSupport.runUntil("the LED read", () -> main.carouselFragment.adapter.ledFragment.byteSocketServerReceived != null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void noLedThemeOrNoLedWizardShowsTheNotSupportedPanel() throws Exception {
        openLedPage("ledTheme=0");
        runUntilRead();
        assertTrue(main.findViewById(R.id.layoutNotSupportLEDWizard).isShown());

        // Closes this screen so that the next open reads the new settings from a fresh start.
        controller.pause().stop().destroy();
        changeSettings("ledTheme=1", "ledMode=255");
        openMainOnLedTab();
        runUntilRead();

        // The theme read is 1, not 0, so here mode 255 alone brings up the not-supported panel and
        // hides the mode table.
        assertEquals(1, main.tunerLEDTheme);
        assertTrue(main.findViewById(R.id.layoutNotSupportLEDWizard).isShown());
        assertFalse(main.findViewById(R.id.tableLEDMode).isShown());
    }

    @Test
    public void theKeyboardThemeHasItsOwnModesAndFourBrightnessStepsSentAsTheyAre() throws Exception {
        openLedPage("ledTheme=2", "brightness=2");
        TestSupport.runUntil("the brightness", () -> brightness().getMax() == 3 && brightness().getProgress() == 2);
        // The radio ids stay the same across themes and only their labels change, so
        // rdoModeBreathing reads Gaming here.
        assertEquals("Gaming", radio(R.id.rdoModeBreathing).getText().toString());
        assertEquals("Breathing", radio(R.id.rdoModeRainbow).getText().toString());
        TestSupport.settle();

        brightness().setProgress(3);
        shadowOf(brightness()).getOnSeekBarChangeListener().onStopTrackingTouch(brightness());
        // This theme's write carries two values, and the brightness step goes out unchanged as 3.
        TestSupport.runUntilServerState(SERVER, Constants.CMD_GROUP_OPERATE_LED_DATA, 1, 3);
    }

    @Test
    public void vertexOffAndRainbowTurnTheColoursOff() throws Exception {
        openLedPage("ledMode=4");
        // Mode 4 from the server checks Off, which disables the brightness bar and the colour
        // buttons.
        TestSupport.runUntil("the off mode", () -> radio(R.id.rdoModeOff).isChecked() && !brightness().isEnabled());
        assertFalse(radio(R.id.rdoColorRed).isEnabled());
        TestSupport.settle();

        // Rainbow turns brightness back on but leaves the colours disabled.
        radio(R.id.rdoModeRainbow).performClick();
        TestSupport.runUntil("the rainbow mode", () -> brightness().isEnabled());
        assertFalse(radio(R.id.rdoColorRed).isEnabled());
        TestSupport.runUntilServerState(SERVER, Constants.CMD_GROUP_OPERATE_LED_DATA, 2, 5, 0, 3);
    }

    @Test
    public void aColourOf255UnchecksTheColoursAndTheNextWriteSendsNone() throws Exception {
        openLedPage();
        TestSupport.runUntil("the LED state", () -> radio(R.id.rdoColorGreen).isChecked());

        // Leaving the page and selecting it again makes it read the changed colour.
        changeSettings("ledColor=255");
        TestSupport.tab(main, Constants.FRAGMENT_PERFORMANCE).performClick();
        TestSupport.settle();
        TestSupport.tab(main, Constants.FRAGMENT_LED).performClick();
        TestSupport.runUntil("the colour to clear", () -> !radio(R.id.rdoColorGreen).isChecked());
        for (int id : new int[]{R.id.rdoColorRed, R.id.rdoColorPink, R.id.rdoColorYellow, R.id.rdoColorWater, R.id.rdoColorBlue}) {
            assertFalse(radio(id).isChecked());
        }
        TestSupport.settle();

        radio(R.id.rdoModeFlashing).performClick();
        // With no colour checked, the write sends 255 as the last value.
        TestSupport.runUntilServerState(SERVER, Constants.CMD_GROUP_OPERATE_LED_DATA, 3, 5, 0, 255);
    }
}

package com.telvevel.msigdragondashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PerformancePageTest extends MainScreenFixture {
    public PerformancePageTest() {
        // Selects target/performance.properties, a file separate from the one MainScreenTest's
        // server reads.
        super("performance");
    }

    private void openPanel() throws InterruptedException {
        openMain();
        // The panel becomes visible once the first performance reply has been shown.
        TestSupport.runUntil("the performance panel", () -> main.carouselFragment.adapter.performanceFragment.layoutPerformance.isShown());
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private void runUntilText(int id, String text) throws InterruptedException {
        TestSupport.runUntil(text, () -> text(id).equals(text));
    }

    private int fpsColor() {
        // The cast assumes the FPS background is a plain ColorDrawable.
        return ((ColorDrawable) main.findViewById(R.id.tvFPSBackground).getBackground()).getColor();
    }

    private boolean rowShown(int id) {
        // A row counts as shown only while it is a direct child of tableTune. A missing row and a
        // row detached from the table both count as left out.
        return main.findViewById(id) != null && main.findViewById(id).getParent() == main.findViewById(R.id.tableTune);
    }

    @Test
    public void showsTheServersFiguresAfterTheSyncedDialogAndFollowsTheirChanges() throws Exception {
        startStandIn();
        openMain();

        // The dialog's text uses the ServerName extra "GAMING-PC" that startMain sets.
        TestSupport.runUntil("the synced dialog", () -> ShadowDialog.getLatestDialog() != null);
        ProgressDialog synced = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("Syncing with GAMING-PC…", shadowOf(synced).getMessage().toString());
        TestSupport.runUntil("the performance panel", () -> main.carouselFragment.adapter.performanceFragment.layoutPerformance.isShown());
        // By the time the panel is visible, the syncing dialog has been dismissed.
        assertFalse(synced.isShowing());
        assertEquals(View.VISIBLE, main.toolbar.findViewById(R.id.btnEdit).getVisibility());

        assertEquals("37%", text(R.id.tvCPUValue));
        assertEquals("64%", text(R.id.tvGPUValue));
        assertEquals("52%", text(R.id.tvMemoryValue));
        assertEquals("9%", text(R.id.tvDiskLoadingValue));
        assertEquals("2950 rpm", text(R.id.tvFanSpeedValue));
        assertEquals("3410 rpm", text(R.id.tvFanSpeed2Value));
        assertEquals("61 °C", text(R.id.tvCPUDegreeValue));
        assertEquals("58 °C", text(R.id.tvGPUDegreeValue));
        assertEquals("118 W", text(R.id.tvPowerConsumptionValue));
        assertEquals("72", text(R.id.tvFPS));
        // 72 FPS gets the same colour as 59 in the next test, the colour above the amber band.
        assertEquals(0xFF698239, fpsColor());
        assertEquals("Balanced", text(R.id.tvPowerSchemeValue));
        assertEquals("1250 KB/s", text(R.id.tvLanValue));
        assertEquals("330 KB/s", text(R.id.tvWifiValue));
        assertEquals("2400 MHz", text(R.id.tvMemoryClockValue));
        assertEquals("2666 MHz", text(R.id.tvMemoryClock2Value));
        assertEquals("1350 MHz", text(R.id.tvCoreClockValue));
        assertEquals("1500 MHz", text(R.id.tvCoreClock2Value));
        assertTrue(rowShown(R.id.rowMemoryClock) && rowShown(R.id.rowCoreClock));
        // the tuner read at the start hands the LED theme to the LED page
        assertEquals(1, main.tunerLEDTheme);

        // Both changes come in the same reply. Once 88% shows, the fan figure must already read
        // 1200 rpm.
        changeSettings("cpu=88", "fan1=1200");
        runUntilText(R.id.tvCPUValue, "88%");
        assertEquals("1200 rpm", text(R.id.tvFanSpeedValue));
    }

    @Test
    public void fpsIsRedBelowFortyAmberBelowFiftyNineAndAGpuTemperatureOf255ShowsNone() throws Exception {
        // fps=39 falls below forty and shows red. A GPU temperature of 255 is displayed as "None"
        // rather than as a number.
        startStandIn("fps=39", "gpuTemperature=255");
        openPanel();
        runUntilText(R.id.tvFPS, "39");
        assertEquals(0xFF990000, fpsColor());
        assertEquals("None", text(R.id.tvGPUDegreeValue));

        // At exactly 40 the colour turns amber, so the red band ends below 40.
        changeSettings("fps=40");
        runUntilText(R.id.tvFPS, "40");
        assertEquals(0xFFAF873E, fpsColor());

        // At exactly 59 the colour leaves amber, so the amber band covers 40 to 58.
        changeSettings("fps=59");
        runUntilText(R.id.tvFPS, "59");
        assertEquals(0xFF698239, fpsColor());
    }

    @Test
    public void clockRowsAreLeftOutWhenTheServerCannotReadThem() throws Exception {
        // The value is matched in upper and lower case alike. Both clock rows stay out even in
        // edit mode, while the other rows, such as wifi, remain.
        startStandIn("memoryClock1=NOTSUPPORT", "coreClock1=notsupport");
        openPanel();

        assertFalse(rowShown(R.id.rowMemoryClock));
        assertFalse(rowShown(R.id.rowCoreClock));
        main.toolbar.findViewById(R.id.btnEdit).performClick();
        assertFalse(rowShown(R.id.rowMemoryClock));
        assertFalse(rowShown(R.id.rowCoreClock));
        assertTrue(rowShown(R.id.rowWifi));
    }

    @Test
    public void editPicksTheRowsShownWithPagingLockedAndTheChoiceIsKept() throws Exception {
        startStandIn();
        openPanel();
        Button edit = (Button) main.toolbar.findViewById(R.id.btnEdit);

        // In edit mode, the button reads "Done" and each row's checkbox is shown.
        edit.performClick();
        TestSupport.settle();
        assertEquals("Done", edit.getText().toString());
        CheckBox fanSpeed = (CheckBox) main.findViewById(R.id.chkFanSpeed);
        assertTrue(fanSpeed.isShown());
        TestSupport.tab(main, 1).performClick();
        // While editing, a tab tap leaves the pager on page 0, and the pager refuses a touch down
        // at (100,100).
        assertEquals(0, main.carouselFragment.pager.getCurrentItem());
        assertFalse(main.carouselFragment.pager.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0)));

        // Unchecking fan speed and tapping Done hides that row and unlocks paging.
        fanSpeed.setChecked(false);
        edit.performClick();
        TestSupport.settle();

        assertEquals("Edit", edit.getText().toString());
        assertFalse(rowShown(R.id.rowFanSpeed));
        assertTrue(rowShown(R.id.rowFPS));
        TestSupport.tab(main, 1).performClick();
        assertEquals(1, main.carouselFragment.pager.getCurrentItem());
        // The choice is saved as FanSpeed=false in the "Performance" preferences. The default of
        // true makes a missing key fail this assertion.
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("Performance", 0).getBoolean("FanSpeed", true));

        // Destroying the screen and opening it again shows the saved choice is read back: fan
        // speed stays hidden and wifi stays shown.
        controller.pause().stop().destroy();
        openPanel();
        assertFalse(rowShown(R.id.rowFanSpeed));
        assertTrue(rowShown(R.id.rowWifi));
    }

    @Test
    public void repliesThatArriveInTwoPiecesAreShownWhole() throws Exception {
        startStandIn();
        try (ServerSocket proxy = TestSupport.splittingProxy("127.0.0.3", SERVER)) {
            controller = TestSupport.startMain("127.0.0.3");
            main = controller.get();
            TestSupport.runUntil("the performance panel", () -> main.carouselFragment.adapter.performanceFragment.layoutPerformance.isShown());
            assertEquals("37%", text(R.id.tvCPUValue));
            assertEquals("1350 MHz", text(R.id.tvCoreClockValue));
        }
    }

    @Test
    public void theReaderEndsWhenTheServerClosesTheConnection() throws Exception {
        startStandIn();
        openPanel();
        // The reader thread is taken before the server dies, so it can still be checked after the
        // connection drops.
        Thread reader = main.carouselFragment.adapter.performanceFragment.threadReceiveSocketServerData;

        // Killing the server process closes its end of the connection.
        standIn.destroyForcibly().waitFor();

        TestSupport.runUntil("the reader to end", () -> !reader.isAlive());
    }

    @Test
    public void thePagesDoNotHoldUpTheScreenWhileTheServerTakesNoConnection() throws Exception {
        // The server's backlog is full, so each connect to it waits until its timeout.
        try (ServerSocket unresponsive = TestSupport.unresponsiveServer("127.0.0.4")) {
            // Wall time is measured because idleFor only advances the looper's clock. Any real
            // delay comes from blocking work on the main thread.
            long start = System.currentTimeMillis();
            controller = TestSupport.startMain("127.0.0.4");
            main = controller.get();
            // the performance poll, and the first reads of the LED and tuner pages
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
            TestSupport.tab(main, Constants.FRAGMENT_TUNER).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            // The looper idles for 2 s of its own clock in all, and the whole run must take under
            // 5 s of wall time.
            assertTrue(System.currentTimeMillis() - start < 5000);
        }
    }
}

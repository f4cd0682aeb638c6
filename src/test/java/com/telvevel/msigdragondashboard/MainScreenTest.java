package com.telvevel.msigdragondashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Shared by every test in the class and only stopped in stopStandIn.
     */
    private static Process standIn;
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @BeforeClass
    public static void startStandIn() throws Exception {
        // With no replacements, settings("main") writes the example settings unchanged to
        // target/main.properties. startStandIn throws if something already listens on the address,
        // so a server left running by another class fails this setup.
        standIn = TestSupport.startStandIn("127.0.0.2", "--settings", TestSupport.settings("main").getPath());
    }

    @AfterClass
    public static void stopStandIn() throws InterruptedException {
        // waitFor after destroyForcibly keeps the address from still being taken when the next
        // class starts its own server on 127.0.0.2.
        standIn.destroyForcibly().waitFor();
    }

    @Before
    public void openMainScreen() throws InterruptedException {
        controller = TestSupport.startMain("127.0.0.2");
        main = controller.get();
        // Without this wait, the tab and panel assertions could run before the pager has created
        // its fragments. runUntil fails the test after 30 s of wall time.
        TestSupport.runUntil("the pages", () -> main.carouselFragment.adapter.getRegisteredFragment(0) != null);
    }

    @After
    public void closeMainScreen() {
        // Skips teardown once a test has destroyed the activity itself, as
        // closingTheMainScreenEndsItsReaderThreads does. An activity that is only finishing is
        // still torn down here.
        if (!main.isDestroyed()) controller.pause().stop().destroy();
    }

    private int tabIcon(int position) {
        // Reads the resource id that the tab's drawable was created from, through Robolectric's
        // shadow. The cast assumes every tab is an ImageView.
        return shadowOf(((ImageView) TestSupport.tab(main, position)).getDrawable()).getCreatedFromResId();
    }

    private void tapMenuItem(int position) {
        ListView menu = (ListView) main.findViewById(R.id.activity_main_menu_listview);
        // Passes a null view and uses the position as the id. Positions 0, 1 and 2 are the rate,
        // help and feedback entries, as the tests below use them.
        menu.performItemClick(null, position, position);
    }

    @Test
    public void fourTabsWithTheFocusIconOnTheCurrentPage() throws InterruptedException {
        // The tab strip must hold exactly four tabs.
        assertEquals(4, ((ViewGroup) TestSupport.tab(main, 0).getParent()).getChildCount());
        assertEquals(R.drawable.tab_performance_focus, tabIcon(0));
        assertEquals(R.drawable.tab_led_edit, tabIcon(1));
        assertEquals(R.drawable.tab_tune, tabIcon(2));
        assertEquals(R.drawable.tab_slide_menu, tabIcon(3));

        TestSupport.tab(main, 2).performClick();
        // The icons are checked only once the pager has reached page 2, because the focus icon
        // follows the current page and moves from tab 0 to tab 2.
        TestSupport.runUntil("the tuner page", () -> main.carouselFragment.pager.getCurrentItem() == 2);

        assertEquals(R.drawable.tab_performance, tabIcon(0));
        assertEquals(R.drawable.tab_tune_focus, tabIcon(2));
    }

    @Test
    public void theSlideMenuTabOpensTheMenuAndBackClosesItBeforeLeaving() {
        assertFalse(main.mainLayout.isMenuShown());

        // This tab opens the slide menu rather than changing the page.
        TestSupport.tab(main, Constants.FRAGMENT_SLIDE_MENU).performClick();
        assertTrue(main.mainLayout.isMenuShown());

        // The first back press only closes the menu. Only the second, with the menu closed,
        // finishes the activity.
        main.onBackPressed();
        assertFalse(main.mainLayout.isMenuShown());
        assertFalse(main.isFinishing());

        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void rateAppOpensTheStoreOrElseItsWebPage() {
        tapMenuItem(0);
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Uri.parse("market://details?id=com.telvevel.msigdragondashboard"), store.getData());

        // with no store on the phone, the app's web page opens instead
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // After checkActivities(true), only intents with a registered ResolveInfo resolve. The
        // market intent then fails, and only the https page with this browser entry can start.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        Intent web = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=com.telvevel.msigdragondashboard"));
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(web, browser);

        tapMenuItem(0);
        // getNextStartedActivity takes the next intent from the queue, and the store intent was
        // already taken above, so this one is the fallback.
        assertEquals(web.getData(), shadowOf(main).getNextStartedActivity().getData());
    }

    @Test
    public void helpAndFeedbackOpenTheirPagesAndUnlinkReturnsToTheConnectScreen() {
        tapMenuItem(1);
        assertTrue(shadowOf(main).getNextStartedActivity().getStringExtra("URL").endsWith("/help/"));
        tapMenuItem(2);
        assertTrue(shadowOf(main).getNextStartedActivity().getStringExtra("URL").endsWith("/feedback"));

        main.findViewById(R.id.btnUnlink).performClick();
        Intent unlink = shadowOf(main).getNextStartedActivity();
        assertEquals(ConnectActivity.class.getName(), unlink.getComponent().getClassName());
        // The connect screen must be started with the FLAG_ACTIVITY_CLEAR_TOP bit set.
        assertTrue((unlink.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void pageChangesStopAndRestartThePerformancePollAndMoveTheEditButton() throws Exception {
        TextView cpu = (TextView) main.findViewById(R.id.tvCPUValue);
        // Waits until the first performance reply has filled the CPU figure.
        TestSupport.runUntil("the performance panel", () -> cpu.isShown() && cpu.getText().length() > 0);
        assertTrue(main.toolbar.findViewById(R.id.btnEdit).isShown());

        TestSupport.tab(main, Constants.FRAGMENT_LED).performClick();
        TestSupport.settle();
        assertFalse(main.toolbar.findViewById(R.id.btnEdit).isShown());
        // The settings are changed to cpu=91 while the LED page is shown. Three seconds of looper
        // time pass, yet the figure stays at the example's 37%, which shows the poll stopped when
        // the page changed.
        TestSupport.settings("main", "cpu=91");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        TestSupport.settle();
        assertEquals("37%", cpu.getText().toString());

        TestSupport.tab(main, Constants.FRAGMENT_PERFORMANCE).performClick();
        // Returning to the performance page restarts the poll, so its next reply brings 91%.
        TestSupport.runUntil("the next poll", () -> cpu.getText().toString().equals("91%"));
        assertTrue(main.toolbar.findViewById(R.id.btnEdit).isShown());
    }

    @Test
    public void closingTheMainScreenEndsItsReaderThreads() throws InterruptedException {
        TestSupport.tab(main, Constants.FRAGMENT_TUNER).performClick();
        // On the tuner page, three ReceiveSocketServerData threads must be running, counted by the
        // frames in every thread's stack.
        TestSupport.runUntil("three readers", () -> TestSupport.threadsRunning(ReceiveSocketServerData.class) == 3);

        controller.pause().stop().destroy();

        // After destroy, every reader thread must end within runUntil's 30 s limit.
        TestSupport.runUntil("the readers to end", () -> TestSupport.threadsRunning(ReceiveSocketServerData.class) == 0);
    }
}

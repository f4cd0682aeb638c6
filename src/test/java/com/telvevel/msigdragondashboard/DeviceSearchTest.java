/*
 * Runs the device list screen with a WiFi search from a given client address, using real sockets
 * on loopback addresses: each test starts its own servers with TestSupport.startStandIn and, where
 * needed, a bare ServerSocket that accepts but never replies. In each test the list holds one row
 * more than the servers found, with the first server at position 1, so one server gives two rows
 * and none gives one. Tests wait for the list panel to become visible before they read any rows.
 */
package com.telvevel.msigdragondashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceSearchTest {
    /**
     * Server processes started by the tests; every one is killed in tearDown.
     */
    private final List<Process> standIns = new ArrayList<>();
    private ActivityController<DeviceListActivity> controller;

    @After
    public void tearDown() throws InterruptedException {
        // Waiting for each process to exit lets the next test bind the same address and port
        // again.
        for (Process standIn : standIns) standIn.destroyForcibly().waitFor();
        // controller is still null when a test fails before search is called.
        if (controller != null) controller.pause().stop().destroy();
    }

    /**
     * Opens the list screen as the connect screen does, with the WiFi connection type and the
     * client's address, and keeps the controller for tearDown.
     */
    private DeviceListActivity search(String clientIP) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeviceListActivity.class)
                .putExtra("ConnectionType", ConnectActivity.ConnectionType.WiFi.ordinal())
                .putExtra("ClientIP", clientIP);
        controller = Robolectric.buildActivity(DeviceListActivity.class, intent).setup();
        return controller.get();
    }

    private static String hostName(DeviceListActivity activity, int position) {
        ListAdapter adapter = activity.lvDevices.getAdapter();
        // Builds the row view fresh from the adapter, so the name is read without a layout pass of
        // the list.
        View row = adapter.getView(position, null, activity.lvDevices);
        return ((TextView) row.findViewById(R.id.tvHostName)).getText().toString();
    }

    @Test
    public void searchListsTheServerByNameAndTappingItOpensTheMainScreen() throws Exception {
        standIns.add(TestSupport.startStandIn("127.0.0.2", "name=GAMING-PC", "version=1.2.0"));
        DeviceListActivity activity = search("127.0.0.2");

        TestSupport.runUntil("the device list", () -> activity.layoutDeviceList.getVisibility() == View.VISIBLE);
        assertEquals(2, activity.lvDevices.getAdapter().getCount());
        assertEquals("GAMING-PC", hostName(activity, 1));

        // Tapping the server's row must finish the list and pass every detail the search gathered
        // on to the main screen.
        activity.lvDevices.performItemClick(null, 1, 1);

        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("127.0.0.2", main.getStringExtra("ServerIP"));
        assertEquals("GAMING-PC", main.getStringExtra("ServerName"));
        // ClientIP is the address the search ran from, here the same as the server's.
        assertEquals("127.0.0.2", main.getStringExtra("ClientIP"));
        assertEquals("1.2.0", main.getStringExtra("DragonCenterVersion"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void hostsThatGiveNoNameAreDroppedAndTheRestAreSortedByName() throws Exception {
        standIns.add(TestSupport.startStandIn("127.0.0.2", "name=zeta-pc"));
        standIns.add(TestSupport.startStandIn("127.0.0.3", "name=Alpha-PC"));
        standIns.add(TestSupport.startStandIn("127.0.0.5", "name=unknown"));
        try (ServerSocket silent = new ServerSocket(Constants.socketServerPort, 50, InetAddress.getByName("127.0.0.4"))) {
            DeviceListActivity activity = search("127.0.0.9");

            TestSupport.runUntil("the device list", () -> activity.layoutDeviceList.getVisibility() == View.VISIBLE);

            // Three rows: the two named servers, sorted by name, plus the extra row.
            assertEquals(3, activity.lvDevices.getAdapter().getCount());
            assertEquals("Alpha-PC", hostName(activity, 1));
            assertEquals("zeta-pc", hostName(activity, 2));
        }
    }

    @Test
    public void aServerOlderThanTheAppIsRefused() throws Exception {
        standIns.add(TestSupport.startStandIn("127.0.0.2", "version=0.9.5"));
        DeviceListActivity activity = search("127.0.0.2");
        TestSupport.runUntil("the device list", () -> activity.layoutDeviceList.getVisibility() == View.VISIBLE);

        // Position 1 holds the only server, whose version 0.9.5 is below the required 1.0, so no
        // main screen starts.
        activity.lvDevices.performItemClick(null, 1, 1);

        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("The PC's server must be version 1.0 or later.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void manualConnectChecksTheAddressAndOpensTheMainScreenDirectly() throws Exception {
        standIns.add(TestSupport.startStandIn("127.0.0.2"));
        DeviceListActivity activity = search("127.0.0.1");
        TestSupport.runUntil("the empty device list", () -> activity.layoutDeviceList.getVisibility() == View.VISIBLE);

        activity.findViewById(R.id.tvNotFound).performClick();
        TestSupport.runUntil("the address panel", () -> activity.layoutIP.getVisibility() == View.VISIBLE);
        TextView editIP = activity.findViewById(R.id.editIP);
        // The address field starts with the client's address up to and including its last dot.
        assertEquals("127.0.0.", editIP.getText().toString());

        // An address with a part above 255 and one with only three parts must each be refused with
        // a toast that names it.
        for (String wrong : new String[]{"300.1.2.3", "1.2.3"}) {
            editIP.setText(wrong);
            activity.findViewById(R.id.btnManualConnect).performClick();
            assertEquals("The address \"" + wrong + "\" is not a valid IP address.", ShadowToast.getTextOfLatestToast());
        }

        editIP.setText("127.0.0.2");
        activity.findViewById(R.id.btnManualConnect).performClick();
        // The main screen starts only after the address check, so the test waits for its intent to
        // be recorded.
        TestSupport.runUntil("the main screen", () -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("127.0.0.2", main.getStringExtra("ServerIP"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancelOnTheAddressPanelReturnsToTheListAndCancelOnTheListLeaves() throws Exception {
        DeviceListActivity activity = search("127.0.0.1");
        TestSupport.runUntil("the empty device list", () -> activity.layoutDeviceList.getVisibility() == View.VISIBLE);
        activity.findViewById(R.id.tvNotFound).performClick();
        TestSupport.runUntil("the address panel", () -> activity.layoutIP.getVisibility() == View.VISIBLE);

        activity.findViewById(R.id.btnManualCancel).performClick();
        TestSupport.runUntil("the device list", () -> activity.layoutDeviceList.getVisibility() == View.VISIBLE);
        // Cancel hides the address panel as INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, activity.layoutIP.getVisibility());

        activity.findViewById(R.id.btnCancel).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aNameReplyThatArrivesInTwoPiecesIsReadWhole() throws Exception {
        standIns.add(TestSupport.startStandIn("127.0.0.2"));
        // As this test's name says, the name reply through this proxy arrives in two pieces; both
        // the proxy and the server behind it must still be listed.
        try (ServerSocket proxy = TestSupport.splittingProxy("127.0.0.3", "127.0.0.2")) {
            DeviceListActivity activity = search("127.0.0.3");
            TestSupport.runUntil("the device list", () -> activity.layoutDeviceList.getVisibility() == View.VISIBLE);

            assertEquals("the server and the proxy in front of it", 3, activity.lvDevices.getAdapter().getCount());
        }
    }

    @Test
    public void aSearchChangesTheListShownOnlyWhenItEnds() throws Exception {
        standIns.add(TestSupport.startStandIn("127.0.0.2"));
        DeviceListActivity activity = search("127.0.0.2");
        TestSupport.runUntil("the device list", () -> activity.layoutDeviceList.getVisibility() == View.VISIBLE);
        activity.findViewById(R.id.tvNotFound).performClick();
        TestSupport.runUntil("the address panel", () -> activity.layoutIP.getVisibility() == View.VISIBLE);

        try (ServerSocket unresponsive = TestSupport.unresponsiveServer("127.0.0.4")) {
            ((TextView) activity.findViewById(R.id.editIP)).setText("127.0.0.4");
            activity.findViewById(R.id.btnManualConnect).performClick();
            // while the search waits for the address, a layout pass finds the list as it was
            Thread.sleep(500);
            // Forces a layout pass mid-search; the list must still show the two rows it had
            // before.
            activity.lvDevices.requestLayout();
            TestSupport.settle();
            assertEquals(2, activity.lvDevices.getAdapter().getCount());
        }

        // the address gave no server: the search ends with an empty list
        TestSupport.runUntil("the searched list", () -> activity.layoutDeviceList.getVisibility() == View.VISIBLE
                && activity.lvDevices.getAdapter().getCount() == 1);
    }

    @Test
    public void leavingAndReturningDuringASearchStartsNoSecondOne() throws Exception {
        standIns.add(TestSupport.startStandIn("127.0.0.2"));
        // a host that never answers keeps the search at its name request for three seconds
        try (ServerSocket silent = new ServerSocket(Constants.socketServerPort, 50, InetAddress.getByName("127.0.0.4"))) {
            DeviceListActivity activity = search("127.0.0.2");
            // Leaves and returns while the search still waits on the silent host; a second search
            // would show a second dialog.
            controller.pause().stop().restart().resume();

            TestSupport.runUntil("the device list", () -> activity.layoutDeviceList.getVisibility() == View.VISIBLE);
            // Exactly one dialog in the whole test shows that the return started no new search.
            assertEquals(1, ShadowDialog.getShownDialogs().size());
            assertEquals(2, activity.lvDevices.getAdapter().getCount());
        }
    }
}

/*
 * Drives the connect screen under Robolectric and checks only what it asks for: each test clicks
 * or taps a view, then inspects the intent recorded as the next started activity or the latest
 * toast, without starting the target screen.
 */
package com.telvevel.msigdragondashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ConnectScreenTest {

    @Test
    public void searchAsksForTheDeviceListWithThisPhonesAddress() {
        ConnectActivity activity = Robolectric.buildActivity(ConnectActivity.class).setup().get();

        activity.findViewById(R.id.btnSearch).performClick();

        // The device list is not started here: it would scan this machine's network.
        Intent search = shadowOf(activity).getNextStartedActivity();
        assertEquals(DeviceListActivity.class.getName(), search.getComponent().getClassName());
        assertEquals(ConnectActivity.ConnectionType.WiFi.ordinal(), search.getIntExtra("ConnectionType", -1));
        // The address part of the address and mask-length pair, taken before the semicolon, must
        // arrive as ClientIP.
        assertEquals(activity.getLocalIpAddressAndSubnetMaskLength().split(";")[0], search.getStringExtra("ClientIP"));
    }

    @Test
    public void helpOpensTheHelpPage() {
        ConnectActivity activity = Robolectric.buildActivity(ConnectActivity.class).setup().get();

        activity.findViewById(R.id.ivHelp).performClick();

        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), help.getComponent().getClassName());
        // Only the URL's trailing help path is checked.
        assertTrue(help.getStringExtra("URL").endsWith("/help/"));
    }

    @Test
    public void tenTapsOnTheBackgroundShowTheDeviceInformation() {
        ConnectActivity activity = Robolectric.buildActivity(ConnectActivity.class).setup().get();
        View background = activity.findViewById(R.id.layoutConnect);

        // Nine taps must show nothing and the tenth shows the toast, which pins the count at
        // exactly ten.
        for (int tap = 0; tap < 9; tap++) tap(background);
        assertNull(ShadowToast.getLatestToast());
        tap(background);

        assertTrue(ShadowToast.getTextOfLatestToast().contains("App version : 1.0"));
    }

    /**
     * Sends a down and an up with the same timestamp at point (10, 10), so the view sees a tap
     * with no movement and no delay.
     */
    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
    }
}

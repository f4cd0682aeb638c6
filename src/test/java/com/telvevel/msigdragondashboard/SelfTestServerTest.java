package com.telvevel.msigdragondashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SelfTestServerTest {

    @Test
    public void splashButtonsStartTheTestServerAndAskItsName() throws Exception {
        TestSupport.serveBindings(SocketServerService.class);
        LaunchActivity splash = Robolectric.buildActivity(LaunchActivity.class).setup().get();

        splash.findViewById(R.id.button).performClick();
        TestSupport.runUntil("the test service", () -> splash.mBound);

        // the server thread may still be opening its port: ask again until it answers
        for (int attempt = 0; attempt < 50 && ShadowLog.getLogsForTag("hostname").isEmpty(); attempt++) {
            splash.findViewById(R.id.btnSocketClient).performClick();
            Thread.sleep(100);
        }

        assertEquals(1, ShadowLog.getLogsForTag("hostname").size());
        assertTrue(ShadowLog.getLogsForTag("hostname").get(0).msg.endsWith("GTX 970M"));
    }
}

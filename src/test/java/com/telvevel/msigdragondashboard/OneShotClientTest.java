package com.telvevel.msigdragondashboard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class OneShotClientTest {

    @Test
    public void runLeavesTheRepliesDataInTheActivity() throws Exception {
        Process standIn = TestSupport.startStandIn("127.0.0.2", "name=OFFICE-PC", "version=2.0.1");
        try {
            LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).get();

            // run() is called on the test thread, not started as a thread, so the reply is stored
            // before the next line reads it.
            new TCPClient("127.0.0.2", activity, new byte[]{0, 0}).run();

            // past the 6 header bytes: group, result code, then the payload
            byte[] data = activity.byteSocketServerReceived;
            assertEquals(0, data[0]);
            assertEquals(Constants.CMD_CODE_SERVER_INFO_RESULT, data[1]);
            // The payload is the name and the version joined by ';', encoded in UTF-8.
            assertEquals("OFFICE-PC;2.0.1", new String(Arrays.copyOfRange(data, 2, data.length), StandardCharsets.UTF_8));

            // a reply that arrives in two pieces is read whole
            activity.byteSocketServerReceived = null;
            // The proxy is closed when the try ends. The split reply must match the direct one
            // byte for byte.
            try (ServerSocket proxy = TestSupport.splittingProxy("127.0.0.3", "127.0.0.2")) {
                new TCPClient("127.0.0.3", activity, new byte[]{0, 0}).run();
            }
            assertArrayEquals(data, activity.byteSocketServerReceived);
        } finally {
            standIn.destroyForcibly().waitFor();
        }
    }
}

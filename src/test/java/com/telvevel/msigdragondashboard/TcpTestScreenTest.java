package com.telvevel.msigdragondashboard;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class TcpTestScreenTest {

    @Test
    public void openingTheScreenStartsATextServerThatPassesEachLineToItsListener() throws Exception {
        TestSupport.serveBindings(SocketServerServiceAsync.class);
        TCPTestActivity activity = Robolectric.buildActivity(TCPTestActivity.class).setup().get();
        // Without this wait, the connect attempts could start before the activity has bound the
        // service.
        TestSupport.runUntil("the service", () -> activity.mBound);

        Socket client = new Socket();
        // Each failed attempt gives up after 200 ms, and runUntil runs the looper before the next
        // one.
        TestSupport.runUntil("the text server", () -> {
            try {
                client.connect(new InetSocketAddress("127.0.0.1", Constants.socketServerPort), 200);
                return true;
            } catch (IOException notYet) {
                return false;
            }
        });
        OutputStream out = client.getOutputStream();
        // Both lines go in one write, so the server must split them at each newline.
        out.write("hello\nsecond line\n".getBytes(StandardCharsets.UTF_8));
        out.flush();

        TestSupport.runUntil("both lines at the listener", () -> ShadowLog.getLogsForTag("Socket Server").stream()
                .filter(log -> log.msg.equals("messageReceived hello") || log.msg.equals("messageReceived second line"))
                .count() == 2);
        client.close();
    }
}

package com.telvevel.msigdragondashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Service;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

@RunWith(RobolectricTestRunner.class)
public class SelfTestServerTest {
    private ServiceController<? extends Service> service;
    private ActivityController<LaunchActivity> controller;
    private LaunchActivity splash;

    @After
    public void tearDown() {
        if (splash != null && !splash.isDestroyed()) controller.pause().stop().destroy();
        if (service != null) service.destroy();
    }

    private void startTestServer() throws InterruptedException {
        service = TestSupport.serveBindings(SocketServerService.class);
        controller = Robolectric.buildActivity(LaunchActivity.class).setup();
        splash = controller.get();
        splash.findViewById(R.id.button).performClick();
        // The service is bound and listening on the port before any client connects.
        TestSupport.runUntil("the test server", () -> splash.mBound && TestSupport.listening("127.0.0.1", Constants.socketServerPort));
    }

    @Test
    public void splashButtonsStartTheTestServerAndAskItsName() throws Exception {
        // a server that takes the request and never answers: the tap returns at once all the same
        try (ServerSocket silent = new ServerSocket(Constants.socketServerPort, 50, InetAddress.getByName("127.0.0.1"))) {
            LaunchActivity splash = Robolectric.buildActivity(LaunchActivity.class).setup().get();
            long start = System.currentTimeMillis();
            splash.findViewById(R.id.btnSocketClient).performClick();
            // The tap must return within 1000 ms of wall time while the server on the port never
            // replies.
            assertTrue(System.currentTimeMillis() - start < 1000);
        }

        // The silent server has been closed by the try, so the service can take the port.
        startTestServer();
        splash.findViewById(R.id.btnSocketClient).performClick();

        TestSupport.runUntil("the name", () -> !ShadowLog.getLogsForTag("hostname").isEmpty());
        // Exactly one name is logged for the single tap.
        assertEquals(1, ShadowLog.getLogsForTag("hostname").size());
        assertTrue(ShadowLog.getLogsForTag("hostname").get(0).msg.endsWith("GTX 970M"));
    }

    @Test
    public void theTestServerClosesEachConnectionWhenDoneAndItsPortWithTheService() throws Exception {
        startTestServer();

        // a client that asks for the performance figures and then disconnects leaves no thread behind
        new TCPClient("127.0.0.1", splash, new byte[]{1, 0}).run();
        // The reply to request {1, 0} must carry 0x10 in its code byte, the second byte stored.
        assertEquals(0x10, splash.byteSocketServerReceived[1]);
        // Each LoopingForClientSocket thread must end after TCPClient disconnects.
        TestSupport.runUntil("the client threads to end",
                () -> TestSupport.threadsRunning(SocketServerService.LoopingForClientSocket.class) == 0);

        // the name request is answered, then the server closes the connection
        try (Socket client = new Socket("127.0.0.1", Constants.socketServerPort)) {
            // With the 3000 ms timeout, a server that never closes fails the read instead of
            // hanging the test.
            client.setSoTimeout(3000);
            client.getOutputStream().write(new byte[]{1, (byte) 0xFF, 0, 0, 0, 8, 0, 0});
            DataInputStream in = new DataInputStream(client.getInputStream());
            byte[] reply = new byte[8 + "GTX 970M".length()];
            in.readFully(reply);
            // The reply is 8 + 8 = 16 bytes, and byte 5 must hold that total.
            assertEquals(reply.length, reply[5]);
            // -1 means the server closed the connection after its reply.
            assertEquals(-1, in.read());
        }

        controller.pause().stop().destroy();
        service.destroy();
        // Set to null so tearDown does not destroy the service a second time.
        service = null;
        assertFalse(TestSupport.listening("127.0.0.1", Constants.socketServerPort));
    }
}

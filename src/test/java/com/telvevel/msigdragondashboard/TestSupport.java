package com.telvevel.msigdragondashboard;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;

/** Starts the desktop server stand-in and runs the main looper while the app's threads work. */
final class TestSupport {
    private TestSupport() {
    }

    /** Writes the stand-in's example settings to target/name.properties, with settings replaced as given. */
    static File settings(String name, String... replacements) throws IOException {
        Properties settings = new Properties();
        try (Reader in = new InputStreamReader(new FileInputStream("stubs/desktop.properties"), StandardCharsets.UTF_8)) {
            settings.load(in);
        }
        for (String replacement : replacements) {
            settings.setProperty(replacement.substring(0, replacement.indexOf('=')), replacement.substring(replacement.indexOf('=') + 1));
        }
        File file = new File("target/" + name + ".properties");
        try (Writer out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            settings.store(out, null);
        }
        return file;
    }

    /** Starts stubs/DesktopServer.java on a loopback address with the arguments given after --bind. */
    static Process startStandIn(String address, String... arguments) throws IOException, InterruptedException {
        if (listening(address, 11000)) throw new IOException("a server already listens on " + address);
        List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "stubs/DesktopServer.java", "--bind", address));
        command.addAll(Arrays.asList(arguments));
        Process process = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(new File("target/stand-in-" + address + ".log")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroyForcibly));
        long deadline = System.currentTimeMillis() + 30000;
        while (process.isAlive() && System.currentTimeMillis() < deadline) {
            if (listening(address, 11000)) return process;
            Thread.sleep(100);
        }
        process.destroyForcibly();
        throw new IOException("the stand-in did not start on " + address);
    }

    /** Whether a server takes connections on the address and port. */
    static boolean listening(String address, int port) {
        try (Socket probe = new Socket()) {
            probe.connect(new InetSocketAddress(address, port), 200);
            return true;
        } catch (IOException notListening) {
            return false;
        }
    }

    /** Starts the main screen as the device search does after finding the server at serverIP. */
    static ActivityController<MainActivity> startMain(String serverIP) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("ServerIP", serverIP).putExtra("ServerName", "GAMING-PC")
                .putExtra("ClientIP", "127.0.0.1").putExtra("DragonCenterVersion", "1.2.0");
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** The tab of the main screen's tab strip at the position given. */
    static View tab(MainActivity main, int position) {
        return ((ViewGroup) ((ViewGroup) main.findViewById(R.id.tabs)).getChildAt(0)).getChildAt(position);
    }

    /** Asks the server for its state through the app's one-shot client; the data past the group and code. */
    static byte[] serverState(String serverIP, int group) {
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).get();
        new TCPClient(serverIP, activity, new byte[]{(byte) group, 1}).run();
        return Arrays.copyOfRange(activity.byteSocketServerReceived, 2, activity.byteSocketServerReceived.length);
    }

    /** Runs the main looper until the server's state of the group starts with the bytes given. */
    static void runUntilServerState(String serverIP, int group, int... expected) throws InterruptedException {
        runUntil("server state " + Arrays.toString(expected), () -> {
            byte[] state = serverState(serverIP, group);
            for (int i = 0; i < expected.length; i++) {
                if ((state[i] & 0xFF) != expected[i]) return false;
            }
            return true;
        });
    }

    /** Does the device's part of bindService: creates the service and hands its binder to the binding. */
    static ServiceController<? extends Service> serveBindings(Class<? extends Service> serviceClass) {
        ServiceController<? extends Service> service = Robolectric.buildService(serviceClass).create();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), serviceClass), service.get().onBind(null));
        return service;
    }

    /** A server on the address whose backlog is full: a connect to it waits until it times out. */
    static ServerSocket unresponsiveServer(String address) throws IOException {
        ServerSocket server = new ServerSocket(Constants.socketServerPort, 1, InetAddress.getByName(address));
        while (true) {
            try {
                new Socket().connect(new InetSocketAddress(address, Constants.socketServerPort), 300);
            } catch (SocketTimeoutException full) {
                return server;
            }
        }
    }

    /**
     * A server on the address that passes each connection on to the target's server, and each piece
     * of the target's replies back in two parts 100 ms apart, as a slow network may deliver them.
     */
    static ServerSocket splittingProxy(String address, String target) throws IOException {
        ServerSocket proxy = new ServerSocket(Constants.socketServerPort, 50, InetAddress.getByName(address));
        new Thread(() -> {
            try {
                while (true) {
                    Socket app = proxy.accept();
                    Socket server = new Socket(target, Constants.socketServerPort);
                    new Thread(() -> pass(app, server, Integer.MAX_VALUE)).start();
                    new Thread(() -> pass(server, app, 4)).start();
                }
            } catch (IOException closed) {
                // the test closed the proxy
            }
        }).start();
        return proxy;
    }

    /** Copies what arrives on one socket to the other, the first part of each piece alone; closes both at the end. */
    private static void pass(Socket from, Socket to, int firstPart) {
        try (Socket in = from; Socket out = to) {
            byte[] buffer = new byte[4096];
            for (int length; (length = in.getInputStream().read(buffer)) > 0; ) {
                int part = Math.min(firstPart, length);
                out.getOutputStream().write(buffer, 0, part);
                if (part < length) {
                    Thread.sleep(100);
                    out.getOutputStream().write(buffer, part, length - part);
                }
            }
        } catch (IOException | InterruptedException ended) {
            // either side closed
        }
    }

    /** How many threads are running code of the class given. */
    static long threadsRunning(Class<?> runnable) {
        return Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack)
                .anyMatch(frame -> frame.getClassName().equals(runnable.getName()))).count();
    }

    /** Runs the main looper for half a second, as a user waits for the screen to settle before the next tap. */
    static void settle() throws InterruptedException {
        long end = System.currentTimeMillis() + 500;
        runUntil("half a second", () -> System.currentTimeMillis() >= end);
    }

    /** Runs the main looper, 50 ms of its clock at a time, until the condition holds. */
    static void runUntil(String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) fail("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }
}

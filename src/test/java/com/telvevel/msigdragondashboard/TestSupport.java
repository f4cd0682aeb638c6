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

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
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
        if (listening(address)) throw new IOException("a server already listens on " + address);
        List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "stubs/DesktopServer.java", "--bind", address));
        command.addAll(Arrays.asList(arguments));
        Process process = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(new File("target/stand-in-" + address + ".log")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroyForcibly));
        long deadline = System.currentTimeMillis() + 30000;
        while (process.isAlive() && System.currentTimeMillis() < deadline) {
            if (listening(address)) return process;
            Thread.sleep(100);
        }
        process.destroyForcibly();
        throw new IOException("the stand-in did not start on " + address);
    }

    private static boolean listening(String address) {
        try (Socket probe = new Socket()) {
            probe.connect(new InetSocketAddress(address, 11000), 200);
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
    static void serveBindings(Class<? extends Service> serviceClass) {
        Service service = Robolectric.buildService(serviceClass).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), serviceClass), service.onBind(null));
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

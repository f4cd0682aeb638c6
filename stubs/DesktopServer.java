/*
 * Stand-in for the desktop server, the program on the PC that reads its sensors and drives its
 * LEDs, fans and display settings. That program can't be had here; this one plays it for the
 * phone app: it keeps a small state read from a settings file, answers the app's requests from
 * that state, changes it on the app's writes and prints one line per request.
 *
 * Run from the project's root: java stubs/DesktopServer.java [--bind ADDRESS] [--settings FILE] [key=value ...]
 * (defaults: all addresses, stubs/desktop.properties; a key=value replaces that setting).
 * The settings file is read again when it changes; what it holds then replaces the state.
 *
 * Port 45599 takes framed requests, 01 FF, the total length in 4 bytes (big-endian, the 6
 * header bytes included), then group, code and payload. A reply repeats the request's first 8
 * bytes with the true total length and the result code (code + 0x10), then the payload.
 * Port 11000 takes the motion-mouse packets in the same frame and answers nothing.
 */

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Properties;

public class DesktopServer {
    private static final int COMMAND_PORT = 45599;
    private static final int MOUSE_PORT = 11000;
    private static final int NO_CHANGE = 255;

    private static final Properties state = new Properties();
    private static final Properties overrides = new Properties();
    private static File settings;
    private static long settingsModified;

    public static void main(String[] args) throws IOException {
        String bind = "0.0.0.0";
        settings = new File("stubs/desktop.properties");
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--bind")) {
                bind = args[++i];
            } else if (args[i].equals("--settings")) {
                settings = new File(args[++i]);
            } else {
                int equals = args[i].indexOf('=');
                overrides.setProperty(args[i].substring(0, equals), args[i].substring(equals + 1));
            }
        }
        loadSettings();

        InetAddress address = InetAddress.getByName(bind);
        ServerSocket commands = new ServerSocket(COMMAND_PORT, 50, address);
        ServerSocket mouse = new ServerSocket(MOUSE_PORT, 50, address);
        System.out.println("desktop server stand-in: " + text("name") + " " + text("version") + " on "
                + bind + ", ports " + COMMAND_PORT + " and " + MOUSE_PORT);
        acceptInBackground(mouse, false);
        acceptInBackground(commands, true);
    }

    private static void acceptInBackground(final ServerSocket server, final boolean commands) {
        new Thread(() -> {
            while (true) {
                try {
                    Socket client = server.accept();
                    new Thread(() -> serve(client, commands)).start();
                } catch (IOException e) {
                    System.out.println("accept failed: " + e);
                    return;
                }
            }
        }).start();
    }

    /** Serves one connection for as many requests as the client sends. */
    private static void serve(Socket client, boolean commands) {
        String peer = client.getInetAddress().getHostAddress();
        try (Socket socket = client) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            while (true) {
                byte[] header = new byte[6];
                try {
                    in.readFully(header);
                } catch (IOException closed) {
                    return;
                }
                if (header[0] != 1 || header[1] != (byte) 0xFF) {
                    System.out.println(peer + ": not a frame start, connection dropped");
                    return;
                }
                byte[] command = new byte[ByteBuffer.wrap(header, 2, 4).getInt() - header.length];
                in.readFully(command);
                if (command.length < 2) {
                    System.out.println(peer + ": request without group and code, ignored");
                } else if (commands) {
                    byte[] payload = answer(peer, command[0], command[1], Arrays.copyOfRange(command, 2, command.length));
                    if (payload != null) {
                        // one write, so that the reply arrives whole
                        out.write(ByteBuffer.allocate(8 + payload.length).put(header, 0, 2).putInt(8 + payload.length)
                                .put(command[0]).put((byte) (command[1] + 0x10)).put(payload).array());
                        out.flush();
                    }
                } else {
                    motionMouse(peer, command);
                }
            }
        } catch (IOException e) {
            System.out.println(peer + ": " + e);
        }
    }

    private static void loadSettings() throws IOException {
        settingsModified = settings.lastModified();
        try (Reader reader = new InputStreamReader(new FileInputStream(settings), StandardCharsets.UTF_8)) {
            state.load(reader);
        }
        state.putAll(overrides);
    }

    private static byte[] answer(String peer, int group, int code, byte[] payload) throws IOException {
        synchronized (state) {
            if (settings.lastModified() != settingsModified) {
                loadSettings();
                System.out.println("settings read again from " + settings);
            }
            if (group == 0 && code == 0) {
                System.out.println(peer + ": name request from \"" + new String(payload, StandardCharsets.UTF_8).trim()
                        + "\" -> " + text("name") + ";" + text("version"));
                return (text("name") + ";" + text("version")).getBytes(StandardCharsets.UTF_8);
            }
            if (group == 1 && code == 0) {
                System.out.println(peer + ": performance read");
                return concat(new byte[]{b("cpu"), b("gpu"), b("memory"), b("disk"),
                                (byte) (number("fan1") >> 8), (byte) number("fan1"), (byte) (number("fan2") >> 8), (byte) number("fan2"),
                                b("cpuTemperature"), b("gpuTemperature"), b("watts"), b("fps")},
                        text("powerScheme") + ";" + text("lan") + " kb/s;" + text("wifi") + " kb/s;" + text("memoryClock1") + ";"
                                + text("memoryClock2") + ";" + text("coreClock1") + ";" + text("coreClock2"));
            }
            if (group == 2 && code == 1) {
                System.out.println(peer + ": tuner read");
                return concat(new byte[]{b("profile"), b("colorThemeType"), b("colorThemeIndex"), b("ledTheme"),
                                b("ledScenario"), b("shiftType"), b("shiftIndex"), b("fanMode"),
                                (byte) (number("volume") | (Boolean.parseBoolean(text("mute")) ? 128 : 0))},
                        text("profileNames") + ";;" + text("profileShortcuts") + ";");
            }
            if (group == 2 && code == 2 && payload.length >= 6) {
                int profile = payload[0] & 0xFF;
                state.setProperty("profile", String.valueOf(profile));
                if (profile == NO_CHANGE) {
                    set("colorThemeIndex", payload[1]);
                    set("ledScenario", payload[2]);
                    set("shiftIndex", payload[3]);
                    set("fanMode", payload[4]);
                    if ((payload[5] & 0xFF) != NO_CHANGE) {
                        state.setProperty("volume", String.valueOf(payload[5] & 127));
                        state.setProperty("mute", String.valueOf((payload[5] & 128) != 0));
                    }
                }
                System.out.println(peer + ": tuner write " + unsigned(payload) + " -> profile " + text("profile")
                        + ", color theme " + text("colorThemeIndex") + ", scenario " + text("ledScenario") + ", shift "
                        + text("shiftIndex") + ", fan " + text("fanMode") + ", volume " + text("volume") + ", mute " + text("mute"));
                return new byte[]{1};
            }
            if (group == 3 && code == 1) {
                System.out.println(peer + ": LED read");
                return new byte[]{b("ledMode"), b("brightness"), b("brightnessRange"), b("ledColor")};
            }
            if (group == 3 && code == 2 && payload.length >= 3) {
                set("ledMode", payload[0]);
                set("brightness", payload[1]);
                state.setProperty("ledColor", String.valueOf(payload[2] & 0xFF));
                System.out.println(peer + ": LED write " + unsigned(payload) + " -> mode " + text("ledMode")
                        + ", brightness " + text("brightness") + ", color " + text("ledColor"));
                return new byte[]{1};
            }
        }
        System.out.println(peer + ": unknown request " + group + "/" + code + ", no reply");
        return null;
    }

    private static void motionMouse(String peer, byte[] command) {
        String attachment = command.length > 3 ? new String(command, 3, command.length - 3, StandardCharsets.UTF_8) : "";
        switch (command.length > 2 ? command[2] : -1) {
            case 0:
                System.out.println(peer + ": motion mouse cursor position " + attachment);
                break;
            case 1:
                System.out.println(peer + ": motion mouse screen size " + attachment);
                break;
            default:
                System.out.println(peer + ": motion mouse packet " + unsigned(command));
        }
    }

    /** Writes a field unless the app sent 255 for "no change". */
    private static void set(String key, byte value) {
        if ((value & 0xFF) != NO_CHANGE) {
            state.setProperty(key, String.valueOf(value & 0xFF));
        }
    }

    private static String text(String key) {
        String value = state.getProperty(key);
        if (value == null) {
            throw new IllegalStateException("setting " + key + " is missing");
        }
        return value.trim();
    }

    private static int number(String key) {
        return Integer.parseInt(text(key));
    }

    private static byte b(String key) {
        return (byte) number(key);
    }

    private static byte[] concat(byte[] bytes, String tail) {
        byte[] text = tail.getBytes(StandardCharsets.UTF_8);
        return ByteBuffer.allocate(bytes.length + text.length).put(bytes).put(text).array();
    }

    private static String unsigned(byte[] bytes) {
        StringBuilder builder = new StringBuilder("{");
        for (byte value : bytes) {
            builder.append(builder.length() > 1 ? "," : "").append(value & 0xFF);
        }
        return builder.append('}').toString();
    }
}

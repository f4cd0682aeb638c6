/*
 * Runs a bound Android service that starts answering binary requests on Constants.socketServerPort
 * once a client calls CreateSocketServer, replying mostly with generated values.
 * StartSocketServer's accept loop runs on its own thread and gives each accepted socket a new
 * thread running LoopingForClientSocket. That loop reads a request, remaps its subcommand byte and
 * builds a payload, mostly from mGenerator. It then writes back an 8-byte header followed by that
 * payload. Worker threads post their log calls through handler, and serverSocket is shared between
 * the accept thread and onDestroy, which closes it to end the loop.
 */
package com.telvevel.msigdragondashboard;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Random;

public class SocketServerService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients receive a LocalBinder, whose getService returns this instance so they can
        // call CreateSocketServer directly. Nothing listens until one of them does.
        return mBinder;
    }

    // Binder given to clients
    private final IBinder mBinder = new LocalBinder();

    // Random number generator
    private final Random mGenerator = new Random();

    /**
     * Assigned on the accept thread when the socket opens and closed from onDestroy on the
     * service's thread.
     */
    private ServerSocket serverSocket;

    /**
     * Built when the service object is created, so it posts to that thread's looper. The worker
     * threads send their log calls here instead of logging in place.
     */
    private Handler handler = new Handler();
    /**
     * Runs on the thread started by CreateSocketServer. The accept loop only ends through an
     * IOException, for example when port 45599 is already bound by an earlier call, or when
     * onDestroy closes the server socket.
     */
    private Runnable StartSocketServer = new Runnable() {
        @Override
        public void run() {
            Socket socket = null;
            try {
                serverSocket = new ServerSocket(Constants.socketServerPort);
                while (true) {
                    // accept blocks until a client connects. Each connection gets its own thread
                    // with oneTimeJob false, so the loop returns to accept at once and several
                    // clients can be served side by side.
                    socket = serverSocket.accept();
                    Thread newClientThread = new Thread(new LoopingForClientSocket(socket,false));
                    newClientThread.start();
                }
            }
            catch (IOException e) {
                // Copied to a final local so the posted Runnable can capture it.
                final IOException ex = e;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Log.d("Socket Server","Build socket failed!" + ex.toString());
                    }
                });
            }
        }
    };
    /**
     * Request frame: at least 8 bytes, with byte 6 as the command group and byte 7 as the
     * subcommand. TCPClient puts its command bytes from offset 6. The reply is the first 8 request
     * bytes, after subcommand remapping and with the reply's own length, followed by a payload that
     * depends on the command.
     */
    public class LoopingForClientSocket implements Runnable {
        /**
         * executeOneTime seeds oneTimeJob, the flag that closes the connection after a reply. The
         * accept loop passes false, and only a group 0 name request sets it later.
         */
        LoopingForClientSocket(Socket clientSocket, boolean executeOneTime){
            socket = clientSocket;
            oneTimeJob = executeOneTime;
        }
        private Socket socket;
        private boolean oneTimeJob;
        @Override
        public void run() {
            // Keep serving the client until it closes the connection; a short or unknown request is
            // logged and the next one awaited
            while (true) {
                try {
                    while (true) {
                        byte[] byteIn;
                        byte[] bytesHeader;
                        // Starts as null on every request so that a command with no matching
                        // branch can be detected after the second switch.
                        byte[] bytesData = null;
                        DataInputStream in = null;
                        DataOutputStream out = null;
                        in = new DataInputStream(socket.getInputStream());
                        // The whole request, by the length in its header. Reading waits until it
                        // has arrived; the end of the stream throws an IOException.
                        byteIn = ReceiveSocketServerData.readMessage(in, in.readUnsignedByte());
                        // A request without group and subcommand ends up here. The outer loop logs
                        // it and waits for the next one.
                        if (byteIn.length < 8)
                            throw new Exception("No Command");
                        // Logs each request byte as a signed decimal, one entry per byte, so bytes
                        // above 0x7F appear negative: the 0xFF marker from TCPClient logs as -1.
                        for (int i = 0; i < byteIn.length; i++) {
                            Log.d("Socket Server", String.valueOf(byteIn[i]));
                        }
                        // Normalises the subcommand before the header is copied, so the reply
                        // echoes the remapped value. In groups 0 and 1, 0 becomes 0x10; in groups
                        // 2 and 3, 1 becomes 0x11 and 2 becomes 0x12. For example, request bytes
                        // 6..7 of 2,1 yield reply bytes 6..7 of 2,0x11. Other values pass through
                        // unchanged, and only the values each group handles below produce a
                        // payload.
                        switch (byteIn[6]) {
                            case 0:
                                if (byteIn[7] == 0) {
                                    byteIn[7] = (byte) 0x10;
                                }
                                break;
                            case 1:
                                if (byteIn[7] == 0) {
                                    byteIn[7] = (byte) 0x10;
                                }
                                break;
                            case 2:
                                if (byteIn[7] == 1) {
                                    byteIn[7] = (byte) 0x11;
                                }
                                // A separate test rather than an else. After the line above turns
                                // 1 into 0x11, this test sees 0x11 and leaves it, so the two
                                // rewrites never chain.
                                if (byteIn[7] == 2) {
                                    byteIn[7] = (byte) 0x12;
                                }
                                break;
                            case 3:
                                if (byteIn[7] == 1) {
                                    byteIn[7] = (byte) 0x11;
                                }
                                if (byteIn[7] == 2) {
                                    byteIn[7] = (byte) 0x12;
                                }
                                break;
                            default:
                                break;
                        }
                        // Taken after remapping, so the reply echoes the request's marker bytes,
                        // group and final subcommand. Request bytes past index 7 are not used, and
                        // bytes 2..5 are overwritten with the reply length later.
                        bytesHeader = Arrays.copyOf(byteIn, 8);
                        Integer iTmp = 0;
                        // Each branch sets bytesData only for the subcommand it handles. A group
                        // or subcommand with no branch leaves it null.
                        switch (byteIn[6]) {
                            case 0:
                                if (byteIn[7] == 0x10) {
                                    String sReturn = "GTX 970M";
                                    iTmp = getRandomNumber();
                                    // "GTX 970M" is 8 ASCII characters, so this payload is 8 bytes
                                    // and the whole reply is 16.
                                    bytesData = sReturn.getBytes("UTF-8");
                                    // Marks the connection for closing after this reply, making a
                                    // name request a one-shot exchange.
                                    oneTimeJob = true;
                                    Log.d("Socket Server", "CMD_GET_SOCKET_SERVER_NAME " + sReturn);
                                }
                                break;
                            case 1:
                                if (byteIn[7] == 0x10) {
                                    // Twelve single-byte fields, each drawn from getRandomNumber()
                                    // in 0..99 so the byte cast keeps the value, followed by a
                                    // semicolon-separated text part.
                                    byte[] bytesTmp = new byte[12];
                                    iTmp = 0;
                                    bytesTmp[0] = (byte) getRandomNumber();        //BATTERY_LEVEL
                                    bytesTmp[1] = (byte) getRandomNumber();    //COREID_BIG/COREID
                                    bytesTmp[2] = (byte) getRandomNumber();    //CORECLOCK_BIG/CORECLOCK
                                    bytesTmp[3] = (byte) getRandomNumber();    //CORETEMPERATURE_BIG/ENGINETEMPERATURE
                                    bytesTmp[4] = (byte) getRandomNumber();    //LITTLECORE_COUNT
                                    bytesTmp[5] = (byte) getRandomNumber();    //COREID_LITTLE
                                    bytesTmp[6] = (byte) getRandomNumber();    //CORECLOCK_LITTLE
                                    bytesTmp[7] = (byte) getRandomNumber();    //CORETEMPERATURE_LITTLE
                                    bytesTmp[8] = (byte) getRandomNumber();    //CHARGING_SOURCE
                                    bytesTmp[9] = (byte) getRandomNumber();    //S3_STATUS
                                    bytesTmp[10] = (byte) getRandomNumber();    //MEMORY_LOAD
                                    bytesTmp[11] = (byte) getRandomNumber();    //CPU_LOAD
                                    // The text reads "Balance;<recv> kb/s;<send> kb/s;" with each
                                    // number in 0..99. For example, 42 and 7 give "Balance;42
                                    // kb/s;7 kb/s;", which is 23 bytes, so the payload is 35 bytes
                                    // and the reply 43.
                                    String sReturn = "Balance;";
                                    sReturn = sReturn + String.valueOf(getRandomNumber()) + " kb/s;"; //NETWORK_RECV
                                    sReturn = sReturn + String.valueOf(getRandomNumber()) + " kb/s;"; //NETWORK_SEND
                                    byte[] byteString = sReturn.getBytes("UTF-8");
                                    bytesData = new byte[bytesTmp.length + byteString.length];
                                    System.arraycopy(bytesTmp, 0, bytesData, 0, bytesTmp.length);
                                    System.arraycopy(byteString, 0, bytesData, bytesTmp.length, byteString.length);
                                }
                                break;
                            case 2:
                                if (byteIn[7] == 0x11) {
                                    // Nine status bytes whose random bounds are exclusive.
                                    // getRandomNumber(8) gives 0..7, getRandomNumber(2) gives
                                    // 0..1, getRandomNumber(1) always gives 0 and
                                    // getRandomNumber(100) gives 0..99.
                                    byte[] bytesTmp = new byte[9];
                                    bytesTmp[0] = (byte) getRandomNumber(8);    //CURRENT_PROFILE
                                    bytesTmp[1] = (byte) getRandomNumber(2);    //WIFI_5G
                                    bytesTmp[2] = (byte) getRandomNumber(2);    //THERMAL
                                    bytesTmp[3] = (byte) getRandomNumber(2);    //SILENT
                                    bytesTmp[4] = (byte) getRandomNumber(1);    //NETWORK_PROFILE
                                    bytesTmp[5] = (byte) getRandomNumber(2);    //POWER_GAMING 1:HighPower 2:AP Ctrl
                                    bytesTmp[6] = (byte) getRandomNumber(2);    //BATTERY_LIFE 1:BatteryLife 2:AP Ctrl
                                    bytesTmp[7] = (byte) getRandomNumber(1);    //BATTERY_PERENTAGE
                                    bytesTmp[8] = (byte) getRandomNumber(100);    //CURRENT_BRIGHTNESS

                                    // The double ';' after "profile 5" leaves an empty field
                                    // between the profile names and the shortcut names. The text
                                    // is 4×10 + 11 + 5×11 = 106 bytes, so the payload is 115 bytes
                                    // and the reply 123.
                                    String sReturn = "profile 1;";
                                    sReturn = sReturn + "profile 2;";
                                    sReturn = sReturn + "profile 3;";
                                    sReturn = sReturn + "profile 4;";
                                    sReturn = sReturn + "profile 5;;";
                                    sReturn = sReturn + "shortcut 1;";
                                    sReturn = sReturn + "shortcut 2;";
                                    sReturn = sReturn + "shortcut 3;";
                                    sReturn = sReturn + "shortcut 4;";
                                    sReturn = sReturn + "shortcut 5;";

                                    byte[] byteString = sReturn.getBytes("UTF-8");
                                    bytesData = new byte[bytesTmp.length + byteString.length];
                                    System.arraycopy(bytesTmp, 0, bytesData, 0, bytesTmp.length);
                                    System.arraycopy(byteString, 0, bytesData, bytesTmp.length, byteString.length);
                                }
                                if (byteIn[7] == 0x12) {
                                    byte[] bytesTmp = new byte[1];
                                    // A group 2 set request is answered with the single byte 0x01,
                                    // and this code changes no state for it.
                                    bytesTmp[0] = (byte) 0x01;    //Set command. Reponde what the value to CMD_BACKLIGHT_ON.
                                    bytesData = new byte[bytesTmp.length];
                                    System.arraycopy(bytesTmp, 0, bytesData, 0, bytesTmp.length);
                                }
                                break;
                            case 3:
                                if (byteIn[7] == 0x11) {
                                    // Four bytes: byte 0 is in 0..4, byte 2 holds iCAT, byte 1 is
                                    // bounded by iCAT (0..6 when it is 0, otherwise 0..61), and
                                    // byte 3 is iTmp or 0xFF.
                                    byte[] bytesTmp = new byte[4];
                                    bytesTmp[0] = (byte) getRandomNumber(5);
                                    Integer iCAT = getRandomNumber(1);
                                    bytesTmp[2] = iCAT.byteValue();
                                    if (iCAT == 0)
                                        iTmp = getRandomNumber(7);
                                    else
                                        iTmp = getRandomNumber(62);
                                    bytesTmp[1] = iTmp.byteValue();
                                    iTmp = getRandomNumber(6);
                                    if (iTmp < 6)
                                        bytesTmp[3] = iTmp.byteValue();
                                    else
                                        bytesTmp[3] = (byte) 0xFF;
                                    bytesData = new byte[bytesTmp.length];
                                    System.arraycopy(bytesTmp, 0, bytesData, 0, bytesTmp.length);
                                }
                                if (byteIn[7] == 0x12) {
                                    byte[] bytesTmp = new byte[1];
                                    bytesTmp[0] = (byte) 0x01;    //Set command. Reponde what the value to CMD_KEYBOARD_SHORTCUT.
                                    bytesData = new byte[bytesTmp.length];
                                    System.arraycopy(bytesTmp, 0, bytesData, 0, bytesTmp.length);
                                }
                                break;
                            default:
                                break;
                        }
                        // The Exception thrown here is not an IOException, so the catch below only
                        // logs it, and the connection then waits for the next request.
                        if (bytesData == null)
                            throw new Exception("Unknown Command");
                        // Reply = 8-byte header + payload. Header bytes 2..5 give the reply's
                        // total length.
                        byte[] bytes = new byte[bytesHeader.length + bytesData.length];
                        ByteBuffer bytesBuffer = ByteBuffer.wrap(bytes);
                        bytesBuffer.put(bytesHeader);
                        bytesBuffer.put(bytesData);
                        // Writes the total length at an absolute index in big-endian order,
                        // ByteBuffer's default, and does not move the position. A 16-byte reply
                        // gets 0,0,0,16 in bytes 2..5.
                        bytesBuffer.putInt(2, bytes.length);
                        out = new DataOutputStream(socket.getOutputStream());
                        out.write(bytes, 0, bytes.length);
                        out.flush();

                        // Only command 0 sets this flag. Returning ends this client's thread, with
                        // its connection closed.
                        if (oneTimeJob){
                            Log.d("OneTimeJob", "OneTimeJob");
                            // Closing the socket also closes the input and output streams that in
                            // and out wrap.
                            socket.close();
                            return;
                        }
                    }
                } catch (final Exception e) {
                    // The log call runs on handler's thread, whichever exception ended the inner
                    // loop.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Log.d("Socket Server", "Transfer failed! " + e.toString());
                        }
                    });
                    // The client closed the connection, or it failed: this thread ends, with the
                    // connection closed.
                    if (e instanceof IOException) {
                        try {
                            // A failure to close is ignored, and the thread ends either way.
                            socket.close();
                        } catch (IOException closeFailed) {
                        }
                        return;
                    }
                }
            }
        }
    }
    /** method for clients */
    public int getRandomNumber() {
        // Returns 0..99, because the bound passed to nextInt is exclusive.
        return mGenerator.nextInt(100);
    }
    public int getRandomNumber(int iRange) {
        // Returns 0..iRange-1. Random.nextInt throws IllegalArgumentException when iRange is zero
        // or negative.
        return mGenerator.nextInt(iRange);
    }
    /**
     * Gives a client in the same process direct access to the service object. getService has no
     * modifier, so only classes in this package can call it.
     */
    public class LocalBinder extends Binder {
        SocketServerService getService() {
            // Return this instance of SocketServerService so clients can call public methods
            return SocketServerService.this;
        }
    }
    public void CreateSocketServer()
    {
        // Returns at once while the socket is opened on the new thread, so serverSocket can still
        // be null right after this call.
        Thread fst = new Thread(StartSocketServer);
        fst.start();
    }

    /** Closes the server socket, which ends the accept loop and frees port 45599. */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Null when CreateSocketServer was never called, or when its thread has not yet opened
            // the socket.
            if (serverSocket != null)
                serverSocket.close();
        } catch (IOException e) {
            Log.d("Socket Server", e.toString());
        }
    }

    private String line;
}

/*
 * Writes one framed command to a socket shared with the receiver threads, connecting it first if
 * it is not yet connected. The frame is built as in SendCommandToSocketServer. Connecting and
 * writing are each done while holding the socket's lock. No reply is read here; receiver threads
 * reading the same socket pick it up. Failures are logged and the command is lost.
 */
package com.telvevel.msigdragondashboard;

import android.os.Handler;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;

public class SendCommandToSocketServerFragment implements Runnable {


    private String sIP;
    private byte[] byteCommand;
    private RootFragment rootFragment;
    private Socket socket;
    private Handler handler = new Handler();
    /**
     * Set only by the second constructor; true sends to port 11000 instead of the configured
     * server port.
     */
    private boolean test;

    SendCommandToSocketServerFragment(String IP, RootFragment fragment, byte[] command, Socket socketInput) {
        sIP = IP;
        rootFragment = fragment;
        byteCommand = command;
        socket = socketInput;
        test = false;
    }

    SendCommandToSocketServerFragment(String IP, RootFragment fragment, byte[] command, Socket socketInput, boolean testInput) {
        sIP = IP;
        rootFragment = fragment;
        byteCommand = command;
        socket = socketInput;
        test = testInput;
    }

    @Override
    public void run() {
        try {
            InetAddress serverAddr = InetAddress.getByName(sIP);

            SocketAddress sc_add;

            if(test) {
                sc_add = new InetSocketAddress(serverAddr, 11000);
            }
            else {
                sc_add = new InetSocketAddress(serverAddr, Constants.socketServerPort);
            }

            // The senders of one socket take turns: the first connects it and the next ones find it
            // connected, and each command goes out whole.
            synchronized (socket) {
                try {
                    if(!socket.isConnected()) {
                        // A failed connect is only logged. getOutputStream then throws
                        // SocketException on the unconnected socket, and the command is dropped
                        // with the "socket failed!" log.
                        socket.connect(sc_add, Constants.socketServerConnectionTimeoutMillisecond);
                    }
                }
                catch (Exception ex) {
                    Log.d("Socket Client", ex.toString());
                }
            }

            DataOutputStream out = new DataOutputStream(socket.getOutputStream());

            //Header Begin Code 1bytes + Header VID 1bytes + Header Length 4bytes
            int headerBytesCount = 6;

            // Same header as the one-shot sender: begin code 1, VID 255 and a big-endian total
            // length that includes the 6 header bytes.
            byte[] byteHeaderPart1 = {1, (byte) 255};
            int byteCommandTotalLength = headerBytesCount + byteCommand.length;
            byte[] byteHeaderPart2 = ByteBuffer.allocate(4).putInt(byteCommandTotalLength).array();

            byte[] byteFinalCommand = new byte[byteCommandTotalLength];
            ByteBuffer byteFinalCommandBuffer = ByteBuffer.wrap(byteFinalCommand);
            byteFinalCommandBuffer.put(byteHeaderPart1);
            byteFinalCommandBuffer.put(byteHeaderPart2);
            byteFinalCommandBuffer.put(byteCommand);

            for (int ff = 0; ff < byteFinalCommand.length; ++ff) {
                Log.d("FinalCommand", String.valueOf(byteFinalCommand[ff]));
            }

            // Framing is done outside the lock; only the write and flush must not overlap with
            // another sender's.
            synchronized (socket) {
                out.write(byteFinalCommand, 0, (byteFinalCommand.length));
                out.flush();
            }

        } catch
                (UnknownHostException e1) {
            Log.d("Socket Client", "InetAddress object failed");
        } catch (SocketException e2) {
            Log.d("Socket Client", "socket failed!");
        } catch (IOException e3) {
            Log.d("Socket Client", "delivery failed");
        } catch (Exception ex)
        {
            Log.d("Exception", ex.toString());
        }
    }
}

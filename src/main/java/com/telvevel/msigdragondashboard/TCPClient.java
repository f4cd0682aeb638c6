package com.telvevel.msigdragondashboard;

import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Socket client class. Can send command to Socket server and receive responding data.
 * <br/>Socket server is MSI Dragon heart Dashboard Controller
 * */
public class TCPClient {

    private boolean mRun = false;
    /**
     * Must match the port SocketServerService listens on.
     */
    public static final int SERVERPORT = Constants.socketServerPort;
    /**
     * Static, so constructing any TCPClient changes the target address for every instance.
     */
    public static String serverIP = "";
    //used to send the data to the server
    DataOutputStream out;
    //used to read the data from the server
    DataInputStream in;

    private BaseActivity activityParent = null;

    private byte[] byteCommand;
    private byte[] bytesReceived;

    /**
     *  Constructor of the class. Stores the server IP, the parent activity and the command to send.
     */
    public TCPClient(String sSocketServerIP, BaseActivity activity, byte[] command) {
        this.serverIP = sSocketServerIP;
        this.activityParent = activity;
        this.byteCommand = command;
    }

    /**
     * Marks the client as stopped
     */
    public void stopClient() {

        mRun = false;
    }

    /**
     * Does blocking network I/O on the calling thread. On Android this must not be the main
     * thread, or a NetworkOnMainThreadException is thrown. Each call opens one connection, sends
     * one command and closes it.
     */
    public void run() {
        mRun = true;

        try {
            InetAddress serverAddr = InetAddress.getByName(serverIP);

            Log.e("TCP Client", "C: Connecting...");

            //create a socket to make the connection with the server
            Socket socket = new Socket(serverAddr, SERVERPORT);

            try {

                //send the message to the server
                out = new DataOutputStream(socket.getOutputStream());

                // Header: 2 marker bytes followed by the total length as a 4-byte int
                byte[] byteHeaderPart1 = new byte[]{0x01, (byte) 0xFF};
                // The length counts the 6 header bytes plus the command. A command {1, 0} gives
                // iCount 8 and the big-endian frame 01 FF 00 00 00 08 01 00. The server reads byte
                // 6 as the group and byte 7 as the subcommand, so commands need at least 2 bytes.
                int iCount = 6 + byteCommand.length;
                final byte[] byteHeaderPart2 = ByteBuffer.allocate(4).putInt(iCount).array();
                byte[] byteFinalCommand = new byte[iCount];
                ByteBuffer byteFinalCommandBuffer = ByteBuffer.wrap(byteFinalCommand);
                byteFinalCommandBuffer.put(byteHeaderPart1);
                byteFinalCommandBuffer.put(byteHeaderPart2);
                byteFinalCommandBuffer.put(byteCommand);
                for (int i = 0; i < byteFinalCommand.length; i++) {
                    Log.d("FinalCommand", String.valueOf(byteFinalCommand[i]));
                }

                out.write(byteFinalCommand, 0, byteFinalCommand.length);
                out.flush();

                in = new DataInputStream(socket.getInputStream());

                // The whole reply, by the length in its header. Reading waits for each part up to
                // the receive timeout; a reply that does not come in time throws and the inner catch
                // logs it.
                socket.setSoTimeout(Constants.socketServerReceivedDataTimeoutMillisecond);
                byte[] bytes = ReceiveSocketServerData.readMessage(in, in.readUnsignedByte());

                // Drops 6 bytes. The server's reply header is 8 bytes, so the group and subcommand
                // bytes stay at the start of bytesData.
                byte[] bytesData = Arrays.copyOfRange(bytes, 6, bytes.length);
                Log.d("Socket Client", new String(bytesData));

                this.activityParent.byteSocketServerReceived = bytesData;

            } catch (Exception e) {

                Log.e("TCPClient", "S: Error", e);

            } finally {
                //the socket must be closed. It is not possible to reconnect to this socket
                // after it is closed, which means a new socket instance has to be created.
                socket.close();
            }

        } catch (Exception e) {

            // Catches host lookup and connect failures. The inner finally does not run for these
            // because no socket exists yet.
            Log.e("TCPClient", "C: Error", e);

        }

    }
}

/*
 * Sends one command and keeps the payload of the reply on a BaseActivity. It frames the command
 * with a 6-byte header and writes it. It then polls the stream until bytes are available or the
 * timeout passes, reads the whole reply with ReceiveSocketServerData.readMessage and drops that
 * reply's header. The payload goes into activityParent.byteSocketServerReceived, and a broadcast
 * follows when the command's first byte is not 0. Errors are only logged.
 */
package com.telvevel.msigdragondashboard;

import android.content.Intent;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * One-shot sender. It opens its own connection on port 45599, sends one framed command, waits
 * up to 3 seconds for one reply, and closes the connection.
 */
public class SendCommandToSocketServer implements Runnable {
    private String sIP;
    private byte[] byteCommand;
    private BaseActivity activityParent;

    SendCommandToSocketServer(String IP, BaseActivity activity, byte [] command) {
        sIP = IP;
        activityParent = activity;
        byteCommand = command;
    }

    @Override
    public void run() {
        try (Socket socket = new Socket()) {
            InetAddress serverAddr = InetAddress.getByName(sIP);
            SocketAddress sc_add = new InetSocketAddress(serverAddr, Constants.socketServerPort);
            // Connecting gives up after 2000 ms. The resulting SocketTimeoutException is an
            // IOException and is logged as a delivery failure, while a refused connection is a
            // SocketException.
            socket.connect(sc_add, 2000);
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());


            //Header Begin Code 1bytes + Header VID 1bytes + Header Length 4bytes
            int headerBytesCount = 6;

            // Begin code 1 and VID 255, which the cast stores as the byte -1.
            byte[] byteHeaderPart1 = {1, (byte) 255};
            int byteCommandTotalLength = headerBytesCount + byteCommand.length;
            // A big-endian length that counts the header too: a 3-byte command gives 9, so the
            // frame is 01 FF 00 00 00 09 followed by the command.
            byte[] byteHeaderPart2 = ByteBuffer.allocate(4).putInt(byteCommandTotalLength).array();

            byte[] byteFinalCommand = new byte[byteCommandTotalLength];
            ByteBuffer byteFinalCommandBuffer = ByteBuffer.wrap(byteFinalCommand);
            byteFinalCommandBuffer.put(byteHeaderPart1);
            byteFinalCommandBuffer.put(byteHeaderPart2);
            byteFinalCommandBuffer.put(byteCommand);

            for(int ff=0;ff<byteFinalCommand.length;++ff)
            {
                Log.d("FinalCommand",String.valueOf(byteFinalCommand[ff]));
            }

            out.write(byteFinalCommand, 0,(byteFinalCommand.length));
            out.flush();

            DataInputStream in = new DataInputStream(socket.getInputStream());


            long startTime = System.currentTimeMillis();

            while (true) {
                // Polls available() without pausing. If no byte arrives before the timeout, the
                // loop ends and byteSocketServerReceived keeps its old value.
                if (in != null && in.available() > 0 ) {
                    // The whole reply, by the length in its header; the rest may arrive later.
                    byte[] bytes = ReceiveSocketServerData.readMessage(in, in.readUnsignedByte());
                    byte[] bytesData = Arrays.copyOfRange(bytes, 6, bytes.length);

                    //log接收的byte資料
                    Log.d("Socket Client", new String(bytesData));

                    int command = byteCommand[0];
                    activityParent.byteSocketServerReceived = null;
                    // The switch value is the first byte of the unframed command, as a signed
                    // byte. A value of 0 only stores the payload, and any other value also sends
                    // the BroadcastTest intent after storing it.
                    switch (command) {
                        case 0:
                            activityParent.byteSocketServerReceived = bytesData;
                            break;
                        default:
                            String sBroadcast = "BroadcastTest";
                            Intent intent = new Intent(sBroadcast);
                            intent.putExtra("Parameter1", "廣播訊息");
                            activityParent.byteSocketServerReceived = bytesData;
                            activityParent.sendBroadcast(intent);
                            break;
                    }
                    // Closing here and again when the try-with-resources ends does no harm, since
                    // closing a closed socket does nothing.
                    socket.close();
                    break;
                } else {
                    long spentTime = System.currentTimeMillis() - startTime;
                    if (spentTime >= Constants.socketServerReceivedDataTimeoutMillisecond) {
                        break;
                    }
                }
            }
        } catch (UnknownHostException e1) {
            Log.d("Socket Client", "InetAddress object failed");
        } catch (SocketException e2) {
            Log.d("Socket Client", "socket failed!");
        } catch (IOException e3) {
            Log.d("Socket Client", "delivery failed");
        }
    }



}

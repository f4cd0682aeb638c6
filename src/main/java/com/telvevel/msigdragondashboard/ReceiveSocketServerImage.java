/*
 * Runs on its own thread, reading framed screenshot messages from a socket and handing them to a
 * RootFragment. After the first byte of a message arrives, it reads the 6-byte header and takes
 * the total length from bytes 2 to 5 with byteArrayToInt. It then gathers the rest into a buffer
 * in chunks of up to 2048 bytes. A complete message whose command and code match the screenshot
 * result is stored on the fragment and announced by a broadcast through the MainActivity. While
 * the socket is unconnected the loop repeats without pausing, and a read timeout only restarts the
 * wait for a first byte.
 */
package com.telvevel.msigdragondashboard;

import android.content.Intent;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class ReceiveSocketServerImage implements Runnable {
    private Socket socket;
    RootFragment rootFragment;
    MainActivity mainActivity;
    int rootFragmentID;
    int dataLength;

    ReceiveSocketServerImage(Socket sourceSocket, RootFragment fragment, MainActivity activity, int fragmentID) {
        socket = sourceSocket;
        rootFragment = fragment;
        mainActivity = activity;
        rootFragmentID = fragmentID;
    }



    @Override
    public void run() {
        try {
            while (true) {
                if(socket.isConnected()) {
                    DataInputStream in = new DataInputStream(socket.getInputStream());

                    long startTime;

                    // Waits up to 100 ms at a time for the first byte of a message. The end of the
                    // stream, when the server has closed the connection, ends this thread.
                    socket.setSoTimeout(100);
                    int firstByte;
                    try {
                        firstByte = in.read();
                    } catch (SocketTimeoutException e) {
                        continue;
                    }
                    if (firstByte < 0) {
                        return;
                    }
                    socket.setSoTimeout(0);

                    // The chunk buffer is reused for every read of one message; the header lands
                    // in its first 6 bytes.
                    byte [] readByte = new byte[2048];
                    readByte[0] = (byte) firstByte;
                    int readSize = 0;
                    byte[] byteSocketMessageHeader;
                    byte[] byteSocketMessage = null;
                    ByteArrayOutputStream messageBuffer = null;
                    int bytesTotal = 0;
                    int bytesRead = 0;

                    // Timing starts after the first byte, so spentTime covers only the transfer of
                    // the message, not the wait for it.
                    startTime = System.currentTimeMillis();

                    try
                    {
                        while (true) {
                            // The 6-byte header is read whole first, after its first byte,
                            // and then never more than the rest of the message, so that the
                            // next message stays in the stream.
                            if (bytesTotal <= 0) {
                                in.readFully(readByte, 1, 5);
                                readSize = 6;
                            } else {
                                // For a 5000-byte message, after the 6 header bytes the reads ask
                                // for at most 2048, 2048 and then 898 bytes, though each may
                                // return fewer.
                                readSize = in.read(readByte, 0, Math.min(readByte.length, bytesTotal - bytesRead));
                            }
                            // Only a chunk read returns -1; a header cut short throws EOFException
                            // from readFully instead.
                            if (readSize == -1) {
                                break;
                            }

                            // total message length is stored in bytes 2..5 of the header
                            if(bytesTotal <= 0) {
                                byteSocketMessageHeader = new byte[4];
                                System.arraycopy(readByte, 2, byteSocketMessageHeader, 0, 4);
                                bytesTotal = byteArrayToInt(byteSocketMessageHeader);
                                // Bytes 6 and 7 are read as command and code below, so a length
                                // under 8 is rejected. A header whose top byte is 0x80 or more
                                // gives a negative length and is rejected too.
                                if (bytesTotal < 8) {
                                    throw new IOException("Invalid message length: " + bytesTotal);
                                }
                                // The buffer is created once per message, on the header pass, so
                                // no bytes carry over from an earlier message.
                                messageBuffer = new ByteArrayOutputStream();
                            }

                            // Copying is capped at the declared length; the reads above take
                            // no more than that.
                            int copySize = Math.min(readSize, bytesTotal - bytesRead);
                            messageBuffer.write(readByte, 0, copySize);
                            bytesRead += copySize;

                            if(bytesTotal <= bytesRead) {
                                break;
                            }

                        }

                        // This is reached when the stream ended mid-message and the loop broke out
                        // on -1.
                        if (bytesRead < bytesTotal) {
                            throw new IOException("Connection closed before message was complete");
                        }
                        if (messageBuffer != null) {
                            byteSocketMessage = messageBuffer.toByteArray();
                        }
                    }
                    catch(IOException e)
                    {
                        // Any framing error discards the partial message and waits for the
                        // next one; the end of the stream then ends this thread above. Bytes
                        // already read are not recovered.
                        continue;
                    }

                    long spentTime = System.currentTimeMillis() - startTime;

                    Log.d("spentTime", "Time" +spentTime);

                    Integer[] intData = new Integer[byteSocketMessage.length];
                    //byte轉int
                    for (int i=0; i < byteSocketMessage.length; i++) {
                        // Unsigned copies, as in the data reader: a byte of -1 becomes 255.
                        intData[i] = byteSocketMessage[i] & 0xFF;
                    }

                    //log接收的byte資料
                    Log.d("Socket Client", new String(byteSocketMessage));

                    int command = byteSocketMessage[6];
                    int code = byteSocketMessage[7];
                    // Any other fragment ID, command or code is dropped without notice.
                    switch (rootFragmentID) {
                        case Constants.FRAGMENT_SCREEN_SHOT:
                            switch (command) {
                                case Constants.CMD_GROUP_OPERATE_SCREEN_SHOT_DATA:
                                    if (code == Constants.CMD_CODE_SCREEN_SHOT_RESULT) {
                                        rootFragment.byteSocketServerReceived = byteSocketMessage;
                                        rootFragment.intSocketServerReceived = intData;
                                        Intent intent = new Intent(Constants.BROADCAST_MESSAGE_FILTER);
                                        intent.putExtra(Constants.BROADCAST_MESSAGE_SOURCE, Constants.MESSAGE_SOURCE_EXTERNAL);
                                        intent.putExtra(Constants.BROADCAST_MESSAGE_TODO, Constants.MSG_SHOW_SCREEN_SHOT);
                                        mainActivity.sendBroadcast(intent);
                                    }
                                    break;
                            }
                            break;

                    }
                }
            }

        } catch (Exception e) {
            // Socket errors outside the message read, such as from setSoTimeout or getInputStream,
            // end the thread here with only a log line.
            Log.d("Receive data", e.toString());
        }
    }

    /**
     * Joins four bytes big-endian into an int. b[0] needs no mask because shifting by 24 drops its
     * sign-extended bits. For {0, 0, 8, 0} it gives 2048, and a first byte of 0x80 or more gives a
     * negative value.
     */
    public static int byteArrayToInt(byte[] b) {
        return   b[0] << 24 | (b[1] & 0xff) << 16 | (b[2] & 0xff) << 8 | (b[3] & 0xff);
    }
}

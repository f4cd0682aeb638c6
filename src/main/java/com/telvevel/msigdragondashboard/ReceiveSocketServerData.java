/*
 * Reads framed replies from a shared socket on its own thread and hands each one to one fragment's
 * page. Until another thread connects the socket it polls every 10 ms. Once connected, it reads
 * one message at a time through readMessage and turns the bytes into unsigned ints. It then picks
 * a case from the fragment ID given at construction, the command at byte 6 and the code at byte 7.
 * A matching reply is stored in fields of the RootFragment and announced by a broadcast through
 * the MainActivity, whose receivers read those fields; all other replies are dropped. The thread
 * ends on an interrupt between messages, the end of the stream or any exception.
 */
package com.telvevel.msigdragondashboard;

import android.content.Intent;
import android.util.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class ReceiveSocketServerData implements Runnable {
    /**
     * The socket is shared with the senders that connect it and write commands; this class only
     * reads from it and never closes it.
     */
    private Socket socket;
    RootFragment rootFragment;
    MainActivity mainActivity;
    /**
     * Selects which group of cases in run applies to each reply.
     */
    int rootFragmentID;

    ReceiveSocketServerData(Socket sourceSocket, RootFragment fragment, MainActivity activity, int fragmentID) {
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
                    // A fresh wrapper on each pass loses no bytes, because DataInputStream keeps
                    // no buffer of its own and reads straight from the socket's stream.
                    DataInputStream in = new DataInputStream(socket.getInputStream());

                    // Waits up to 100 ms at a time for the first byte of a reply, so that an
                    // interrupt from onPause ends this thread between replies. The end of the
                    // stream, when the server has closed the connection, ends it too.
                    socket.setSoTimeout(100);
                    int firstByte;
                    try {
                        firstByte = in.read();
                    } catch (SocketTimeoutException e) {
                        if (Thread.interrupted()) {
                            return;
                        }
                        continue;
                    }
                    if (firstByte < 0) {
                        return;
                    }
                    // With no timeout for the rest of the message, a slow sender cannot cut a
                    // message in half; readMessage blocks until all its bytes arrive.
                    socket.setSoTimeout(0);

                    byte[] bytes = readMessage(in, firstByte);
                    Integer[] intData = new Integer[bytes.length];
                    //byte轉int
                    for (int i=0; i < bytes.length; i++) {
                        // Masking with 0xFF gives each byte's unsigned value, so a byte of -1
                        // (0xFF) becomes 255 rather than -1.
                        intData[i] = bytes[i] & 0xFF;
                    }

                    //log接收的byte資料
                    Log.d("Socket Client", new String(bytes));

                    // Command and code stay signed bytes as they come from the array. A message
                    // shorter than 8 bytes throws here and ends the thread through the outer
                    // catch.
                    int command = bytes[6];
                    int code = bytes[7];
                    switch (rootFragmentID) {
                        case Constants.FRAGMENT_PERFORMANCE:
                            switch (command) {
                                case Constants.CMD_GROUP_OPERATE_PERFORMANCE_DATA:
                                    if (code == Constants.CMD_CODE_PERFORMANCE_DATA_RESULT) {
                                        // The fields are written before the broadcast is sent, so
                                        // a receiver that handles it finds the new data already in
                                        // place.
                                        rootFragment.byteSocketServerReceived = bytes;
                                        rootFragment.intSocketServerReceived = intData;
                                        Intent intent = new Intent(Constants.BROADCAST_MESSAGE_FILTER);
                                        intent.putExtra(Constants.BROADCAST_MESSAGE_SOURCE, Constants.MESSAGE_SOURCE_EXTERNAL);
                                        intent.putExtra(Constants.BROADCAST_MESSAGE_TODO, Constants.MSG_UPDATEUI_PERFORMANCE);
                                        mainActivity.sendBroadcast(intent);
                                    }
                                    break;
                                case Constants.CMD_GROUP_OPERATE_SYSTEM_TUNER_DATA:
                                    if (code == Constants.CMD_CODE_SYSTEM_TUNER_GET_SETTINGS_RESULT) {
                                        // Tuner settings that arrive while the performance
                                        // fragment is shown go to a separate field, so
                                        // byteSocketServerReceived keeps the last performance
                                        // data; no int copy is stored for them.
                                        rootFragment.byteSocketServerReceivedForSystemTuner = bytes;
                                        Intent intent = new Intent(Constants.BROADCAST_MESSAGE_FILTER);
                                        intent.putExtra(Constants.BROADCAST_MESSAGE_SOURCE, Constants.MESSAGE_SOURCE_EXTERNAL);
                                        intent.putExtra(Constants.BROADCAST_MESSAGE_TODO, Constants.MSG_UPDATEUI_TUNER);
                                        mainActivity.sendBroadcast(intent);
                                    }
                                    break;
                            }
                            break;
                        case Constants.FRAGMENT_LED:
                            switch (command) {
                                case Constants.CMD_GROUP_OPERATE_LED_DATA:
                                    if (code == Constants.CMD_CODE_LED_GET_SETTINGS_RESULT) {
                                        rootFragment.byteSocketServerReceived = bytes;
                                        rootFragment.intSocketServerReceived = intData;
                                        Intent intent = new Intent(Constants.BROADCAST_MESSAGE_FILTER);
                                        intent.putExtra(Constants.BROADCAST_MESSAGE_SOURCE, Constants.MESSAGE_SOURCE_EXTERNAL);
                                        intent.putExtra(Constants.BROADCAST_MESSAGE_TODO, Constants.MSG_UPDATEUI_LED);
                                        mainActivity.sendBroadcast(intent);
                                    }
                                    else if (code == Constants.CMD_CODE_LED_SET_SETTINGS_RESULT) {
                                        // Byte 8 holds the write result, and any value other than
                                        // the success constant counts as failure. The flag is set
                                        // before the re-get broadcast goes out instead of an
                                        // update broadcast.
                                        if (bytes[8] == Constants.CMD_RESULT_SUCCESSED) {
                                            rootFragment.bWriteDataSuccessed = true;
                                        } else {
                                            rootFragment.bWriteDataSuccessed = false;
                                        }
                                        Intent intent = new Intent(Constants.BROADCAST_MESSAGE_FILTER);
                                        intent.putExtra(Constants.BROADCAST_MESSAGE_SOURCE, Constants.MESSAGE_SOURCE_EXTERNAL);
                                        intent.putExtra(Constants.BROADCAST_MESSAGE_TODO, Constants.MSG_REGETDATA_LED);
                                        mainActivity.sendBroadcast(intent);
                                    }
                                    break;
                            }
                            break;
                        case Constants.FRAGMENT_TUNER:
                            switch (command) {
                                case Constants.CMD_GROUP_OPERATE_SYSTEM_TUNER_DATA:
                                    if (code == Constants.CMD_CODE_SYSTEM_TUNER_GET_SETTINGS_RESULT) {
                                        rootFragment.byteSocketServerReceived = bytes;
                                        rootFragment.intSocketServerReceived = intData;
                                        Intent intent = new Intent(Constants.BROADCAST_MESSAGE_FILTER);
                                        intent.putExtra(Constants.BROADCAST_MESSAGE_SOURCE, Constants.MESSAGE_SOURCE_EXTERNAL);
                                        intent.putExtra(Constants.BROADCAST_MESSAGE_TODO, Constants.MSG_UPDATEUI_TUNER);
                                        mainActivity.sendBroadcast(intent);
                                    }
                                    else if(code == Constants.CMD_CODE_SYSTEM_TUNER_SET_SETTINGS_RESULT)
                                    {
                                        // Handled like the LED write result: byte 8 decides
                                        // bWriteDataSuccessed before the tuner re-get broadcast is
                                        // sent.
                                        if (bytes[8] == Constants.CMD_RESULT_SUCCESSED) {
                                            rootFragment.bWriteDataSuccessed = true;
                                        } else {
                                            rootFragment.bWriteDataSuccessed = false;
                                        }

                                        Intent intent = new Intent(Constants.BROADCAST_MESSAGE_FILTER);
                                        intent.putExtra(Constants.BROADCAST_MESSAGE_SOURCE, Constants.MESSAGE_SOURCE_EXTERNAL);
                                        intent.putExtra(Constants.BROADCAST_MESSAGE_TODO, Constants.MSG_REGETDATA_TUNER);
                                        mainActivity.sendBroadcast(intent);
                                    }
                                    break;
                            }
                            break;
                        // The screenshot result is handled here too; ReceiveSocketServerImage
                        // matches the same command and code for the socket it reads.
                        case Constants.FRAGMENT_SCREEN_SHOT:
                            switch (command) {
                                case Constants.CMD_GROUP_OPERATE_SCREEN_SHOT_DATA:
                                    if (code == Constants.CMD_CODE_SCREEN_SHOT_RESULT) {
                                        rootFragment.byteSocketServerReceived = bytes;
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
                } else {
                    // Waits for a sender to connect the socket. The pause makes this thread read
                    // the socket's state afresh each time, and an interrupt from onPause ends it.
                    Thread.sleep(10);
                }
            }

        } catch (Exception e) {
            // Ends the thread for good. An interrupt during the sleep, a socket error, a stream
            // that ends inside readMessage and a message too short for bytes 6 and 7 all arrive
            // here and are only logged.
            Log.d("Receive data", e.toString());
        }
    }

    /**
     * Reads the rest of a message whose first byte has been read: its 6-byte header, whose bytes 2
     * to 5 give its total length, and the rest, which may arrive in several pieces.
     */
    static byte[] readMessage(DataInputStream in, int firstByte) throws IOException {
        byte[] bytes = new byte[6];
        bytes[0] = (byte) firstByte;
        // readFully blocks until all five remaining header bytes arrive and throws EOFException if
        // the stream ends first.
        in.readFully(bytes, 1, 5);
        // The length field is big-endian and counts the header. For a header 01 FF 00 00 00 0A it
        // is 10, so the array grows to 10 and the next read fills bytes 6 to 9. A length below 6
        // makes this or the next line throw.
        bytes = Arrays.copyOf(bytes, ByteBuffer.wrap(bytes, 2, 4).getInt());
        in.readFully(bytes, 6, bytes.length - 6);
        return bytes;
    }
}

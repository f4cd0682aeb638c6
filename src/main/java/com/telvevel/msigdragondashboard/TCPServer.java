/*
 * Binds one listening socket and loops forever: accept a client, read its UTF-8 stream line by
 * line until it closes, then accept the next. The listener is called on this server thread, not on
 * the UI thread.
 */
package com.telvevel.msigdragondashboard;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Text server on Constants.socketServerPort. Clients are served one after another; each line a
 * client sends goes to the listener.
 */
public class TCPServer extends Thread {

    public interface OnMessageReceived {
        void messageReceived(String message);
    }

    private OnMessageReceived messageListener;

    public TCPServer(OnMessageReceived messageListener) {
        this.messageListener = messageListener;
    }

    @Override
    public void run() {
        try {
            ServerSocket serverSocket = new ServerSocket(Constants.socketServerPort);
            while (true) {
                Socket client = serverSocket.accept();
                try {
                    BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF-8"));
                    String message;
                    while ((message = in.readLine()) != null) {
                        messageListener.messageReceived(message);
                    }
                } catch (IOException e) {
                    // A failing client is logged and closed, and the loop goes back to accept.
                    Log.d("TCPServer", "client failed: " + e.toString());
                } finally {
                    client.close();
                }
            }
        } catch (IOException e) {
            // Reached when binding or accept fails; the thread then ends and stops listening.
            Log.e("TCPServer", "S: Error", e);
        }
    }
}

package com.telvevel.msigdragondashboard;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import java.util.Random;

/**
 * Bound service that starts a TCPServer on a worker thread when CreateSocketServerAsync is called.
 */
public class SocketServerServiceAsync extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    // Binder given to clients
    private final IBinder mBinder = new LocalBinder();

    // Random number generator
    private final Random mGenerator = new Random();

    private TCPServer mTCPServer;
    private Handler handler = new Handler();

    /**
     * Runs on the thread started by CreateSocketServerAsync. Any exception from building or
     * starting TCPServer is logged on the handler's thread, with its message.
     */
    private Runnable StartSocketServerAsync = new Runnable() {
        @Override
        public void run() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                }
            });

            try {
                mTCPServer = new TCPServer(new TCPServer.OnMessageReceived() {
                    @Override
                    //here the messageReceived method is implemented
                    public void messageReceived(String message) {
                        Log.d("Socket Server", "messageReceived " + message);
                    }
                });
                mTCPServer.start();
            }
            catch (final Exception e){
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Log.d("Socket Server","Build socket failed!" + e.toString());
                    }
                });
            }
        }
    };


    /** method for clients */
    public int getRandomNumber() {
        return mGenerator.nextInt(100);
    }
    /**
     * iRange must be positive; the result is 0..iRange-1.
     */
    public int getRandomNumber(int iRange) {
        return mGenerator.nextInt(iRange);
    }
    public class LocalBinder extends Binder {
        SocketServerServiceAsync getService() {
            // Return this instance of SocketServerServiceAsync so clients can call public methods
            return SocketServerServiceAsync.this;
        }
    }
    /**
     * Every call starts a new thread and replaces mTCPServer.
     */
    public void CreateSocketServerAsync()
    {
        Thread fst = new Thread(StartSocketServerAsync);
        fst.start();
    }

}

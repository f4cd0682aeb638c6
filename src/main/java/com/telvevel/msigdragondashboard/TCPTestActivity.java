/*
 * A test screen that binds to SocketServerServiceAsync when created. Once the binding is
 * delivered, it has that service start its TCP server on a background thread. The connect button
 * runs a new connectTask, an AsyncTask whose progress values are joined and shown in a toast on
 * the UI thread. mBound tracks the binding so onDestroy unbinds only while it holds.
 */
package com.telvevel.msigdragondashboard;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

public class TCPTestActivity extends ActionBarActivity {

    Button btnStart;
    Button btnConnect;
    SocketServerServiceAsync mService;
    boolean mBound = false;

    private TCPClient mTcpClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tcptest);
        try {
            Intent intent = new Intent(this, SocketServerServiceAsync.class);
            // BIND_AUTO_CREATE creates the service if it is not running. The server starts later,
            // in onServiceConnected, not here.
            bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            Log.d("onStart",e.toString());
        }
        btnStart = (Button) findViewById(R.id.btnStart);
        btnStart.setOnClickListener(btnStartClick);
        btnConnect = (Button) findViewById(R.id.btnConnect);
        btnConnect.setOnClickListener(btnConnectClick);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinds only while mBound is true; onServiceConnected sets it and onServiceDisconnected
        // clears it.
        if (mBound) {
            unbindService(mConnection);
            mBound = false;
        }
    }

    private void persistentConnectionTest()
    {
    }

    /** Defines callbacks for service binding, passed to bindService() */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // We've bound to SocketServerServiceAsync, cast the IBinder and get its instance
            SocketServerServiceAsync.LocalBinder binder = (SocketServerServiceAsync.LocalBinder) service;
            mService = binder.getService();
            mBound = true;
            // Called on every connection callback, and CreateSocketServerAsync starts a new thread
            // on each call.
            mService.CreateSocketServerAsync();
            Log.d("StartSocketServer","StartSocketServer");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mBound = false;
        }
    };

    public View.OnClickListener btnStartClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            persistentConnectionTest();
        }
    };

    public View.OnClickListener btnConnectClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A new task is made on each click, because an AsyncTask instance can be executed only
            // once.
            new connectTask().execute("");
        }
    };

    public class connectTask extends AsyncTask<String,String, TCPClient> {

        @Override
        protected TCPClient doInBackground(String... message) {

            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);

            String sText = "";
            // Appends "; " after every value, so "a" and "b" give "a; b; ".
            for(int i = 0;i<values.length;i++)
                sText+=values[i] + "; ";
            //response received from server
            Toast.makeText(TCPTestActivity.this,sText, Toast.LENGTH_SHORT).show();
            Log.d("WelcomeActivity", "onProgressUpdate" + values);
        }
    }
}

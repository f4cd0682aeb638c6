package com.telvevel.msigdragondashboard;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

public class LaunchActivity extends BaseActivity
{

	private final int SPLASH_DISPLAY_LENGTH = 1000;
	private Handler handler = new Handler();
	private ImageView ivLaunch;
	// Receiver reference
	private MyReceiver receiver;

	SocketServerService mService;
	boolean mBound = false;

	private Button button;
	private Button btnSocketClient;

	private View.OnClickListener sendSocketCommand = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			// Java zeroes the array and only the first byte is set, to the server-name command
			// group, so the second byte stays 0.
			byte[] byteCommand = new byte[2];

			byteCommand[0] = Constants.CMD_GROUP_GET_SOCKET_SERVER_NAME;
			final Thread fst = new Thread(new SendCommandToSocketServer("127.0.0.1",
					(LaunchActivity) v.getContext(), byteCommand));
			fst.start();
			Log.d("command", "command " + String.valueOf(byteCommand[0]));

			// The wait for the reply runs on a thread of its own, so the click handler returns at once.
			new Thread(new Runnable()
			{
				public void run()
				{
					try
					{
						// join makes this thread wait for the sender thread, so
						// byteSocketServerReceived is decoded only after that thread has finished.
						fst.join();
						String stmp;

						stmp = new String(byteSocketServerReceived, "UTF-8");
						Log.d("hostname", "hostname " + stmp);
					} catch (Exception ex)
					{
						Log.d("command", ex.toString());
					}
				}
			}).start();
		}
	};

	private ServiceConnection mConnection = new ServiceConnection()
	{

		public void onServiceConnected(ComponentName className, IBinder iService)
		{
			// The cast only succeeds for a binder from the service's own LocalBinder. mBound is
			// set before the server is created, so onDestroy still unbinds if CreateSocketServer
			// throws.
			SocketServerService.LocalBinder binder = (SocketServerService.LocalBinder) iService;
			mService = binder.getService();
			mBound = true;
			mService.CreateSocketServer();
			Log.d("StartSocketServer", "StartSocketServer");
		}

		public void onServiceDisconnected(ComponentName arg0)
		{
			// Once the connection is lost, mBound is false and onDestroy skips unbindService.
			mBound = false;
		}
	};

	/**
	 * Publishes mService through GlobalVariables and then starts the server through that shared
	 * reference. It depends on mService having been set by the connection callback first, and any
	 * failure is only logged.
	 */
	private Runnable StartSocketServer = new Runnable()
	{
		public void run()
		{
			try
			{
				GlobalVariables.getInstance().setSocketService(mService);
				GlobalVariables.getInstance().getSocketService().CreateSocketServer();
			} catch (Exception ex)
			{
				Log.d("StartSocketServer", ex.toString());
			}
		}
	};
	private View.OnClickListener startTestService = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			// BIND_AUTO_CREATE creates the service if needed; the server itself starts later in
			// onServiceConnected, not here.
			bindService(new Intent(LaunchActivity.this, SocketServerService.class), mConnection, Context.BIND_AUTO_CREATE);
			Log.d("StartSocketServer", "StartSocketServer");
		}
	};

	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));
		try
		{
			setContentView(R.layout.activity_launch);
		} catch (Exception ex)
		{
			Log.d("onStart", ex.toString());
		}
		// Register for the particular broadcast based on ACTION string
		IntentFilter intentFilter = new IntentFilter(Constants.BROADCAST_MESSAGE_FILTER);
		receiver = new MyReceiver();
		super.registerReceiver(receiver, intentFilter);
		button = (Button) findViewById(R.id.button);
		button.setOnClickListener(startTestService);

		btnSocketClient = (Button) findViewById(R.id.btnSocketClient);
		btnSocketClient.setOnClickListener(sendSocketCommand);

		// After 1000 ms the connect screen opens and this activity finishes, so Back never returns
		// to the splash. Leaving the splash earlier cancels it.
		handler.postDelayed(new Runnable(){

			public void run() {

				Intent mainIntent = new Intent(LaunchActivity.this, ConnectActivity.class);
				LaunchActivity.this.startActivityForResult(mainIntent, 0);

				LaunchActivity.this.finish();

			}}, SPLASH_DISPLAY_LENGTH);

		}


	@Override
	protected void onStop()
	{
		super.onStop();
	}

	// Unregister receiver
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		unregisterReceiver(receiver);
		handler.removeCallbacksAndMessages(null);
		// The test server stops with the splash that started it.
		if (mBound)
			unbindService(mConnection);
	}

	// Broadcast receiver
	public class MyReceiver extends BroadcastReceiver
	{

		public MyReceiver()
		{
			Log.d("MyReceiver", "MyReceiver");
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String TAG = "MR_LaunchActivity";

			try
			{
				intent.getExtras();

				// The logged bytes come from byteSocketServerReceived rather than from the intent.
				// An exception, such as a null buffer, is shown as a long toast and logged.
				for (int i = 0; i < byteSocketServerReceived.length; i++)
					Log.d("byteReceived", String.valueOf(byteSocketServerReceived[i]));

			} catch (Exception ex)
			{
				Toast.makeText(LaunchActivity.this, TAG + ":" + ex.toString(), Toast.LENGTH_LONG).show();
				Log.d(TAG + ":", ex.toString());
			}
		}
	}

	public String getLocalIpAddressAndSubnetMaskLength()
	{
		try
		{
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); )
			{
				NetworkInterface intf = en.nextElement();
				short networkIPv4PrefixLength = 0;
				short networkIPv6PrefixLength = 0;
				// Each prefix length is taken from an address of its own kind on the interface; a
				// kind the interface lacks reports 0.
				for (InterfaceAddress interfaceAddress : intf.getInterfaceAddresses())
				{
					// When an interface has several addresses of one kind, the last one listed
					// sets that kind's prefix length.
					if (interfaceAddress.getAddress() instanceof Inet4Address)
						networkIPv4PrefixLength = interfaceAddress.getNetworkPrefixLength();
					else
						networkIPv6PrefixLength = interfaceAddress.getNetworkPrefixLength();
				}

				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); )
				{
					InetAddress inetAddress = enumIpAddr.nextElement();
					String sIP = inetAddress.getHostAddress().toString();

					if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address)
						if (sIP.indexOf("192.") == 0 || sIP.indexOf("172.") == 0)
							return sIP + ";" + String.valueOf(networkIPv6PrefixLength) + ";" + String.valueOf(networkIPv4PrefixLength);
				}
			}
		} catch (Exception ex)
		{
			Log.e("IP Address", ex.toString());
		}

		return "127.0.0.1;0;24";
	}

}

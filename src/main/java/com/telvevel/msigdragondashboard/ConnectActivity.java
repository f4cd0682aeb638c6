/*
 * Entry screen for connecting. Its search button takes this device's local IPv4 address and opens
 * the device list over Wi-Fi with it, and the help icon opens a page in WebActivity. On creation
 * it also gathers manufacturer, model, OS and app version, screen size class, density, dp size and
 * IP into sTotalInfo. Tapping the background layout ten times shows that text as a toast kept up
 * for twenty seconds. getLocalIpAddressAndSubnetMaskLength returns a semicolon-separated string,
 * and the search button and showInformation both use its first field.
 */
package com.telvevel.msigdragondashboard;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

public class ConnectActivity extends Activity {

	private Button btnSearch;
	private ImageView ivHelp;
	private String clientIP;
	private LinearLayout layoutConnect;

	/**
	 * Declaration order gives ordinals 0..3 that equal each intValue, so the WiFi ordinal passed
	 * to DeviceListActivity is 1.
	 */
	public enum ConnectionType {
		None("None", 0), WiFi("Wi-Fi", 1), Bluetooth("Bluetooth", 2), Both(
				"Both", 3);

		private String stringValue;
		private int intValue;

		ConnectionType(String toString, int value) {
			stringValue = toString;
			intValue = value;
		}

		@Override
		public String toString() {
			return stringValue;
		}

	}

	private String sTotalInfo = "";
	/**
	 * Counts finger lifts on layoutConnect and is reset to 0 after each tenth.
	 */
	private int iContinuousClick = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This handler receives uncaught exceptions from every thread of the process, not only
		// from this activity.
		Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));

		setContentView(R.layout.activity_connect);

		Integer intR = new Integer(100);
		Log.d("bytetest", "Integer R" + intR);

		Byte bytevalue = intR.byteValue();
		Log.d("bytetest", "Integer R byte value" + bytevalue);

		// Masking with 0xFF reads the byte as unsigned. 100 stays 100, while 200 would be -56 as a
		// byte and 200 again after the mask.
		Integer num = 0x000000FF & bytevalue.intValue();
		Log.d("bytetest", "num :" + num);

		this.ivHelp = (ImageView) this.findViewById(R.id.ivHelp);
		this.ivHelp.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(ConnectActivity.this,
						WebActivity.class);
				intent.putExtra("URL", "http://app.vendor.example/dragon-dashboard/help/");
				ConnectActivity.this.startActivity(intent);
			}
		});

		this.btnSearch = (Button) this.findViewById(R.id.btnSearch);
		this.btnSearch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Only the address field is used. When no address qualifies, this is the loopback
				// fallback, which is still sent as ClientIP.
				String[] sNetworkInfo = getLocalIpAddressAndSubnetMaskLength()
						.split(";");

				clientIP = sNetworkInfo[0];
				Intent intent = new Intent(ConnectActivity.this,
						DeviceListActivity.class);
				intent.putExtra("ConnectionType", ConnectionType.WiFi.ordinal());
				intent.putExtra("ClientIP", clientIP);
				ConnectActivity.this.startActivity(intent);
			}
		});

		this.showInformation();

		this.layoutConnect = (LinearLayout) this
				.findViewById(R.id.layoutConnect);
		this.layoutConnect.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				switch (action & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					break;
				case MotionEvent.ACTION_UP:
					iContinuousClick++;
					// Every tenth ACTION_UP opens the info. Other actions do nothing, but all are
					// consumed by returning true.
					if (iContinuousClick % 10 == 0) {
						iContinuousClick = 0;
						int screenSize = ConnectActivity.this.getResources()
								.getConfiguration().screenLayout
								& Configuration.SCREENLAYOUT_SIZE_MASK;
						
						final Toast toast = Toast.makeText(ConnectActivity.this, sTotalInfo,
			                    Toast.LENGTH_SHORT);
						// A LENGTH_SHORT toast fades quickly, so it is shown again every second
						// for 20 seconds and cancelled at the end.
						CountDownTimer timer = new CountDownTimer(20000, 1000)
		                {
		                    @Override
		                    public void onTick(long millisUntilFinished)
		                    {
		                    	toast.show();
		                    }

		                    @Override
		                    public void onFinish()
		                    {
		                        toast.cancel();
		                    }
		                };
		             
		                toast.show();
		                timer.start();
					}
					break;
				}
				return true;
			}
		});
	}

	public String getLocalIpAddressAndSubnetMaskLength() {
		try {
			// Interfaces are scanned in enumeration order, and the first qualifying address wins.
			for (Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				short iIPv6SubnetMaskLength = 0, iIPv4SubnetMaskLength = 0;

				// Each prefix length is taken from an address of its own kind on the interface; a
				// kind the interface lacks stays 0.
				for (InterfaceAddress interfaceAddress : intf.getInterfaceAddresses()) {
					if (interfaceAddress.getAddress() instanceof Inet4Address)
						iIPv4SubnetMaskLength = interfaceAddress.getNetworkPrefixLength();
					else
						iIPv6SubnetMaskLength = interfaceAddress.getNetworkPrefixLength();
				}

				for (Enumeration<InetAddress> enumIpAddr = intf
						.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();

					String sIP = inetAddress.getHostAddress().toString();
					if (!inetAddress.isLoopbackAddress()
							&& inetAddress instanceof Inet4Address) {
						// The test is on the text prefix only, so any non-loopback IPv4 address
						// whose text starts with "192." or "172." qualifies.
						if ((sIP.indexOf("192.") == 0)
								|| (sIP.indexOf("172.") == 0)) {
							// The result is address;IPv6 prefix;IPv4 prefix. An interface with a
							// /24 IPv4 address and no IPv6 address gives address;0;24.
							return sIP + ";"
									+ String.valueOf(iIPv6SubnetMaskLength)
									+ ";"
									+ String.valueOf(iIPv4SubnetMaskLength);
						}
					}
				}
			}
		} catch (Exception ex) {
			Log.e("IP Address", ex.toString());
		}
		// Returned when nothing qualifies or the enumeration throws. It holds the loopback address
		// with prefixes 0 and 24.
		return "127.0.0.1;0;24";
	}

	private void showInformation() {
		String sInfo = "";
		String sManufacturer = android.os.Build.MANUFACTURER;
		sInfo += "manufacturer : " + sManufacturer + "\n";

		String sModel = android.os.Build.MODEL;
		sInfo += "model : " + sModel + "\n";

		String sOSversion = android.os.Build.VERSION.RELEASE;
		sInfo += "OS version : " + sOSversion + "\n";

		String sAppVersion = this
				.getAppVersion(ConnectActivity.this.getApplicationContext());
		sInfo += "App version : " + sAppVersion + "\n";

		String sScreenSize = this.getScreenSize();
		sInfo += "screen size : " + sScreenSize + "\n";

		sInfo += this.getScreenResolution(this.getApplicationContext());

		// The loopback default is kept if the lookup throws. The lookup also stores the address in
		// clientIP for the search button's use.
		String sClientIP = "127.0.0.1";
		try {
			clientIP = this.getLocalIpAddressAndSubnetMaskLength()
					.split(";")[0];
			sClientIP = clientIP;
		} catch (Exception ex) {
		}
		sInfo += "IP : " + sClientIP;

		this.sTotalInfo = sInfo;

	}

	private String getAppVersion(Context context) {
		String version = "";
		try {
			PackageManager manager = context.getPackageManager();
			PackageInfo info = manager.getPackageInfo(context.getPackageName(),
					0);
			version = info.versionName; // version number defined in
										// AndroidManifest.xml
		} catch (PackageManager.NameNotFoundException e) {
		} catch (Exception e) {
		}
		// Empty when the package info cannot be read.
		return version;
	}

	@SuppressLint("NewApi")
	private String getScreenResolution(Context context) {
		int densityDpi;
		String sReturn = "", sScreenSize = "";
		float width, height;

		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();

		display.getMetrics(metrics);

		densityDpi = metrics.densityDpi;

		// Only the exact bucket constants get a label, so any density between buckets falls to the
		// default.
		switch (densityDpi) {
		case DisplayMetrics.DENSITY_LOW:
			sScreenSize = "low\n";
			break;
		case DisplayMetrics.DENSITY_MEDIUM:
			sScreenSize = "medium\n";
			break;
		case DisplayMetrics.DENSITY_HIGH:
			sScreenSize = "high\n";
			break;
		case DisplayMetrics.DENSITY_XHIGH:
			sScreenSize = "xhigh\n";
			break;
		case DisplayMetrics.DENSITY_XXHIGH:
			sScreenSize = "xxhigh\n";
			break;
		case DisplayMetrics.DENSITY_XXXHIGH:
			sScreenSize = "xxxhigh\n";
			break;
		default:
			sScreenSize = "other density DPI\n";
			break;
		}
		sReturn = "screen dpi : " + sScreenSize;

		// dp = pixels / density, for example 1080 pixels at density 3.0 give 360.0 dp. This
		// version keeps the fraction and does not reorder width and height.
		width = (metrics.widthPixels / metrics.density);
		height = (metrics.heightPixels / metrics.density);

		sReturn += "screen width : " + width + " dp\n" + "screen height : "
				+ height + " dp\n";

		return sReturn;
	}

	private String getScreenSize() {
		String sReturn = "";
		// Keeps only the size bits of screenLayout, and an undefined size falls to the default
		// text.
		int screenSize = this.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK;

		switch (screenSize) {
		case Configuration.SCREENLAYOUT_SIZE_XLARGE:
			sReturn = "Extra large screen";
			break;
		case Configuration.SCREENLAYOUT_SIZE_LARGE:
			sReturn = "Large screen";
			break;
		case Configuration.SCREENLAYOUT_SIZE_NORMAL:
			sReturn = "Normal screen";
			break;
		case Configuration.SCREENLAYOUT_SIZE_SMALL:
			sReturn = "Small screen";
			break;
		default:
			sReturn = "Screen size is neither large, normal or small";
		}

		return sReturn;

	}

}

/*
 * Turns phone tilt into desktop cursor coordinates and sends them to a socket server. Clicking the
 * switch button toggles sending and clears the captured base angles. On enable it first sends the
 * screen size, which also fills mScreenWidth and mScreenHeight for later position messages. While
 * enabled, each rotation-vector event is converted to degrees. The first event after a toggle
 * records base angles, and later events send a position whenever the z or x angle moves by at
 * least THRESHOLD. Each message is a three-byte header plus a text payload, handed to a new thread
 * together with the shared socket, and sensor events arrive only between onResume and onPause.
 */
package com.telvevel.msigdragondashboard;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;

import java.net.Socket;
import java.nio.ByteBuffer;

public class AccelermeterFragment extends RootFragment implements SensorEventListener {
	MainActivity thisActivity;
	private SensorManager mSensorManager;
	private Sensor mRotationVectorSensor;
	private Button btnSensorSwitch;
	/**
	 * Angles are in degrees, and a tilt of 45 degrees from the base puts the cursor at a screen
	 * edge.
	 */
	private final double THRESHOLD = 1, maxXDegreeDelta = 45, maxYDegreeDelta = 45;
	private double baseXDegree = 0, baseYDegree = 0;
	private double mLastX, mLastY, mLastZ;
	private boolean mInitialized, sensorEnable = false;
	private int mScreenWidth = 0, mScreenHeight = 0;
	private Socket socket;
	/**
	 * Third header byte, telling the server how to read the payload. sendDesktopMouseCommand
	 * builds text only for SCREEN_SIZE and CURRENT_POSITION, and any other type goes out with an
	 * empty payload.
	 */
	private final byte CURRENT_POSITION = 0x00, SCREEN_SIZE = 0x01, FLAG_OF_START_MOVING = 0x02, CURSOR_MOVEMENT = 0x03;
	private final byte TAP = 0x04;

	// ===========================================================
	// Constructors
	// ===========================================================
	public AccelermeterFragment() {
		super();
	}

	// ===========================================================
	// Methods for/from SuperClass/Interfaces
	// ===========================================================
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// 引用類別
		thisActivity = (MainActivity) getActivity();

		this.mSensorManager = (SensorManager) thisActivity.getSystemService(android.content.Context.SENSOR_SERVICE);
		this.mRotationVectorSensor = this.mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
		View rootView = inflater.inflate(R.layout.fragment_accelermeter, container, false);

		this.btnSensorSwitch = (Button) rootView.findViewById(R.id.btnSensorSwitch);
		this.btnSensorSwitch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sensorEnable = !sensorEnable;
				// Clearing this makes the next sensor event capture new base angles, so positions
				// are measured from the pose held when sending is switched on.
				mInitialized = false;
				if (sensorEnable) {
					// is turned on, and try to sent resolution of this device
					// to server
					btnSensorSwitch.setText("Disable Sensor");
					// Sent before any position so that mScreenWidth and mScreenHeight are set.
					// While they are still 0, every position computes as 0;0.
					sendDesktopMouseCommand(SCREEN_SIZE, 0, 0);
				} else {
					// turn off sensor
					btnSensorSwitch.setText("Enable Sensor");

				}

			}
		});

		// Unconnected socket shared with every send thread. sendDesktopMouseCommand replaces it
		// once it is closed.
		this.socket = new Socket();

		return rootView;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (this.sensorEnable) {
			// Rotation-vector components hold an axis value times sin(θ/2), so doubling the asin
			// gives an angle in degrees. For example, a component of 0.5 gives asin 30, so 60
			// degrees.
			double x = Math.toDegrees(Math.asin(event.values[0])) * 2;
			double y = Math.toDegrees(Math.asin(event.values[1])) * 2;
			double z = Math.toDegrees(Math.asin(event.values[2])) * 2;

			if (!mInitialized) {
				this.mLastX = x;
				this.mLastY = y;
				this.mLastZ = z;
				// z drives the horizontal cursor axis and x the vertical one, matching the z, x
				// arguments passed to sendDesktopMouseCommand below.
				this.baseXDegree = z;
				this.baseYDegree = x;
				this.mInitialized = true;
				Log.d("Angle", "base (X,Y): (" + String.valueOf((int) this.baseXDegree) + ","
						+ String.valueOf((int) this.baseYDegree) + ")");

			} else {
				double deltaX = mLastX - x;
				double deltaY = mLastY - y;
				double deltaZ = mLastZ - z;

				// x and z changes under one degree count as no movement. A move from 10.4 to 10.9
				// gives a delta of -0.5 and is zeroed.
				if (Math.abs(deltaX) < THRESHOLD)
					deltaX = 0;
				if (Math.abs(deltaY) < THRESHOLD)
					;
				if (Math.abs(deltaZ) < THRESHOLD)
					deltaZ = 0;

				// The last angles advance on every event, so a drift of under one degree per event
				// is never sent, however far it adds up.
				mLastX = x;
				mLastY = y;
				mLastZ = z;

				// A send needs x or z to have moved at least THRESHOLD. The message carries
				// absolute angles, not these deltas.
				if (deltaX != 0 || deltaZ != 0) {
					Log.d("Angle", "(X,Y): (" + String.valueOf((int) z) + "," + String.valueOf((int) x) + ")");
					this.sendDesktopMouseCommand(CURRENT_POSITION, z, x);
				}
			}
		}

	}

	private void sendDesktopMouseCommand(byte sendDataType, final double degreeX, final double degreeY) {
		try {
			// A closed socket cannot be reconnected, so a fresh unconnected one takes its place.
			if (this.socket.isClosed())
				this.socket = new Socket();

			String attach = "";
			switch (sendDataType) {
			case SCREEN_SIZE:
				attach = getScreenResolution(thisActivity.getApplicationContext());
				break;
			case CURRENT_POSITION:
				attach = getDesktopMouseCurrentPosition(degreeX, degreeY);
				break;
			}

			byte[] byteAttach = attach.getBytes();
			// The header is group, code, type. The int constants fit in a byte only because they
			// are compile-time constants within -128..127.
			byte[] byteCommand = new byte[] { Constants.CMD_GROUP_REMOTE_CONTROL_PARAMETER_DATA, Constants.CMD_CODE_DESKTOP_MOUSE_POSITION, sendDataType };
			byte[] byteFinalCommand = new byte[byteCommand.length + byteAttach.length];

			ByteBuffer byteFinalCommandBuffer = ByteBuffer.wrap(byteFinalCommand);
			byteFinalCommandBuffer.put(byteCommand);
			byteFinalCommandBuffer.put(byteAttach);

			// If reading the activity's server address throws, the loopback default is used.
			String sServerIP = "127.0.0.1";
			try {
				sServerIP = thisActivity.serverIP;
			} catch (Exception ex) {
			}

			// Each message gets its own thread, so socket work stays off the calling thread. The
			// fragment and the shared socket go with it.
			Thread fst = new Thread(new SendCommandToSocketServerFragment(sServerIP, this, byteFinalCommand,
					this.socket, true));
			fst.start();
		} catch (Exception ex) {
			Log.d("Accelermeter", ex.toString());
		}

	}

	/**
	 * Returns "x;y". With mScreenWidth 640, an x delta of 22.5 gives 320 - 160 = 160, and with
	 * mScreenHeight 360 a y delta of 22.5 gives 360 - 180 = 180. A y delta below 0 pins y at 0.
	 */
	private String getDesktopMouseCurrentPosition(double degreeX, double degreeY) {
		int positionX = 0, positionY = 0;
		double degreeXDelta = degreeX - this.baseXDegree;
		double degreeYDelta = degreeY - this.baseYDegree;

		// X delta is clamped to ±45, so positionX runs from the full width (delta -45) through the
		// centre (delta 0) to 0 (delta +45).
		if (degreeXDelta <= -this.maxXDegreeDelta)
			degreeXDelta = -this.maxXDegreeDelta;
		else if (degreeXDelta >= this.maxXDegreeDelta)
			degreeXDelta = this.maxXDegreeDelta;

		positionX = ((int) ((this.mScreenWidth) * 0.5))
				- ((int) ((degreeXDelta / this.maxXDegreeDelta) * (this.mScreenWidth) * 0.5));

		// Y delta is clamped to 0..45, and the formula reduces to about delta/45 times the height.
		// The base tilt gives 0 and 45 degrees gives the full height.
		if (degreeYDelta <= 0)
			degreeYDelta = 0;
		else if (degreeYDelta >= this.maxYDegreeDelta)
			degreeYDelta = this.maxYDegreeDelta;

		positionY = this.mScreenHeight
				- ((int) ((1 - (degreeYDelta / this.maxYDegreeDelta)) * (this.mScreenHeight)));

		return positionX + ";" + positionY;
	}

	private String getScreenResolution(Context context) {
		int densityDpi;
		float width, height;
		String sReturn = "";

		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();

		display.getMetrics(metrics);

		densityDpi = metrics.densityDpi;
		// Sizes are in dp, for example 1080 pixels at density 3.0 give 360.
		width = metrics.widthPixels / metrics.density;
		height = metrics.heightPixels / metrics.density;

		// The larger side is always stored as width, so the server gets landscape dimensions in
		// either orientation. The reply is "w; h" with a space, unlike the "x;y" of positions.
		if (width >= height) {
			mScreenWidth = (int) width;
			mScreenHeight = (int) height;
		} else {
			mScreenWidth = (int) height;
			mScreenHeight = (int) width;
		}

		sReturn = this.mScreenWidth + "; " + this.mScreenHeight;

		return sReturn;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	// 控制加速器的開啟關閉
	@Override
	public void onPause() {
		super.onPause();
		this.mSensorManager.unregisterListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The listener is registered on each resume and removed on pause, so no events arrive
		// while the fragment is paused. sensorEnable keeps its value across this.
		this.mSensorManager.registerListener(this, this.mRotationVectorSensor, SensorManager.SENSOR_DELAY_NORMAL);
	}

}

/*
 * Activity base that adds only a public byteSocketServerReceived byte array for subclasses and
 * callers to share, leaving onCreate to Activity.
 */
package com.telvevel.msigdragondashboard;

import android.app.Activity;
import android.os.Bundle;

public class BaseActivity extends Activity {
	// General
	public byte[] byteSocketServerReceived;

	// ===========================================================
	// Constructors
	// ===========================================================
	public BaseActivity() {
		super();
	}

	// ===========================================================
	// Methods for/from SuperClass/Interfaces
	// ===========================================================
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

}

/*
 * Finds servers on the local network and lets the user pick one, or type an address, before
 * opening MainActivity. A background Runnable tries a TCP connect to one address or to all 256
 * addresses that share the client's first three octets. It then asks each host that answered for
 * its name and version, and keeps only the hosts that reply. Panel switches and the progress
 * dialog go through broadcasts that MyReceiver handles on the main thread. The receiver is
 * registered in onCreate before onStart sends its first broadcast. The scan hands its results back
 * through the volatile scannedDeviceList, and the receiver copies them into pingableDeviceList,
 * the list the adapter shows.
 */
package com.telvevel.msigdragondashboard;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * One screen with three panels (searching, device list, manual address), of which the receiver's
 * codes leave one visible at a time; a scan runs at most once at a time because onStart checks
 * scanThread before starting another.
 */
public class DeviceListActivity extends BaseActivity {

    /**
     * Set in onStart from the launching intent's "ConnectionType" extra; Bundle.getInt gives 0
     * when the extra is absent.
     */
    private int iConnectType = 0;
    private String clientIP;
    /**
     * The package versionName, or "" if the lookup throws. It goes into every server request and
     * is compared by clientServerVersionMatched.
     */
    private String clientAppVersion;

    /* ip pool variable*/
    private ArrayList<PingableDevice> pingableDeviceList = new ArrayList<PingableDevice>();
    // A scan fills a list of its own and leaves it here when it ends; the UI thread takes it over
    // into pingableDeviceList, the list that the device list shows.
    private volatile ArrayList<PingableDevice> scannedDeviceList;
    /**
     * Set by the manual connect button just before its scan thread starts. It makes ScanDevices
     * probe only the typed address and auto-connect to it. It is cleared when the scan reaches its
     * result or fails.
     */
    private boolean scanDeviceBySpecificIP = false;
    /**
     * Kept so that onStart can see whether a scan is still alive and not start a second one over
     * it.
     */
    private Thread scanThread;

    /* UI variable */
    private Button btnTest;
    /**
     * The three panels below are switched together by MyReceiver, apart from btnTestClick, which
     * toggles only the first two.
     */
    public LinearLayout layoutDeviceList;
    public RelativeLayout layoutSearching;
    public RelativeLayout layoutIP;
    private ImageView ivSearching;
    private AnimationDrawable animationDrawable;
    /**
     * A non-selectable header is added as row 0, so list positions are offset by one and rows are
     * read through getItemAtPosition, not by indexing pingableDeviceList.
     */
    public ListView lvDevices;
    private Button btnCancel;
    private TextView tvNotFound;
    private View viewLineBottom;
    private EditText editIP;
    private Button btnManualCancel;
    private Button btnManualConnect;

    /*Set adapter*/
    PingableDeviceAdapter mAdapter = null;

    /*wait dialog*/
    ProgressDialog processDialog = null;

    /*context variable*/
    private BaseActivity thisActivity;

    /**
     * Registered in onCreate and unregistered in onDestroy; each panel change goes through it as a
     * broadcast, even when sent from this activity's own listeners.
     */
    private MyReceiver receiver;

    /**
     * Display labels paired with numeric codes; toString gives the label, e.g. WiFi prints as
     * "Wi-Fi".
     */
    public enum ConnectionType {
        None("None", 0), WiFi("Wi-Fi", 1), Bluetooth("Bluetooth", 2), Both("Both", 3);

        private String stringValue;
        private int intValue;
        private ConnectionType(String toString, int value) {
            stringValue = toString;
            intValue = value;
        }

        /**
         * Returns the label and not the constant's name, so string output reads "Wi-Fi", not
         * "WiFi".
         */
        @Override
        public String toString() {
            return stringValue;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // This handler is process-wide, so it also covers the scan thread and the worker threads
        // it starts.
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));

        try {
            setContentView(R.layout.activity_device_list);

            // A failure here is only logged, and getAppVersion itself returns "" rather than
            // throwing on a failed lookup.
            clientAppVersion = getAppVersion(getApplicationContext());

        } catch (Exception ex) {
            Log.d("List", ex.toString());
        }

        //Register receiver for broadcasting message
        IntentFilter intentFilter = new IntentFilter(Constants.BROADCAST_MESSAGE_FILTER);
        receiver = new MyReceiver();
        // Registered before onStart runs, because onStart's first act is to broadcast the Init
        // code to this receiver, and the views bound below must already be set when it is handled.
        registerReceiver(receiver, intentFilter);

        /*Bind test button from layout*/
        btnTest = (Button) findViewById(R.id.btnTest);
        btnTest.setOnClickListener(btnTestClick);

        /*Bind view from layout*/
        layoutDeviceList = (LinearLayout) findViewById(R.id.layoutDeviceList);
        layoutSearching = (RelativeLayout) findViewById(R.id.layoutSearching);
        layoutIP = (RelativeLayout) findViewById(R.id.layoutIP);

        /*Bind animation image view(Searching)*/
        ivSearching = (ImageView) findViewById(R.id.ivSearching);

        // The activity opens on the searching panel alone; the list and address panels stay hidden
        // until the receiver is told otherwise.
        layoutDeviceList.setVisibility((View.INVISIBLE));
        layoutSearching.setVisibility(View.VISIBLE);
        layoutIP.setVisibility(View.INVISIBLE);

        /*Bind device list view*/
        lvDevices = (ListView) findViewById(R.id.lvDevices);
        lvDevices.setOnItemClickListener(lvDeviceItemClick);

        //cancel button(soft nav)
        btnCancel = (Button) findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(btnCancelClick);

        /*Bind Not found text view*/
        tvNotFound = (TextView) findViewById(R.id.tvNotFound);
        tvNotFound.setOnClickListener(onNotFoundClickListener);
        /*Adjust underline*/
        viewLineBottom = findViewById(R.id.viewLineBottom);
        ViewGroup.LayoutParams params = viewLineBottom.getLayoutParams();
        // The underline under the "not found" text is set to the pixel width of that string's
        // drawn glyphs in tvNotFound's paint, so the line spans exactly the text.
        params.width = GetLineWidth(tvNotFound, getResources().getString(R.string.not_found));
        viewLineBottom.setLayoutParams(params);

        //EditText(Manual connect)
        editIP = (EditText) findViewById(R.id.editIP);
        editIP.setOnFocusChangeListener(onFocusChangeListener);
        btnManualCancel = (Button) findViewById(R.id.btnManualCancel);
        btnManualCancel.setOnClickListener(btnManualCancelClick);
        btnManualConnect = (Button) findViewById(R.id.btnManualConnect);
        btnManualConnect.setOnClickListener(btnManualConnectClick);
        //裝置IP position文字,要動態調整大小符合TextView大小
        String connect = getResources().getString(R.string.connect);
        String cancel = getResources().getString(R.string.cancel);
        // Both labels are measured with their own buttons' paint, which picks the Button overload
        // of GetStringWidth.
        int connectWidth = GetStringWidth(btnManualConnect, connect);
        int cancelWidth = GetStringWidth(btnManualCancel, cancel);
        // Only the wider label is shrunk to fit its button, and its final pixel size is copied to
        // the other button, so the two buttons show text of the same size. For example, if
        // "connect" measures 120 px and "cancel" 100 px, connect is tuned and cancel takes its
        // size.
        if (connectWidth > cancelWidth) {
            //自己先調整自己是在調整別人
            TuneStringSizeToFitTextView(btnManualConnect, connect);
            int textSize = (int) btnManualConnect.getTextSize();
            btnManualCancel.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        } else {
            TuneStringSizeToFitTextView(btnManualCancel, cancel);
            int textSize = (int) btnManualCancel.getTextSize();
            btnManualConnect.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }

        RelativeLayout tvHeader = (RelativeLayout) View.inflate(this, R.layout.listview_header, null);
        // Added with isSelectable false, so taps on the header never reach lvDeviceItemClick and
        // only device rows do.
        lvDevices.addHeaderView(tvHeader, "", false);

        // Set last, but the listeners that use it only run after onCreate returns, so they always
        // see it set.
        thisActivity = this;
    }


    /**
     * Measures the tight bounds of the drawn glyphs with the view's current paint, not the advance
     * width, so edge spacing is not counted.
     */
    private int GetLineWidth(TextView tv, String sInput) {
        Rect bounds = new Rect();
        Paint textPaint = tv.getPaint();
        textPaint.getTextBounds(sInput,0,sInput.length(),bounds);

        return bounds.width();
    }

    /**
     * Same measurement as GetLineWidth; for a Button argument the more specific Button overload
     * below is chosen instead.
     */
    private int GetStringWidth(TextView tv, String sInput) {
        Rect bounds = new Rect();
        Paint textPaint = tv.getPaint();
        textPaint.getTextBounds(sInput,0,sInput.length(),bounds);

        return bounds.width();
    }

    /**
     * Chosen over the TextView overload for Button arguments; the result is the glyph-bounds width
     * in pixels at the button's current text size.
     */
    private int GetStringWidth(Button btn, String sInput) {
        Rect bounds = new Rect();
        Paint textPaint = btn.getPaint();
        textPaint.getTextBounds(sInput,0,sInput.length(),bounds);

        return bounds.width();
    }

    /**
     * Shrinks the button's text one pixel per recursive call until the string fits, then returns
     * the last measured width. Each call re-measures, because setTextSize updates the paint that
     * getPaint returns.
     */
    private int TuneStringSizeToFitTextView(Button button, String sInput) {
        Rect bounds = new Rect();
        Paint textPaint = button.getPaint();
        textPaint.getTextBounds(sInput,0,sInput.length(),bounds);
        //字串寬
        int width = bounds.width();
        //取得傳進來的btn寬
        int viewWidth = button.getLayoutParams().width;
        // The limit is the layout width minus one text-size of margin. A negative layout width
        // (match_parent or wrap_content) skips shrinking. Example: layout width 200, text size 30,
        // text width 180: 180 > 170, so the size drops to 29 and the text is measured again.
        if (width > (viewWidth - (int) button.getTextSize()) && viewWidth > 0) {
            int textSizePX = (int) button.getTextSize();
            // Sizes are truncated to whole pixels before the decrement, so a 30.5 px size becomes
            // 29 px on the first step.
            button.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePX - 1);//要減掉字大小不然會自己撐開, 不知為何
            // Recursion depth equals the number of pixels removed; the width returned is the one
            // from the innermost call, where the text fit.
            width = TuneStringSizeToFitTextView(button, sInput);
        }

        return width;
    }

    /**
     * On gaining focus, sets the raw input type from the 12-key keyboard constant; on losing it,
     * hides the soft keyboard through the field's window token.
     */
    public View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if(hasFocus)
            {
                //focus get, show numpad
                editIP.setRawInputType(Configuration.KEYBOARD_12KEY);
            }
            else
            {
                //focus lost, hide keyboard
                InputMethodManager inputManager = (InputMethodManager) thisActivity.getSystemService(INPUT_METHOD_SERVICE);
                // Uses thisActivity to reach the input method service, so it depends on onCreate
                // having set that field.
                inputManager.hideSoftInputFromWindow(editIP.getWindowToken(), 0);
            }
        }
    };

    /**
     * Accepts only text with exactly four dot-separated parts, each parsing as an integer from 0
     * to 255. Any parse failure returns false through the catch.
     */
    private boolean validateIP() {
        boolean flag = false;
        try {
            // The regex "[.]" matches a literal dot. Trailing empty parts are dropped by split, so
            // "192.168.1." gives three parts and fails.
            String[] ipAddress = editIP.getText().toString().split("[.]");
            if(ipAddress.length == 4) {
                for (int i = 0; i < ipAddress.length; i++) {

                    String tmp = ipAddress[i];

                    // Letters or an empty middle part such as "10..0.7" make parseInt throw, and
                    // the catch returns false.
                    int number = Integer.parseInt(tmp);
                    if (number < 0 || number > 255) {
                        flag = false;
                        return flag;
                    }
                }
                // Reached only after all four parts passed the range check.
                flag = true;
            }
        } catch (Exception ex) {
            return flag;
        }

        return flag;
    }

    /**
     * Only broadcasts the address-panel code; the panel switch and the prefilled prefix are done
     * by MyReceiver.
     */
    public View.OnClickListener onNotFoundClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            //Switch layout BroadcastToDo.ShowIP
            Intent intent = new Intent(Constants.BROADCAST_MESSAGE_FILTER);
            intent.putExtra(Constants.BROADCAST_MESSAGE_SOURCE, Constants.MESSAGE_SOURCE_INTERNAL);
            intent.putExtra(Constants.BROADCAST_MESSAGE_TODO, Constants.MSG_UPDATEUI_IP_VISIBLE);
            sendBroadcast(intent);
        }
    };

    /**
     * Opens MainActivity for the tapped server, but only if its version passes
     * clientServerVersionMatched. Otherwise it shows a toast naming the client's major.minor
     * version.
     */
    public AdapterView.OnItemClickListener lvDeviceItemClick = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View container, int position, long id) {

            // Positions count the header row, which getItemAtPosition accounts for; the header
            // itself is never passed here, as it is not selectable.
            String sServerIP = ((PingableDevice)parent.getItemAtPosition(position)).IP;
            String sServerName = ((PingableDevice)parent.getItemAtPosition(position)).HostName;
            String sServerDragonCenterVersion = ((PingableDevice)parent.getItemAtPosition(position)).ServerDragonCenterVersion;

            //check version
            boolean isMatched = clientServerVersionMatched(sServerDragonCenterVersion);

            // clientVersion[1] is read here, so the toast shows the first two parts of the client
            // version, e.g. "2.9" for "2.9.5".
            if (!isMatched) {
                final String[] clientVersion = clientAppVersion.split("\\.");
                thisActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(thisActivity,
                                getResources().getString(R.string.version_math_head)
                                + clientVersion[0] + "." + clientVersion[1]
                                + getResources().getString(R.string.version_math_rear), Toast.LENGTH_SHORT).show();
                    }
                });
            } else {
                // The extras carry the server's address, name and version plus this device's
                // address to MainActivity.
                Intent intent = new Intent( DeviceListActivity.this, MainActivity.class);
                intent.putExtra("ServerIP", sServerIP);
                intent.putExtra("ServerName", sServerName);
                intent.putExtra("ClientIP", clientIP);
                intent.putExtra("DragonCenterVersion", sServerDragonCenterVersion);
                startActivity(intent);

                // Finishing removes this screen from the back stack, and onDestroy then
                // unregisters the receiver.
                DeviceListActivity.this.finish();
            }
        }
    };

    /**
     * Toggles between the list and searching panels directly, without the receiver, and leaves the
     * address panel as it is.
     */
    public View.OnClickListener btnTestClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (layoutDeviceList.getVisibility() == View.VISIBLE) {
                layoutDeviceList.setVisibility((View.INVISIBLE));
                layoutSearching.setVisibility(View.VISIBLE);
            } else {
                layoutDeviceList.setVisibility((View.VISIBLE));
                layoutSearching.setVisibility(View.INVISIBLE);
            }
        }
    };

    /**
     * Finishing ends this screen; a running scan thread is not stopped by it.
     */
    public View.OnClickListener btnCancelClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            DeviceListActivity.this.finish();
        }
    };

    /**
     * Going back to the list goes through the receiver, which also dismisses any dialog and
     * rebuilds the adapter from the current pingableDeviceList.
     */
    public View.OnClickListener btnManualCancelClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            //Switch layout BroadcastToDo.ShowDeviceList
            Intent intent = new Intent(Constants.BROADCAST_MESSAGE_FILTER);
            intent.putExtra(Constants.BROADCAST_MESSAGE_SOURCE, Constants.MESSAGE_SOURCE_INTERNAL);
            intent.putExtra(Constants.BROADCAST_MESSAGE_TODO, Constants.MSG_UPDATEUI_DEVICE_LIST_VISIBLE);
            sendBroadcast(intent);
        }
    };

    /**
     * Checks the typed address; if it is valid, it shows the searching dialog and starts a
     * one-address scan.
     */
    public View.OnClickListener btnManualConnectClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            //Check IP
            boolean isIPValid = validateIP();

            // The toast quotes the text exactly as typed between the two message strings.
            if (!isIPValid) {
                String sIPInvalid = getResources().getString(R.string.wrong_ip1) + " \""
                        + editIP.getText().toString() + "\" " + getResources().getString(R.string.wrong_ip2);
                Toast.makeText(v.getContext(), sIPInvalid, Toast.LENGTH_LONG).show();
            } else {
                //BroadcastToDo.SearchingDevice
                Intent intent = new Intent(Constants.BROADCAST_MESSAGE_FILTER);
                intent.putExtra(Constants.BROADCAST_MESSAGE_SOURCE, Constants.MESSAGE_SOURCE_INTERNAL);
                intent.putExtra(Constants.BROADCAST_MESSAGE_TODO, Constants.MSG_PROCESS_DIALOG_SHOW);
                sendBroadcast(intent);

                //Start search for the entered IP
                scanDeviceBySpecificIP = true;
                // The flag is set before start(), and starting a thread makes that write visible
                // to it, so run() takes the one-address path.
                scanThread = new Thread(ScanDevices);
                scanThread.start();
            }
        }
    };

    /**
     * Runs on a background thread. It probes addresses in parallel, waits up to 20 s for all
     * probes, and then queries each reachable host one at a time for its name and version. The
     * result is a connect, a version toast, or a handover of the list to the UI thread.
     */
    private Runnable ScanDevices = new Runnable() {
        @Override
        public void run() {
            long timeStart = System.currentTimeMillis();
            try {
                // Each scan starts from an empty list of its own, so hosts from an earlier scan
                // never carry over, and the list shown stays as it is until the scan ends.
                final ArrayList<PingableDevice> pingableDeviceList = new ArrayList<PingableDevice>();
                // A cached pool adds a new thread whenever none is idle, so a full subnet scan can
                // run up to 256 connect attempts at once.
                ExecutorService executor = Executors.newCachedThreadPool();
                String sClientIP;
                try {
                    sClientIP = clientIP;
                } catch (Exception ex) {
                    final Toast toast = Toast.makeText(DeviceListActivity.this, ex.toString(), Toast.LENGTH_SHORT);
                    CountDownTimer timer = new CountDownTimer(3000, 1000) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                            toast.show();
                        }
                        @Override
                        public void onFinish() {
                            toast.cancel();
                        }
                    };

                    toast.show();
                    timer.start();

                    sClientIP = "127.0.0.1";
                }
                final String LOOPBACK_ADDRESS = "127.0.0.1";

                String sIPPrefix = "127.0.0.";

                // Any exception here is swallowed, so a failed prefix computation falls back to
                // the default set just above.
                try {
                    if (sClientIP == null) {
                        sIPPrefix = sClientIP.substring(0, LOOPBACK_ADDRESS.lastIndexOf(".") + 1);
                    } else {
                        sIPPrefix = sClientIP.substring(0, sClientIP.lastIndexOf(".") + 1);
                    }
                } catch (Exception ex) {

                }
                // A manual scan probes the raw text of the address field, which validateIP has
                // already accepted.
                if(scanDeviceBySpecificIP) {
                    try {
                        executor.execute(new ScanDeviceWifi(editIP.getText().toString(), pingableDeviceList));
                    } catch (Exception ex) {

                    }
                } else {
                    // With no client address, nothing is submitted; the pool then ends at once and
                    // the scan finishes with an empty list.
                    if (sClientIP != null) {
                        if (sClientIP.equals(LOOPBACK_ADDRESS)) {
                            executor.execute(new ScanDeviceWifi(sClientIP, pingableDeviceList));
                        } else {

                            // Covers .0 to .255, including the network and broadcast addresses, as
                            // 256 separate tasks.
                            for (int i = 0;i < 256; i++) {

                                String sIP = sIPPrefix + i;

                                Log.d("ScanIP", sIP);

                                executor.execute(new ScanDeviceWifi(sIP, pingableDeviceList));
                            }
                        }
                    }
                }

                // shutdown accepts no more tasks but lets the submitted ones run; awaitTermination
                // below then waits for them.
                executor.shutdown();

                // If probes are still running after 20 s, isFinished is false and nothing below
                // runs: no list is handed over and no broadcast is sent. The dialog's 30 s timer
                // in MyReceiver then moves the screen on.
                boolean isFinished = executor.awaitTermination(20000, TimeUnit.MILLISECONDS);

                if (isFinished) {
                    Log.d("ScanIP", "enter finished");
                    Log.d("ScanIP", "pingableDeviceList size:" + pingableDeviceList.size());

                    // The request text is "model;version; ". For example, model "Pixel" and
                    // version "1.2" give "Pixel;1.2; ", encoded in the platform's default charset.
                    String commandString = Build.MODEL + ";" + clientAppVersion + "; ";

                    byte[] byteCommandString = commandString.getBytes();

                    //String HostName Protocal
                    byte[] byteCommand = { Constants.CMD_GROUP_GET_SOCKET_SERVER_NAME, Constants.CMD_CODE_SERVER_INFO_REQUEST };

                    // The final request is the two command bytes followed by the text bytes,
                    // copied in that order through a ByteBuffer over the new array.
                    byte[] byteFinalCommand = new byte[byteCommand.length + byteCommandString.length];
                    ByteBuffer byteFinalCommandBuffer = ByteBuffer.wrap(byteFinalCommand);
                    byteFinalCommandBuffer.put(byteCommand);
                    byteFinalCommandBuffer.put(byteCommandString);

                    // Hosts are queried one after another, not in parallel, because each reply
                    // arrives in the single shared field byteSocketServerReceived.
                    for (int i = 0; i < pingableDeviceList.size(); i++) {

                        // Cleared before each request, so a null after the join means this host
                        // stored no reply, and an earlier host's answer is never reused.
                        byteSocketServerReceived = null;

                        Thread thread = new Thread(new SendCommandToSocketServer(pingableDeviceList.get(i).IP,
                                DeviceListActivity.this.thisActivity, byteFinalCommand));
                        thread.start();
                        // join waits for the request thread to end, so the reply field is read
                        // only after that thread has finished with it.
                        thread.join();

                        Log.d("hostname", "host " + String.valueOf(i) + " IP - " + pingableDeviceList.get(i).IP);

                        // A host without a reply is marked "Unknown" and is removed by the loop
                        // below.
                        if ( byteSocketServerReceived == null) {
                            pingableDeviceList.get(i).HostName = "Unknown";
                            pingableDeviceList.get(i).ServerDragonCenterVersion = "";
                        } else {
                            // The reply is decoded with the platform default charset.
                            String sNamePlusVersion = new String(byteSocketServerReceived);

                            // Expected reply form is "name;version". For example,
                            // "OFFICE-PC;2.10.0" gives name "OFFICE-PC" and version "2.10.0". A
                            // lone ";" splits into an empty array and takes the "Unknown" branch.
                            String[] array = sNamePlusVersion.split(";");

                            // A reply with no ";" gives one part, so the host keeps that text as
                            // its name with an empty version; an empty version fails the version
                            // check later.
                            if (array.length > 0) {
                                pingableDeviceList.get(i).HostName = array[0].trim();

                                if (array.length > 1) {
                                    pingableDeviceList.get(i).ServerDragonCenterVersion = array[1].trim();
                                } else {
                                    pingableDeviceList.get(i).ServerDragonCenterVersion = "";
                                }

                            } else {
                                pingableDeviceList.get(i).HostName = "Unknown";
                                pingableDeviceList.get(i).ServerDragonCenterVersion = "";
                            }
                        }

                        Log.d("hostname", "hostname " + String.valueOf(i) + " - " + pingableDeviceList.get(i).HostName);
                    }

                    // Walks backwards so that each removal shifts only entries already checked.
                    // The match ignores case, so a host whose real name is "unknown" is dropped as
                    // well.
                    for (int i = pingableDeviceList.size() - 1; i >= 0; i--) {
                        if (pingableDeviceList.get(i).HostName.toLowerCase().equals("unknown")) {
                            pingableDeviceList.remove(i);
                        }
                    }


                   //Auto connect when manual connect
                    if (scanDeviceBySpecificIP && pingableDeviceList.size() > 0) {
                        String sServerIP = pingableDeviceList.get(0).IP;
                        String sServerName = pingableDeviceList.get(0).HostName;
                        String sServerDragonCenterVersion = pingableDeviceList.get(0).ServerDragonCenterVersion;

                        //check version
                        boolean isMatched = clientServerVersionMatched(sServerDragonCenterVersion);

                        // On a version mismatch, the toast is posted to the UI thread because this
                        // code runs on the scan thread.
                        if (!isMatched) {
                            final String[] clientVersion = clientAppVersion.split("\\.");
                            thisActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(thisActivity,
                                            getResources().getString(R.string.version_math_head)
                                            + clientVersion[0] + "." + clientVersion[1]
                                            + getResources().getString(R.string.version_math_rear), Toast.LENGTH_SHORT).show();
                                }
                            });

                            // The search ends: its dialog closes over the address panel.
                            scanDeviceBySpecificIP = false;
                            // Dismisses only the dialog; the address panel stays visible so the
                            // user can try another address.
                            Intent intent = new Intent(Constants.BROADCAST_MESSAGE_FILTER);
                            intent.putExtra(Constants.BROADCAST_MESSAGE_SOURCE, Constants.MESSAGE_SOURCE_INTERNAL);
                            intent.putExtra(Constants.BROADCAST_MESSAGE_TODO, Constants.MSG_PROCESS_DIALOG_HIDE);
                            sendBroadcast(intent);
                            return;
                        }

                        // The activity is started and finished from the scan thread; onDestroy
                        // then dismisses the dialog that is still open.
                        Intent intentWelcome = new Intent(DeviceListActivity.this, MainActivity.class);
                        intentWelcome.putExtra("ServerIP", sServerIP);
                        intentWelcome.putExtra("ServerName", sServerName);
                        intentWelcome.putExtra("ClientIP", clientIP);
                        intentWelcome.putExtra("DragonCenterVersion", sServerDragonCenterVersion);
                        startActivity(intentWelcome);

                        DeviceListActivity.this.finish();
                    } else {
                        // The volatile write publishes the finished list before the broadcast, and
                        // the receiver takes it on the main thread. A manual scan that found
                        // nothing also ends here, so its empty list replaces the list shown.
                        scannedDeviceList = pingableDeviceList;
                        //BroadcastToDo.SelectDevice
                        Intent intent = new Intent(Constants.BROADCAST_MESSAGE_FILTER);
                        intent.putExtra(Constants.BROADCAST_MESSAGE_SOURCE, Constants.MESSAGE_SOURCE_INTERNAL);
                        intent.putExtra(Constants.BROADCAST_MESSAGE_TODO, Constants.MSG_UPDATEUI_DEVICE_LIST_VISIBLE);
                        sendBroadcast(intent);
                    }

                    // Cleared only on the finished path; the mismatch and auto-connect paths
                    // return or finish earlier.
                    scanDeviceBySpecificIP = false;
                }

            } catch (Exception ex) {
                // The scan's own list is scoped inside the try, so this logs the size of the
                // activity's displayed list instead.
                Log.d("eserror", String.valueOf(pingableDeviceList.size()));
                Log.d("eserror", ex.toString());
                scanDeviceBySpecificIP = false;
                final Exception extoast = ex;
                DeviceListActivity.this.thisActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(DeviceListActivity.this.thisActivity, "error:" + extoast.toString(), Toast.LENGTH_SHORT).show();
                    }
                });
            }

            long timeEnd = System.currentTimeMillis();

            Log.d("time","Start " + String.valueOf(timeStart));
            Log.d("time","End " + String.valueOf(timeEnd));
            Log.d("time","time diff " + String.valueOf(timeEnd - timeStart));
        }

        // Probes one address and, if the port accepts a TCP connection, appends that address to
        // the list it was given.
        class ScanDeviceWifi implements Runnable {

            String IP;
            ArrayList<PingableDevice> pingableDeviceList;

            ScanDeviceWifi(String sIP, ArrayList<PingableDevice> devices) {
                IP = sIP;
                pingableDeviceList = devices;
            }

            /**
             * Counts a host as reachable when a TCP connect to the port completes within the
             * timeout; any exception, such as a refusal or a timeout, gives false.
             */
            public boolean isReachableByTcp(String host, int port, int timeout) {
                try {
                    Socket socket = new Socket();
                    SocketAddress socketAddress = new InetSocketAddress(host, port);
                    socket.connect(socketAddress, timeout);
                    socket.close();
                    return true;
                } catch (Exception ex) {
                    return false;
                }
            }

            /**
             * Tries up to twice. The second try runs only when the first failed, so each address
             * is added at most once.
             */
            @Override
            public void run() {
                try {
                    boolean pinged = false;
                    //測試 port 45599
                    if (isReachableByTcp(IP, Constants.socketServerPort, Constants.socketServerConnectionTimeoutMillisecond)) {
                        // several scan threads add at the same time
                        synchronized (pingableDeviceList) {
                            pingableDeviceList.add(new PingableDevice(IP, "", ""));
                        }
                        pinged = true;
                        Log.d("result", IP + " ping!!");
                    } else {
                        Log.d("result", IP + " ping failed!!");
                    }

                    //測不到再測一次
                    if (!pinged) {
                        // Second and last attempt; a failure here is not logged.
                        if (isReachableByTcp(IP, Constants.socketServerPort, Constants.socketServerConnectionTimeoutMillisecond)) {
                            synchronized (pingableDeviceList) {
                                pingableDeviceList.add(new PingableDevice(IP, "", ""));
                            }
                        }
                    }
                } catch (Exception ex) {
                    Log.d("exception", ex.toString());
                }
            }
        }
    };

    /**
     * Shows the devices as IP and host-name rows. The "select device" header is added to the
     * ListView itself, not to this adapter.
     */
    public class PingableDeviceAdapter extends ArrayAdapter<PingableDevice> {

        private static final int TYPE_DEVICE = 0;
        private static final int TYPE_HEADER = 1;

        /**
         * Resource id 0 is passed because getView inflates its own layouts.
         */
        public PingableDeviceAdapter(Context context, ArrayList<PingableDevice> devices) {
            super(context, 0, devices);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            PingableDevice pingableDevice = getItem(position);

            // getItemViewType gives TYPE_HEADER only for a null item, so the list entries here all
            // render as devices.
            int type = getItemViewType(position);

            // Recycled views are reused only within the same type, because getViewTypeCount
            // reports two types.
            if (convertView == null) {
                switch (type) {
                    case TYPE_DEVICE:
                        convertView = LayoutInflater.from(thisActivity).inflate(R.layout.item_device, parent, false);
                        break;
                    case TYPE_HEADER:
                        convertView = LayoutInflater.from(thisActivity).inflate(R.layout.listview_header, parent, false);
                        break;
                }
            }

            // The text is rebound on every call, since a recycled row still shows the previous
            // item's text.
            switch (type) {
                case TYPE_DEVICE:
                    TextView tvIP = (TextView) convertView.findViewById(R.id.tvIP);
                    TextView tvHostName = (TextView) convertView.findViewById(R.id.tvHostName);
                    tvIP.setText(pingableDevice.IP);
                    tvHostName.setText(pingableDevice.HostName);
                    break;
                case TYPE_HEADER:
                    TextView tvHeader = (TextView) convertView.findViewById(R.id.tvHeader);
                    tvHeader.setText(R.string.select_device);
                    break;
            }

            return convertView;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // A non-null PingableDevice is always TYPE_DEVICE; null is not an instance of any
            // type, so a null entry maps to TYPE_HEADER.
            return getItem(position) instanceof PingableDevice ? TYPE_DEVICE : TYPE_HEADER;
        }

        @Override
        public int getCount() {
            // Reads the activity's list, which is the same object passed to the constructor at
            // each rebuild, so the count matches the adapter's items.
            return pingableDeviceList.size();
        }

        @Override
        public long getItemId(int position) { return position;}
    }

    /**
     * Registered without a handler, so onReceive runs on the main thread. That is why the scan
     * thread can change the UI only through these broadcasts.
     */
    public class MyReceiver extends BroadcastReceiver {

        public MyReceiver() {
            Log.d("MyReceiver", "MyReceiver");
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Any exception in handling is caught below and shown as a long toast instead of
            // ending the receiver.
            try {
                Bundle bundle = intent.getExtras();
                int iMessageSource = bundle.getInt(Constants.BROADCAST_MESSAGE_SOURCE);//0 -> DeviceListActivity, 1 -> SocketServer
                Log.d("BroadcastSource", String.valueOf(iMessageSource));
                if (iMessageSource == Constants.MESSAGE_SOURCE_INTERNAL) {
                    int iMessageToDo = bundle.getInt(Constants.BROADCAST_MESSAGE_TODO);//0 -> Init, 1 -> Showlist, 2 -> ShowIP, 3 -> Searching device, 4 -> the end of search
                    // Unknown codes fall to default and do nothing.
                    switch (iMessageToDo) {
                        case Constants.MSG_UPDATEUI_SEARCHING_VISIBLE://Init
                            layoutDeviceList.setVisibility((View.INVISIBLE));
                            layoutSearching.setVisibility(View.VISIBLE);
                            layoutIP.setVisibility(View.INVISIBLE);
                            break;
                        // Dismisses the dialog, adopts a finished scan's list if one is waiting,
                        // sorts it and rebuilds the adapter.
                        case Constants.MSG_UPDATEUI_DEVICE_LIST_VISIBLE://Show list
                            if (processDialog != null) {
                                processDialog.dismiss();
                            }

                            layoutDeviceList.setVisibility((View.VISIBLE));

                            // The handoff is nulled after copying, so a later show-list broadcast,
                            // such as from manual cancel, keeps the current list and does not
                            // reload an old scan.
                            if (scannedDeviceList != null) {
                                pingableDeviceList.clear();
                                pingableDeviceList.addAll(scannedDeviceList);
                                scannedDeviceList = null;
                            }

                            // Sorts by host name, ignoring case, so "alpha" comes before "Beta".
                            Collections.sort(pingableDeviceList, new Comparator<PingableDevice>() {
                                @Override
                                public int compare(PingableDevice obj1, PingableDevice obj2) {
                                    // ## Ascending order
                                    return obj1.HostName.compareToIgnoreCase(obj2.HostName); // To compare string values
                                }
                            });

                            // A new adapter is built each time; its non-null value also tells
                            // onStart that a scan has completed.
                            mAdapter = new PingableDeviceAdapter(thisActivity, pingableDeviceList);
                            lvDevices.setAdapter(mAdapter);

                            layoutSearching.setVisibility(View.INVISIBLE);
                            layoutIP.setVisibility(View.INVISIBLE);
                            break;
                        // Shows the address panel with the client's subnet prefix filled in, e.g.
                        // "192.168.1.", so the user only types the last octet.
                        case Constants.MSG_UPDATEUI_IP_VISIBLE://Show ip
                            layoutDeviceList.setVisibility((View.INVISIBLE));
                            layoutSearching.setVisibility(View.INVISIBLE);
                            layoutIP.setVisibility(View.VISIBLE);

                            // Same prefix rule as in ScanDevices, again falling back to "127.0.0."
                            // when the computation throws.
                            String sClientIP = clientIP;
                            String sIPPrefix = "127.0.0.";
                            final String LOOPBACK_ADDRESS = "127.0.0.1";
                            try {
                                if (sClientIP == null) {
                                    sIPPrefix = sClientIP.substring(0, LOOPBACK_ADDRESS.lastIndexOf(".") + 1);
                                } else {
                                    sIPPrefix = sClientIP.substring(0, sClientIP.lastIndexOf(".") + 1);
                                }
                            } catch (Exception ex) {

                            }
                            // The prefix is written over any earlier text each time the panel
                            // opens.
                            editIP.setText(sIPPrefix);
                            editIP.setFocusable(true);
                            break;
                        case Constants.MSG_PROCESS_DIALOG_SHOW://searching device
                            // The dialog is modal-looking and indeterminate; the reference is kept
                            // so the later codes and onDestroy can dismiss it.
                            processDialog = ProgressDialog.show(DeviceListActivity.this,
                                    "", getResources().getString(R.string.searching), true);

                            // Created here on the main thread, so the delayed runnable also runs
                            // on it.
                            final Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    try {
                                        if (processDialog != null) {
                                            processDialog.dismiss();
                                        }

                                        // After 30 s, the list is forced to show only if the
                                        // searching panel is still visible, i.e. no result has
                                        // switched panels by then.
                                        if (layoutSearching.getVisibility() == View.VISIBLE) {
                                            //BroadcastToDo.SelectDevice
                                            Intent intent = new Intent(Constants.BROADCAST_MESSAGE_FILTER);
                                            intent.putExtra(Constants.BROADCAST_MESSAGE_SOURCE, Constants.MESSAGE_SOURCE_INTERNAL);
                                            intent.putExtra(Constants.BROADCAST_MESSAGE_TODO, Constants.MSG_UPDATEUI_DEVICE_LIST_VISIBLE);
                                            sendBroadcast(intent);
                                        }

                                    } catch (Exception ex) {
                                        Log.d("runnable", ex.toString());
                                    }
                                }
                            }, 30000);
                            break;
                        // Sent by the manual-scan mismatch path to close the dialog while the
                        // address panel stays up.
                        case Constants.MSG_PROCESS_DIALOG_HIDE://the end of search
                            if (processDialog != null) {
                                processDialog.dismiss();
                            }
                            break;
                        default:
                            break;
                    }
                } else {
                    //get server side feedback
                    for (int i = 0; i < byteSocketServerReceived.length; i++) {
                        // Messages from any other source are only logged byte by byte from the
                        // shared reply field.
                        Log.d("byteReceived", String.valueOf(byteSocketServerReceived[i]));
                    }
                }
            } catch (Exception ex) {
                // The toast is prefixed with "MR_DeviceListActivity:" followed by the exception
                // text.
                Toast.makeText(DeviceListActivity.this, "MR_DeviceListActivity:" + ex.toString(), Toast.LENGTH_LONG).show();
                Log.d("MR_DeviceListActivity:", ex.toString());
            }
        }
    }

    /**
     * Groups a host, port and timeout with a reachability result that starts as false.
     */
    private class IPData {
        public String host;
        public int port;
        public int timeout;
        public boolean reachable;

        public IPData(String sHost, int iPort, int iTimeout) {
            host = sHost;
            port = iPort;
            timeout = iTimeout;
            reachable = false;
        }
    }

    /**
     * One host found by the scan. HostName and ServerDragonCenterVersion start as "" and are
     * filled from the host's reply.
     */
    private class PingableDevice {
        public String IP;
        public String HostName;
        public String ServerDragonCenterVersion;

        public PingableDevice(String sIP, String sHostName, String sServerDragonCenterVersion) {
            IP = sIP;
            HostName = sHostName;
            ServerDragonCenterVersion = sServerDragonCenterVersion;
        }
    }

    /**
     * Unregisters the receiver registered in onCreate, so no broadcast reaches views after
     * destruction.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        //Unregister receiver for broadcasting message
        unregisterReceiver(receiver);
        // A search that opens the main screen finishes this activity with its dialog showing.
        if (processDialog != null) {
            processDialog.dismiss();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        //get connection type
        Bundle params = getIntent().getExtras();
        // Extras are read again on every start; a missing "ClientIP" leaves clientIP null, which
        // stops a subnet scan from probing anything.
        if (params != null){
            iConnectType = params.getInt("ConnectionType");
            clientIP = params.getString("ClientIP");
        }

        //BroadcastToDo.Init
        Intent intent = new Intent(Constants.BROADCAST_MESSAGE_FILTER);
        intent.putExtra(Constants.BROADCAST_MESSAGE_SOURCE, Constants.MESSAGE_SOURCE_INTERNAL);
        intent.putExtra(Constants.BROADCAST_MESSAGE_TODO, Constants.MSG_UPDATEUI_SEARCHING_VISIBLE);
        sendBroadcast(intent);

        // A search still running from before the user left goes on, with its dialog.
        if (scanThread != null && scanThread.isAlive()) {
            return;
        }

        // With no adapter yet, no scan has completed, so the dialog is shown and a full scan
        // starts below; otherwise the last list is shown again.
        if( mAdapter == null ) {
            //BroadcastToDo.SearchingDevice
            Intent intentScan = new Intent(Constants.BROADCAST_MESSAGE_FILTER);
            intentScan.putExtra(Constants.BROADCAST_MESSAGE_SOURCE, Constants.MESSAGE_SOURCE_INTERNAL);
            intentScan.putExtra(Constants.BROADCAST_MESSAGE_TODO, Constants.MSG_PROCESS_DIALOG_SHOW);
            sendBroadcast(intentScan);
        } else {
            // Sent after the Init broadcast above, so the list replaces the searching panel on
            // return.
            Intent intentSelect = new Intent(Constants.BROADCAST_MESSAGE_FILTER);
            intentSelect.putExtra(Constants.BROADCAST_MESSAGE_SOURCE, Constants.MESSAGE_SOURCE_INTERNAL);
            intentSelect.putExtra(Constants.BROADCAST_MESSAGE_TODO, Constants.MSG_UPDATEUI_DEVICE_LIST_VISIBLE);
            sendBroadcast(intentSelect);
        }

        // Refreshes the existing rows in case the list changed while the screen was stopped.
        if(mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }

        // Starts the scan only when no list exists yet; scanDeviceBySpecificIP is false here, so
        // the whole subnet is probed.
        if(mAdapter == null) {
            scanThread = new Thread(ScanDevices);
            scanThread.start();
        }
    }

    /**
     * Encodes the app icon drawable as a PNG at quality 100 and passes the bytes to
     * writeBytesToFile; any exception, including a failed BitmapDrawable cast, is swallowed.
     */
    private void DrawableByteTransform() {
        try {
            Drawable drawable = getResources().getDrawable(R.drawable.appicon);
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument of 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            byte[] bitmapdata = stream.toByteArray();

            writeBytesToFile(bitmapdata);
        } catch (Exception ex) {

        }
    }

    /**
     * Writes the bytes to drawable/arraytofile.png under the system root directory. Errors while
     * creating or opening the file propagate to the caller.
     */
    public static void writeBytesToFile(byte[] bytes) throws IOException {
        BufferedOutputStream bos = null;
        try {
            // Environment.getRootDirectory() is the system root, so the path is
            // "<root>/drawable/arraytofile.png".
            String path = Environment.getRootDirectory() + File.separator
                    + "drawable" + File.separator + "arraytofile.png";
            File theFile = new File(path);
            // The file is created only if it is absent; FileOutputStream then truncates any
            // existing content.
            if (!theFile.exists()) {
                theFile.createNewFile();
            }
            FileOutputStream fos = new FileOutputStream(theFile);

            bos = new BufferedOutputStream(fos);
            bos.write(bytes);
        } finally {
            // Flushing and closing are attempted only once the buffered stream exists, and their
            // errors are ignored.
            if (bos != null) {
                try {
                    bos.flush();
                    bos.close();
                } catch (Exception ignored) {}
            }
        }
    }


    /**
     * Returns the installed package's versionName, or "" when the lookup throws.
     */
    private String getAppVersion(Context context) {
        String result = "";
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            result = info.versionName;
        } catch (PackageManager.NameNotFoundException ex) {

        } catch (Exception ex) {

        }
        return result;
    }

    /**
     * Only the first two version parts are compared, major first, then minor, as whole numbers. The
     * server must be at least the client. For example, server "2.10.0" and client "2.9.5" match.
     */
    private boolean clientServerVersionMatched(String serverAppVersion) {
        // The default is true, so only the two older-server cases below return false.
        boolean isMatched = true;

        String[] serverVersion = serverAppVersion.split("\\.");
        String[] clientVersion = clientAppVersion.split("\\.");

        // A version with no dot, such as "" from a host with no version part, has one part and
        // never matches.
        if (serverVersion.length < 2 || clientVersion.length < 2) return false;

        // Non-numeric parts make parseInt throw NumberFormatException, which reaches the caller.
        int serverVersionMajor = Integer.parseInt(serverVersion[0]);
        int clientVersionMajor = Integer.parseInt(clientVersion[0]);
        int serverVersionMinor = Integer.parseInt(serverVersion[1]);
        int clientVersionMinor = Integer.parseInt(clientVersion[1]);

        //server 大於等於 client
        if(serverVersionMajor < clientVersionMajor
                || (serverVersionMajor == clientVersionMajor && serverVersionMinor < clientVersionMinor)) {
            // Example: server "2.9" and client "2.10" have equal majors and 9 < 10, so they do not
            // match; server "3.0" matches client "2.10" because the major is higher.
            isMatched = false;
        }

        return isMatched;
    }
}

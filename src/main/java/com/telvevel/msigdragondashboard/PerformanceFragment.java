package com.telvevel.msigdragondashboard;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.net.Socket;

 /**
  * Fragment behind the performance page. The received-data arrays it reads
  * (byteSocketServerReceived, intSocketServerReceived, byteSocketServerReceivedForSystemTuner) are
  * inherited, not declared here.
  */
 public class PerformanceFragment extends RootFragment {

    private TextView tvFPSBackground, tvFPS;
    private ImageView ivProgress;
    private TextView tvCPUValue, tvGPUValue, tvMemoryValue, tvDiskLoadingValue;
    private ProgressBar pbCPU, pbGPU, pbMemory, pbDiskLoading;
    private TextView tvFanSpeedValue, tvFanSpeed2Value, tvMemoryClockValue, tvMemoryClock2Value, tvCoreClockValue, tvCoreClock2Value;
    private TextView tvPowerConsumptionValue, tvLanValue, tvWifiValue, tvPowerSchemeValue, tvCPUDegreeValue, tvGPUDegreeValue;

    private CheckBox chkProgress, chkFPS, chkFanSpeed, chkPowerConsumption, chkMemoryClock, chkCoreClock, chkWifi, chkCPUDegree;
    RelativeLayout layoutCheckProgress, layoutCheckFPS, layoutCheckFanSpeed, layoutCheckPowerCompution, layoutCheckMemoryClock;
    RelativeLayout layoutCheckCoreClock, layoutCheckWifi, layoutCheckCPUDegree, layoutFanSpeed, layoutPerformance;
    RelativeLayout layoutFPS;
    private LinearLayout rowProgress;
    Button btnEdit;
    TableLayout tableTune;
    private TableRow rowFPS, rowFanSpeed, rowPowerConsumption, rowMemoryClock, rowCoreClock, rowWifi, rowCPUDegree;
    /**
     * Set in onCreateView; every method that reads it must run after that point.
     */
    private MainActivity thisActivity;

    private TextView tvLan, tvWifi, tvCPUDegree, tvGPUDegree;
    private TextView tvFanSpeed, tvFanSpeed2, tvMemoryClock, tvMemoryClock2, tvCoreClock, tvCoreClock2, tvPowerConsumption, tvPowerScheme;

    Toolbar toolbar;
    /**
     * A new receiver is made and registered in each onResume and unregistered in onPause, so the
     * two calls must stay paired.
     */
    private MyReceiver receiver;
    /**
     * Created and started in onResume, then interrupted and dropped in onPause.
     */
    Thread threadReceiveSocketServerData;
    /**
     * Carries updateTimer, initializeUI and disablePaging; onPause removes only updateTimer from
     * it.
     */
    private Handler handler = new Handler();

    /**
     * True while the check boxes are shown; updateUIData leaves every widget untouched while it is
     * set.
     */
    public boolean inEditMode = false;
    /**
     * Cleared by the first MSG_UPDATEUI_PERFORMANCE broadcast, so the synced dialog and
     * initializeUI run once per fragment instance.
     */
    private boolean firstTimeInitializeUI = true;
    ProgressDialog processDialog = null;
    /**
     * Subtitle text size in pixels, found by fitting the widest subtitle. It stays 0 until
     * measured, and because the field outlives a recreated view, the measuring runs once per
     * fragment instance.
     */
    private int maxSubtitleTextSize = 0;

    /**
     * Both flags are set from fields 3 and 5 of the reply text. They stay false until a reply
     * arrives, so the clock rows are left out of tableTune before then.
     */
    private boolean supportOCCPU = false;
    private boolean supportOCGPU = false;

    /**
     * One socket is handed to every send thread and to the receive thread. It is created in
     * onCreateView, replaced in getSystemTunerData when closed, and closed in onDestroy.
     */
    private Socket socket;

    /**
     * Copies bytes 9 to 14 of the tuner reply (colour theme, LED theme and shift mode, each with
     * its index) into MainActivity, but only while the carousel has no tuner fragment; once that
     * fragment exists these activity fields are left alone. Any exception, such as a reply shorter
     * than 15 bytes, is logged and the copy stops where it failed.
     */
    private void setSystemTunerDataToMainActivity() {
        try {
            if (thisActivity.carouselFragment.adapter.tunerFragment == null) {
                thisActivity.tunerColorTheme = byteSocketServerReceivedForSystemTuner[9];
                thisActivity.tunerColorThemeIndex = byteSocketServerReceivedForSystemTuner[10];
                thisActivity.tunerLEDTheme = byteSocketServerReceivedForSystemTuner[11];
                thisActivity.tunerLEDThemeIndex = byteSocketServerReceivedForSystemTuner[12];
                thisActivity.tunerShiftMode = byteSocketServerReceivedForSystemTuner[13];
                thisActivity.tunerShiftModeIndex = byteSocketServerReceivedForSystemTuner[14];
            }
        } catch (Exception e) {
            Log.d("updateUIData", e.toString());
        }
    }

    /**
     * Sends the two-byte tuner-settings request on a new thread; the reply arrives later as a
     * MSG_UPDATEUI_TUNER broadcast handled by setSystemTunerDataToMainActivity.
     */
    private void getSystemTunerData() {
        try {
            byte[] byteCommand = {Constants.CMD_GROUP_OPERATE_SYSTEM_TUNER_DATA, Constants.CMD_CODE_SYSTEM_TUNER_GET_SETTINGS_REQUEST};
            String sServerIP = "127.0.0.1";
            try {
                // If reading the activity's address throws, the loopback default stays and the
                // send below is skipped.
                sServerIP = thisActivity.serverIP;
            } catch (Exception e) {
            }
            // A closed socket cannot be reused, so a fresh unconnected one replaces it before
            // being handed to the send thread.
            if (socket.isClosed()) {
                socket = new Socket();
            }
            // The loopback default stands for "no server address known", and in that case no
            // request is sent.
            if (!sServerIP.equals("127.0.0.1")) {
                Thread fst = new Thread(new SendCommandToSocketServerFragment(sServerIP, this, byteCommand, socket));
                fst.start();// spawn thread
            }
        } catch (Exception e) {
            Log.d("performance", "error");
        }
    }

    /**
     * Copies the latest performance reply into the widgets on the UI thread. Numeric readings come
     * from intSocketServerReceived by fixed index, the GPU-none marker is checked on
     * byteSocketServerReceived, and the text part starts at byte 20. The try wraps the whole
     * update, so a short reply stops it at the first bad index and earlier widgets keep their new
     * values.
     */
    private void updateUIData() {

        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                try {
                    if (!inEditMode) {
                        // Readings above 100 are treated as invalid and shown as 0, so a CPU value
                        // of 120 displays "0%" and an empty bar.
                        int cpu = (intSocketServerReceived[8] > 100)?0:intSocketServerReceived[8];
                        int gpu = (intSocketServerReceived[9] > 100)?0:intSocketServerReceived[9];
                        int memory = (intSocketServerReceived[10] > 100)?0:intSocketServerReceived[10];
                        int diskLoading = (intSocketServerReceived[11] > 100)?0:intSocketServerReceived[11];

                        pbCPU.setProgress(cpu);
                        pbGPU.setProgress(gpu);
                        pbMemory.setProgress(memory);
                        pbDiskLoading.setProgress(diskLoading);

                        tvCPUValue.setText(String.valueOf(cpu) + "%");
                        tvGPUValue.setText(String.valueOf(gpu) + "%");
                        tvMemoryValue.setText(String.valueOf(memory) + "%");
                        tvDiskLoadingValue.setText(String.valueOf(diskLoading) + "%");

                        final String fps = getResources().getString(R.string.fps);
                        int iFPS = intSocketServerReceived[19];
                        tvFPS.setText(String.valueOf(iFPS));

                        // Colour bands: 39 or less is red, 40 to 58 is amber, and 59 or more is
                        // green, since 59 fails the < 59 test. The colour string is stored as the
                        // tag so setUItoView can restore it after edit mode turns the background
                        // transparent.
                        if (iFPS <= 39) {
                            tvFPSBackground.setBackgroundColor(Color.parseColor("#990000"));
                            tvFPSBackground.setTag("#990000");
                        } else if (iFPS >= 40 && iFPS < 59) {
                            tvFPSBackground.setBackgroundColor(Color.parseColor("#AF873E"));
                            tvFPSBackground.setTag("#AF873E");
                        } else {
                            tvFPSBackground.setBackgroundColor(Color.parseColor("#698239"));
                            tvFPSBackground.setTag("#698239");
                        }

                        String rpm = getResources().getString(R.string.rpm);
                        // Each fan speed is two bytes, high then low: bytes 11 and 184 give 11 <<
                        // 8 = 2816, and 2816 | 184 = 3000 rpm.
                        int fan1RPM = (intSocketServerReceived[12] << 8) | intSocketServerReceived[13];
                        tvFanSpeedValue.setText(String.valueOf(fan1RPM) + " " + rpm);

                        int fan2RPM = (intSocketServerReceived[14] << 8) | intSocketServerReceived[15];
                        tvFanSpeed2Value.setText(String.valueOf(fan2RPM) + " "+ rpm);

                        final String watt = getResources().getString(R.string.watt);
                        tvPowerConsumptionValue.setText(String.valueOf(intSocketServerReceived[18]) + " " + watt);

                        String degreeC = getResources().getString(R.string.degree_c);
                        tvCPUDegreeValue.setText(String.valueOf(intSocketServerReceived[16]) + " " + degreeC);

                        //index 17 is gpu degree, 255 mean none
                        if (byteSocketServerReceived[17] == (byte) 255) {
                            // A raw byte of 255 reads as -1, which is (byte) 255, so the check runs
                            // on the byte array and the int slot is read only for real readings.
                            tvGPUDegreeValue.setText(R.string.none);
                        } else {
                            tvGPUDegreeValue.setText(String.valueOf(intSocketServerReceived[17]) + " " + degreeC);
                        }

                        // The tail after byte 20 is decoded with the platform default charset and
                        // split on ";". Field 0 is the power scheme, 1 is LAN, 2 is Wi-Fi, 3 and 4
                        // are the memory clock pair, and 5 and 6 are the core clock pair.
                        String performanceData = new String(byteSocketServerReceived, 20, byteSocketServerReceived.length-20);
                        String[] performanceDataArray = performanceData.split(";");

                        tvPowerSchemeValue.setText(performanceDataArray[0]);
                        final String kb_second = getResources().getString(R.string.kb_second);
                        // With a field such as "120 KB/s", split(" ")[0] keeps "120", and the
                        // localised unit string is appended after it.
                        tvLanValue.setText(performanceDataArray[1].split(" ")[0] + " " + kb_second); //show only the first word (the speed)
                        tvWifiValue.setText(performanceDataArray[2].split(" ")[0] + " " + kb_second); //show only the first word (the speed)

                        // Replies with three or fewer fields leave both support flags and the
                        // clock texts as they were.
                        if (performanceDataArray.length > 3) {
                            // The test ignores case because of toUpperCase, so "NotSupport" also
                            // clears the flag. The flag decides whether setUItoView and
                            // setUItoEdit add the memory clock row.
                            if (performanceDataArray[3].toUpperCase().equals("NOTSUPPORT")) {
                                supportOCCPU = false;
                            } else {
                                supportOCCPU = true;
                                try {
                                    tvMemoryClockValue.setText(performanceDataArray[3]);
                                    tvMemoryClock2Value.setText(performanceDataArray[4]);
                                } catch (Exception e) {
                                }
                            }

                            // This reads field 5 whenever there are more than three fields. If
                            // there are four or five fields, the index throws and the outer catch
                            // logs it, leaving supportOCGPU unchanged.
                            if (performanceDataArray[5].toUpperCase().equals("NOTSUPPORT")) {
                                supportOCGPU = false;
                            } else {
                                supportOCGPU = true;
                                try {
                                    tvCoreClockValue.setText(performanceDataArray[5]);
                                    tvCoreClock2Value.setText(performanceDataArray[6]);
                                } catch (Exception e) {
                                }
                            }
                        }
                    }

                } catch (Exception e) {
                    Log.d("updateUI", e.toString());
                }
            }
        });
    }

    /**
     * Stops everything onResume started: the receive thread is interrupted, the receiver is
     * unregistered from the same application context, and the polling timer is cancelled.
     * initializeUI and disablePaging are not removed, so if they are pending they can still run.
     */
    @Override
    public void onPause() {
        super.onPause();
        Log.i("performance", "onPause()............");
        if (threadReceiveSocketServerData != null) {
            if (!threadReceiveSocketServerData.isInterrupted()) {
                threadReceiveSocketServerData.interrupt();
            }
            threadReceiveSocketServerData = null;
        }
        getActivity().getApplicationContext().unregisterReceiver(receiver);

        handler.removeCallbacks(updateTimer);
    }

    /**
     * Registers the receiver and starts the receive thread before the tuner and performance
     * requests go out, then starts the one-second polling loop.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.i("performance", "onResume()............");

        //Register BroadcastReceiver
        IntentFilter intentFilter = new IntentFilter(Constants.BROADCAST_MESSAGE_FILTER);
        receiver = new MyReceiver();

        getActivity().getApplicationContext().registerReceiver(receiver, intentFilter);
        // The fragment passed on is the carousel adapter's performanceFragment, not necessarily
        // this reference, together with the activity and the page id.
        threadReceiveSocketServerData = new Thread(new ReceiveSocketServerData(socket, thisActivity.carouselFragment.adapter.performanceFragment, thisActivity, Constants.FRAGMENT_PERFORMANCE));
        threadReceiveSocketServerData.start();

        getSystemTunerData();
        getPerformanceData();
        // Removing before posting keeps only one updateTimer chain pending, even if a broadcast
        // already started one.
        handler.removeCallbacks(updateTimer);
        handler.postDelayed(updateTimer, 1000);
    }

    /**
     * Sends the two-byte performance-data request on a new thread; the reply comes back as a
     * MSG_UPDATEUI_PERFORMANCE broadcast.
     */
    private void getPerformanceData() {
        try {
            byte[] byteCommand = {Constants.CMD_GROUP_OPERATE_PERFORMANCE_DATA, Constants.CMD_CODE_PERFORMANCE_DATA_REQUEST};
            String sServerIP = "127.0.0.1";
            try {
                sServerIP = thisActivity.serverIP;
            } catch (Exception e) {
            }

            // Unlike getSystemTunerData, this sends even with the loopback default and passes the
            // socket as it is, without replacing a closed one.
            Thread fst = new Thread(new SendCommandToSocketServerFragment(sServerIP, this, byteCommand, socket));
            fst.start();// spawn thread
        } catch (Exception e) {
            Log.d("performance", "error");
        }
    }

    /**
     * Binds every view, wires the toolbar Edit button and the check boxes, loads the saved row
     * choices and sizes the subtitles. The page and the Edit button start hidden until
     * initializeUI reveals them after the first reply.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_performance, container, false);

        thisActivity = (MainActivity) getActivity();
        tableTune = (TableLayout) rootView.findViewById(R.id.tableTune);

        // The socket must exist before getPerformanceData below and before onResume starts the
        // receive thread with it.
        socket = new Socket();

        getPerformanceData();

        layoutPerformance = (RelativeLayout)rootView.findViewById(R.id.framePerformance);
        layoutPerformance.setVisibility(View.INVISIBLE);

        toolbar = ((MainActivity) getActivity()).toolbar;
        btnEdit = (Button) (toolbar.findViewById(R.id.btnEdit));
        btnEdit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Leaving edit mode rebuilds the view layout from the current check boxes and then
                // saves them. Entering edit mode inserts the check box layouts and locks paging.
                if (inEditMode) {
                    setUItoView();
                    inEditMode = false;
                    saveCheckboxStatus();
                } else {
                    setUItoEdit();
                    inEditMode = true;
                }
            }
        });
        btnEdit.setVisibility(View.INVISIBLE);

        layoutCheckProgress = (RelativeLayout) rootView.findViewById(R.id.layoutCheckProgress);
        layoutCheckFPS = (RelativeLayout) rootView.findViewById(R.id.layoutCheckFPS);
        layoutCheckFanSpeed = (RelativeLayout) rootView.findViewById(R.id.layoutCheckFanSpeed);
        layoutCheckPowerCompution = (RelativeLayout) rootView.findViewById(R.id.layoutCheckPowerCompution);
        layoutCheckMemoryClock = (RelativeLayout) rootView.findViewById(R.id.layoutCheckMemoryClock);
        layoutCheckCoreClock = (RelativeLayout) rootView.findViewById(R.id.layoutCheckCoreClock);
        layoutCheckWifi = (RelativeLayout) rootView.findViewById(R.id.layoutCheckWifi);
        layoutCheckCPUDegree = (RelativeLayout) rootView.findViewById(R.id.layoutCheckCPUDegree);

        rowProgress = (LinearLayout) rootView.findViewById(R.id.rowProgress);
        rowFPS = (TableRow) rootView.findViewById(R.id.rowFPS);
        rowFanSpeed = (TableRow) rootView.findViewById(R.id.rowFanSpeed);
        rowPowerConsumption = (TableRow) rootView.findViewById(R.id.rowPowerConsumption);
        rowMemoryClock = (TableRow) rootView.findViewById(R.id.rowMemoryClock);
        rowCoreClock = (TableRow) rootView.findViewById(R.id.rowCoreClock);
        rowWifi = (TableRow) rootView.findViewById(R.id.rowWifi);
        rowCPUDegree = (TableRow) rootView.findViewById(R.id.rowCPUDegree);


        chkProgress = (CheckBox) rootView.findViewById(R.id.chkProgress);
        chkFPS = (CheckBox) rootView.findViewById(R.id.chkFPS);
        chkFanSpeed = (CheckBox) rootView.findViewById(R.id.chkFanSpeed);
        chkPowerConsumption = (CheckBox) rootView.findViewById(R.id.chkPowerConsumption);
        chkMemoryClock = (CheckBox) rootView.findViewById(R.id.chkMemoryClock);
        chkCoreClock = (CheckBox) rootView.findViewById(R.id.chkCoreClock);
        chkWifi = (CheckBox) rootView.findViewById(R.id.chkWifi);
        chkCPUDegree = (CheckBox) rootView.findViewById(R.id.chkCPUDegree);

        chkProgress.setOnCheckedChangeListener(onPerformanceCheckedChangeListener);
        chkFPS.setOnCheckedChangeListener(onPerformanceCheckedChangeListener);
        chkFanSpeed.setOnCheckedChangeListener(onPerformanceCheckedChangeListener);
        chkPowerConsumption.setOnCheckedChangeListener(onPerformanceCheckedChangeListener);
        chkMemoryClock.setOnCheckedChangeListener(onPerformanceCheckedChangeListener);
        chkCoreClock.setOnCheckedChangeListener(onPerformanceCheckedChangeListener);
        chkWifi.setOnCheckedChangeListener(onPerformanceCheckedChangeListener);
        chkCPUDegree.setOnCheckedChangeListener(onPerformanceCheckedChangeListener);

        // Must run after the rows are bound: setChecked fires onPerformanceCheckedChangeListener
        // whenever it changes a box, and that listener repaints every row.
        updateCheckboxStatus();

        pbCPU = (ProgressBar) rootView.findViewById(R.id.pbCPU);
        pbGPU = (ProgressBar) rootView.findViewById(R.id.pbGPU);
        pbMemory = (ProgressBar) rootView.findViewById(R.id.pbMemory);
        pbDiskLoading = (ProgressBar) rootView.findViewById(R.id.pbDiskLoading);

        tvCPUValue = (TextView) rootView.findViewById(R.id.tvCPUValue);
        tvGPUValue = (TextView) rootView.findViewById(R.id.tvGPUValue);
        tvMemoryValue = (TextView) rootView.findViewById(R.id.tvMemoryValue);
        tvDiskLoadingValue = (TextView) rootView.findViewById(R.id.tvDiskLoadingValue);

        tvFPS = (TextView) rootView.findViewById(R.id.tvFPS);
        tvFPSBackground = (TextView) rootView.findViewById(R.id.tvFPSBackground);

        tvFanSpeedValue = (TextView) rootView.findViewById(R.id.tvFanSpeedValue);
        tvFanSpeed2Value = (TextView) rootView.findViewById(R.id.tvFanSpeed2Value);

        tvPowerConsumptionValue = (TextView) rootView.findViewById(R.id.tvPowerConsumptionValue);
        tvPowerSchemeValue = (TextView) rootView.findViewById(R.id.tvPowerSchemeValue);

        tvMemoryClockValue = (TextView) rootView.findViewById(R.id.tvMemoryClockValue);
        tvMemoryClock2Value = (TextView) rootView.findViewById(R.id.tvMemoryClock2Value);

        tvCoreClockValue= (TextView) rootView.findViewById(R.id.tvCoreClockValue);
        tvCoreClock2Value = (TextView) rootView.findViewById(R.id.tvCoreClock2Value);

        tvWifiValue = (TextView) rootView.findViewById(R.id.tvWifiValue);
        tvLanValue = (TextView) rootView.findViewById(R.id.tvLanValue);

        tvCPUDegreeValue =  (TextView) rootView.findViewById(R.id.tvCPUDegreeValue);
        tvGPUDegreeValue = (TextView) rootView.findViewById(R.id.tvGPUDegreeValue);

        //subtitles
        layoutFanSpeed = (RelativeLayout) rootView.findViewById(R.id.layoutFanSpeed);
        tvFanSpeed = (TextView) rootView.findViewById(R.id.tvFanSpeed);
        tvFanSpeed2 = (TextView) rootView.findViewById(R.id.tvFanSpeed2);
        tvMemoryClock = (TextView) rootView.findViewById(R.id.tvMemoryClock);
        tvMemoryClock2 = (TextView) rootView.findViewById(R.id.tvMemoryClock2);
        tvCoreClock = (TextView) rootView.findViewById(R.id.tvCoreClock);
        tvCoreClock2 = (TextView) rootView.findViewById(R.id.tvCoreClock2);
        tvPowerConsumption = (TextView) rootView.findViewById(R.id.tvPowerConsumption);
        tvPowerScheme = (TextView) rootView.findViewById(R.id.tvPowerScheme);
        tvWifi = (TextView) rootView.findViewById(R.id.tvWifi);
        tvLan = (TextView) rootView.findViewById(R.id.tvLan);
        tvCPUDegree = (TextView) rootView.findViewById(R.id.tvCPUDegree);
        tvGPUDegree = (TextView) rootView.findViewById(R.id.tvGPUDegree);

        // After the first measurement the stored size is reused, so a recreated view skips the
        // fitting.
        if (maxSubtitleTextSize <= 0) {
            changeFieldSubtitleTextSize();
        }

        // The same pixel size goes to ten subtitle views; tvPowerConsumption and tvPowerScheme
        // keep their own size.
        tvFanSpeed.setTextSize(TypedValue.COMPLEX_UNIT_PX, maxSubtitleTextSize);
        tvFanSpeed2.setTextSize(TypedValue.COMPLEX_UNIT_PX, maxSubtitleTextSize);
        tvMemoryClock.setTextSize(TypedValue.COMPLEX_UNIT_PX, maxSubtitleTextSize);
        tvMemoryClock2.setTextSize(TypedValue.COMPLEX_UNIT_PX, maxSubtitleTextSize);
        tvCoreClock.setTextSize(TypedValue.COMPLEX_UNIT_PX, maxSubtitleTextSize);
        tvCoreClock2.setTextSize(TypedValue.COMPLEX_UNIT_PX, maxSubtitleTextSize);
        tvWifi.setTextSize(TypedValue.COMPLEX_UNIT_PX, maxSubtitleTextSize);
        tvLan.setTextSize(TypedValue.COMPLEX_UNIT_PX, maxSubtitleTextSize);
        tvCPUDegree.setTextSize(TypedValue.COMPLEX_UNIT_PX, maxSubtitleTextSize);
        tvGPUDegree.setTextSize(TypedValue.COMPLEX_UNIT_PX, maxSubtitleTextSize);

        return rootView;
    }

    /**
     * In view mode the progress row takes 15% of the screen height when its box is checked and 0
     * otherwise; on a 1920-pixel screen that is 288 px or 0.
     */
    private void resetRowProgressHeightInView()
    {
        Display display = thisActivity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float height = outMetrics.heightPixels;

        double rowProgressScale = 0.15;
        if (!chkProgress.isChecked()) {
            rowProgressScale = 0.0;
        }

        ViewGroup.LayoutParams rowProgressParams = rowProgress.getLayoutParams();
        rowProgressParams.height = (int) (height * rowProgressScale);
        rowProgress.setLayoutParams(rowProgressParams);
    }

    /**
     * Edit mode always gives the progress row 15% of the screen height, so it stays reachable for
     * unticking or reticking.
     */
    private void resetRowProgressHeightInEdit()
    {
        Display display = thisActivity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float height = outMetrics.heightPixels;
        ViewGroup.LayoutParams rowProgressParams = rowProgress.getLayoutParams();
        rowProgressParams.height = (int) (height * 0.15);
        rowProgress.setLayoutParams(rowProgressParams);
    }

    /**
     * Clearing and committing first removes any keys not written below. A second commit then
     * stores the eight choices, which means two synchronous writes.
     */
    private void saveCheckboxStatus() {
        SharedPreferences settings = getActivity().getSharedPreferences("Performance", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.clear();
        editor.commit();

        editor.putBoolean("Progress", chkProgress.isChecked());
        editor.putBoolean("FPS", chkFPS.isChecked());
        editor.putBoolean("FanSpeed", chkFanSpeed.isChecked());
        editor.putBoolean("PowerConsumption", chkPowerConsumption.isChecked());
        // Keys OCCPU and OCGPU hold the memory clock and core clock boxes; updateCheckboxStatus
        // reads the same names.
        editor.putBoolean("OCCPU", chkMemoryClock.isChecked());
        editor.putBoolean("OCGPU", chkCoreClock.isChecked());
        editor.putBoolean("Wifi", chkWifi.isChecked());
        editor.putBoolean("CPUDegree", chkCPUDegree.isChecked());

        editor.commit();
    }

    /**
     * If "Progress" is missing, which happens on first run, all defaults are written first: every
     * row on except PowerConsumption. The reads that follow always find stored values, so their
     * true fallbacks apply only if a key vanished in between.
     */
    private void updateCheckboxStatus() {
        SharedPreferences settings = getActivity().getSharedPreferences("Performance", 0);
        SharedPreferences.Editor editor = settings.edit();

        if (!settings.contains("Progress")) {
            editor.putBoolean("Progress", true);
            editor.putBoolean("FPS", true);
            editor.putBoolean("FanSpeed", true);
            editor.putBoolean("PowerConsumption", false);
            editor.putBoolean("OCCPU", true);
            editor.putBoolean("OCGPU", true);
            editor.putBoolean("Wifi", true);
            editor.putBoolean("CPUDegree", true);
            editor.commit();
        }

        try {
            chkProgress.setChecked(settings.getBoolean("Progress", true));
            chkFPS.setChecked(settings.getBoolean("FPS", true));
            chkFanSpeed.setChecked(settings.getBoolean("FanSpeed", true));
            chkPowerConsumption.setChecked(settings.getBoolean("PowerConsumption", true));
            chkMemoryClock.setChecked(settings.getBoolean("OCCPU", true));
            chkCoreClock.setChecked(settings.getBoolean("OCGPU", true));
            chkWifi.setChecked(settings.getBoolean("Wifi", true));
            chkCPUDegree.setChecked(settings.getBoolean("CPUDegree", true));
        } catch(Exception e) {
            Log.d("setcheck", e.toString());
        }
    }

    /**
     * Paints the highlight on each listed row whose box is checked and clears it on the others. It
     * runs on every check change, while the boxes are visible in edit mode.
     */
    private void setTableRowBackgroundColor() {
        if (chkProgress.isChecked()) {
            rowProgress.setBackgroundColor(Color.parseColor("#474343"));
        } else {
            rowProgress.setBackgroundColor(Color.TRANSPARENT);
        }

        if (chkFPS.isChecked()) {
            rowFPS.setBackgroundColor(Color.parseColor("#474343"));
        } else {
            rowFPS.setBackgroundColor(Color.TRANSPARENT);
        }

        if (chkFanSpeed.isChecked()) {
            rowFanSpeed.setBackgroundColor(Color.parseColor("#474343"));
        } else {
            rowFanSpeed.setBackgroundColor(Color.TRANSPARENT);
        }

        if (chkMemoryClock.isChecked()) {
            rowMemoryClock.setBackgroundColor(Color.parseColor("#474343"));
        } else {
            rowMemoryClock.setBackgroundColor(Color.TRANSPARENT);
        }

        if (chkCoreClock.isChecked()) {
            rowCoreClock.setBackgroundColor(Color.parseColor("#474343"));
        } else {
            rowCoreClock.setBackgroundColor(Color.TRANSPARENT);
        }

        if (chkWifi.isChecked()) {
            rowWifi.setBackgroundColor(Color.parseColor("#474343"));
        } else {
            rowWifi.setBackgroundColor(Color.TRANSPARENT);
        }

        if (chkCPUDegree.isChecked()) {
            rowCPUDegree.setBackgroundColor(Color.parseColor("#474343"));
        } else {
            rowCPUDegree.setBackgroundColor(Color.TRANSPARENT);
        }

    }

    /**
     * Runs once, one second after the first performance broadcast: it reveals the page and the
     * Edit button, then lays out view mode.
     */
    private Runnable initializeUI = new Runnable() {
        @Override
        public void run() {
            layoutPerformance.setVisibility(View.VISIBLE);
            btnEdit.setVisibility(View.VISIBLE);
            // The latest reply sets the clock rows' support before the rows are laid out.
            updateUIData();
            setUItoView();
        }
    };

    /**
     * Switches to edit mode. Every row goes back into tableTune in a fixed order, with clock rows
     * only when supported, and tabs and pager swiping are disabled.
     */
    private void setUItoEdit() {
        btnEdit.setText(R.string.done);
        btnEdit.setTextColor(Color.RED);

        // The table is emptied first because a view can have only one parent, and the rows are
        // re-added below.
        tableTune.removeAllViews();
        // A child count under 5 means the check box layouts are not yet inserted, which guards
        // against inserting them twice.
        if (rowProgress.getChildCount() < 5) {
            rowProgress.addView(layoutCheckProgress, 0);
            rowFPS.addView(layoutCheckFPS, 0);
            rowFanSpeed.addView(layoutCheckFanSpeed, 0);
            rowMemoryClock.addView(layoutCheckMemoryClock, 0);
            rowCoreClock.addView(layoutCheckCoreClock, 0);
            rowWifi.addView(layoutCheckWifi, 0);
            rowCPUDegree.addView(layoutCheckCPUDegree, 0);

            setTableRowBackgroundColor();

            //change fps background color transparent
            TextView tvFPSBackground = (TextView) rowFPS.findViewById(R.id.tvFPSBackground);
            // The FPS colour is hidden while editing; its tag still holds the colour for
            // setUItoView.
            tvFPSBackground.setBackgroundColor(Color.TRANSPARENT);
        }

        // index counts only the rows actually added, so the skipped clock rows leave no gaps.
        int index = 0;
        tableTune.addView(rowFPS, index++);
        tableTune.addView(rowFanSpeed, index++);
        if(supportOCCPU) tableTune.addView(rowMemoryClock, index++);
        if(supportOCGPU) tableTune.addView(rowCoreClock, index++);
        tableTune.addView(rowWifi, index++);
        tableTune.addView(rowCPUDegree, index++);

        resetRowProgressHeightInEdit();

        //enable row
        rowProgress.setVisibility(View.VISIBLE);
        rowFPS.setVisibility(View.VISIBLE);
        rowFanSpeed.setVisibility(View.VISIBLE);
        if(supportOCCPU) rowMemoryClock.setVisibility(View.VISIBLE);
        if (supportOCGPU) rowCoreClock.setVisibility(View.VISIBLE);
        rowWifi.setVisibility(View.VISIBLE);
        rowCPUDegree.setVisibility(View.VISIBLE);

        //disable tabs to swipe
        SlidingTabLayout tabLayout = (SlidingTabLayout)((MainActivity)getActivity()).findViewById(R.id.tabs);
        tabLayout.setScrollingEnabled(false);

        MainActivity mainActivity = ((MainActivity)getActivity());
        mainActivity.carouselFragment.pager.setPagingEnabled(false);

        // The pager and tab strip are locked right away, but the main layout's paging flag is
        // cleared 20 ms later through disablePaging.
        handler.postDelayed(disablePaging, 20);
    }

    /**
     * Switches to view mode: removes the check box layouts and highlights, then puts back into
     * tableTune only the checked rows, with clock rows also requiring support. Swiping is
     * re-enabled.
     */
    private void setUItoView() {
        btnEdit.setText(R.string.edit);
        btnEdit.setTextColor(Color.WHITE);

        //remove check box if have
        if (rowProgress.getChildCount() >= 5 ) { //check box layouts are added in edit mode
            // Index 0 is where setUItoEdit inserted each check box layout.
            rowProgress.removeViewAt(0);
            rowFPS.removeViewAt(0);
            rowFanSpeed.removeViewAt(0);
            rowMemoryClock.removeViewAt(0);
            rowCoreClock.removeViewAt(0);
            rowWifi.removeViewAt(0);
            rowCPUDegree.removeViewAt(0);
        }

        //remove all background color
        rowProgress.setBackgroundColor(Color.TRANSPARENT);
        rowFPS.setBackgroundColor(Color.TRANSPARENT);
        rowFanSpeed.setBackgroundColor(Color.TRANSPARENT);
        rowMemoryClock.setBackgroundColor(Color.TRANSPARENT);
        rowCoreClock.setBackgroundColor(Color.TRANSPARENT);
        rowWifi.setBackgroundColor(Color.TRANSPARENT);
        rowCPUDegree.setBackgroundColor(Color.TRANSPARENT);

        // Rows absent from the rebuilt table are simply not attached, so unchecked rows disappear
        // without changing visibility.
        tableTune.removeAllViews();
        int index = 0;

        //enable row again
        rowProgress.setVisibility(View.VISIBLE);
        rowFPS.setVisibility(View.VISIBLE);
        rowFanSpeed.setVisibility(View.VISIBLE);
        if (supportOCCPU) rowMemoryClock.setVisibility(View.VISIBLE);
        if (supportOCGPU) rowCoreClock.setVisibility(View.VISIBLE);
        rowWifi.setVisibility(View.VISIBLE);
        rowCPUDegree.setVisibility(View.VISIBLE);

        if (chkFPS.isChecked()) {
            TextView tvFPSBackground = (TextView) rowFPS.findViewById(R.id.tvFPSBackground);
            Object color = tvFPSBackground.getTag();
            // The tag is null until the first updateUIData, and in that case the background is
            // left as it is.
            if (color != null) tvFPSBackground.setBackgroundColor(Color.parseColor(color.toString()));
            tableTune.addView(rowFPS, index++);
        }

        if (chkFanSpeed.isChecked()) tableTune.addView(rowFanSpeed, index++);
        if (chkMemoryClock.isChecked() && supportOCCPU) tableTune.addView(rowMemoryClock, index++);
        if (chkCoreClock.isChecked() && supportOCGPU) tableTune.addView(rowCoreClock, index++);
        if (chkWifi.isChecked()) tableTune.addView(rowWifi, index++);
        if (chkCPUDegree.isChecked()) tableTune.addView(rowCPUDegree, index++);

        // Runs after the table is rebuilt, so the progress row collapses to 0 height when its box
        // is unchecked.
        resetRowProgressHeightInView();

        //enable tabs to swipe
        SlidingTabLayout tabLayout = (SlidingTabLayout)((MainActivity)getActivity()).findViewById(R.id.tabs);
        tabLayout.setScrollingEnabled(true);

        MainActivity mainActivity = ((MainActivity)getActivity());
        mainActivity.carouselFragment.pager.setPagingEnabled(true);
        // Set directly here, whereas setUItoEdit clears the same flag through the delayed
        // disablePaging runnable.
        mainActivity.mainLayout.pagingEnabled = true;
    }



    @Override
    public void enterNextFragment() {
        super.enterNextFragment();
    }

    /**
     * Writes the main layout's paging flag; it is reached through the enablePaging and
     * disablePaging runnables.
     */
    private void pagingEnable(boolean enable) {
        MainActivity mainActivity = ((MainActivity) getActivity());
        mainActivity.mainLayout.pagingEnabled = enable;
    }

   private Runnable enablePaging = new Runnable() {
       @Override
       public void run() {
            pagingEnable(true);
       }
   };

    private Runnable disablePaging = new Runnable() {
        @Override
        public void run() {
            pagingEnable(false);
        }
    };
    /**
     * Shared by all eight check boxes: any change repaints the row highlights.
     */
    CompoundButton.OnCheckedChangeListener onPerformanceCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            setTableRowBackgroundColor();
        }
    };

    /**
     * Requests fresh data and re-posts itself, giving one request per second until the callbacks
     * are removed.
     */
    private Runnable updateTimer = new Runnable() {
        public void run() {
            getPerformanceData();
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * Receives the broadcasts registered in onResume. Internal messages start or stop polling as
     * the page gains or loses focus, and the others deliver performance or tuner replies. Any
     * exception, including a missing extras bundle, is logged and the message is dropped.
     */
    public class MyReceiver extends BroadcastReceiver{

        public MyReceiver(){
            Log.d("MyReceiver", "MyReceiver");
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                Bundle bundle = intent.getExtras();
                final int iMessageSource = bundle.getInt(Constants.BROADCAST_MESSAGE_SOURCE);
                Log.d("BroadcastSource", String.valueOf(iMessageSource));

                final int iMessageToDo = bundle.getInt(Constants.BROADCAST_MESSAGE_TODO);

                if (iMessageSource == Constants.MESSAGE_SOURCE_INTERNAL) {
                    switch (iMessageToDo) {
                        case Constants.MSG_UPDATEUI_SEARCHING_VISIBLE:
                            Log.d("performance", "MSG_UPDATEUI_SEARCHING_VISIBLE");
                            break;
                        case Constants.MSG_UPDATEUI_DEVICE_LIST_VISIBLE:
                            Log.d("performance", "MSG_UPDATEUI_DEVICE_LIST_VISIBLE");
                            break;
                        // This keeps the same single-chain rule as onResume: remove, then post.
                        case Constants.MSG_PERFORMANCE_BE_THE_CURRENT_FRAGMENT: //start the update timer
                            handler.removeCallbacks(updateTimer);
                            handler.postDelayed(updateTimer, 1000);
                            break;
                        case Constants.MSG_PERFORMANCE_NOT_THE_CURRENT_FRAGMENT: //stop the update timer
                            handler.removeCallbacks(updateTimer);
                            break;
                    }
                } else{
                    switch (iMessageToDo) {
                        case Constants.MSG_UPDATEUI_PERFORMANCE: //performance data received
                            // Logs every received byte, one log line per byte.
                            for (int i=0; i<byteSocketServerReceived.length;i++) {
                                Log.d("byteReceived", String.valueOf(byteSocketServerReceived[i]));
                            }

                            // The first packet is not shown at once. It raises a one-second
                            // synced dialog and schedules initializeUI, which shows the latest
                            // packet. Later packets go to updateUIData.
                            if (firstTimeInitializeUI) {
                                firstTimeInitializeUI = false;
                                if (processDialog != null) {
                                    processDialog.dismiss();
                                }
                                // The dialog text is the synced string, then the server name, then
                                // the second synced string. A one-off Handler dismisses it after
                                // 1000 ms.
                                processDialog = ProgressDialog.show(thisActivity, "",
                                        getResources().getString(R.string.synced) + " " + thisActivity.serverName + getResources().getString(R.string.synced2), true);
                                new Handler().postDelayed(new Runnable() {
                                    public void run() {
                                        if (processDialog != null) {
                                            processDialog.dismiss();
                                        }
                                    }
                                }, 1000);
                                // Posted with the same one-second delay, so the page appears as
                                // the dialog closes and shows whatever reply is latest then.
                                handler.postDelayed(initializeUI, 1000);
                            } else {
                                updateUIData();
                            }
                            break;
                        case Constants.MSG_UPDATEUI_TUNER: //system tuner data received
                            setSystemTunerDataToMainActivity();
                            break;
                    }
                }
            } catch(Exception e){
                Log.d("MR_Performance:", e.toString());
            }
        }
    }

    /**
     * Closes the shared socket when the fragment is destroyed; a close failure is logged and
     * ignored.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (socket != null) {
        try {
            if (!socket.isClosed()) {
                socket.close();
            }
        } catch (Exception e) {
            Log.d("onDestroy", e.toString());
        }
        }
    }

    /**
     * Finds the widest of the ten subtitle strings, then shrinks tvFanSpeed's text until that
     * string fits half the display width. The result becomes maxSubtitleTextSize for all ten
     * subtitle views.
     */
    private void changeFieldSubtitleTextSize() {
        String[] subtitleString = new String[10];
        subtitleString[0] = getResources().getString(R.string.fan_speed);
        subtitleString[1] = getResources().getString(R.string.fan_speed2);
        subtitleString[2] = getResources().getString(R.string.memory_clock);
        subtitleString[3] = getResources().getString(R.string.memory_clock2);
        subtitleString[4] = getResources().getString(R.string.core_clock);
        subtitleString[5] = getResources().getString(R.string.core_clock2);
        subtitleString[6] = getResources().getString(R.string.wifi);
        subtitleString[7] = getResources().getString(R.string.lan);
        subtitleString[8] = getResources().getString(R.string.cpu);
        subtitleString[9] = getResources().getString(R.string.gpu);

        int[] widthStrings = new int[subtitleString.length];
        for(int i=0;i<widthStrings.length;i++) {
            // Every string is measured with the same paint, so the widths compare fairly.
            widthStrings[i] = GetStringWidth(tvFanSpeed, subtitleString[i]);
        }

        int maxWidth = widthStrings[0];
        int maxWidthIndex = 0;
        // The strict > keeps the first index on a tie. Because GetStringWidth halves with integer
        // division, widths of 201 and 200 both become 100, and the earlier string wins.
        for(int i=0;i<widthStrings.length;i++) {
            if (widthStrings[i] > maxWidth) {
                maxWidth = widthStrings[i];
                maxWidthIndex = i;
            }
        }

        //performance data takes half of the display width

        Display display = thisActivity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        // On a display 1080 pixels wide, the limit passed on is 540.
        float width  = outMetrics.widthPixels;
        float displayWidth  = width*0.50f;

        GetTextSizeToFitAllTextView(tvFanSpeed, subtitleString[maxWidthIndex], (int) displayWidth);
    }

    private int GetStringWidth(TextView tv, String sInput) {
        Rect bounds = new Rect();

        // Get the text bounds
        Paint textPaint = tvFPSBackground.getPaint();
        // The paint used here is tvFPSBackground's, whatever view is passed in.
        textPaint.getTextBounds(sInput, 0, sInput.length(), bounds);

        int OriginalWidth = bounds.width();

        // The halved width serves only to rank strings against each other.
        OriginalWidth = OriginalWidth/2;

        return OriginalWidth;
    }

    /**
     * Measures sInput with textView's current paint. A layout width from the parameters wins over
     * widthLimit; MATCH_PARENT and WRAP_CONTENT are negative, so they fall back to the limit. If
     * the text is wider than that width minus four times the text size, the size drops by one
     * pixel and the method recurses.
     */
    private int GetTextSizeToFitAllTextView(TextView textView, String sInput, int widthLimit) {
        Rect bounds = new Rect();

        // Get the text bounds and check if it fits the specified width
        Paint textPaint = textView.getPaint();
        textPaint.getTextBounds(sInput, 0, sInput.length(), bounds);
        int OriginalWidth = bounds.width();

        int width = textView.getLayoutParams().width;

        // if have no width , then using invoke parameter set
        if(width <= 0) width = widthLimit;

        //reduce the text size by one pixel until the text fits
        if((OriginalWidth > (width-((int)(textView.getTextSize() * 4))))&&(width > 0)) {
            // Example: with width 540 and size 40, the text must fit 540 - 160 = 380. At a
            // measured 420 the size becomes 39, and the next call allows 384 with a re-measured
            // width. This repeats until it fits.
            int textSize = (int) textView.getTextSize();
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize-1);
            OriginalWidth = GetTextSizeToFitAllTextView(textView, sInput, width);
        }

        // Every level of the recursion stores the view's current size, and the outermost call
        // stores last, so the final shrunken size is the one kept.
        maxSubtitleTextSize = (int) textView.getTextSize();
        return OriginalWidth;
    }
 }

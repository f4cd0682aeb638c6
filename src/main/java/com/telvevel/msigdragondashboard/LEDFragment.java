/*
 * Shows and edits LED settings held by a socket server: it reads them, shows them on radio buttons
 * and a seek bar, and sends user changes back. onResume registers a broadcast receiver, starts a
 * thread that reads from the shared socket, and schedules getLEDData to request the settings.
 * Broadcasts from non-internal sources then trigger updateUIData, which decodes bytes 8 to 11 of
 * byteSocketServerReceived into the controls, or trigger a new request. User changes go through
 * writeLEDData, which builds a five-byte set command and broadcasts a message that shows a sync
 * dialog; a later update broadcasts the message that hides it.
 */
package com.telvevel.msigdragondashboard;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TableLayout;

import java.net.Socket;

public class LEDFragment extends RootFragment {
    private Socket socket;

    Thread threadReceiveSocketServerData;

    MainActivity thisActivity;
    RadioGroup.OnCheckedChangeListener onCheckedChangeListener;
    RadioGroup.OnCheckedChangeListener onColorCheckedChangeListener;
    /**
     * Used only to post and cancel updateTimer, so a pending fetch can be dropped when the
     * fragment pauses or stops being current.
     */
    private Handler handler = new Handler();
    private RadioGroup modeGroup;
    private RadioGroup colorGroup;
    private SeekBar seekbarBright;
    private MyReceiver receiver;
    /**
     * Reset to 0 on each write and incremented on each completed UI update, so it counts the
     * updates since the last write.
     */
    private int iUpdateTimes = 0;

    /**
     * At most one dialog is kept here; showing a new one first dismisses the old one.
     */
    ProgressDialog processDialog = null;
    TableLayout  tableLEDMode;
    LinearLayout layoutNotSupportLEDWizard;

    /**
     * Compared against MainActivity.tunerLEDTheme to pick labels, brightness range and which
     * controls are enabled.
     */
    private final static int LED_THEME_NOT_SUPPORT = 0;
    private final static int LED_THEME_VERTEX = 1;
    private final static int LED_THEME_LED_KEYBOARD = 2;

    /**
     * Wire values for the color byte, at index 4 of the set command and index 11 of the received
     * data; COLOR_NONE (255) means no color is selected.
     */
    private final static int COLOR_RED = 0;
    private final static int COLOR_PINK = 1;
    private final static int COLOR_YELLOW = 2;
    private final static int COLOR_GREEN = 3;
    private final static int COLOR_WATER = 4;
    private final static int COLOR_BLUE = 5;
    private final static int COLOR_NONE = 255;

    /**
     * Wire values for the mode byte. MODE_NOT_SUPPORT_LED_WIZARD only ever arrives from the server
     * and is never sent.
     */
    private final static int MODE_NORMAL = 0;
    private final static int MODE_BREATHING = 1;
    private final static int MODE_RAINBOW = 2;
    private final static int MODE_FLASHING = 3;
    private final static int MODE_OFF = 4;
    private final static int MODE_NOT_SUPPORT_LED_WIZARD = 255;

    private RadioButton rdoModeNormal;
    private RadioButton rdoModeBreathing;
    private RadioButton rdoModeRainbow;
    private RadioButton rdoModeFlashing;
    private RadioButton rdoModeOff;

    private RadioButton rdoColorRed;
    private RadioButton rdoColorPink;
    private RadioButton rdoColorYellow;
    private RadioButton rdoColorGreen;
    private RadioButton rdoColorWater;
    private RadioButton rdoColorBlue;


    /**
     * The listeners are stored in fields so updateUIData can detach them and later reattach the
     * very same objects.
     */
    public LEDFragment() {
        onCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // A mode change writes with modeOnly set, which sends the 255 brightness marker
                // instead of the seek bar level.
                writeLEDData(true);
            }
        };
        onColorCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // A color change is sent only while the color group is enabled; updateUIData
                // disables it in the Vertex theme for the Off and Rainbow modes.
                if(colorGroup.isEnabled()){
                    writeLEDData(false);
                }
            }
        };
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View rootView = inflater.inflate(R.layout.fragment_led, container, false);
        thisActivity = (MainActivity) getActivity();

        // A fresh, unconnected socket; this object is handed both to the sender threads and to the
        // receiving thread started in onResume.
        socket = new Socket();

        modeGroup = (RadioGroup) rootView.findViewById(R.id.modeGroup);
        modeGroup.setOnCheckedChangeListener(onCheckedChangeListener);
        rdoModeNormal  = (RadioButton) rootView.findViewById(R.id.rdoModeNormal);
        rdoModeBreathing  = (RadioButton) rootView.findViewById(R.id.rdoModeBreathing);
        rdoModeRainbow = (RadioButton) rootView.findViewById(R.id.rdoModeRainbow);
        rdoModeFlashing  = (RadioButton) rootView.findViewById(R.id.rdoModeFlashing);
        rdoModeOff  = (RadioButton) rootView.findViewById(R.id.rdoModeOff);


        colorGroup = (RadioGroup) rootView.findViewById(R.id.colorGroup);
        colorGroup.setOnCheckedChangeListener(onColorCheckedChangeListener);
        rdoColorRed  = (RadioButton) rootView.findViewById(R.id.rdoColorRed);
        rdoColorPink  = (RadioButton) rootView.findViewById(R.id.rdoColorPink);
        rdoColorYellow = (RadioButton) rootView.findViewById(R.id.rdoColorYellow);
        rdoColorGreen  = (RadioButton) rootView.findViewById(R.id.rdoColorGreen);
        rdoColorWater  = (RadioButton) rootView.findViewById(R.id.rdoColorWater);
        rdoColorBlue  = (RadioButton) rootView.findViewById(R.id.rdoColorBlue);

        seekbarBright = (SeekBar) rootView.findViewById(R.id.seekbarBright);
        seekbarBright.setOnSeekBarChangeListener(new seekbarChangeListener());

        tableLEDMode = (TableLayout)rootView.findViewById(R.id.tableLEDMode);

        layoutNotSupportLEDWizard = (LinearLayout)rootView.findViewById(R.id.layoutNotSupportLEDWizard);

        return rootView;
    }
    /**
     * Builds the set command from the current controls, sends it on a new thread, and asks the
     * receiver to show the sync dialog. Any exception, including a null server IP, ends up in the
     * outer catch, so nothing is sent and no dialog is shown.
     */
    private void writeLEDData(boolean modeOnly){
        bWriteDataSuccessed = false;


        try {

            //計算模式
            byte ledMode = MODE_NORMAL;
            // The checks are independent ifs, so a later match would override an earlier one; with
            // no mode checked, the mode stays MODE_NORMAL (0).
            if(rdoModeNormal.isChecked()){
                ledMode = MODE_NORMAL;
            }if(rdoModeBreathing.isChecked()){
                ledMode = MODE_BREATHING;
            }if(rdoModeRainbow.isChecked()){
                ledMode = MODE_RAINBOW;
            }if(rdoModeFlashing.isChecked()){
                ledMode = MODE_FLASHING;
            }if(rdoModeOff.isChecked()){
                ledMode = MODE_OFF;
            }

            //計算亮度
            byte brightness = 0;
            switch (thisActivity.tunerLEDTheme){
                case LED_THEME_NOT_SUPPORT:
                case LED_THEME_VERTEX:
                    if(seekbarBright.getMax() == 7){

                    }

                    // (byte) 255 is stored as -1 and goes on the wire as 0xFF, marking a mode-only
                    // change that carries no level.
                    if(modeOnly){
                        brightness = (byte) 255;
                    }
                    else {
                        // Vertex levels are sent one-based: progress 0..62 becomes 1..63, so
                        // progress 5 sends 6, and updateUIData subtracts the 1 again when reading.
                        brightness = (byte) (seekbarBright.getProgress() + 1);
                    }
                    break;
                case LED_THEME_LED_KEYBOARD:
                    if(modeOnly){
                        brightness = (byte) 255;
                    }
                    else {
                        // Keyboard levels are sent as the raw progress, 0..3.
                        brightness = (byte) seekbarBright.getProgress();
                    }
                    break;
            }


            //計算顏色
            byte color = 0;
            // getCheckedRadioButtonId() returns -1 when nothing is checked, so an empty group
            // sends COLOR_NONE, which goes out as 0xFF.
            if(colorGroup.getCheckedRadioButtonId() > 0){
                if(rdoColorRed.isChecked()){
                    color = (byte) COLOR_RED;
                }
                if(rdoColorPink.isChecked()){
                    color = (byte) COLOR_PINK;
                }
                if(rdoColorYellow.isChecked()){
                    color = (byte) COLOR_YELLOW;
                }
                if(rdoColorGreen.isChecked()){
                    color = (byte) COLOR_GREEN;
                }
                if(rdoColorWater.isChecked()){
                    color = (byte) COLOR_WATER;
                }
                if(rdoColorBlue.isChecked()){
                    color = (byte) COLOR_BLUE;
                }
            }
            else{
                color = (byte) COLOR_NONE;
            }

            //計算指令
            byte byteCommand[] = {Constants.CMD_GROUP_OPERATE_LED_DATA,Constants.CMD_CODE_LED_SET_SETTINGS_REQUEST,ledMode,brightness,color};

            // The loopback default also serves as the "no server" marker tested below.
            String sServerIP = "127.0.0.1";
            try {
                sServerIP = thisActivity.serverIP;
            } catch (Exception e) {

            }


            // A closed socket cannot be reconnected, so a new one replaces it before it is handed
            // to the sender.
            if(socket.isClosed()){
                socket = new Socket();
            }
            // The command goes out only for a non-loopback address, but the show-dialog broadcast
            // below is sent in both cases.
            if(!sServerIP.equals("127.0.0.1")){
                Thread fst = new Thread(new SendCommandToSocketServerFragment(sServerIP, this, byteCommand, socket));
                fst.start();
            }
            Intent intent1 = new Intent(Constants.BROADCAST_MESSAGE_FILTER);
            intent1.putExtra(Constants.BROADCAST_MESSAGE_SOURCE, Constants.MESSAGE_SOURCE_INTERNAL);
            intent1.putExtra(Constants.BROADCAST_MESSAGE_TODO, Constants.MSG_PROCESS_DIALOG_SHOW_LED);
            thisActivity.sendBroadcast(intent1);

            iUpdateTimes = 0;


        }
        catch (Exception e) {
            Log.d("tuner", "error");
        }
    }
    private void updateUIData(){
        final Activity thisActivity = getActivity();
        // Widgets may only be touched on the UI thread, so all decoding and updating is posted
        // there.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The controls only show what was read: their listeners, which write, rest
                    // until the end.
                    modeGroup.setOnCheckedChangeListener(null);
                    colorGroup.setOnCheckedChangeListener(null);

                    // The theme decides whether the mode table or the not-supported panel is
                    // visible, and which label each mode button carries.
                    switch (((MainActivity) thisActivity).tunerLEDTheme) {
                        case LED_THEME_NOT_SUPPORT:
                            tableLEDMode.setVisibility(View.INVISIBLE);
                            layoutNotSupportLEDWizard.setVisibility(View.VISIBLE);
                            break;
                        case LED_THEME_VERTEX:
                            tableLEDMode.setVisibility(View.VISIBLE);
                            layoutNotSupportLEDWizard.setVisibility(View.INVISIBLE);

                            rdoModeNormal.setText(R.string.mode_normal_vertex);
                            rdoModeBreathing.setText(R.string.mode_breathing_vertex);
                            rdoModeRainbow.setText(R.string.mode_rainbow_vertex);
                            rdoModeFlashing.setText(R.string.mode_flashing_vertex);
                            rdoModeOff.setText(R.string.mode_off_vertex);
                            break;
                        // Keyboard labels differ, but the buttons keep the same wire values 0..4,
                        // so a given mode byte stands for a different effect in this theme.
                        case LED_THEME_LED_KEYBOARD:
                            tableLEDMode.setVisibility(View.VISIBLE);
                            layoutNotSupportLEDWizard.setVisibility(View.INVISIBLE);

                            rdoModeNormal.setText(R.string.mode_normal_led_keyboard);
                            rdoModeBreathing.setText(R.string.mode_gaming_led_keyboard);
                            rdoModeRainbow.setText(R.string.mode_breathing_led_keyboard);
                            rdoModeFlashing.setText(R.string.mode_audio_led_keyboard);
                            rdoModeOff.setText(R.string.mode_wave_led_keyboard);
                            break;
                    }


                    // Masking turns the signed byte -1 into 255, so the value can match
                    // MODE_NOT_SUPPORT_LED_WIZARD.
                    int ledMode = byteSocketServerReceived[8] & 0xFF;
                    switch (ledMode) {
                        case MODE_NORMAL:
                            rdoModeNormal.setChecked(true);
                            break;
                        case MODE_BREATHING:
                            rdoModeBreathing.setChecked(true);
                            break;
                        case MODE_RAINBOW:
                            rdoModeRainbow.setChecked(true);
                            break;
                        case MODE_FLASHING:
                            rdoModeFlashing.setChecked(true);
                            break;
                        case MODE_OFF:
                            rdoModeOff.setChecked(true);
                            break;
                        // The early return still runs the finally block, which reattaches the
                        // listeners, but it skips the hide broadcast below, so the dialog then
                        // closes only through its 3-second timer.
                        case MODE_NOT_SUPPORT_LED_WIZARD:
                            tableLEDMode.setVisibility(View.INVISIBLE);
                            layoutNotSupportLEDWizard.setVisibility(View.VISIBLE);
                            return;
                    }




                    // Byte 10 picks the Vertex range and byte 9 holds the level. For example, byte
                    // 10 = 0 and byte 9 = 4 give max 7 and progress 3, while a nonzero byte 10
                    // gives max 62.
                    int brightnessLevel = byteSocketServerReceived[10];
                    int brightness = 0;
                    switch (((MainActivity) thisActivity).tunerLEDTheme) {
                        case LED_THEME_VERTEX:
                            if (brightnessLevel == 0) {
                                seekbarBright.setMax(7);
                            } else {
                                seekbarBright.setMax(62);

                            }
                            brightness = byteSocketServerReceived[9] - 1;
                            break;
                        case LED_THEME_LED_KEYBOARD:
                            // The keyboard range is fixed at 0..3, matching the raw level that
                            // writeLEDData sends.
                            seekbarBright.setMax(3);
                            brightness = byteSocketServerReceived[9];
                            break;
                    }


                    // In LED_THEME_NOT_SUPPORT neither case above runs, so progress is set to 0.
                    seekbarBright.setProgress(brightness);


                    // Vertex Off disables both color and brightness, Vertex Rainbow disables only
                    // color, and the keyboard enables everything; other themes leave the enabled
                    // states unchanged.
                    switch (((MainActivity) thisActivity).tunerLEDTheme){
                        case LED_THEME_VERTEX:
                            if(rdoModeOff.isChecked() || rdoModeRainbow.isChecked()){
                                colorGroup.setEnabled(false);

                                if(rdoModeOff.isChecked()){
                                    seekbarBright.setEnabled(false);
                                }
                                else{
                                    seekbarBright.setEnabled(true);
                                }
                            }
                            else{
                                colorGroup.setEnabled(true);
                                seekbarBright.setEnabled(true);
                            }

                            // The individual buttons are toggled too, because setEnabled on a
                            // RadioGroup does not pass down to its child views.
                            if(colorGroup.isEnabled()) {
                                rdoColorRed.setEnabled(true);
                                rdoColorPink.setEnabled(true);
                                rdoColorYellow.setEnabled(true);
                                rdoColorGreen.setEnabled(true);
                                rdoColorWater.setEnabled(true);
                                rdoColorBlue.setEnabled(true);
                            }
                            else {
                                rdoColorRed.setEnabled(false);
                                rdoColorPink.setEnabled(false);
                                rdoColorYellow.setEnabled(false);
                                rdoColorGreen.setEnabled(false);
                                rdoColorWater.setEnabled(false);
                                rdoColorBlue.setEnabled(false);
                            }
                            break;
                        case LED_THEME_LED_KEYBOARD:
                            colorGroup.setEnabled(true);
                            seekbarBright.setEnabled(true);

                            rdoColorRed.setEnabled(true);
                            rdoColorPink.setEnabled(true);
                            rdoColorYellow.setEnabled(true);
                            rdoColorGreen.setEnabled(true);
                            rdoColorWater.setEnabled(true);
                            rdoColorBlue.setEnabled(true);

                            break;
                    }


                    // Masking keeps 128..255 positive, so the no-color value 255 clears the buttons.
                    // Values 0..5 check the matching button.
                    int color = byteSocketServerReceived[11] & 0xFF;
                    if(color < 6) {
                        switch (color) {
                            case COLOR_RED:
                                rdoColorRed.setChecked(true);
                                break;
                            case COLOR_PINK:
                                rdoColorPink.setChecked(true);
                                break;
                            case COLOR_YELLOW:
                                rdoColorYellow.setChecked(true);
                                break;
                            case COLOR_GREEN:
                                rdoColorGreen.setChecked(true);
                                break;
                            case COLOR_WATER:
                                rdoColorWater.setChecked(true);
                                break;
                            case COLOR_BLUE:
                                rdoColorBlue.setChecked(true);
                                break;
                        }
                    }
                    else{
                        // Values 6 and above leave every color button unchecked, and the group with
                        // no checked button, so that a later write sends COLOR_NONE.
                        colorGroup.clearCheck();
                    }

                    iUpdateTimes++;
                } catch (Exception e) {
                    Log.d("updateUIData", e.toString());
                } finally {
                    // The writing listeners are restored on every exit path, including exceptions
                    // and the early return for an unsupported mode.
                    modeGroup.setOnCheckedChangeListener(onCheckedChangeListener);
                    colorGroup.setOnCheckedChangeListener(onColorCheckedChangeListener);
                }
                // Reached after normal completion or a caught exception; it closes the dialog that
                // the write or the fetch opened.
                Intent intent1 = new Intent(Constants.BROADCAST_MESSAGE_FILTER);
                intent1.putExtra(Constants.BROADCAST_MESSAGE_SOURCE, Constants.MESSAGE_SOURCE_INTERNAL);
                intent1.putExtra(Constants.BROADCAST_MESSAGE_TODO, Constants.MSG_PROCESS_DIALOG_HIDE_LED);
                thisActivity.sendBroadcast(intent1);
            }
        });
    }

    /**
     * Reverses what onResume set up: it stops the receiving thread, drops the receiver and cancels
     * any pending fetch.
     */
    public void onPause(){
        super.onPause();
        Log.i("system tuner", "onPause()............");
        if (threadReceiveSocketServerData != null) {


            if(!threadReceiveSocketServerData.isInterrupted()) {
                // The thread is only asked to stop and is not joined; the reference is then
                // dropped so onResume can start a new one.
                threadReceiveSocketServerData.interrupt();
            }
            threadReceiveSocketServerData = null;
        }

        // Unregistering needs the receiver registered by the preceding onResume, on the same
        // application context.
        getActivity().getApplicationContext().unregisterReceiver(receiver);
        handler.removeCallbacks(updateTimer);

    }
    public void onResume(){
        super.onResume();
        IntentFilter intentFilter = new IntentFilter(Constants.BROADCAST_MESSAGE_FILTER);
        receiver = new MyReceiver();
        getActivity().getApplicationContext().registerReceiver(receiver, intentFilter);

        // The receiving thread gets the LED fragment held by the activity's carousel adapter, the
        // activity and the FRAGMENT_LED tag, together with this fragment's socket.
        threadReceiveSocketServerData = new Thread(new ReceiveSocketServerData(socket, ((MainActivity)thisActivity).carouselFragment.adapter.ledFragment, thisActivity, Constants.FRAGMENT_LED));
        threadReceiveSocketServerData.start();


        // Removing before posting leaves at most one pending fetch, which runs 100 ms later.
        handler.removeCallbacks(updateTimer);
        handler.postDelayed(updateTimer, 100);

    }



    /**
     * Sends the two-byte get-settings request on a new thread. Unlike writeLEDData, it does not
     * skip the loopback address, and it passes on whatever serverIP holds.
     */
    private void getLEDData(){
        try {
            byte byteCommand[] = {Constants.CMD_GROUP_OPERATE_LED_DATA,Constants.CMD_CODE_LED_GET_SETTINGS_REQUEST};

            String sServerIP = "127.0.0.1";

            try {
                sServerIP = thisActivity.serverIP;
            } catch (Exception e) {

            }

            Thread fst = new Thread(new SendCommandToSocketServerFragment(sServerIP, this, byteCommand, socket));
            fst.start();
        }
        catch (Exception e) {
            Log.d("performance", "error");
        }
    }

    /**
     * A write is sent once, when the user releases the thumb, rather than on every progress step.
     */
    class seekbarChangeListener implements SeekBar.OnSeekBarChangeListener {
        private int progressValue = 0;
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            progressValue = progress;
        }
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {}

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            writeLEDData(false);
            Log.d("writeLEDData", "onStopTrackingTouch");
        }
    }
    /**
     * Runs a single fetch per posting and does not repost itself; further fetches come from
     * onResume and from the receiver's messages.
     */
    private Runnable updateTimer = new Runnable() {
        public void run() {
            getLEDData();
        }
    };

    public class MyReceiver extends BroadcastReceiver {
        public MyReceiver() {
            Log.d("MyReceiver", "MyReceiver");
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            try{
            Bundle bundle = intent.getExtras();
            int iMessageSource = bundle.getInt(Constants.BROADCAST_MESSAGE_SOURCE);


            Log.d("BroadcastSource", String.valueOf(iMessageSource));
            int iMessageToDo = bundle.getInt(Constants.BROADCAST_MESSAGE_TODO);
                // Internal messages control fetch scheduling and the sync dialog. Messages from
                // any other source either refresh the controls from the received data or request
                // the settings again.
                if(iMessageSource == Constants.MESSAGE_SOURCE_INTERNAL) {
                    switch (iMessageToDo) {
                        // Becoming the visible fragment schedules a fetch in 100 ms; leaving
                        // cancels any fetch still pending.
                        case Constants.MSG_LED_BE_THE_CURRENT_FRAGMENT:
                            handler.removeCallbacks(updateTimer);
                            handler.postDelayed(updateTimer, 100);
                            break;
                        case Constants.MSG_LED_NOT_THE_CURRENT_FRAGMENT:
                            handler.removeCallbacks(updateTimer);
                            break;


                        case Constants.MSG_PROCESS_DIALOG_SHOW_LED:
                            if(processDialog != null) {
                                processDialog.dismiss();
                            }
                            // The dialog text is the synced string, the server name and the
                            // synced2 string.
                            processDialog = ProgressDialog.show(thisActivity, "",getResources().getString(R.string.synced) + " " + ((MainActivity) thisActivity).serverName + getResources().getString(R.string.synced2), true);

                            // This timer dismisses the dialog after 3 seconds in case no hide
                            // message arrives.
                            new android.os.Handler().postDelayed(
                                    new Runnable() {
                                        public void run() {
                                            if(processDialog != null) {
                                                processDialog.dismiss();
                                            }
                                        }
                                    },
                            3000);


                            break;
                        case Constants.MSG_PROCESS_DIALOG_HIDE_LED:
                            if(processDialog != null) {
                                processDialog.dismiss();
                            }

                            break;
                    }

                }
                else {
                    if (iMessageToDo == Constants.MSG_UPDATEUI_LED) {
                        updateUIData();
                    }
                    if (iMessageToDo == Constants.MSG_REGETDATA_LED) {
                        getLEDData();
                    }
                }
            }catch (Exception e){
                Log.d("MR_LED:",e.toString());
            }
        }
    }
    /**
     * Closes the fragment's socket unless it is already closed, and logs any error from close.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(socket != null) {
            try {
                if(!socket.isClosed()) {
                    socket.close();
                }
            }catch (Exception e){
                Log.d("onDestroy",e.toString());
            }
        }
    }
}

/*
 * Shows a server's tuner settings (color theme, LED scenario, shift mode, fan speed, volume) and
 * its profiles in two expandable lists, and sends the user's choices back over a socket. onResume
 * registers a broadcast receiver and starts a receive thread, then a delayed runnable sends a get
 * request. When the receiver is told a reply arrived, updateUIData turns the inherited received
 * arrays into the GroupChild and ProfileShortcut lists and rebuilds both adapters. A tap on a
 * child marks an entry in those lists, and writeSystemTunerData encodes the marked positions into
 * a set command sent on a new thread while a sync dialog is up. Which panel is visible, and the
 * dialog itself, are switched by internal broadcasts handled in MyReceiver.
 */
package com.telvevel.msigdragondashboard;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * byteSocketServerReceived, intSocketServerReceived and bWriteDataSuccessed are not declared in
 * this class, so they are inherited through RootFragment; every parse in updateUIData and
 * fillTunerList reads the reply from those two arrays by slot number.
 */
public class TunerFragment extends RootFragment {

    /**
     * Shift-mode kinds as they appear in slot 13 of the received data. The kind picks the label
     * set (three old modes for 1, five new modes otherwise) and, in
     * ExpandableAdapter.getChildView, which of the five new rows are hidden. Any other kind leaves
     * shiftList empty after updateUIData.
     */
    public static final int shiftModeOldThree = 1;
    public static final int shiftModeDC = 2;
    public static final int shiftModeNotOC = 4;
    public static final int shiftModeOC = 5;

    /**
     * Color-theme kinds from slot 9 of the received data: 1 lists six true-color themes whose
     * device numbering differs from list order, 2 lists six RGB themes in device order, and 0
     * hides the color group.
     */
    public static final int colorThemeTrueColor = 1;
    public static final int colorThemeRGB = 2;
    /**
     * Group positions when all five groups are shown; among these, the adapter compares only
     * against positionVolume.
     */
    public static final int positionShift = 0;
    public static final int positionFanSpeed = 1;
    public static final int positionColorTheme = 2;
    public static final int positionLEDTheme = 3;
    public static final int positionVolume = 4;
    private FrameLayout layoutTunerFragment;

    /**
     * Posts updateTimer with a 100 ms delay, from onResume and from the receiver when the tuner
     * page becomes current.
     */
    private Handler handler = new Handler();
    private int iUpdateTimes = 0;
    public RelativeLayout layoutExpandableList;
    public RelativeLayout layoutProfile;

    /**
     * showColorTheme, showLEDTheme and showShiftMode stay null until the first updateUIData sets
     * them, so writeSystemTunerData and ChangeTextSize, which unbox them, need a parsed reply
     * first. showFanSpeed starts true and is set true on every reply.
     */
    Boolean showColorTheme;
    Boolean showLEDTheme;
    Boolean showShiftMode;
    Boolean showFanSpeed = true;
    /**
     * Copies of slots 13 and 9 of the received data, kept so the adapter, ChangeTextSize and
     * writeSystemTunerData can choose labels and encodings without reading the arrays again.
     */
    int shiftModeIndex = 0;
    int colorThemeIndex = 0;

    private Button btnDiscard;
    private Button btnTuner;
    private Button btnLeave;
    private TextView tvShortcut;
    private TextView tvPopupMessage;
    private PopupWindow mPopupWindow;

    /**
     * One Socket object shared by the receive thread started in onResume and by each send thread;
     * getSystemTunerData replaces it once it is closed, and onDestroy closes it.
     */
    private Socket socket;

    private SeekBar seekbarVolume;
    private ImageView imageVolume;
    private MainActivity thisActivity;
    ExpandableListView lstTuner;
    ExpandableListView lstProfile;
    Thread threadReceiveSocketServerData;
    private MyReceiver receiver;
    /**
     * Position of the last profile tapped, -1 before any tap; the receiver reads it when showing
     * the applied toast after a profile switch.
     */
    int childPositionForUpdateConfirm = -1;
    /**
     * Volume as last received: the low seven bits are the level and bit 7 (128) is the mute flag.
     */
    private byte serverVolume = 0;
    /**
     * Set after a profile tap so the next profile-visible broadcast shows one toast, then cleared
     * there.
     */
    private boolean profileChildClick = false;
    private ArrayList<ProfileShortcut> profileShortcuts = new ArrayList<>();
    ProgressDialog processDialog = null;
    DisplayMetrics metrics;
    /**
     * Pixel text size shared by every tuner group header and child row; 0 means not yet measured,
     * so the first row drawn calls ChangeTextSize and fixes it for all later rows.
     */
    private int maxTunerGroupTextSize = 0;

    /**
     * Selection state behind each tuner group. Each list must hold its entries in the same order
     * as the child labels built in fillTunerList, because click handling and getChildView index
     * both by child position.
     */
    private ArrayList<GroupChild> colorThemeList = new ArrayList<>();
    private ArrayList<GroupChild> ledEditorList = new ArrayList<>();
    private ArrayList<GroupChild> shiftList = new ArrayList<>();
    private ArrayList<GroupChild> fanSpeedList = new ArrayList<>();

    /**
     * The tuner and leave buttons are looked up in the activity's toolbar, not in this fragment's
     * view, so this fragment drives toolbar buttons shared with other pages. The profile panel
     * starts visible and the tuner list hidden until a reply decides which one to show.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_tuner, container, false);
        thisActivity = (MainActivity) getActivity();
        // A fresh, unconnected Socket; the receive thread and every send thread are handed this
        // object.
        socket = new Socket();

        //toolbar 設定
        btnTuner = (Button) thisActivity.toolbar.findViewById(R.id.btnTuner);
        btnTuner.setOnClickListener(btnTunerClick);
        btnLeave = (Button) thisActivity.toolbar.findViewById(R.id.btnLeave);
        btnLeave.setOnClickListener(btnLeaveClick);
        tvShortcut = (TextView) rootView.findViewById(R.id.tvShortcut);
        metrics = new DisplayMetrics();
        thisActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        lstTuner = (ExpandableListView) rootView.findViewById(R.id.lstTuner);
        lstTuner.setOnChildClickListener(onChildClickListener);
        lstProfile = (ExpandableListView) rootView.findViewById(R.id.lstProfile);
        lstProfile.setOnChildClickListener(onProfileChildClickListener);
        btnDiscard = (Button) rootView.findViewById(R.id.btnDiscard);
        btnDiscard.setOnClickListener(btnDiscardClick);

        layoutExpandableList = (RelativeLayout) rootView.findViewById(R.id.layoutExpandableList);
        layoutProfile = (RelativeLayout) rootView.findViewById(R.id.layoutProfile);
        layoutExpandableList.setVisibility(View.INVISIBLE);
        layoutProfile.setVisibility(View.VISIBLE);
        layoutTunerFragment = (FrameLayout) rootView.findViewById(R.id.layoutTunerFragment);


        return rootView;
    }

    /**
     * Builds a one-group adapter for the profile list: the group entry names the marked profile,
     * and the children are every profile name in profileShortcuts order, so child n is
     * profileShortcuts.get(n) in ExpandableProfileAdapter.getChildView. Any exception is swallowed
     * and the previous adapter stays in place.
     */
    private void fillProfileList() {
        try {
            if (profileShortcuts != null) {
                List<Map<String, String>> groups = new ArrayList<Map<String, String>>();

                Map<String, String> group0 = new HashMap<String, String>();
                int i;
                //只顯示被選取到的Profile Name
                for (i = 0; i < profileShortcuts.size(); i++) {
                    if (profileShortcuts.get(i).Selected) {
                        group0.put("group", profileShortcuts.get(i).ProfileName);
                        groups.add(group0);
                    }
                }
                // With no profile marked an empty-named group is still added, so the list keeps
                // one header to expand; ExpandableProfileAdapter shows its own placeholder text in
                // that case.
                if (groups.size() <= 0) {
                    group0.put("group", "");
                    groups.add(group0);
                }

                List<Map<String, String>> child0 = new ArrayList<Map<String, String>>();
                for (i = 0; i < profileShortcuts.size(); i++) {
                    Map<String, String> data = new HashMap<>();
                    data.put("child", profileShortcuts.get(i).ProfileName);
                    child0.add(data);
                }

                List<List<Map<String, String>>> childs = new ArrayList<List<Map<String, String>>>();
                childs.add(child0);


                ExpandableProfileAdapter viewAdapter = new ExpandableProfileAdapter(getActivity(), groups, childs);

                lstProfile.setAdapter(viewAdapter);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Groups and child lists are appended in the same order (shift, fan, color, LED), so position
     * n refers to the same group in both. Volume is always added last and has no child list, so
     * ExpandableAdapter finds it at the position after the last child list.
     */
    private void fillTunerList(Boolean showColorTheme, Boolean showLEDTheme, Boolean showShiftMode, Boolean showFanSpeed) {
        //填滿ExpandableListView
        try {
            // Each group is a one-key map under "group", and its text doubles as the group's
            // identity: onChildClickListener and the adapter compare it with resource strings to
            // find the matching selection list, because positions shift when groups are hidden.
            List<Map<String, String>> groups = new ArrayList<Map<String, String>>();
            Map<String, String> groupColorTheme = new HashMap<String, String>();
            // colorThemeIndex here already holds what updateUIData copied from slot 9 just before
            // the call, so the title agrees with the child list chosen below. Kinds 0 and 1 give
            // the true-color title, anything else the RGB title.
            groupColorTheme.put("group", getResources().getString(colorThemeIndex <= 1 ? R.string.color_theme_true_color : R.string.color_theme_rgb));
            Map<String, String> groupLEDTheme = new HashMap<String, String>();
            groupLEDTheme.put("group", getResources().getString(R.string.led_editor));
            Map<String, String> groupShift = new HashMap<String, String>();
            groupShift.put("group", getResources().getString(R.string.shift));
            Map<String, String> groupFanSpeed = new HashMap<String, String>();
            groupFanSpeed.put("group", getResources().getString(R.string.fan_speed_tuner));
            Map<String, String> groupVolume = new HashMap<String, String>();
            groupVolume.put("group", getResources().getString(R.string.volume));

            if (showShiftMode)
                groups.add(groupShift);
            if (showFanSpeed)
                groups.add(groupFanSpeed);
            if (showColorTheme)
                groups.add(groupColorTheme);
            if (showLEDTheme)
                groups.add(groupLEDTheme);
            groups.add(groupVolume);
            colorThemeIndex = intSocketServerReceived[9];

            List<Map<String, String>> child0 = new ArrayList<Map<String, String>>();
            // Same six true-color labels, in the same order, as colorThemeList; for example child
            // 2 is sRGB, which writeSystemTunerData sends as device value 0.
            if (colorThemeIndex <= 1) {//真彩
                Map<String, String> child0_0 = new HashMap<String, String>();
                child0_0.put("child", getResources().getString(R.string.color_theme_gamer));
                Map<String, String> child0_1 = new HashMap<String, String>();
                child0_1.put("child", getResources().getString(R.string.color_theme_antiblue));
                Map<String, String> child0_2 = new HashMap<String, String>();
                child0_2.put("child", getResources().getString(R.string.color_theme_srgb));
                Map<String, String> child0_3 = new HashMap<String, String>();
                child0_3.put("child", getResources().getString(R.string.color_theme_designer));
                Map<String, String> child0_4 = new HashMap<String, String>();
                child0_4.put("child", getResources().getString(R.string.color_theme_office));
                Map<String, String> child0_5 = new HashMap<String, String>();
                child0_5.put("child", getResources().getString(R.string.color_theme_movie));

                child0.add(child0_0);
                child0.add(child0_1);
                child0.add(child0_2);
                child0.add(child0_3);
                child0.add(child0_4);
                child0.add(child0_5);
            } else {//RGB
                Map<String, String> child0_0 = new HashMap<String, String>();
                child0_0.put("child", getResources().getString(R.string.color_theme_new_standard));
                Map<String, String> child0_1 = new HashMap<String, String>();
                child0_1.put("child", getResources().getString(R.string.color_theme_new_gaming));
                Map<String, String> child0_2 = new HashMap<String, String>();
                child0_2.put("child", getResources().getString(R.string.color_theme_new_antiblue));
                Map<String, String> child0_3 = new HashMap<String, String>();
                child0_3.put("child", getResources().getString(R.string.color_theme_new_movie));
                Map<String, String> child0_4 = new HashMap<String, String>();
                child0_4.put("child", getResources().getString(R.string.color_theme_new_office));
                Map<String, String> child0_5 = new HashMap<String, String>();
                child0_5.put("child", getResources().getString(R.string.color_theme_new_light));

                child0.add(child0_0);
                child0.add(child0_1);
                child0.add(child0_2);
                child0.add(child0_3);
                child0.add(child0_4);
                child0.add(child0_5);
            }

            // LED scenarios 1 to 5, matching ledEditorList one for one; child n is sent as value
            // n.
            List<Map<String, String>> child1 = new ArrayList<Map<String, String>>();
            Map<String, String> child1_0 = new HashMap<String, String>();
            child1_0.put("child", getResources().getString(R.string.scenario) + " 1");
            Map<String, String> child1_1 = new HashMap<String, String>();
            child1_1.put("child", getResources().getString(R.string.scenario) + " 2");
            Map<String, String> child1_2 = new HashMap<String, String>();
            child1_2.put("child", getResources().getString(R.string.scenario) + " 3");
            Map<String, String> child1_3 = new HashMap<String, String>();
            child1_3.put("child", getResources().getString(R.string.scenario) + " 4");
            Map<String, String> child1_4 = new HashMap<String, String>();
            child1_4.put("child", getResources().getString(R.string.scenario) + " 5");

            child1.add(child1_0);
            child1.add(child1_1);
            child1.add(child1_2);
            child1.add(child1_3);
            child1.add(child1_4);

            List<Map<String, String>> child2 = new ArrayList<Map<String, String>>();
            shiftModeIndex = intSocketServerReceived[13];
            // Kind 1 lists the three old modes; every other kind, including 0, lists the five new
            // modes, matching the five-entry lists updateUIData builds for kinds 2, 4 and 5.
            // getChildView later hides some of the five per kind.
            if (shiftModeIndex == shiftModeOldThree) {//三種Shift Mode
                Map<String, String> child2_0 = new HashMap<String, String>();
                child2_0.put("child", getResources().getString(R.string.shift_mode_sport));
                child2.add(child2_0);
                Map<String, String> child2_1 = new HashMap<String, String>();
                child2_1.put("child", getResources().getString(R.string.shift_mode_comfort));
                child2.add(child2_1);
                Map<String, String> child2_2 = new HashMap<String, String>();
                child2_2.put("child", getResources().getString(R.string.shift_mode_green));
                child2.add(child2_2);
            } else {//五種Shift Mode
                Map<String, String> child2_0 = new HashMap<String, String>();
                child2_0.put("child", getResources().getString(R.string.shift_mode_new_turbo));
                child2.add(child2_0);
                Map<String, String> child2_1 = new HashMap<String, String>();
                child2_1.put("child", getResources().getString(R.string.shift_mode_new_sport));
                child2.add(child2_1);
                Map<String, String> child2_2 = new HashMap<String, String>();
                child2_2.put("child", getResources().getString(R.string.shift_mode_new_comfort));
                child2.add(child2_2);
                Map<String, String> child2_3 = new HashMap<String, String>();
                child2_3.put("child", getResources().getString(R.string.shift_mode_new_eco));
                child2.add(child2_3);
                Map<String, String> child2_4 = new HashMap<String, String>();
                child2_4.put("child", getResources().getString(R.string.shift_mode_new_user));
                child2.add(child2_4);
            }

            // Fan labels in list order auto, basic, colorboost, advanced, the same as
            // fanSpeedList; the device numbers the last two the other way round, and both
            // updateUIData and writeSystemTunerData convert between the two.
            List<Map<String, String>> child3 = new ArrayList<Map<String, String>>();
            Map<String, String> child3_0 = new HashMap<String, String>();
            child3_0.put("child", getResources().getString(R.string.fan_speed_mode_auto));
            child3.add(child3_0);
            Map<String, String> child3_1 = new HashMap<String, String>();
            child3_1.put("child", getResources().getString(R.string.fan_speed_mode_basic));
            child3.add(child3_1);
            Map<String, String> child3_3 = new HashMap<String, String>();
            child3_3.put("child", getResources().getString(R.string.fan_speed_mode_colorboost));
            child3.add(child3_3);
            Map<String, String> child3_2 = new HashMap<String, String>();
            child3_2.put("child", getResources().getString(R.string.fan_speed_mode_advanced));
            child3.add(child3_2);


            List<List<Map<String, String>>> childs = new ArrayList<List<Map<String, String>>>();
            //顯示選項開合順序
            if (showShiftMode)
                childs.add(child2);
            if (showFanSpeed)
                childs.add(child3);
            if (showColorTheme)
                childs.add(child0);
            if (showLEDTheme)
                childs.add(child1);

            // The tuner list gets a brand-new adapter on every reply; the adapter keeps references
            // to these lists rather than copying them.
            ExpandableAdapter viewAdapter = new ExpandableAdapter(getActivity(), groups, childs);

            lstTuner.setAdapter(viewAdapter);
        } catch (Exception e) {
        }
    }

    /**
     * Turns the received arrays into list state on the UI thread after the receiver hears a reply
     * arrived. Slots read: 8 marked profile, 9 color kind, 10 color choice, 11 LED shown, 12 LED
     * choice, 13 shift kind, 14 shift choice, 15 fan choice, 16 volume, and from 17 to the end the
     * profile text. It finishes by rebuilding both lists, choosing the visible panel and hiding
     * the sync dialog.
     */
    private void updateUIData() {
        getActivity().runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            //取得ColorTheme LEDTheme Shift資訊
                            initializeAllLists();
                            if (profileShortcuts != null)
                                profileShortcuts.clear();
                            String profileShortcut = null;
                            try {
                                // Bytes from slot 17 to the end become the profile text in the
                                // platform default charset. If the array is shorter than 17 bytes
                                // the constructor throws and the return leaves run before the hide
                                // broadcast at the end, so only the dialog's 3-second timer closes
                                // it.
                                profileShortcut = new String(byteSocketServerReceived, 17, byteSocketServerReceived.length - 17);
                            } catch (Exception e) {
                                return;
                            }
                            try {
                                // Names and shortcuts are separated by ";" with ";;" between the
                                // two parts. Example: "Game;Work;;F1;F2" gives names Game and Work
                                // with shortcuts F1 and F2, and with slot 8 equal to 1 Work is
                                // marked. A missing shortcut part, or fewer shortcuts than names,
                                // throws; that is logged and the profiles added so far are kept.
                                String[] tempDataArray = profileShortcut.split(";;");
                                String[] profileDataArray = tempDataArray[0].split(";");
                                String[] shortcutDataArray = tempDataArray[1].split(";");
                                for (int i = 0; i < profileDataArray.length; i++) {
                                    if (intSocketServerReceived[8] == i) {
                                        profileShortcuts.add(new ProfileShortcut(profileDataArray[i], shortcutDataArray[i], true));
                                    } else {
                                        profileShortcuts.add(new ProfileShortcut(profileDataArray[i], shortcutDataArray[i], false));
                                    }
                                }
                            } catch (Exception e) {
                                Log.d("profileShortcut string", profileShortcut);
                            }
                            // Runs even after a parse failure, so the list shows whatever profiles
                            // were added.
                            fillProfileList();

                            colorThemeIndex = byteSocketServerReceived[9];
                            if (colorThemeList.size() > 0) {
                                colorThemeList.clear();
                            }
                            // A kind other than 1 or 2 leaves colorThemeList empty, so the color
                            // header then shows no selected name and no color value can be
                            // encoded.
                            switch (colorThemeIndex) {
                                case colorThemeTrueColor:
                                    colorThemeList.add(new GroupChild(getResources().getString(R.string.color_theme_gamer), true));
                                    colorThemeList.add(new GroupChild(getResources().getString(R.string.color_theme_antiblue), false));
                                    colorThemeList.add(new GroupChild(getResources().getString(R.string.color_theme_srgb), false));
                                    colorThemeList.add(new GroupChild(getResources().getString(R.string.color_theme_designer), false));
                                    colorThemeList.add(new GroupChild(getResources().getString(R.string.color_theme_office), false));
                                    colorThemeList.add(new GroupChild(getResources().getString(R.string.color_theme_movie), false));
                                    break;
                                case colorThemeRGB:
                                    colorThemeList.add(new GroupChild(getResources().getString(R.string.color_theme_new_standard), true));
                                    colorThemeList.add(new GroupChild(getResources().getString(R.string.color_theme_new_gaming), false));
                                    colorThemeList.add(new GroupChild(getResources().getString(R.string.color_theme_new_antiblue), false));
                                    colorThemeList.add(new GroupChild(getResources().getString(R.string.color_theme_new_movie), false));
                                    colorThemeList.add(new GroupChild(getResources().getString(R.string.color_theme_new_office), false));
                                    colorThemeList.add(new GroupChild(getResources().getString(R.string.color_theme_new_light), false));
                                    break;
                            }
                            // True-color device indexes map to list positions as 0 to sRGB (2), 1
                            // to designer (3), 2 to gamer (0), 3 to movie (5), 4 to antiblue (1),
                            // 5 to office (4). writeSystemTunerData applies the inverse, so a
                            // choice round-trips. An index outside 0 to 5 matches no case and
                            // leaves gamer, the default mark, selected.
                            int index = byteSocketServerReceived[10];
                            switch (colorThemeIndex) {
                                case colorThemeTrueColor://true color版本index需要排序
                                    for (int i = 0; i < colorThemeList.size(); i++) {
                                        GroupChild obj = colorThemeList.get(i);
                                        switch (index) {
                                            case 0:
                                                if (i == 2)
                                                    obj.Selected = true;
                                                else
                                                    obj.Selected = false;
                                                break;
                                            case 1:
                                                if (i == 3)
                                                    obj.Selected = true;
                                                else
                                                    obj.Selected = false;
                                                break;
                                            case 2:
                                                if (i == 0)
                                                    obj.Selected = true;
                                                else
                                                    obj.Selected = false;
                                                break;
                                            case 3:
                                                if (i == 5)
                                                    obj.Selected = true;
                                                else
                                                    obj.Selected = false;
                                                break;
                                            case 4:
                                                if (i == 1)
                                                    obj.Selected = true;
                                                else
                                                    obj.Selected = false;
                                                break;
                                            case 5:
                                                if (i == 4)
                                                    obj.Selected = true;
                                                else
                                                    obj.Selected = false;
                                                break;
                                        }
                                        colorThemeList.set(i, obj);
                                    }
                                    break;
                                // RGB needs no translation: device index n marks child n, and an
                                // index outside 0 to 5 leaves no entry marked.
                                case colorThemeRGB://RGB版本index不需要排序
                                    for (int i = 0; i < colorThemeList.size(); i++) {
                                        GroupChild obj = colorThemeList.get(i);
                                        if (i == index)
                                            obj.Selected = true;
                                        else
                                            obj.Selected = false;
                                        colorThemeList.set(i, obj);
                                    }
                                    break;
                            }

                            // LED value n marks scenario n + 1; a value outside 0 to 4 leaves none
                            // marked, which writeSystemTunerData then sends as 255.
                            index = byteSocketServerReceived[12];
                            for (int i = 0; i < ledEditorList.size(); i++) {
                                GroupChild obj = ledEditorList.get(i);
                                if (i == index)
                                    obj.Selected = true;
                                else
                                    obj.Selected = false;
                                ledEditorList.set(i, obj);
                            }

                            // Each kind's case marks a default, but the slot-14 loop below
                            // rewrites every entry, so here the kind only decides which label set
                            // is built.
                            int mode = byteSocketServerReceived[13];
                            if (shiftList.size() > 0) {
                                shiftList.clear();
                            }
                            switch (mode) {
                                case shiftModeOldThree:
                                    shiftList.add(new GroupChild(getResources().getString(R.string.shift_mode_sport), true));
                                    shiftList.add(new GroupChild(getResources().getString(R.string.shift_mode_comfort), false));
                                    shiftList.add(new GroupChild(getResources().getString(R.string.shift_mode_green), false));
                                    break;
                                case shiftModeDC:
                                    shiftList.add(new GroupChild(getResources().getString(R.string.shift_mode_new_turbo), false));
                                    shiftList.add(new GroupChild(getResources().getString(R.string.shift_mode_new_sport), false));
                                    shiftList.add(new GroupChild(getResources().getString(R.string.shift_mode_new_comfort), false));
                                    shiftList.add(new GroupChild(getResources().getString(R.string.shift_mode_new_eco), true));
                                    shiftList.add(new GroupChild(getResources().getString(R.string.shift_mode_new_user), false));
                                    break;
                                case shiftModeNotOC:
                                    shiftList.add(new GroupChild(getResources().getString(R.string.shift_mode_new_turbo), false));
                                    shiftList.add(new GroupChild(getResources().getString(R.string.shift_mode_new_sport), true));
                                    shiftList.add(new GroupChild(getResources().getString(R.string.shift_mode_new_comfort), false));
                                    shiftList.add(new GroupChild(getResources().getString(R.string.shift_mode_new_eco), false));
                                    shiftList.add(new GroupChild(getResources().getString(R.string.shift_mode_new_user), false));
                                    break;
                                case shiftModeOC:
                                    shiftList.add(new GroupChild(getResources().getString(R.string.shift_mode_new_turbo), true));
                                    shiftList.add(new GroupChild(getResources().getString(R.string.shift_mode_new_sport), false));
                                    shiftList.add(new GroupChild(getResources().getString(R.string.shift_mode_new_comfort), false));
                                    shiftList.add(new GroupChild(getResources().getString(R.string.shift_mode_new_eco), false));
                                    shiftList.add(new GroupChild(getResources().getString(R.string.shift_mode_new_user), false));
                                    break;
                            }

                            // Example: kind 4 with slot 14 equal to 2 marks the new-comfort entry;
                            // a value past the last entry marks none.
                            index = byteSocketServerReceived[14];
                            for (int i = 0; i < shiftList.size(); i++) {
                                GroupChild obj = shiftList.get(i);
                                if (i == index)
                                    obj.Selected = true;
                                else
                                    obj.Selected = false;
                                shiftList.set(i, obj);
                            }

                            // Device fan values 0 and 1 map straight to list positions; 2 marks
                            // list position 3 (advanced) and 3 marks position 2 (colorboost). Any
                            // other value matches no branch, so the basic entry marked by
                            // initializeAllLists stays selected.
                            index = byteSocketServerReceived[15];
                            for (int i = 0; i < fanSpeedList.size(); i++) {
                                GroupChild obj = fanSpeedList.get(i);
                                if (index == 0 || index == 1) {
                                    if (i == index)
                                        obj.Selected = true;
                                    else
                                        obj.Selected = false;
                                } else if (index == 2) {
                                    if (i == 3)
                                        obj.Selected = true;
                                    else
                                        obj.Selected = false;
                                } else if (index == 3) {
                                    if (i == 2)
                                        obj.Selected = true;
                                    else
                                        obj.Selected = false;
                                }
                                fanSpeedList.set(i, obj);
                            }

                            // Visibility comes from the int array: color kind 0 hides the color
                            // group, a 0 in slot 11 hides the LED group, and shift kind 0 hides
                            // the shift group. Fan speed is shown on every reply.
                            colorThemeIndex = intSocketServerReceived[9];
                            showColorTheme = colorThemeIndex != 0;
                            showLEDTheme = intSocketServerReceived[11] != 0;
                            shiftModeIndex = intSocketServerReceived[13];
                            showShiftMode = shiftModeIndex != 0;
                            showFanSpeed = true;
                            fillTunerList(showColorTheme, showLEDTheme, showShiftMode, showFanSpeed);

                            // Kept for the volume row, which reads it whenever ExpandableAdapter
                            // draws that group header.
                            serverVolume = byteSocketServerReceived[16];
                            //依目前的Profile決定顯示Profile或Tuner清單
                            Intent intent = new Intent(Constants.BROADCAST_MESSAGE_FILTER);
                            intent.putExtra(Constants.BROADCAST_MESSAGE_SOURCE, Constants.MESSAGE_SOURCE_INTERNAL);
                            // A profile index from 0 to 4 means a profile is active, so the
                            // profile panel is shown; any other value shows the tuner list
                            // instead.
                            if (intSocketServerReceived[8] >= 0 && intSocketServerReceived[8] <= 4)
                                intent.putExtra(Constants.BROADCAST_MESSAGE_TODO, Constants.MSG_UPDATEUI_PROFILE_VISIBLE);
                            else
                                intent.putExtra(Constants.BROADCAST_MESSAGE_TODO, Constants.MSG_UPDATEUI_TUNER_LIST_VISIBLE);
                            thisActivity.sendBroadcast(intent);
                        } catch (Exception e) {
                            Log.d("FillList", e.toString());
                        }
                        // Sent after both a successful parse and a caught exception, to close the
                        // sync dialog that writeSystemTunerData opened.
                        Intent intent = new Intent(Constants.BROADCAST_MESSAGE_FILTER);
                        intent.putExtra(Constants.BROADCAST_MESSAGE_SOURCE, Constants.MESSAGE_SOURCE_INTERNAL);
                        intent.putExtra(Constants.BROADCAST_MESSAGE_TODO, Constants.MSG_PROCESS_DIALOG_HIDE_TUNER);
                        thisActivity.sendBroadcast(intent);
                    }
                }
        );
    }

    //ExpandableListView被選取
    public ExpandableListView.OnGroupClickListener onGroupClickListener = new ExpandableListView.OnGroupClickListener() {
        // Returning false lets the list perform the default expand of the tapped group after the
        // others are collapsed.
        @Override
        public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
            // Only positions 0 to 2 are collapsed here; ExpandableAdapter.onGroupExpanded
            // collapses every other group regardless of count.
            int iLen = 3;
            for (int i = 0; i < iLen; i++) {
                if (i != groupPosition)
                    parent.collapseGroup(i);
            }
            return false;
        }
    };

    /**
     * Marks the tapped child in the selection list that belongs to the tapped group, then sends
     * all current tuner values with no profile (index -1).
     */
    public ExpandableListView.OnChildClickListener onChildClickListener = new ExpandableListView.OnChildClickListener() {
        @Override
        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int
                childPosition, long id) {
            // 取得點選到的子項目
            boolean ret;
            try {
                ret = true;
                // The group is found by its label rather than its position; the volume group is
                // skipped because it has no child list.
                Map<String, String> m = (HashMap<String, String>) parent.getAdapter().getItem(groupPosition);
                String sGroupName = m.get("group");
                if (!sGroupName.equals(getResources().getString(R.string.volume))) {
                    if (sGroupName.equals(getResources().getString(R.string.color_theme_true_color)) ||
                            sGroupName.equals(getResources().getString(R.string.color_theme_rgb))) {
                        for (int i = 0; i < colorThemeList.size(); i++) {
                            GroupChild obj = colorThemeList.get(i);
                            if (i == childPosition)
                                obj.Selected = true;
                            else
                                obj.Selected = false;
                            colorThemeList.set(i, obj);
                        }
                    }
                    if (sGroupName.equals(getResources().getString(R.string.led_editor))) {
                        for (int i = 0; i < ledEditorList.size(); i++) {
                            GroupChild obj = ledEditorList.get(i);
                            if (i == childPosition)
                                obj.Selected = true;
                            else
                                obj.Selected = false;
                            ledEditorList.set(i, obj);
                        }
                    }
                    if (sGroupName.equals(getResources().getString(R.string.shift))) {
                        for (int i = 0; i < shiftList.size(); i++) {
                            GroupChild obj = shiftList.get(i);
                            if (i == childPosition)
                                obj.Selected = true;
                            else
                                obj.Selected = false;
                            shiftList.set(i, obj);
                        }
                    }
                    if (sGroupName.equals(getResources().getString(R.string.fan_speed_tuner))) {
                        for (int i = 0; i < fanSpeedList.size(); i++) {
                            GroupChild obj = fanSpeedList.get(i);
                            if (i == childPosition)
                                obj.Selected = true;
                            else
                                obj.Selected = false;
                            fanSpeedList.set(i, obj);
                        }
                    }

                    // The write sends every shown setting in one command, each marked list
                    // position translated to the device's numbering, and opens the sync dialog
                    // until the reply is parsed or 3 seconds pass.
                    parent.collapseGroup(groupPosition);
                    writeSystemTunerData(-1);
                }
            } catch (Exception e) {
                // Any failure, such as a missing group map, makes the listener report the click as
                // unhandled.
                Log.d("tunerupdate", e.toString());
                ret = false;
            }
            return ret;
        }
    };
    /**
     * Marks only the tapped profile, collapses the single profile group, and sends a command
     * carrying just the profile index; the tuner bytes in that command are zeros.
     */
    public ExpandableListView.OnChildClickListener onProfileChildClickListener = new ExpandableListView.OnChildClickListener() {
        @Override
        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
            try {
                childPositionForUpdateConfirm = childPosition;
                for (int i = 0; i < profileShortcuts.size(); i++) {
                    ProfileShortcut obj = profileShortcuts.get(i);
                    if (i == childPositionForUpdateConfirm) {
                        obj.Selected = true;
                    } else
                        obj.Selected = false;
                    profileShortcuts.set(i, obj);
                }
                lstProfile.collapseGroup(0);
                writeSystemTunerData(childPositionForUpdateConfirm);
                // Set after the send thread starts; the receiver runs on the main thread after
                // this listener returns, so the next profile-visible broadcast sees the flag and
                // shows the applied toast.
                profileChildClick = true;
            } catch (Exception e) {
                Log.d("popupwindow", e.toString());
            }
            // The click is always reported as handled, even when an exception was caught.
            return true;
        }
    };

    private Runnable updateTextViewProfile = new Runnable() {
        public void run() {
            lstProfile.invalidate();
        }
    };

    //向GDAC要求Tuner資料
    private Runnable updateTimer = new Runnable() {
        // Posted 100 ms after onResume and whenever the tuner page becomes current, so the get
        // request follows the start of the receive thread.
        public void run() {
            getSystemTunerData();
        }
    };

    /**
     * Undoes onResume: interrupts and drops the receive thread, then unregisters the receiver from
     * the same application context it was registered on. The two methods must stay paired, because
     * unregistering a receiver that is not registered throws IllegalArgumentException.
     */
    @Override
    public void onPause() {
        super.onPause();
        Log.i("system tuner", "onPause()............");
        if (threadReceiveSocketServerData != null) {
            // Interrupting only sets the thread's interrupt flag or wakes a blocking wait; the
            // reference is cleared either way and a new thread is made on resume.
            if (!threadReceiveSocketServerData.isInterrupted())
                threadReceiveSocketServerData.interrupt();
            threadReceiveSocketServerData = null;
        }
        getActivity().getApplicationContext().unregisterReceiver(receiver);
    }

    /**
     * Registers a fresh receiver first, so the reply broadcasts have a listener, then starts a
     * receive thread on the shared socket, then schedules the first get request 100 ms later.
     */
    @Override
    public void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter(Constants.BROADCAST_MESSAGE_FILTER);
        receiver = new MyReceiver();
        getActivity().getApplicationContext().registerReceiver(receiver, intentFilter);
        // The receive thread is given the tuner fragment reached through the activity's carousel
        // adapter, together with this fragment's socket and the tuner page id.
        threadReceiveSocketServerData = new Thread(new ReceiveSocketServerData(socket, thisActivity.carouselFragment.adapter.tunerFragment, thisActivity, Constants.FRAGMENT_TUNER));
        threadReceiveSocketServerData.start();
        handler.postDelayed(updateTimer, 100L);
    }

    private void getSystemTunerData() {
        //透過socket取GDAC的資料。
        try {
            byte[] byteCommand = {Constants.CMD_GROUP_OPERATE_SYSTEM_TUNER_DATA, Constants.CMD_CODE_SYSTEM_TUNER_GET_SETTINGS_REQUEST};
            String sServerIP = "127.0.0.1";
            try {
                // If serverIP is null, the equals call below throws and the outer catch only logs
                // it, so no request goes out.
                sServerIP = thisActivity.serverIP;
            } catch (Exception e) {
            }
            if (socket.isClosed())
                socket = new Socket();
            if (!sServerIP.equals("127.0.0.1")) {
                Thread fst = new Thread(new SendCommandToSocketServerFragment(sServerIP, this, byteCommand, socket));
                fst.start();
            }
        } catch (Exception e) {
            Log.d("performance", "error");
        }
    }

    /**
     * Builds an eight-byte set command: group, code, profile, color, LED, shift, fan, volume. A
     * profile index of 0 or more sends that index with zeros for the rest; -1 sends 255 as the
     * profile plus the current tuner choices. A hidden group, or a shown one with no marked entry,
     * is sent as 255, which the byte cast stores as -1.
     */
    private void writeSystemTunerData(int profileSelectedIndex) {
        //透過socket更新GDAC的資料。
        bWriteDataSuccessed = false;
        try {
            byte currentProfile = (byte) 255;
            if (profileSelectedIndex > -1)
                currentProfile = (byte) profileSelectedIndex;

            byte colorTheme = (byte) 255;
            if (showColorTheme) {
                // Example: with the true-color kind and designer (list position 3) marked,
                // colorTheme becomes 1, the inverse of the mapping in updateUIData.
                switch (colorThemeIndex) {
                    case colorThemeTrueColor:
                        for (int i = 0; i < colorThemeList.size(); i++) {
                            GroupChild obj = colorThemeList.get(i);
                            if (obj.Selected) {
                                switch (i) {
                                    case 0:
                                        colorTheme = 2;
                                        //true color version2 Gamer mode index2
                                        break;
                                    case 1:
                                        colorTheme = 4;
                                        //true color version2 Antiblue mode index4
                                        break;
                                    case 2:
                                        colorTheme = 0;
                                        //true color version2 Srgb mode index0
                                        break;
                                    case 3:
                                        colorTheme = 1;
                                        //true color version2 Designer mode index1
                                        break;
                                    case 4:
                                        colorTheme = 5;
                                        //true color version2 Office mode index5
                                        break;
                                    case 5:
                                        colorTheme = 3;
                                        //true color version2 Movie mode index3
                                        break;
                                }
                                break;
                            }
                        }
                        break;
                    case colorThemeRGB:
                        for (int i = 0; i < colorThemeList.size(); i++) {
                            GroupChild obj = colorThemeList.get(i);
                            if (obj.Selected) {
                                colorTheme = (byte) i;  //RGB版本index不需要排序
                                break;
                            }
                        }
                        break;
                }
            }

            byte ledEditor = (byte) 255;
            if (showLEDTheme) {
                for (int i = 0; i < ledEditorList.size(); i++) {
                    GroupChild obj = ledEditorList.get(i);
                    if (obj.Selected) {
                        ledEditor = (byte) i;
                        break;
                    }
                }
            }

            // Shift and LED values are the plain list positions of the marked entry, with no
            // translation.
            byte shiftMode = (byte) 255;
            if (showShiftMode) {
                for (int i = 0; i < shiftList.size(); i++) {
                    GroupChild obj = shiftList.get(i);
                    if (obj.Selected) {
                        shiftMode = (byte) i;
                        break;
                    }
                }
            }

            byte fanMode = (byte) 255;
            if (showFanSpeed) {
                for (int i = 0; i < fanSpeedList.size(); i++) {
                    GroupChild obj = fanSpeedList.get(i);
                    if (obj.Selected) {
                        // fanMode starts as the list position; for example colorboost at position
                        // 2 goes out as 3 after the swap below.
                        fanMode = (byte) i;
                        //list index 2 and 3 are swapped in the device's numbering
                        switch (fanMode) {
                            case 2:
                                fanMode = 3;
                                break;
                            case 3:
                                fanMode = 2;
                                break;
                        }
                        break;
                    }
                }
            }

            // Reads the seek bar and icon created by ExpandableAdapter.getGroupView for the volume
            // row; until that row has been drawn these fields are null and the catch below drops
            // the whole write.
            int volumeTemp = seekbarVolume.getProgress();
            // The level keeps seven bits and bit 7 flags mute: level 40 muted gives 40 | 128 =
            // 168, which the byte cast stores as -88; unmuted, & 127 clears the flag and leaves
            // 40.
            if (imageVolume.getTag().toString() == "mute")
                volumeTemp = volumeTemp | 128;
            else
                volumeTemp = volumeTemp & 127;

            byte volume = (byte) volumeTemp;

            byte[] byteCommand;
            if (profileSelectedIndex >= 0)
                byteCommand = new byte[]{Constants.CMD_GROUP_OPERATE_SYSTEM_TUNER_DATA, Constants.CMD_CODE_SYSTEM_TUNER_SET_SETTINGS_REQUEST, currentProfile, 0, 0, 0, 0, 0};
            else
                byteCommand = new byte[]{Constants.CMD_GROUP_OPERATE_SYSTEM_TUNER_DATA, Constants.CMD_CODE_SYSTEM_TUNER_SET_SETTINGS_REQUEST, currentProfile, colorTheme, ledEditor, shiftMode, fanMode, volume};

            // Unlike getSystemTunerData, this path neither checks the address nor replaces a
            // closed socket before sending.
            String sServerIP = "127.0.0.1";
            try {
                sServerIP = thisActivity.serverIP;
            } catch (Exception e) {
            }
            // The command goes out on a thread of its own, so a click listener that calls this
            // does not wait for the connection.
            Thread fst = new Thread(new SendCommandToSocketServerFragment(sServerIP, this, byteCommand, socket));
            fst.start();
            //顯示同步中的對話框
            Intent intent = new Intent(Constants.BROADCAST_MESSAGE_FILTER);
            intent.putExtra(Constants.BROADCAST_MESSAGE_SOURCE, Constants.MESSAGE_SOURCE_INTERNAL);
            intent.putExtra(Constants.BROADCAST_MESSAGE_TODO, Constants.MSG_PROCESS_DIALOG_SHOW_TUNER);
            thisActivity.sendBroadcast(intent);
            iUpdateTimes = 0;
        } catch (Exception e) {
            Log.d("tuner", "error");
        }
    }

    /**
     * Sends the volume only when the user lets go of the thumb, not on every progress step.
     * Releasing it sets the tag to "volume", so the value sent has bit 7 clear even if the row was
     * muted.
     */
    class seekbarChangeListener implements SeekBar.OnSeekBarChangeListener {
        /**
         * Tracks the last progress, but writeSystemTunerData reads the seek bar itself.
         */
        private int progressValue = 0;

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            progressValue = progress;
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            imageVolume.setTag("volume");
            writeSystemTunerData(-1);
        }
    }

    /**
     * This handles "BroadcastMessage" intents. From source 0: 9 shows the profile list, 10 the
     * tuner list, 16 requests data after 100 ms, 18 shows the sync dialog for up to 3 s, and 19
     * hides it. From other sources: 11 requests data again and 6 applies a received reply.
     */
    public class MyReceiver extends BroadcastReceiver {

        public MyReceiver() {
            Log.d("MyReceiver", "MyReceiver");
        }

        /**
         * Internal messages only switch panels, toolbar buttons and the dialog; messages from any
         * other source trigger network work, either a new get request or parsing of a stored
         * reply.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // An intent without extras makes getExtras return null; the resulting exception is
                // caught and logged at the end.
                Bundle bundle = intent.getExtras();
                int iMessageSource = bundle.getInt(Constants.BROADCAST_MESSAGE_SOURCE);
                Log.d("BroadcastSource", String.valueOf(iMessageSource));
                int iMessageToDo = bundle.getInt(Constants.BROADCAST_MESSAGE_TODO);
                if (iMessageSource == Constants.MESSAGE_SOURCE_INTERNAL) {
                    switch (iMessageToDo) {
                        case Constants.MSG_UPDATEUI_PROFILE_VISIBLE:
                            layoutExpandableList.setVisibility(View.INVISIBLE);
                            layoutProfile.setVisibility(View.VISIBLE);
                            btnTuner.setVisibility(View.INVISIBLE);
                            // Leave is shown only while the tuner page is the pager's current
                            // item, since the toolbar is shared with other pages.
                            if (thisActivity.carouselFragment.pager.getCurrentItem() == Constants.FRAGMENT_TUNER)
                                btnLeave.setVisibility(View.VISIBLE);
                            else
                                btnLeave.setVisibility(View.INVISIBLE);
                            if (profileChildClick && profileShortcuts != null) {
                                profileChildClick = false;
                                // Reads the tapped profile by its stored position; if the rebuilt
                                // list has fewer entries, the get throws and the outer catch ends
                                // the handler before the toast.
                                ProfileShortcut obj = profileShortcuts.get(childPositionForUpdateConfirm);
                                // The toast text is two resource strings around the server name.
                                Toast.makeText(thisActivity, getResources().getString(R.string.apply_setting_1) + thisActivity.serverName + getResources().getString(R.string.apply_setting_2), Toast.LENGTH_SHORT).show();
                            }
                            Log.d("MSG", "MSG_UPDATEUI_PROFILE_VISIBLE");
                            break;
                        case Constants.MSG_UPDATEUI_TUNER_LIST_VISIBLE:
                            layoutProfile.setVisibility(View.INVISIBLE);
                            layoutExpandableList.setVisibility(View.VISIBLE);
                            // The tuner button shows only on the tuner page, and Leave stays
                            // hidden in the tuner list view on every page.
                            if (thisActivity.carouselFragment.pager.getCurrentItem() == Constants.FRAGMENT_TUNER) {
                                btnTuner.setVisibility(View.VISIBLE);
                                btnLeave.setVisibility(View.INVISIBLE);
                            } else {
                                btnTuner.setVisibility(View.INVISIBLE);
                                btnLeave.setVisibility(View.INVISIBLE);
                            }
                            Log.d("MSG", "MSG_UPDATEUI_TUNER_LIST_VISIBLE");
                            break;
                        case Constants.MSG_TUNER_BE_THE_CURRENT_FRAGMENT:
                            // Every time the tuner page becomes current, fresh data is requested
                            // after 100 ms.
                            handler.postDelayed(updateTimer, 100L);
                            Log.d("MSG", "MSG_TUNER_BE_THE_CURRENT_FRAGMENT");
                            break;
                        case Constants.MSG_TUNER_NOT_THE_CURRENT_FRAGMENT:
                            Log.d("MSG", "MSG_TUNER_NOT_THE_CURRENT_FRAGMENT");
                            break;
                        case Constants.MSG_PROCESS_DIALOG_SHOW_TUNER:
                            // An open dialog is closed before a new one is shown, so the field
                            // tracks a single dialog; the last argument of ProgressDialog.show
                            // makes it indeterminate.
                            if (processDialog != null)
                                processDialog.dismiss();
                            processDialog = ProgressDialog.show(thisActivity, "", getResources().getString(R.string.synced) + " " + thisActivity.serverName + getResources().getString(R.string.synced2), true);
                            // onReceive runs on the main thread, so this Handler posts its
                            // auto-dismiss back to the main thread.
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    if (processDialog != null)
                                        processDialog.dismiss();
                                }
                            }, 3000L);
                            Log.d("MSG", "MSG_PROCESS_DIALOG_SHOW_TUNER");
                            break;
                        case Constants.MSG_PROCESS_DIALOG_HIDE_TUNER:
                            if (processDialog != null)
                                processDialog.dismiss();
                            Log.d("MSG", "MSG_PROCESS_DIALOG_HIDE_TUNER");
                            break;
                    }
                } else {
                    switch (iMessageToDo) {
                        // A request for fresh data from outside this fragment.
                        case Constants.MSG_REGETDATA_TUNER:
                            getSystemTunerData();
                            Log.d("MSG", "MSG_REGETDATA_TUNER");
                            break;
                        // A reply has been stored in the received arrays; parse it and refresh
                        // both lists.
                        case Constants.MSG_UPDATEUI_TUNER:
                            updateUIData();
                            Log.d("MSG", "MSG_UPDATEUI_TUNER");
                            break;
                    }
                }
            } catch (Exception e) {
                Log.d("MR_Tuner:", e.toString());
            }
        }
    }

    /**
     * One tuner choice: its label and whether it is marked. Every writer marks one entry and
     * clears the rest; readers take the first marked entry (writeSystemTunerData) or the last one
     * (getGroupView).
     */
    private class GroupChild {
        public String ChildName;
        public Boolean Selected;

        public GroupChild(String sChildName, Boolean bSelected) {
            this.ChildName = sChildName;
            this.Selected = bSelected;
        }
    }

    /**
     * One profile: its name, the shortcut text shown under the profile header while the list is
     * closed, and whether it is the active profile.
     */
    private class ProfileShortcut {
        public String ProfileName;
        public String Shortcut;
        public Boolean Selected;

        public ProfileShortcut(String profileName, String shortCut, Boolean selected) {
            this.ProfileName = profileName;
            this.Shortcut = shortCut;
            this.Selected = selected;
        }
    }

    /**
     * Adapter for the single-group profile list. The header text comes from profileShortcuts, not
     * from groups, and child n reads profileShortcuts.get(n), so the children must be built in
     * profileShortcuts order, as fillProfileList does.
     */
    public class ExpandableProfileAdapter extends BaseExpandableListAdapter {
        List<Map<String, String>> groups;
        List<List<Map<String, String>>> childs;
        private Context context;

        public ExpandableProfileAdapter(Context context, List<Map<String, String>> groups, List<List<Map<String, String>>> childs) {
            try {
                this.groups = groups;
                this.childs = childs;
                this.context = context;
            } catch (Exception e) {
            }
        }

        @Override
        public int getGroupCount() {
            return groups.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return childs.get(groupPosition).size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return groups.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return childs.get(groupPosition).get(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        /**
         * A new row layout is inflated on every call and convertView is not reused.
         */
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                                 ViewGroup parent) {
            LinearLayout layout = null;
            try {
                String sGroupName = groups.get(groupPosition).get("group");
                LayoutInflater inflater = (LayoutInflater)
                        context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                layout = (LinearLayout) inflater.inflate(R.layout.list_group_profile, null);

                TextView text = (TextView) layout.findViewById(R.id.tvGroup);
                boolean oneSelected = false;
                // The header shows the last marked profile and writes its shortcut into
                // tvShortcut, a view outside the list; with none marked it shows the
                // profile-setting text and clears the shortcut.
                for (int i = 0; i < profileShortcuts.size(); i++) {
                    ProfileShortcut obj = profileShortcuts.get(i);
                    if (obj.Selected) {
                        oneSelected = true;
                        text.setText(obj.ProfileName);
                        tvShortcut.setText(obj.Shortcut);
                    }
                }
                if (!oneSelected) {
                    text.setText(R.string.profile_setting);
                    tvShortcut.setText("");
                }

                ImageView image = (ImageView) layout.findViewById(R.id.ivGroupIndicator);

                // The shortcut line is hidden while the group is open and shown while it is
                // closed.
                if (isExpanded) {
                    image.setImageResource(R.drawable.arrow_up);
                    tvShortcut.setVisibility(View.INVISIBLE);
                } else {
                    image.setImageResource(R.drawable.arrow_down);
                    tvShortcut.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                layout = null;
            }
            return layout;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition,
                                 boolean isLastChild, View convertView, ViewGroup parent) {
            LinearLayout layout = null;
            try {
                String sText = (String) ((Map) getChild(groupPosition, childPosition)).get("child");
                LayoutInflater inflater = (LayoutInflater)
                        context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                layout = (LinearLayout) inflater.inflate(R.layout.list_group_child_profile, null);

                TextView text = (TextView) layout.findViewById(R.id.tvGroup);
                text.setText(sText);
                ImageView image = (ImageView) layout.findViewById(R.id.ivGroup);

                // The marked profile gets the true_color drawable; every other profile gets no
                // image and a dark grey row background.
                ProfileShortcut objProfileShortcut = profileShortcuts.get(childPosition);
                LinearLayout layoutBackground = (LinearLayout) layout.findViewById(R.id.layoutBackground);

                if (objProfileShortcut.Selected) {
                    image.setImageResource(R.drawable.true_color);
                } else {
                    image.setImageResource(0);

                    layoutBackground.setBackgroundColor(Color.parseColor("#474444"));
                }
            } catch (Exception e) {
                layout = null;
            }
            return layout;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }

    /**
     * This is the adapter for the tuner list. The volume row, the group after the last child list,
     * has no children; it is at position 4 when all four other groups are shown.
     */
    public class ExpandableAdapter extends BaseExpandableListAdapter {
        List<Map<String, String>> groups;
        List<List<Map<String, String>>> childs;
        private Context context;

        public ExpandableAdapter(Context context, List<Map<String, String>> groups, List<List<Map<String, String>>> childs) {
            this.groups = groups;
            this.childs = childs;
            this.context = context;
        }

        @Override
        public int getGroupCount() {
            return groups.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Example: with LED hidden, groups are shift, fan, color and volume while childs holds
            // three lists, so position 3 is the volume header and reports 0 children.
            if (groupPosition == childs.size())
                return 0;
            else
                return childs.get(groupPosition).size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            if (groupPosition == positionVolume)
                return null;
            else
                return groups.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            if (groupPosition == positionVolume)
                return null;
            else
                return childs.get(groupPosition).get(childPosition);
        }

        /**
         * Keeps one group open at a time: expanding any group collapses all the others, the volume
         * header included.
         */
        @Override
        public void onGroupExpanded(int groupPosition) {
            int iLen = getGroupCount();
            for (int i = 0; i < iLen; i++) {
                if (i != groupPosition)
                    lstTuner.collapseGroup(i);
            }
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            if (groupPosition == positionVolume)
                return 0;
            else
                return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        /**
         * Two kinds of header: the volume row with a seek bar and mute icon, and a text row for
         * every other group showing its label, icon, marked choice and open/closed arrow.
         */
        @Override
        public View getGroupView(final int groupPosition, boolean isExpanded, View convertView,
                                 ViewGroup parent) {
            LinearLayout layout = null;
            try {
                String sGroupName = groups.get(groupPosition).get("group");
                LayoutInflater inflater = (LayoutInflater)
                        context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                if (sGroupName.equals(getResources().getString(R.string.volume))) {
                    layout = (LinearLayout) inflater.inflate(R.layout.list_group_volume, null);
                    // Each draw of the volume header replaces seekbarVolume and imageVolume with
                    // the new views, and writeSystemTunerData reads whichever pair was assigned
                    // last.
                    seekbarVolume = (SeekBar) layout.findViewById(R.id.seekbarVolume);
                    seekbarVolume.setOnSeekBarChangeListener(new seekbarChangeListener());
                    try {
                        // The level is the low seven bits; for example serverVolume -123 (0x85)
                        // gives level 5, and with bit 7 set the mute icon is shown.
                        seekbarVolume.setProgress(serverVolume & 127);
                    } catch (Exception e) {
                    }
                    imageVolume = (ImageView) layout.findViewById(R.id.ivGroup);
                    if ((serverVolume & 128) == 0) {
                        imageVolume.setImageResource(R.drawable.volume);
                        // The tag, not the image, is what writeSystemTunerData reads to set or
                        // clear the mute bit.
                        imageVolume.setTag("volume");
                    } else {
                        imageVolume.setImageResource(R.drawable.mute);
                        imageVolume.setTag("mute");
                    }

                    imageVolume.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Toggles only the tag and sends; the icon image is left as drawn and
                            // changes when the header is drawn again from the next reply.
                            if (imageVolume.getTag().toString() == "mute")
                                imageVolume.setTag("volume");
                            else
                                imageVolume.setTag("mute");
                            writeSystemTunerData(-1);
                        }
                    });

                } else {
                    layout = (LinearLayout) inflater.inflate(R.layout.list_group, null);
                    TextView textSelected = (TextView) layout.findViewById(R.id.tvGroupSelected);
                    // The first non-volume header drawn measures the labels once; every later
                    // header and child row reuses that size.
                    if (maxTunerGroupTextSize <= 0) {
                        ChangeTextSize(textSelected);
                    }
                    textSelected.setTextSize(TypedValue.COMPLEX_UNIT_PX, maxTunerGroupTextSize);
                }
                ImageView imageIcon = (ImageView) layout.findViewById(R.id.ivGroup);

                // Icons are matched by label; both color titles share the true_color drawable.
                if (sGroupName.equals(getResources().getString(R.string.color_theme_true_color)))
                    imageIcon.setImageResource(R.drawable.true_color);
                if (sGroupName.equals(getResources().getString(R.string.color_theme_rgb)))
                    imageIcon.setImageResource(R.drawable.true_color);
                if (sGroupName.equals(getResources().getString(R.string.led_editor)))
                    imageIcon.setImageResource(R.drawable.led_editor);
                if (sGroupName.equals(getResources().getString(R.string.shift)))
                    imageIcon.setImageResource(R.drawable.shift);
                if (sGroupName.equals(getResources().getString(R.string.fan_speed_tuner)))
                    imageIcon.setImageResource(R.drawable.fan_speed);
                if (!sGroupName.equals(getResources().getString(R.string.volume))) {
                    TextView textGroup = (TextView) layout.findViewById(R.id.tvGroup);
                    textGroup.setText(sGroupName);
                    TextView textSelected = (TextView) layout.findViewById(R.id.tvGroupSelected);
                    // Shows the name of the marked choice beside the group label; with several
                    // marked the last one wins, and with none the layout's own text stays.
                    if (sGroupName.equals(getResources().getString(R.string.color_theme_true_color)) ||
                            sGroupName.equals(getResources().getString(R.string.color_theme_rgb))) {
                        for (int i = 0; i < colorThemeList.size(); i++) {
                            GroupChild obj = colorThemeList.get(i);
                            if (obj.Selected) {
                                textSelected.setText(obj.ChildName);
                            }
                        }
                    }
                    if (sGroupName.equals(getResources().getString(R.string.led_editor))) {
                        for (int i = 0; i < ledEditorList.size(); i++) {
                            GroupChild obj = ledEditorList.get(i);
                            if (obj.Selected) {
                                textSelected.setText(obj.ChildName);
                            }
                        }
                    }
                    if (sGroupName.equals(getResources().getString(R.string.shift))) {
                        for (int i = 0; i < shiftList.size(); i++) {
                            GroupChild obj = shiftList.get(i);
                            if (obj.Selected) {
                                textSelected.setText(obj.ChildName);
                            }
                        }
                    }
                    if (sGroupName.equals(getResources().getString(R.string.fan_speed_tuner))) {
                        for (int i = 0; i < fanSpeedList.size(); i++) {
                            GroupChild obj = fanSpeedList.get(i);
                            if (obj.Selected) {
                                textSelected.setText(obj.ChildName);
                            }
                        }
                    }

                    ImageView image = (ImageView) layout.findViewById(R.id.ivGroupIndicator);
                    if (isExpanded) {
                        image.setImageResource(R.drawable.arrow_up);
                    } else {
                        image.setImageResource(R.drawable.arrow_down);
                    }
                }
            } catch (Exception e) {
                Log.d("getGroupView", e.toString());
                layout = null;
            }
            return layout;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition,
                                 boolean isLastChild, View convertView, ViewGroup parent) {
            LinearLayout layout = null;
            if (groupPosition == positionVolume)
                return layout;
            try {
                String sGroupName = groups.get(groupPosition).get("group");
                String sText = (String) ((Map) getChild(groupPosition, childPosition)).get("child");
                LayoutInflater inflater = (LayoutInflater)
                        context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                layout = (LinearLayout) inflater.inflate(R.layout.list_group_child, null);

                TextView text = (TextView) layout.findViewById(R.id.tvChild);

                // Child rows share the size with headers; whichever row is drawn first triggers
                // the measurement.
                if (maxTunerGroupTextSize <= 0)
                    ChangeTextSize(text);
                text.setTextSize(TypedValue.COMPLEX_UNIT_PX, maxTunerGroupTextSize);

                text.setText(sText);
                LinearLayout layoutBackground = (LinearLayout) layout.findViewById(R.id.layoutBackground);

                // The color title is picked the same way as in fillTunerList, so this matches the
                // color header for the current kind.
                if (sGroupName.equals(getResources().getString(colorThemeIndex <= 1 ? R.string.color_theme_true_color : R.string.color_theme_rgb))) {
                    GroupChild obj = colorThemeList.get(childPosition);
                    // Unmarked rows, and rows whose text no longer matches the list entry, get the
                    // dark background; the marked row keeps the layout's own background.
                    if (!sText.equals(obj.ChildName) || !obj.Selected)
                        layoutBackground.setBackgroundColor(Color.parseColor("#514D4C"));
                }
                if (sGroupName.equals(getResources().getString(R.string.led_editor))) {
                    GroupChild obj = ledEditorList.get(childPosition);
                    if (!sText.equals(obj.ChildName) || !obj.Selected)
                        layoutBackground.setBackgroundColor(Color.parseColor("#514D4C"));
                }
                if (sGroupName.equals(getResources().getString(R.string.shift))) {
                    GroupChild obj = shiftList.get(childPosition);
                    if (!sText.equals(obj.ChildName) || !obj.Selected)
                        layoutBackground.setBackgroundColor(Color.parseColor("#514D4C"));
                }
                if (sGroupName.equals(getResources().getString(R.string.fan_speed_tuner))) {
                    GroupChild obj = fanSpeedList.get(childPosition);
                    if (!sText.equals(obj.ChildName) || !obj.Selected)
                        layoutBackground.setBackgroundColor(Color.parseColor("#514D4C"));
                }

                // Per shift kind, some of the five new modes are hidden by collapsing the row
                // content: kind 2 hides turbo, sport and comfort, leaving eco and user; kind 4
                // hides turbo; kinds 1 and 5 show all rows. The rows stay in the adapter, so child
                // positions still match shiftList.
                if (sGroupName.equals(getResources().getString(R.string.shift))) {
                    switch (shiftModeIndex) {
                        case shiftModeOldThree:
                            layoutBackground.setVisibility(View.VISIBLE);
                            break;
                        case shiftModeDC:
                            if (childPosition == 0 || childPosition == 1 || childPosition == 2)
                                layoutBackground.setVisibility(View.GONE);
                            else
                                layoutBackground.setVisibility(View.VISIBLE);
                            break;
                        case shiftModeNotOC:
                            if (childPosition == 0)
                                layoutBackground.setVisibility(View.GONE);
                            else
                                layoutBackground.setVisibility(View.VISIBLE);
                            break;
                        case shiftModeOC:
                            layoutBackground.setVisibility(View.VISIBLE);
                            break;
                    }
                }
            } catch (Exception e) {
                Log.d("getChildView", e.toString());
                layout = null;
            }
            return layout;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

    }

    /**
     * Finds the widest label among all choices the tuner list can show and shrinks tvTunerItem's
     * text until that label fits, storing the size in maxTunerGroupTextSize. Slots 0 to 5 hold
     * color labels, 6 to 10 LED, 11 to 15 shift, 16 to 18 fan; hidden groups and hidden shift
     * modes put empty strings of width 0 there.
     */
    private void ChangeTextSize(TextView tvTunerItem) {
        String[] arrTunerStringToChangeTextSize = new String[19];
        int[] iTunerStringWidth = new int[19];
        if (showColorTheme) {
            switch (colorThemeIndex) {
                case colorThemeTrueColor:
                    arrTunerStringToChangeTextSize[0] = getResources().getString(R.string.color_theme_gamer);
                    arrTunerStringToChangeTextSize[1] = getResources().getString(R.string.color_theme_antiblue);
                    arrTunerStringToChangeTextSize[2] = getResources().getString(R.string.color_theme_office);
                    arrTunerStringToChangeTextSize[3] = getResources().getString(R.string.color_theme_srgb);
                    arrTunerStringToChangeTextSize[4] = getResources().getString(R.string.color_theme_movie);
                    arrTunerStringToChangeTextSize[5] = getResources().getString(R.string.color_theme_designer);
                    break;
                case colorThemeRGB:
                    arrTunerStringToChangeTextSize[0] = getResources().getString(R.string.color_theme_new_standard);
                    arrTunerStringToChangeTextSize[1] = getResources().getString(R.string.color_theme_new_gaming);
                    arrTunerStringToChangeTextSize[2] = getResources().getString(R.string.color_theme_new_antiblue);
                    arrTunerStringToChangeTextSize[3] = getResources().getString(R.string.color_theme_new_movie);
                    arrTunerStringToChangeTextSize[4] = getResources().getString(R.string.color_theme_new_office);
                    arrTunerStringToChangeTextSize[5] = getResources().getString(R.string.color_theme_new_light);
                    break;
            }
        } else {
            arrTunerStringToChangeTextSize[0] = "";
            arrTunerStringToChangeTextSize[1] = "";
            arrTunerStringToChangeTextSize[2] = "";
            arrTunerStringToChangeTextSize[3] = "";
            arrTunerStringToChangeTextSize[4] = "";
            arrTunerStringToChangeTextSize[5] = "";
        }
        if (showLEDTheme) {
            arrTunerStringToChangeTextSize[6] = getResources().getString(R.string.scenario) + " 1";
            arrTunerStringToChangeTextSize[7] = getResources().getString(R.string.scenario) + " 2";
            arrTunerStringToChangeTextSize[8] = getResources().getString(R.string.scenario) + " 3";
            arrTunerStringToChangeTextSize[9] = getResources().getString(R.string.scenario) + " 4";
            arrTunerStringToChangeTextSize[10] = getResources().getString(R.string.scenario) + " 5";
        } else {
            arrTunerStringToChangeTextSize[6] = "";
            arrTunerStringToChangeTextSize[7] = "";
            arrTunerStringToChangeTextSize[8] = "";
            arrTunerStringToChangeTextSize[9] = "";
            arrTunerStringToChangeTextSize[10] = "";
        }
        if (showShiftMode) {
            switch (shiftModeIndex) {
                case shiftModeOldThree:
                    arrTunerStringToChangeTextSize[11] = getResources().getString(R.string.shift_mode_sport);
                    arrTunerStringToChangeTextSize[12] = getResources().getString(R.string.shift_mode_comfort);
                    arrTunerStringToChangeTextSize[13] = getResources().getString(R.string.shift_mode_green);
                    arrTunerStringToChangeTextSize[14] = "";
                    arrTunerStringToChangeTextSize[15] = "";
                    break;
                case shiftModeDC:
                    arrTunerStringToChangeTextSize[11] = "";
                    arrTunerStringToChangeTextSize[12] = "";
                    arrTunerStringToChangeTextSize[13] = "";
                    arrTunerStringToChangeTextSize[14] = getResources().getString(R.string.shift_mode_new_eco);
                    arrTunerStringToChangeTextSize[15] = getResources().getString(R.string.shift_mode_new_user);
                    break;
                case shiftModeNotOC:
                    arrTunerStringToChangeTextSize[11] = "";
                    arrTunerStringToChangeTextSize[12] = getResources().getString(R.string.shift_mode_new_sport);
                    arrTunerStringToChangeTextSize[13] = getResources().getString(R.string.shift_mode_new_comfort);
                    arrTunerStringToChangeTextSize[14] = getResources().getString(R.string.shift_mode_new_eco);
                    arrTunerStringToChangeTextSize[15] = getResources().getString(R.string.shift_mode_new_user);
                    break;
                case shiftModeOC:
                    arrTunerStringToChangeTextSize[11] = getResources().getString(R.string.shift_mode_new_turbo);
                    arrTunerStringToChangeTextSize[12] = getResources().getString(R.string.shift_mode_new_sport);
                    arrTunerStringToChangeTextSize[13] = getResources().getString(R.string.shift_mode_new_comfort);
                    arrTunerStringToChangeTextSize[14] = getResources().getString(R.string.shift_mode_new_eco);
                    arrTunerStringToChangeTextSize[15] = getResources().getString(R.string.shift_mode_new_user);
                    break;
            }
        } else {
            arrTunerStringToChangeTextSize[11] = "";
            arrTunerStringToChangeTextSize[12] = "";
            arrTunerStringToChangeTextSize[13] = "";
            arrTunerStringToChangeTextSize[14] = "";
            arrTunerStringToChangeTextSize[15] = "";
        }

        if (showFanSpeed) {
            arrTunerStringToChangeTextSize[16] = getResources().getString(R.string.fan_speed_mode_auto);
            arrTunerStringToChangeTextSize[17] = getResources().getString(R.string.fan_speed_mode_basic);
            arrTunerStringToChangeTextSize[18] = getResources().getString(R.string.fan_speed_mode_advanced);
        } else {
            arrTunerStringToChangeTextSize[16] = "";
            arrTunerStringToChangeTextSize[17] = "";
            arrTunerStringToChangeTextSize[18] = "";
        }

        for (int i = 0; i < iTunerStringWidth.length; i++) {
            iTunerStringWidth[i] = GetStringWidth(tvTunerItem, arrTunerStringToChangeTextSize[i]);
        }
        int iMaxStringIndex = 0;
        int iMaxWidth = iTunerStringWidth[0];
        // A strict greater-than keeps the first of equal widths; when every string is empty, slot
        // 0 is used and its width 0 fits at once.
        for (int i = 0; i < iTunerStringWidth.length; i++) {
            if (iTunerStringWidth[i] > iMaxWidth) {
                iMaxWidth = iTunerStringWidth[i];
                iMaxStringIndex = i;
            }
        }
        Display display = thisActivity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        // Half the screen width is the limit used when the TextView's layout width is not a fixed
        // pixel size.
        float halfScreenWidth = outMetrics.widthPixels * 0.5f;
        GetTextSizeToFitAllTextView(tvTunerItem, arrTunerStringToChangeTextSize[iMaxStringIndex], (int) halfScreenWidth);
    }

    //縮小字體直到字串寬度放得進TextView
    private int GetTextSizeToFitAllTextView(TextView textView, String sInput, int widthLimit) {
        Rect bounds = new Rect();
        Paint textPaint = textView.getPaint();
        textPaint.getTextBounds(sInput, 0, sInput.length(), bounds);
        int width = bounds.width();
        // MATCH_PARENT (-1) and WRAP_CONTENT (-2) are not widths, so any value of 0 or less falls
        // back to widthLimit.
        int textViewWidth = textView.getLayoutParams().width;
        if (textViewWidth <= 0) {
            textViewWidth = widthLimit;
        }
        // The label must fit with four text heights of slack. Example: limit 540 px and size 40 px
        // leave 540 - 160 = 380; a 400 px label shrinks one pixel per recursion, and at 38 px it
        // is about 380 wide against 388 of room, so it stops.
        if (width > textViewWidth - (int) textView.getTextSize() * 4) {
            if (textViewWidth > 0) {
                int px = (int) textView.getTextSize();
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, px - 1);
                width = GetTextSizeToFitAllTextView(textView, sInput, textViewWidth);
            }
        }
        // Each recursion level stores the view's current size, the outermost last, and all store
        // the same final value, which becomes the shared size for every tuner row.
        maxTunerGroupTextSize = (int) textView.getTextSize();
        return width;
    }

    /**
     * Width in pixels of the tight bounding box of the glyphs at the view's current paint
     * settings.
     */
    private int GetStringWidth(TextView textView, String sInput) {
        Rect bounds = new Rect();
        Paint textPaint = textView.getPaint();
        textPaint.getTextBounds(sInput, 0, sInput.length(), bounds);
        int width = bounds.width();
        return width;
    }

    /**
     * The toolbar tuner button switches to the profile panel by sending the internal broadcast
     * that MyReceiver handles.
     */
    public View.OnClickListener btnTunerClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(Constants.BROADCAST_MESSAGE_FILTER);
            intent.putExtra(Constants.BROADCAST_MESSAGE_SOURCE, Constants.MESSAGE_SOURCE_INTERNAL);
            intent.putExtra(Constants.BROADCAST_MESSAGE_TODO, Constants.MSG_UPDATEUI_PROFILE_VISIBLE);
            thisActivity.sendBroadcast(intent);
        }
    };

    /**
     * Asks for confirmation before leaving the profile panel. The profile name is read from the
     * first visible row of lstProfile, the group header; if that row or its text view is missing,
     * the generic profile-setting text is used instead. The popup is shown centred over the
     * fragment.
     */
    public View.OnClickListener btnLeaveClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                getPopupWindowInstance();
                try {
//                    Do you want to LEAVE profile "X" settings? Your settings will not be saved?
                    tvPopupMessage.setText(getResources().getString(R.string.do_you_want_to_leave) + "\"" + ((TextView) lstProfile.getChildAt(0).findViewById(R.id.tvGroup)).getText().toString() + "\"" + getResources().getString(R.string.do_you_want_to_leave2));
                } catch (Exception e) {
//                    Do you want to LEAVE current profile settings? Your settings will not be saved?
                    tvPopupMessage.setText(getResources().getString(R.string.do_you_want_to_leave) + getResources().getString(R.string.profile_setting) + getResources().getString(R.string.do_you_want_to_leave2));
                }
                //顯示在畫面置中央
                mPopupWindow.showAtLocation(layoutTunerFragment, Gravity.CENTER, 0, 0);
                mPopupWindow.setFocusable(true);
            } catch (Exception e) {
                Log.d("btnLeaveClick", e.toString());
            }
        }
    };

    /**
     * Discard only switches back to the tuner list; nothing is sent to the server.
     */
    public View.OnClickListener btnDiscardClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(Constants.BROADCAST_MESSAGE_FILTER);
            intent.putExtra(Constants.BROADCAST_MESSAGE_SOURCE, Constants.MESSAGE_SOURCE_INTERNAL);
            intent.putExtra(Constants.BROADCAST_MESSAGE_TODO, Constants.MSG_UPDATEUI_TUNER_LIST_VISIBLE);
            thisActivity.sendBroadcast(intent);
        }
    };

    /**
     * Apply broadcasts the same message as Discard, switching to the tuner list without sending
     * anything.
     */
    public View.OnClickListener btnApplyClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(Constants.BROADCAST_MESSAGE_FILTER);
            intent.putExtra(Constants.BROADCAST_MESSAGE_SOURCE, Constants.MESSAGE_SOURCE_INTERNAL);
            intent.putExtra(Constants.BROADCAST_MESSAGE_TODO, Constants.MSG_UPDATEUI_TUNER_LIST_VISIBLE);
            thisActivity.sendBroadcast(intent);
        }
    };

    /**
     * Adding 0.5 before the int cast rounds to nearest: 12 dp at density 2.75 is 33.0, plus 0.5
     * gives 33.5, which truncates to 33.
     */
    public int GetPixelsFromDips(float dips) {
        // Get the screen's density scale
        final float scale = getResources().getDisplayMetrics().density;
        // Convert the dps to pixels, based on density scale
        return (int) (dips * scale + 0.5f);
    }

    /**
     * Reuses one popup: an existing one is dismissed so it can be shown again; otherwise it is
     * built once here.
     */
    private void getPopupWindowInstance() {
        if (null != mPopupWindow) {
            mPopupWindow.dismiss();
        } else {
            initPopupWindow();
        }
    }

    /**
     * Builds the full-screen, focusable confirm popup and wires its buttons; tvPopupMessage is
     * kept in a field so each Leave click can rewrite the message.
     */
    private void initPopupWindow() {
        // 獲取確認對話框佈局檔案的視圖
        View popupWindow = LayoutInflater.from(thisActivity).inflate(R.layout.profile_popup_confirm, null);
        Button btnPopupYes = (Button) popupWindow.findViewById(R.id.btnPopupYes);
        tvPopupMessage = (TextView) popupWindow.findViewById(R.id.tvMessage);
        btnPopupYes.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Yes unmarks every profile; removing and re-adding at the same index leaves the
                // order unchanged. Then the profile list is rebuilt, all tuner values are sent
                // with profile 255, and the tuner list is shown.
                for (int i = 0; i < profileShortcuts.size(); i++) {
                    ProfileShortcut obj = profileShortcuts.get(i);
                    obj.Selected = false;
                    profileShortcuts.remove(i);
                    profileShortcuts.add(i, obj);
                }
                fillProfileList();
                writeSystemTunerData(-1);
                mPopupWindow.dismiss();
                //離開此頁
                Intent intent = new Intent(Constants.BROADCAST_MESSAGE_FILTER);
                intent.putExtra(Constants.BROADCAST_MESSAGE_SOURCE, Constants.MESSAGE_SOURCE_INTERNAL);
                intent.putExtra(Constants.BROADCAST_MESSAGE_TODO, Constants.MSG_UPDATEUI_TUNER_LIST_VISIBLE);
                thisActivity.sendBroadcast(intent);
            }
        });

        // No only closes the popup, leaving the profile marks and the server untouched.
        Button btnPopupNo = (Button) popupWindow.findViewById(R.id.btnPopupNo);
        btnPopupNo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mPopupWindow.dismiss();
            }
        });
        // 創建全螢幕的PopupWindow實例
        mPopupWindow = new PopupWindow(popupWindow, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
    }

    /**
     * Default lists with one entry marked in each. updateUIData calls this first and then rebuilds
     * the color and shift lists by kind, while the LED and fan lists keep these sizes and labels.
     */
    private void initializeAllLists() {
        if (colorThemeList.size() > 0) {
            colorThemeList.clear();
        }
        colorThemeList.add(new GroupChild(getResources().getString(R.string.color_theme_gamer), true));
        colorThemeList.add(new GroupChild(getResources().getString(R.string.color_theme_antiblue), false));
        colorThemeList.add(new GroupChild(getResources().getString(R.string.color_theme_srgb), false));
        colorThemeList.add(new GroupChild(getResources().getString(R.string.color_theme_designer), false));
        colorThemeList.add(new GroupChild(getResources().getString(R.string.color_theme_office), false));
        colorThemeList.add(new GroupChild(getResources().getString(R.string.color_theme_movie), false));
        if (ledEditorList.size() > 0) {
            ledEditorList.clear();
        }
        ledEditorList.add(new GroupChild(getResources().getString(R.string.scenario) + " 1", true));
        ledEditorList.add(new GroupChild(getResources().getString(R.string.scenario) + " 2", false));
        ledEditorList.add(new GroupChild(getResources().getString(R.string.scenario) + " 3", false));
        ledEditorList.add(new GroupChild(getResources().getString(R.string.scenario) + " 4", false));
        ledEditorList.add(new GroupChild(getResources().getString(R.string.scenario) + " 5", false));
        if (shiftList.size() > 0) {
            shiftList.clear();
        }
        shiftList.add(new GroupChild(getResources().getString(R.string.shift_mode_sport), true));
        shiftList.add(new GroupChild(getResources().getString(R.string.shift_mode_comfort), false));
        shiftList.add(new GroupChild(getResources().getString(R.string.shift_mode_green), false));
        if (fanSpeedList.size() > 0) {
            fanSpeedList.clear();
        }
        // Basic is the default fan mark, and it stays marked when the received fan value matches
        // none of the mapped cases.
        fanSpeedList.add(new GroupChild(getResources().getString(R.string.fan_speed_mode_auto), false));
        fanSpeedList.add(new GroupChild(getResources().getString(R.string.fan_speed_mode_basic), true));
        fanSpeedList.add(new GroupChild(getResources().getString(R.string.fan_speed_mode_colorboost), false));
        fanSpeedList.add(new GroupChild(getResources().getString(R.string.fan_speed_mode_advanced), false));
    }

    @Override
    public void enterNextFragment() {
    }

    /**
     * Closes the shared socket when the fragment is destroyed; closing also makes a read blocked
     * on it in another thread throw SocketException. A failure to close is only logged.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (socket != null) {
            try {
                if (!socket.isClosed())
                    socket.close();
            } catch (Exception e) {
                Log.d("onDestroy", e.toString());
            }
        }
    }
}

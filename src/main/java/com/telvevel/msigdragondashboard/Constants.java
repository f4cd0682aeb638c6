/*
 * Shared integer, string and double constants for broadcasts, UI update messages, fragment indexes
 * and the socket command protocol. Command messages start with a group byte (CMD_GROUP_*) followed
 * by a code byte (CMD_CODE_*), as AccelermeterFragment builds them with group 5 and code 0x00.
 * Code values repeat across groups, so a code has meaning only together with its group.
 */
package com.telvevel.msigdragondashboard;

public class Constants {
	public final static String BROADCAST_MESSAGE_FILTER = "BroadcastMessage";

	public final static String BROADCAST_MESSAGE_SOURCE = "BroadcastSource";

	public final static String BROADCAST_MESSAGE_TODO = "BroadcastToDo";

	public final static int MESSAGE_SOURCE_INTERNAL = 0;

	public final static int MESSAGE_SOURCE_EXTERNAL = 1;

	/**
	 * MSG_ codes are not declared in order, but their 26 values cover 0 to 25 with each value used
	 * once.
	 */
	public final static int MSG_UPDATEUI_SEARCHING_VISIBLE = 0; // searching
																// process dialog

	public final static int MSG_UPDATEUI_DEVICE_LIST_VISIBLE = 1;

	public final static int MSG_UPDATEUI_IP_VISIBLE = 2; // IP address edit
															// control visible

	public final static int MSG_UPDATEUI_TUNER_LIST_VISIBLE = 10; // search
																	// tuner
																	// list view
																	// visible

	public final static int MSG_UPDATEUI_PROFILE_VISIBLE = 9; // profile on
																// leftside menu
																// visible

	public final static int MSG_UPDATEUI_LED = 7;

	public final static int MSG_UPDATEUI_TUNER = 6;

	public final static int MSG_UPDATEUI_PERFORMANCE = 5;

	public final static int MSG_LED_BE_THE_CURRENT_FRAGMENT = 14;

	public final static int MSG_LED_NOT_THE_CURRENT_FRAGMENT = 15;

	public final static int MSG_PERFORMANCE_BE_THE_CURRENT_FRAGMENT = 12;

	public final static int MSG_PERFORMANCE_NOT_THE_CURRENT_FRAGMENT = 13;

	public final static int MSG_TUNER_BE_THE_CURRENT_FRAGMENT = 16;

	public final static int MSG_TUNER_NOT_THE_CURRENT_FRAGMENT = 17;

	public final static int MSG_REGETDATA_LED = 8;

	public final static int MSG_REGETDATA_TUNER = 11;

	public final static int MSG_PROCESS_DIALOG_SHOW = 3;

	public final static int MSG_PROCESS_DIALOG_HIDE = 4;

	public final static int MSG_PROCESS_DIALOG_SHOW_TUNER = 18;

	public final static int MSG_PROCESS_DIALOG_HIDE_TUNER = 19;

	public final static int MSG_PROCESS_DIALOG_SHOW_LED = 20;

	public final static int MSG_PROCESS_DIALOG_HIDE_LED = 21;

	public final static int MSG_PROCESS_DIALOG_SHOW_PERFORMANCE = 22;

	public final static int MSG_PROCESS_DIALOG_HIDE_PERFORMANCE = 23;

	public final static int MSG_SHOW_WEB_PAGE = 24;

	public final static int MSG_SHOW_SCREEN_SHOT = 25;

	/**
	 * Fragment indexes run from 0 to 4, one per fragment kind.
	 */
	public final static int FRAGMENT_PERFORMANCE = 0;

	public final static int FRAGMENT_LED = 1;

	public final static int FRAGMENT_TUNER = 2;

	public final static int FRAGMENT_SLIDE_MENU = 3;

	public final static int FRAGMENT_SCREEN_SHOT = 4;

	/**
	 * Port plus connect and receive timeouts in milliseconds, giving five seconds to connect and
	 * three to wait for data.
	 */
	public final static int socketServerPort = 45599;

	public final static int socketServerConnectionTimeoutMillisecond = 5000;

	public final static int socketServerReceivedDataTimeoutMillisecond = 3000;

	/**
	 * First byte of a command, with group values 0 to 5.
	 */
	public final static int CMD_GROUP_GET_SOCKET_SERVER_NAME = 0;

	public final static int CMD_GROUP_OPERATE_PERFORMANCE_DATA = 1;

	public final static int CMD_GROUP_OPERATE_SYSTEM_TUNER_DATA = 2;

	public final static int CMD_GROUP_OPERATE_LED_DATA = 3;

	public final static int CMD_GROUP_OPERATE_SCREEN_SHOT_DATA = 4;

	public final static int CMD_GROUP_REMOTE_CONTROL_PARAMETER_DATA = 5;

	/**
	 * Second byte of a command. Each result code is its request code plus 0x10, so an LED get
	 * request of 0x01 is answered by 0x11.
	 */
	public final static int CMD_CODE_SERVER_INFO_REQUEST = 0x00;

	public final static int CMD_CODE_SERVER_INFO_RESULT = 0x10;

	public final static int CMD_CODE_PERFORMANCE_DATA_REQUEST = 0x00;

	public final static int CMD_CODE_PERFORMANCE_DATA_RESULT = 0x10;

	public final static int CMD_CODE_SYSTEM_TUNER_GET_SETTINGS_REQUEST = 0x01;

	public final static int CMD_CODE_SYSTEM_TUNER_GET_SETTINGS_RESULT = 0x11;

	public final static int CMD_CODE_SYSTEM_TUNER_SET_SETTINGS_REQUEST = 0x02;

	public final static int CMD_CODE_SYSTEM_TUNER_SET_SETTINGS_RESULT = 0x12;

	public final static int CMD_CODE_LED_GET_SETTINGS_REQUEST = 0x01;

	public final static int CMD_CODE_LED_GET_SETTINGS_RESULT = 0x11;

	public final static int CMD_CODE_LED_SET_SETTINGS_REQUEST = 0x02;

	public final static int CMD_CODE_LED_SET_SETTINGS_RESULT = 0x12;

	public final static int CMD_CODE_SCREEN_SHOT_REQUEST = 0x00;

	public final static int CMD_CODE_SCREEN_SHOT_RESULT = 0x10;

	/**
	 * Used with group 5 by AccelermeterFragment, where a third byte gives the message type.
	 */
	public final static int CMD_CODE_DESKTOP_MOUSE_POSITION = 0x00;

	/**
	 * Result status, where 0 means failed and 1 means succeeded.
	 */
	public final static int CMD_RESULT_FAILED = 0;

	public final static int CMD_RESULT_SUCCESSED = 1;

	public final static double scaleThresholdAbove = 0.1;

	public final static double scaleThreshold = 0.6;

	public final static double scaleThresholdUnder = 0.175;

	public final static double scaleToolbar = 0.07;
}

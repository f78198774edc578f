/*
 * Holds shared constants: menu item IDs, intent and bundle key names with their values, a server
 * address, and vCard storage paths. The only logic is reading the external storage directory once,
 * when the class loads.
 */
package org.belrito.iris.util;

import android.os.Environment;

public class UtilConstant {

	public static final String IS_LOGIN_FROM_SIGNOUT_ACTION = "onSingoutAction";

	/**
	 * The menu IDs are all distinct, from 1001 to 1022, with some numbers skipped, so each menu
	 * item can be told apart by its ID.
	 */
	public static final int CALLS_FRAGMENT_MENU_ID = 1010;

	public static final int FAVORITES_FRAGMENT_MENU_ID = 1005;
	public static final int DIRECTORY_FRAGMENT_MENU_ID = 1007;

	public static final int MESSAGE_FRAGMENT_MENU_ID = 1001;
	public static final int DND_FRAGMENT_MENU_ID = 1012;
	public static final int CALL_FORWARD_FRAGMENT_MENU_ID = 1013;
	public static final int PA_FRAGMENT_MENU_ID = 1014;
	public static final int CALL_TYPE_FRAGMENT_MENU_ID = 1015;
	public static final int UPDATE_PASSWORD_MENU_ID = 1017;

	public static final int WORKSPACES_MENU_ID = 1022;
	public static final int ABOUT_MENU_ID = 1019;
	public static final int SIGN_OUT_MENU_ID = 1021;
	public static final int HELP_MENU_ID = 1020;
	public static final int SUPPORT_LINKS_MENU_ID = 1018;

	public static final int CALL_MY_ROOM_FRAGMENT_MENU_ID = 1002;
	public static final int JOIN_MY_ROOM_FRAGMENT_MENU_ID = 1003;

	public static final String KEY_BODY = "body";
	public static final String KEY_SENDER = "sender";

	public static final String MSG_ID = "msgId";
	public static final String VALUE_LAUNCH_TYPE_NUMBER = "number";
	public static final String KEY_LAUNCH_TYPE = "launch-type";
	public static final String KEY_LAUNCH_ACTION = "launch-action";
	public static final String KEY_DISPLAY_NAME = "display-name";
	public static final String KEY_RECIPIENTS = "recipients";
	public static final String VALUE_LAUNCH_ACTION_CHAT = "message";
	public static final String KEY_THREADID = "threadId";
	public static final String KEY_MSGTYPE = "msg-type";
	public static final String SERVER_URL = "http://xsp.service.example";
	/**
	 * Null here and not final, so it stays null until some code assigns it.
	 */
	public static String UMS_URL = null;

	/**
	 * Read once, when the class is first loaded, from the external storage directory at that
	 * moment. It is not final, so like VCARD_LOCATION it can be reassigned.
	 */
	public static String VCARD_ROOT_LOCATION = Environment.getExternalStorageDirectory().toString();
	public static String VCARD_LOCATION = "/iris/";
	public static final String KEY_CONTENT = "content";
	public static final String VALUE_LAUNCH_TYPE_ROOM = "room";
	public static final String VALUE_LAUNCH_TYPE_CONTACT = "contact";
	public static final int GROUPS_FRAGMENT_MENU_ID = 1006;
	public static final int DIALPAD_FRAGMENT_MENU_ID = 1009;

}

/*
 * Stores app-wide settings in one SharedPreferences file and per-user settings in a second file
 * named after the logged-in user, through a lazily created singleton. The constructor opens the
 * app-wide file, reads the saved user name and opens that user's file, which then stays null until
 * a non-empty user name is known. String values written through setUserAppInfo, the login password
 * and updated passwords are AES-encrypted and Base64-encoded, and their matching getters decrypt
 * them. Other types are stored as plain values. Each file is cleared once when it is first opened
 * with encryption on, and then marked as encrypted.
 */
package org.belrito.iris.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;

import com.belrito.android.umslibrary.logger.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class PreferenceUtil {
	public static final String KEY_CONFIG_DATA = "CONFIG_DATA";
	public static final String KEY_APP_VERSION = "KEY_APP_VERSION";
	public static final String KEY_NOTIFICATION_UNREAD_COUNT = "notification_unread_count";
	public static final String IRIS_PREFERENCES = "IRIS";
	private static final String TAG = PreferenceUtil.class.getName();
	private String cid;

	private static PreferenceUtil instance;
	private SharedPreferences sharedPreferences;

	// this field will hold user specific iris preferences object
	private SharedPreferences userSharedPreferences;

	/**
	 * Static and fixed at true, so every instance encrypts strings and wipes each file on its
	 * first open that lacks the marker.
	 */
	private static boolean encryptionEnabled = true;

	/**
	 * A 16-byte AES key made of the first 16 bytes of the package name.
	 */
	private byte[] key;

	private static final String IRIS_PREF_CID = "CID";
	private static final String IRIS_LOGIN_CREDIT = "loginCredit";
	public static final String IRIS_PREF_XSI_ACTION = "uAction";

	public static final String IRIS_PREF_USERNAME = "uName";
	public static final String IRIS_PREF_PASSWORD = "uPwd";
	public static final String IRIS_PREF_PHONE_NUMBER = "uPhoneNo";
	public static final String IRIS_PREF_SERVER_ADDRESS = "uServerAdd";
	public static final String IRIS_PREF_PWD_UPDATED = "passwdUpdated";
	public static final String KEY_SHOW_EULA = "EULA";
	public static final String KEY_FORCE_MESSAGE_HISTORY = "FORCE_MH";
	public static final String KEY_LAST_MH_SYNC = "KEY_LAST_MH_SYNC";
	public static final String KEY_LAST_CONTACT_SYNC = "KEY_LAST_CONTACT_SYNC";
	public static final String KEY_PROFILE_DATA = "PROFILE_DATA";
	public static final String SHOW_BROADWORSK_CALLCENTER = "SHOW_CALLCENTER";
	public static final String SHOW_BROADWORSK_ANYWHERE = "SHOW_BROADWORKSANYWHERE";
	public static final String SHOW_BROADWORSK_MOBILITY = "SHOW_BROADWORKSMOBILITY";
	private static final String PASSWD_DISPLAY = "lastPasswdDailogDisplay";
	private static final String PASSWD_EXPIRY = "pwdExpiry";
	public static final String ENABLE_DETAILED_LOGGING = "enable_logging";
	public static final String LOCATION_ENABLED = "locationEnabled";
	public static final String LOCATION_SELECTED = "locationSelected";
	public static final String VCARD_LOCATION = "VCARD_LOC";
	public static final String NATIVE_CALLING_OPTIONS = "native_calling_options";
	public static final String CALLTHROUGH_CALLING_OPTIONS = "callthrough_options";
	public static final String CALLBACK_CALLING_OPTIONS = "callback_options";
	public static final String OUTGOING_CALLING_OPTIONS = "outgoingcalloption";
	public static final String KEY_IHS_DEVICE_PASSWORD = "IHS_DEVICE_PASSWORD";
	public static final String KEY_IHS_DEVICE_USERNAME = "IHS_DEVICE_USERNAME";
	public static final String KEY_IHS_DEVICE_URL = "IHS_DEVICE_URL";

	public static final String KEY_HUB_ENABLED = "HUB_ENABLED";

	public static final String KEY_HUB_TOKEN = "HUB_TOKEN";
	public static final String KEY_HUB_TOKEN_MAX_AGE = "HUB_TOKEN_MAX_AGE";
	public static final String KEY_GCM_TOKEN = "KEY_GCM_TOKEN";

	public static final String SEND_ANALYTICS = "send_analytics";

	public static final String PUBLISH_LOCATION = "publish_location";

	public static final String KEY_ENABLE_HEADS_UP_ALERT = "IS_HEADSUP";

	/**
	 * Marker key that handleEncryption writes after it clears a file.
	 */
	private static final String KEY_IS_ENCRYPTED = "IS_ENCRYPTED";

	private PreferenceUtil() {
		String keyStart = Utils.getContext().getPackageName();
		byte[] rawKey = keyStart.getBytes();
		try {
			key = new byte[16];
			// If the package name is shorter than 16 bytes, arraycopy throws; the exception is
			// logged and construction continues.
			System.arraycopy(rawKey, 0, key, 0, key.length);
		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage(), ex);
		}
		sharedPreferences = Utils.getContext().getSharedPreferences(IRIS_PREFERENCES, Context.MODE_PRIVATE);
		// Must run before the user name is read, because clearing an unmarked file also removes
		// any stored user name.
		handleEncryption(sharedPreferences);
		String userName = sharedPreferences.getString(IRIS_PREF_USERNAME, null);
		createUserSharedPreference(userName);
	}

	/**
	 * Not synchronized; the first call runs the constructor, which opens both preference files.
	 */
	public static PreferenceUtil getInstance() {
		if (instance == null) {
			instance = new PreferenceUtil();
		}
		return instance;
	}

	public void createUserSharedPreference(String userName) {
		// A null or empty name leaves userSharedPreferences unchanged, which is null when no user
		// has logged in yet.
		if (!TextUtils.isEmpty(userName)) {
			StringBuilder preferenceName = new StringBuilder(userName);
			preferenceName.append("_");
			preferenceName.append(IRIS_PREFERENCES);
			// For a user "user1" the file is named "user1_IRIS".
			userSharedPreferences = Utils.getContext().getSharedPreferences(preferenceName.toString(), Context.MODE_PRIVATE);
			handleEncryption(userSharedPreferences);
		}
	}

	public static void setAppInfo(String key, boolean value) {
		getInstance().sharedPreferences.edit().putBoolean(key, value).commit();
	}

	public static void setAppInfo(String key, String value) {
		getInstance().sharedPreferences.edit().putString(key, value).commit();
	}

	public static void setUserAppInfo(String key, boolean value) {
		getInstance().userSharedPreferences.edit().putBoolean(key, value).commit();
	}

	public static void setUserAppInfo(String key, long value) {
		getInstance().userSharedPreferences.edit().putLong(key, value).commit();
	}

	/**
	 * Only this String overload encrypts; the int, long and boolean overloads store plain values.
	 * A null value removes the key instead of storing it.
	 */
	public static void setUserAppInfo(String key, String value) {

		if (value == null) {
			removeUserAppInfo(key);
		} else {
			String s = getInstance().encrypt(value);
			getInstance().userSharedPreferences.edit().putString(key, s).commit();
		}

	}

	/**
	 * Removes every per-user key that starts with the unread-count prefix, for example
	 * "notification_unread_count" plus any suffix. Matching keys are gathered first and then
	 * removed in one commit. Does nothing when no user file is open.
	 */
	public static void clearUnreadData() {

		if (getInstance().userSharedPreferences != null) {
			Set<String> keyset = getInstance().userSharedPreferences.getAll().keySet();
			if (keyset != null) {
				ArrayList<String> keyList = new ArrayList<String>();
				for (String temp : keyset) {
					if (temp.startsWith(KEY_NOTIFICATION_UNREAD_COUNT)) {
						keyList.add(temp);
					}
				}
				SharedPreferences.Editor editor = getInstance().userSharedPreferences.edit();
				for (String key : keyList) {
					editor.remove(key);
				}
				editor.commit();
			}
		}
	}

	public static void setUserAppInfo(String key, int value) {
		getInstance().userSharedPreferences.edit().putInt(key, value).commit();
	}

	/**
	 * Returns 0 when no sync time has been stored; unlike the boolean getter, it does not check
	 * that a user file is open.
	 */
	public static long getLastMessageHistorySync() {
		return getInstance().userSharedPreferences.getLong(KEY_LAST_MH_SYNC, 0);
	}

	public static long getLastContactStorageSync() {
		return getInstance().userSharedPreferences.getLong(KEY_LAST_CONTACT_SYNC, 0);
	}

	/**
	 * Only the password is encrypted; the user name is stored in plain text so the constructor can
	 * read it back. After the commit the user's own preference file is opened, so later per-user
	 * calls reach that user.
	 */
	public void saveLoginCredentials(String userName, String password, String phoneNumber, String serverAddress, String action) {
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(IRIS_PREF_USERNAME, userName);
		editor.putString(IRIS_PREF_PASSWORD, encrypt(password));
		editor.putString(IRIS_PREF_PHONE_NUMBER, phoneNumber);
		editor.putString(IRIS_PREF_SERVER_ADDRESS, serverAddress);
		editor.putString(IRIS_PREF_XSI_ACTION, action);
		editor.commit();
		createUserSharedPreference(userName);
	}

	public static String getAppInfo(String key, String defaultValue) {
		return getInstance().sharedPreferences.getString(key, defaultValue);
	}

	public static boolean getAppInfo(String key, boolean defaultValue) {
		return getInstance().sharedPreferences.getBoolean(key, defaultValue);
	}

	public static String getUserAppInfo(String key, String defaultValue) {

		// Reads with a null default so that only stored, encrypted values are passed to decrypt,
		// and the caller's default is returned as is.
		String data = getInstance().userSharedPreferences.getString(key, null);
		if (data != null) {
			String s = getInstance().decrypt(data);
			return s;
		}
		return defaultValue;
	}

	public static long getUserAppInfo(String key, long defaultValue) {

		return getInstance().userSharedPreferences.getLong(key, defaultValue);

	}

	public static int getUserAppInfo(String key, int defaultValue) {
		return getInstance().userSharedPreferences.getInt(key, defaultValue);
	}

	public static boolean getUserAppInfo(String key, boolean defaultValue) {
		// The only per-user getter that returns the default instead of failing when no user file
		// is open.
		return getInstance().userSharedPreferences != null ? getInstance().userSharedPreferences.getBoolean(key, defaultValue) : defaultValue;
	}

	public static void removeUserAppInfo(String key) {
		if (getInstance().userSharedPreferences != null) {
			getInstance().userSharedPreferences.edit().remove(key).commit();
		}
	}

	/**
	 * Behaves the same as removeUserAppInfo.
	 */
	public static void deleteUserAppInfo(String key) {

		if (getInstance().userSharedPreferences != null) {
			getInstance().userSharedPreferences.edit().remove(key).commit();
		}
	}

	public void clearAllLoginDetails() {
		// only the stored password is removed
		sharedPreferences.edit().remove(IRIS_PREF_PASSWORD).commit();
	}

	public String getClientId(String userName) {
		// client id is the SHA-1 hash of device id, package name and user name; a random UUID is the fallback
		cid = getUserAppInfo(IRIS_PREF_CID, null);
		if (cid == null) {
			String devId = Settings.Secure.getString(Utils.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
			StringBuilder builder = new StringBuilder(devId);
			builder.append(devId + "|");
			builder.append(Utils.getContext().getPackageName() + "|");
			builder.append(userName);
			String cidString = builder.toString();
			try {
				MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
				// The digest is hex-encoded by Utils.convertToHex. If SHA-1 is unavailable, the
				// stack trace is printed, cid stays null, and a random UUID is used below.
				messageDigest.update(cidString.getBytes(), 0, cidString.length());
				byte[] sha1hash = messageDigest.digest();
				cid = Utils.convertToHex(sha1hash);
			}
			catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}

			if (cid == null) {
				cid = UUID.randomUUID().toString();
			}
			setUserAppInfo(IRIS_PREF_CID, cid);
		}
		return cid;
	}

	/**
	 * Encrypts the value and stores it in the app-wide file under the given key, unlike
	 * setUserAppInfo, which writes to the user file.
	 */
	public void setUpdatedPassword(String key, String value) {
		getInstance().sharedPreferences.edit().putString(key, encrypt(value)).commit();
	}

	/**
	 * The key joins the user name and a suffix, such as "user1_lastPasswdDailogDisplay", so each
	 * user gets one entry in the app-wide file.
	 */
	public void setlastPasswordDisplayTime(String userName, long value) {
		getInstance().sharedPreferences.edit().putLong(userName + "_" + PASSWD_DISPLAY, value).commit();
	}

	public long getlastPasswordDisplayTime(String userName) {
		// Returns 0 when no time was saved for that user.
		return getInstance().sharedPreferences.getLong(userName + "_" + PASSWD_DISPLAY, 0);
	}

	/**
	 * On any cipher or encoding failure the error is logged and the plain value is returned
	 * unchanged.
	 */
	private String encrypt(String value) {
		String encryptedValue = value;
		if (encryptionEnabled) {
			try {
				SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
				Cipher cipher = Cipher.getInstance("AES");
				cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
				byte[] encrypted = cipher.doFinal(encryptedValue.getBytes());
				// Base64 turns the cipher bytes into text that can be stored as a preference
				// string.
				encryptedValue = Base64.encodeToString(encrypted, Base64.DEFAULT);
			}
			catch (Exception ex) {
				Log.e(TAG, ex.getMessage(), ex);
			}
		}
		return encryptedValue;
	}

	/**
	 * Reverses encrypt by decoding Base64 and then decrypting. On failure it logs and returns the
	 * stored string unchanged.
	 */
	private String decrypt(String encrypted) {
		String sData = encrypted;
		if (encryptionEnabled) {
			try {
				SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
				Cipher cipher = Cipher.getInstance("AES");
				cipher.init(Cipher.DECRYPT_MODE, skeySpec);
				byte[] decrypted = cipher.doFinal(Base64.decode(encrypted, Base64.DEFAULT));
				sData = new String(decrypted, 0, decrypted.length);
			}
			catch (Exception ex) {
				Log.e(TAG, ex.getMessage(), ex);
			}
		}
		return sData;
	}

	/**
	 * On the first open with encryption on, clear() drops every existing entry and then sets the
	 * marker, all in one commit. Later opens see the marker and leave the data alone.
	 */
	public static void handleEncryption(SharedPreferences sharedPrefs) {
		if (encryptionEnabled) {
			boolean isEncrypted = sharedPrefs.getBoolean(KEY_IS_ENCRYPTED, false);
			if (!isEncrypted) {
				SharedPreferences.Editor editor = sharedPrefs.edit();
				editor.clear().putBoolean(KEY_IS_ENCRYPTED, true).commit();
			}
		}
	}

	/**
	 * Returns null when no password is stored, for example after clearAllLoginDetails.
	 */
	public static String getAppPassword() {
		String password = getInstance().sharedPreferences.getString(IRIS_PREF_PASSWORD, null);

		if (password != null) {
			password = getInstance().decrypt(password);
		}
		return password;
	}

	/**
	 * Writes to the app-wide file, not the user file, so the setting is shared by all users.
	 */
	public static void setHeadsupPreference(String key, boolean value) {
		getInstance().sharedPreferences.edit().putBoolean(key, value).commit();
	}

	public static boolean getHeadsupPreference(String key, boolean defaultValue) {
		return getInstance().sharedPreferences.getBoolean(key, defaultValue);
	}
}

package org.belrito.iris.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.ImageView;

import com.belrito.android.utils.Log;
import com.belrito.android.xsilibrary.contact.ContactInfo;
import com.belrito.android.xsilibrary.core.UserProfileData;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.belrito.iris.R;
import org.belrito.iris.datamodel.db.Contact;
import org.belrito.iris.datamodel.db.ContactNumber;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.dialogs.LoadingIndicator;
import org.belrito.iris.fragments.UpdatePasswordFragment;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.manager.XSIManager;

/**
 * App-wide static helpers. init(Context) must run first (IrisApp.onCreate does it); until then the
 * helpers that need a context do nothing and return null, false or the given default.
 */
public class Utils {

    private static final String TAG = Utils.class.getSimpleName();

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    /** Guards replacing the per-user database: readers take the read side, the swap the write side. */
    public static final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    /** Set when a push arrives with an audible alert; the next message screen refresh plays the tone once. */
    public static volatile boolean shouldPlaySound = false;

    /** Directory search results leave out the signed-in user's own entry. */
    public static final boolean DISPLAY_SELF_PROFILE = false;

    private static Context sContext;

    private static Handler sMainHandler;

    /** The one progress dialog shown by showProgressDialog; touched on the main thread only. */
    private static LoadingIndicator sProgressDialog;

    /** Cached install states, cleared by the reset methods when packages change. */
    private static volatile Boolean sCommunicatorInstalled;
    private static volatile Boolean sIntellinoteInstalled;

    private static final SecureRandom RANDOM = new SecureRandom();

    public static void init(Context context) {
        sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        sMainHandler = new Handler(Looper.getMainLooper());
    }

    public static Context getContext() {
        return sContext;
    }

    private static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    private static void runOnMainThread(Runnable runnable) {
        if (isMainThread()) {
            runnable.run();
        } else {
            Handler handler = sMainHandler != null ? sMainHandler : new Handler(Looper.getMainLooper());
            handler.post(runnable);
        }
    }

    // ---------------------------------------------------------------- dates and versions

    /**
     * Days until the password expires. The profile gives them as a whole number of days (zero or
     * negative once expired, Integer.MAX_VALUE for no expiry); an ISO date (yyyy-MM-dd, with an
     * optional time) is turned into whole days from now, rounded up. Text that is neither counts
     * as no expiry.
     */
    public static long getDaysDifference(String expiry) {
        if (TextUtils.isEmpty(expiry)) {
            return Integer.MAX_VALUE;
        }
        String value = expiry.trim();
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            // not a day count, try a date below
        }
        String[] patterns = {"yyyy-MM-dd'T'HH:mm:ss.SSSZ", "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd"};
        // "Z" in the text means UTC; SimpleDateFormat's Z wants a numeric offset.
        String text = value.endsWith("Z") ? value.substring(0, value.length() - 1) + "+0000" : value;
        for (String pattern : patterns) {
            try {
                SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
                format.setLenient(false);
                Date date = format.parse(text);
                double days = (date.getTime() - System.currentTimeMillis()) / (double) DAY_MILLIS;
                return (long) Math.ceil(days);
            } catch (ParseException e) {
                // next pattern
            }
        }
        Log.d(TAG, "Password expiry not understood: " + expiry);
        return Integer.MAX_VALUE;
    }

    public static CharSequence getFormattedTimeStamp(long millis) {
        return DateTimeFormatter.getFormattedTimeStamp(sContext, millis);
    }

    /**
     * A dotted version as one comparable number: each of the first {@code parts} numbers (at
     * most 4; missing ones count as 0, digits after the leading ones of a part are ignored, each
     * capped at 9999) takes four decimal places. "3.0.0" with 3 parts gives 300000000, "2.10.1"
     * gives 200100001. With parts of 0 or less the version's own count of parts is used. A null
     * or empty version gives 0.
     */
    public static long getVersionInt(String version, int parts) {
        if (TextUtils.isEmpty(version)) {
            return 0;
        }
        String[] tokens = version.trim().split("\\.");
        if (parts <= 0) {
            parts = tokens.length;
        }
        parts = Math.min(parts, 4);
        long result = 0;
        for (int i = 0; i < parts; i++) {
            long number = 0;
            if (i < tokens.length) {
                String token = tokens[i].trim();
                for (int c = 0; c < token.length() && Character.isDigit(token.charAt(c)); c++) {
                    number = Math.min(9999, number * 10 + Character.digit(token.charAt(c), 10));
                }
            }
            result = result * 10000 + number;
        }
        return result;
    }

    /** versionName of the installed app, or "" when unknown. */
    public static String getAppVersion() {
        PackageInfo info = getPackageInfo();
        return info != null && info.versionName != null ? info.versionName : "";
    }

    private static PackageInfo getPackageInfo() {
        if (sContext == null) {
            return null;
        }
        try {
            return sContext.getPackageManager().getPackageInfo(sContext.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    @SuppressWarnings("deprecation")
    private static long getVersionCode(PackageInfo info) {
        if (info == null) {
            return 0;
        }
        return Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode;
    }

    /**
     * "AppName/version (Android release; API level; model)", e.g. "Iris/1.0 (Android 15; API 35;
     * Pixel)". Spaces are left out of the app name and non-ASCII characters are replaced, as the
     * value goes into HTTP headers.
     */
    public static String getUserAgent() {
        String appName = sContext != null ? sContext.getString(R.string.app_name) : "Iris";
        StringBuilder builder = new StringBuilder();
        builder.append(appName.replace(" ", "")).append('/').append(getAppVersion())
                .append(" (Android ").append(Build.VERSION.RELEASE)
                .append("; API ").append(Build.VERSION.SDK_INT)
                .append("; ").append(Build.MODEL).append(')');
        StringBuilder ascii = new StringBuilder();
        for (int i = 0; i < builder.length(); i++) {
            char c = builder.charAt(i);
            ascii.append(c >= 0x20 && c < 0x7f ? c : '_');
        }
        return ascii.toString();
    }

    // ---------------------------------------------------------------- encodings

    /** Percent-encodes like JavaScript's encodeURIComponent: spaces as %20, A-Z a-z 0-9 - _ . ! ~ * ' ( ) kept. */
    public static String encodeURIComponent(String value) {
        if (value == null) {
            return null;
        }
        return encodeString(value).replace("+", "%20").replace("%21", "!").replace("%27", "'")
                .replace("%28", "(").replace("%29", ")").replace("%7E", "~");
    }

    /** URL query encoding (UTF-8, spaces as '+'). */
    public static String encodeString(String value) {
        if (value == null) {
            return null;
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    /** Base64 text decoded as UTF-8; null for null or invalid input. */
    public static String decodeBase64String(String value) {
        if (value == null) {
            return null;
        }
        try {
            return new String(Base64.decode(value.trim(), Base64.DEFAULT), UTF_8);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Invalid base64 text", e);
            return null;
        }
    }

    /** Hex digits ("616263") decoded as UTF-8 text ("abc"); null for null, odd-length or non-hex input. */
    public static String decodeHexString(String hex) {
        if (hex == null || hex.length() % 2 != 0) {
            return null;
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int high = Character.digit(hex.charAt(2 * i), 16);
            int low = Character.digit(hex.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                return null;
            }
            bytes[i] = (byte) ((high << 4) | low);
        }
        return new String(bytes, UTF_8);
    }

    /** Lower-case hex digits of the bytes, two per byte. */
    public static String convertToHex(byte[] data) {
        StringBuilder builder = new StringBuilder(data.length * 2);
        for (byte b : data) {
            builder.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return builder.toString();
    }

    /** Html text as plain text; line breaks in the text are kept. */
    @SuppressWarnings("deprecation")
    public static String fromHtml(String text) {
        if (text == null) {
            return null;
        }
        String html = text.replace("\r\n", "\n").replace("\n", "<br>");
        CharSequence result = Build.VERSION.SDK_INT >= 24
                ? Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(html);
        return result.toString();
    }

    public static int safeParseInt(String value, int defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /** A positive random number, used as the private id of new contacts and groups. */
    public static int getRandomId() {
        return 1 + RANDOM.nextInt(Integer.MAX_VALUE - 1);
    }

    /** The text for a database name search: LIKE wildcards (% and _) and '*' removed, spaces collapsed. */
    public static String prepareSearchString(String text) {
        if (text == null) {
            return "";
        }
        return text.replaceAll("[%_*]", "").replaceAll("\\s+", " ").trim();
    }

    public static String getLocaleLanguage() {
        return Locale.getDefault().getLanguage();
    }

    // ---------------------------------------------------------------- files

    public static void createDirectory(String parent, String child) {
        File dir = new File(parent, child);
        if (!dir.exists() && !dir.mkdirs()) {
            Log.d(TAG, "Could not create directory " + dir.getAbsolutePath());
        }
    }

    /** The whole stream; it is closed afterwards. On a read error the bytes read so far are returned. */
    public static byte[] readFully(InputStream inputStream) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (inputStream == null) {
            return out.toByteArray();
        }
        byte[] buffer = new byte[8192];
        try {
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            Log.e(TAG, "readFully failed", e);
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                // nothing more to do
            }
        }
        return out.toByteArray();
    }

    /** The contact storage document of the signed-in user, in the app's private files. */
    private static File getContactStorageFile() {
        String user = HttpManager.getInstance() != null ? HttpManager.getInstance().getLoggedInUser() : null;
        if (TextUtils.isEmpty(user)) {
            user = "default";
        }
        return new File(sContext.getFilesDir(), "contactstorage_" + user.replaceAll("[^A-Za-z0-9@._-]", "_") + ".xml");
    }

    public static synchronized void saveContactStorageXML(byte[] data) {
        if (sContext == null || data == null) {
            return;
        }
        File file = getContactStorageFile();
        File temp = new File(file.getPath() + ".tmp");
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(temp);
            out.write(data);
            out.getFD().sync();
            out.close();
            out = null;
            if (!temp.renameTo(file)) {
                throw new IOException("rename to " + file + " failed");
            }
        } catch (IOException e) {
            Log.e(TAG, "Saving contact storage failed", e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // nothing more to do
                }
            }
        }
    }

    /** The saved document, or null when none was saved for this user. */
    public static synchronized byte[] loadContactStorageXML() {
        if (sContext == null) {
            return null;
        }
        File file = getContactStorageFile();
        if (!file.exists()) {
            return null;
        }
        try {
            return readFully(new FileInputStream(file));
        } catch (IOException e) {
            Log.e(TAG, "Loading contact storage failed", e);
            return null;
        }
    }

    /** The license text (raw resource license.html). */
    public static String getPrivacyData() {
        if (sContext == null) {
            return "";
        }
        return new String(readFully(sContext.getResources().openRawResource(R.raw.license)), UTF_8);
    }

    // ---------------------------------------------------------------- dialogs

    /** Shows the loading indicator with the message, replacing one already showing. */
    public static void showProgressDialog(final Activity activity, final String message) {
        if (activity == null) {
            return;
        }
        if (!isMainThread()) {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    showProgressDialog(activity, message);
                }
            });
            return;
        }
        if (activity.isFinishing()) {
            return;
        }
        dismissProgressDialog();
        LoadingIndicator dialog = new LoadingIndicator(activity);
        dialog.setMessage(message == null ? "" : message);
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        try {
            dialog.show();
            sProgressDialog = dialog;
        } catch (RuntimeException e) {
            // the activity's window is already gone
            Log.e(TAG, "Progress dialog not shown", e);
        }
    }

    public static void dismissProgressDialog() {
        if (!isMainThread()) {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    dismissProgressDialog();
                }
            });
            return;
        }
        LoadingIndicator dialog = sProgressDialog;
        sProgressDialog = null;
        if (dialog != null) {
            try {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            } catch (RuntimeException e) {
                // the window was already detached
                Log.e(TAG, "Progress dialog not dismissed", e);
            }
        }
    }

    /**
     * Two-button dialog; both buttons call the listener with BUTTON_POSITIVE or BUTTON_NEGATIVE.
     * An empty title shows none.
     */
    public static void showConfirmationDialog(Activity activity, String title, String message, String positive,
                                              String negative, DialogInterface.OnClickListener listener) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AppAlertDialogTheme)
                .setMessage(message)
                .setPositiveButton(positive, listener)
                .setNegativeButton(negative, listener);
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        builder.create().show();
    }

    /**
     * Tells the user the password expires in the given days; Update opens the update password
     * screen. The time shown is stored so the caller shows it at most once a day.
     */
    public static void showPasswordExpiryDialog(final FragmentActivity activity, long days) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        String format = activity.getString(days == 1 ? R.string.password_expires_in_day : R.string.password_expires_in_days);
        new AlertDialog.Builder(activity, R.style.AppAlertDialogTheme)
                .setMessage(String.format(format, days))
                .setPositiveButton(activity.getString(R.string.update), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (!activity.isFinishing()) {
                            new UpdatePasswordFragment().show(activity.getSupportFragmentManager(), UpdatePasswordFragment.TAG);
                        }
                    }
                })
                .setNegativeButton(activity.getString(R.string.cancel), null)
                .create().show();
        PreferenceUtil.getInstance().setlastPasswordDisplayTime(HttpManager.getInstance().getLoggedInUser(),
                System.currentTimeMillis());
    }

    // ---------------------------------------------------------------- tinting and bitmaps

    private static int color(int colorResId) {
        return ContextCompat.getColor(sContext, colorResId);
    }

    /** Tints the drawable itself with the color resource and returns it. */
    public static Drawable tintColor(Drawable drawable, int colorResId) {
        if (drawable != null && sContext != null) {
            DrawableCompat.setTint(drawable, color(colorResId));
        }
        return drawable;
    }

    /** The drawable resource, as its own tinted copy. */
    public static Drawable tintColor(int drawableResId, int colorResId) {
        Drawable drawable = ownCopy(drawableResId);
        if (drawable != null) {
            DrawableCompat.setTint(drawable, color(colorResId));
        }
        return drawable;
    }

    /** The drawable resource as a copy of its own that can be tinted, or null. */
    private static Drawable ownCopy(int drawableResId) {
        if (sContext == null || drawableResId == 0) {
            return null;
        }
        Drawable drawable = ContextCompat.getDrawable(sContext, drawableResId);
        return drawable == null ? null : DrawableCompat.wrap(drawable.mutate());
    }

    /** Tints the image view's current drawable (its own copy) and returns it. */
    public static Drawable tintColor(ImageView imageView, int colorResId) {
        if (imageView == null || imageView.getDrawable() == null || sContext == null) {
            return null;
        }
        Drawable drawable = DrawableCompat.wrap(imageView.getDrawable().mutate());
        DrawableCompat.setTint(drawable, color(colorResId));
        imageView.setImageDrawable(drawable);
        return drawable;
    }

    /** Sets the tinted drawable resource on the image view and returns it. */
    public static Drawable tintColor(ImageView imageView, int drawableResId, int colorResId) {
        Drawable drawable = tintColor(drawableResId, colorResId);
        if (imageView != null) {
            imageView.setImageDrawable(drawable);
        }
        return drawable;
    }

    /**
     * The drawable resource (usually a state selector) tinted in every state with the color
     * resource, which may itself be a color selector.
     */
    public static Drawable tintSelector(int drawableResId, int colorResId) {
        Drawable drawable = ownCopy(drawableResId);
        if (drawable != null) {
            DrawableCompat.setTintList(drawable, ContextCompat.getColorStateList(sContext, colorResId));
        }
        return drawable;
    }

    /**
     * Draws the drawable into a bitmap of its own size; drawables without one (such as a
     * TextDrawable) get the notification large-icon size.
     */
    public static Bitmap drawableToBitmap(Context context, Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        Resources res = context.getResources();
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        if (width <= 0 || height <= 0) {
            width = res.getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
            height = res.getDimensionPixelSize(android.R.dimen.notification_large_icon_height);
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Rect oldBounds = drawable.copyBounds();
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        drawable.setBounds(oldBounds);
        return bitmap;
    }

    /** Draws a tinted drawable (its tint included) into a bitmap, see drawableToBitmap. */
    public static Bitmap tintedDrawableToBitmap(Context context, Drawable drawable) {
        if (drawable instanceof BitmapDrawable && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            // a BitmapDrawable's bitmap does not carry the tint, so the drawable is drawn into a new bitmap
            Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Rect oldBounds = drawable.copyBounds();
            drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
            drawable.draw(new Canvas(bitmap));
            drawable.setBounds(oldBounds);
            return bitmap;
        }
        return drawableToBitmap(context, drawable);
    }

    /** The largest centred circle of the bitmap, transparent outside it. */
    public static Bitmap getCroppedBitmap(Bitmap source) {
        if (source == null) {
            return null;
        }
        int size = Math.min(source.getWidth(), source.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        int left = (source.getWidth() - size) / 2;
        int top = (source.getHeight() - size) / 2;
        canvas.drawBitmap(source, new Rect(left, top, left + size, top + size), new Rect(0, 0, size, size), paint);
        return output;
    }

    // ---------------------------------------------------------------- contacts and messages

    /** The contact's display name, else "first last", else its IM id, else its id; "" for null. */
    public static String getDisplayName(Contact contact) {
        if (contact == null) {
            return "";
        }
        if (!TextUtils.isEmpty(contact.getDisplayName()) && !TextUtils.isEmpty(contact.getDisplayName().trim())) {
            return contact.getDisplayName().trim();
        }
        String name = contact.getFormattedName().trim();
        if (!TextUtils.isEmpty(name)) {
            return name;
        }
        return contact.getContactId() != null ? contact.getContactId() : "";
    }

    /** With firstNameOnly, the first name when there is one (short names for group titles). */
    public static String getDisplayName(Contact contact, boolean firstNameOnly) {
        if (firstNameOnly && contact != null && !TextUtils.isEmpty(contact.getFirstname())
                && !TextUtils.isEmpty(contact.getFirstname().trim())) {
            return contact.getFirstname().trim();
        }
        return getDisplayName(contact);
    }

    /** The entry's display name, else "first last", else its IM id, else its number; "" for null. */
    public static String getDisplayName(ContactInfo info) {
        if (info == null) {
            return "";
        }
        if (!isBlank(info.getDisplayName())) {
            return info.getDisplayName().trim();
        }
        String name = join(info.getFirstName(), info.getLastName());
        if (!TextUtils.isEmpty(name)) {
            return name;
        }
        if (!isBlank(info.getImpId())) {
            return info.getImpId();
        }
        return info.getNumber() != null ? info.getNumber() : "";
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().length() == 0;
    }

    private static String join(String first, String last) {
        StringBuilder builder = new StringBuilder();
        if (!isBlank(first)) {
            builder.append(first.trim());
        }
        if (!isBlank(last)) {
            if (builder.length() > 0) {
                builder.append(' ');
            }
            builder.append(last.trim());
        }
        return builder.toString();
    }

    /**
     * Initials for an avatar: the first letters of the first and the last name ("Ann", "Lee" give
     * "AL"); when only one name is given, or both are the same text, the first letters of its
     * first two words ("Ann Lee" gives "AL", "ann" gives "A"). Empty names give "".
     */
    public static String getUserFirstLetters(String firstName, String lastName) {
        String first = firstName == null ? "" : firstName.trim();
        String last = lastName == null ? "" : lastName.trim();
        if (first.length() > 0 && last.length() > 0 && !first.equalsIgnoreCase(last)) {
            return initial(first) + initial(last);
        }
        String name = first.length() > 0 ? first : last;
        if (name.length() == 0) {
            return "";
        }
        String[] words = name.split("\\s+");
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < words.length && i < 2; i++) {
            builder.append(initial(words[i]));
        }
        return builder.toString();
    }

    /** The first letter or digit of the word, upper-cased, else its first character. */
    private static String initial(String word) {
        for (int i = 0; i < word.length(); i++) {
            if (Character.isLetterOrDigit(word.charAt(i))) {
                return String.valueOf(word.charAt(i)).toUpperCase(Locale.getDefault());
            }
        }
        return word.length() > 0 ? word.substring(0, 1) : "";
    }

    public static String getUserFirstLetters(Contact contact) {
        if (contact == null) {
            return "";
        }
        if (!isBlank(contact.getFirstname()) || !isBlank(contact.getLastname())) {
            return getUserFirstLetters(contact.getFirstname(), contact.getLastname());
        }
        return getUserFirstLetters(getDisplayName(contact), null);
    }

    public static String getUserFirstLetters(ContactInfo info) {
        if (info == null) {
            return "";
        }
        if (!isBlank(info.getFirstName()) || !isBlank(info.getLastName())) {
            return getUserFirstLetters(info.getFirstName(), info.getLastName());
        }
        return getUserFirstLetters(getDisplayName(info), null);
    }

    /** Phone number types in the order a call uses them: work, mobile, extension, home, other. */
    private static final int[] CALL_NUMBER_TYPES = {2, 8, 4, 0, -1};

    /**
     * The number to call the contact on: its primary number, else its default phone number, else
     * the first of work (2), mobile (8), extension (4), home (0), other (-1). Null when none.
     */
    public static String getNumber(Contact contact) {
        if (contact == null) {
            return null;
        }
        if (!isBlank(contact.getPrimaryNumber())) {
            return contact.getPrimaryNumber().trim();
        }
        List<ContactNumber> numbers = contact.getContactNumberList();
        if (numbers == null) {
            return null;
        }
        for (ContactNumber number : numbers) {
            if (Boolean.TRUE.equals(number.getIsDefault()) && isCallType(number.getType()) && !isBlank(number.getAddress())) {
                return number.getAddress().trim();
            }
        }
        for (int type : CALL_NUMBER_TYPES) {
            String address = getNumber(contact, type);
            if (address != null) {
                return address;
            }
        }
        return null;
    }

    private static boolean isCallType(Integer type) {
        if (type == null) {
            return false;
        }
        for (int callType : CALL_NUMBER_TYPES) {
            if (callType == type) {
                return true;
            }
        }
        return false;
    }

    /** The contact's first non-empty number of the given ContactNumber type, or null. */
    public static String getNumber(Contact contact, int type) {
        if (contact == null) {
            return null;
        }
        List<ContactNumber> numbers = contact.getContactNumberList();
        if (numbers == null) {
            return null;
        }
        for (ContactNumber number : numbers) {
            if (number.getType() != null && number.getType() == type && !isBlank(number.getAddress())) {
                return number.getAddress().trim();
            }
        }
        return null;
    }

    /** The bare address (no "/resource"), lower-cased. */
    private static String bareJid(String jid) {
        if (jid == null) {
            return null;
        }
        int slash = jid.indexOf('/');
        return (slash >= 0 ? jid.substring(0, slash) : jid).trim().toLowerCase(Locale.US);
    }

    /** The signed-in user's IM address from the profile, else the signed-in user name. */
    private static String getOwnImAddress() {
        UserProfileData profile = XSIManager.getInstance() != null ? XSIManager.getInstance().getUserProfileData() : null;
        if (profile != null && !isBlank(profile.getImpId())) {
            return profile.getImpId();
        }
        return HttpManager.getInstance() != null ? HttpManager.getInstance().getLoggedInUser() : null;
    }

    /** True for messages this user sent: marked as sent, or coming from the user's own address. */
    public static boolean isOutboundMessage(MessageBean message) {
        if (message == null) {
            return false;
        }
        if (message.isSender()) {
            return true;
        }
        String sender = message.getType() != null ? message.getSender() : message.getFrom();
        sender = bareJid(sender);
        if (TextUtils.isEmpty(sender)) {
            return false;
        }
        String loggedIn = HttpManager.getInstance() != null ? bareJid(HttpManager.getInstance().getLoggedInUser()) : null;
        return sender.equals(loggedIn) || sender.equals(bareJid(getOwnImAddress()));
    }

    /** The domain a broadcast to everybody goes to: the domain part of the user's IM address. */
    public static String getDomainToBroadcast() {
        String address = getOwnImAddress();
        if (TextUtils.isEmpty(address)) {
            return "";
        }
        address = bareJid(address);
        int at = address.lastIndexOf('@');
        return at >= 0 ? address.substring(at + 1) : address;
    }

    /** True when the message went to a whole domain (no user part) rather than to people. */
    public static boolean isBroadcastAll(String to) {
        if (isBlank(to)) {
            return false;
        }
        String address = bareJid(to);
        return address.indexOf('@') < 0 && (address.equals(getDomainToBroadcast()) || address.indexOf('.') > 0);
    }

    // ---------------------------------------------------------------- installed apps

    public static boolean isPackageInstalled(Context context, String packageName) {
        if (context == null || TextUtils.isEmpty(packageName)) {
            return false;
        }
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Starts the app's launcher activity; false when it has none. */
    public static boolean launchApp(Context context, String packageName) {
        if (context == null || TextUtils.isEmpty(packageName)) {
            return false;
        }
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            Log.d(TAG, "No launcher activity in " + packageName);
            return false;
        }
        return startActivity(context, intent);
    }

    private static boolean startActivity(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "No activity for " + intent, e);
            return false;
        }
    }

    public static boolean isCommunicatorInstalled() {
        Boolean installed = sCommunicatorInstalled;
        if (installed == null) {
            installed = sContext != null && isPackageInstalled(sContext, sContext.getString(R.string.communicator_package));
            sCommunicatorInstalled = installed;
        }
        return installed;
    }

    public static void resetCommunicatorInstalled() {
        sCommunicatorInstalled = null;
    }

    public static boolean isIntellinoteInstalled() {
        Boolean installed = sIntellinoteInstalled;
        if (installed == null) {
            installed = sContext != null && isPackageInstalled(sContext, sContext.getString(R.string.intellinote_package));
            sIntellinoteInstalled = installed;
        }
        return installed;
    }

    public static void resetIntellinoteInstalled() {
        sIntellinoteInstalled = null;
    }

    /** Hands the number to the Communicator app as a tel: URI; opens the app when it takes none. */
    public static void launchCommunicator(String number) {
        if (sContext == null) {
            return;
        }
        String packageName = sContext.getString(R.string.communicator_package);
        if (!TextUtils.isEmpty(number)) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromParts("tel", number, null));
            intent.setPackage(packageName);
            if (intent.resolveActivity(sContext.getPackageManager()) != null && startActivity(sContext, intent)) {
                return;
            }
        }
        launchApp(sContext, packageName);
    }

    public static void launchIntellinote() {
        if (sContext != null) {
            launchApp(sContext, sContext.getString(R.string.intellinote_package));
        }
    }

    /** The label of the dialing option that calls through the Communicator app. */
    public static String getVoipServiceString() {
        return sContext != null ? sContext.getString(R.string.voip_service) : "";
    }

    public static boolean isAlwaysFinishActivities(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.ALWAYS_FINISH_ACTIVITIES, 0) != 0;
    }

    // ---------------------------------------------------------------- sound, mail, resources

    /** Plays the raw sound once, unless the ringer is silent or on vibrate. */
    public static void playSound(int rawResId) {
        if (sContext == null) {
            return;
        }
        AudioManager audioManager = (AudioManager) sContext.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null && audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
            return;
        }
        try {
            MediaPlayer player = MediaPlayer.create(sContext, rawResId);
            if (player == null) {
                return;
            }
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
            player.start();
        } catch (RuntimeException e) {
            Log.e(TAG, "Sound not played", e);
        }
    }

    /** Opens the chooser of apps that send a mail with the subject, text and recipients (may be null). */
    public static void sendEmail(Context context, String subject, String body, String[] recipients) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        if (recipients != null) {
            intent.putExtra(Intent.EXTRA_EMAIL, recipients);
        }
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        startActivity(context, Intent.createChooser(intent, subject));
    }

    /** Subject of the support mail with the logs: app name, version and user. */
    public static String getReportingSubject(Context context) {
        String user = HttpManager.getInstance() != null ? HttpManager.getInstance().getLoggedInUser() : null;
        return context.getString(R.string.app_name) + " " + getAppVersion() + " logs"
                + (TextUtils.isEmpty(user) ? "" : " - " + user);
    }

    /** Body of the support mail: app, build, device and user. */
    public static String getBuildDetails(Context context) {
        PackageInfo info = getPackageInfo();
        String user = HttpManager.getInstance() != null ? HttpManager.getInstance().getLoggedInUser() : null;
        return "App: " + context.getString(R.string.app_name) + "\n"
                + "Version: " + getAppVersion() + "\n"
                + "Build: " + getVersionCode(info) + "\n"
                + "Package: " + context.getPackageName() + "\n"
                + "Android: " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")\n"
                + "Device: " + Build.MANUFACTURER + " " + Build.MODEL + "\n"
                + "User: " + (user == null ? "" : user) + "\n"
                + "Time: " + new Date() + "\n";
    }

    public static boolean getResourceBoolData(Context context, int resId, boolean defaultValue) {
        try {
            return context.getResources().getBoolean(resId);
        } catch (Resources.NotFoundException e) {
            return defaultValue;
        }
    }

    /** The string resource, or the default when it is missing or empty. */
    public static String getResourceStringData(Context context, int resId, String defaultValue) {
        try {
            String value = context.getResources().getString(resId);
            return TextUtils.isEmpty(value) ? defaultValue : value;
        } catch (Resources.NotFoundException e) {
            return defaultValue;
        }
    }

    /**
     * Keeps the elements of an array that are of a subtype, as an array of that subtype (DNS
     * records that are SRV records).
     */
    public static class UtilTypeCast<A, B> {

        private final A[] source;

        public UtilTypeCast(A[] source) {
            this.source = source;
        }

        /** The elements that are instances of the type, in order; null when there are none. */
        @SuppressWarnings("unchecked")
        public B[] getTestArray(Class<B> type) {
            if (source == null) {
                return null;
            }
            List<B> matches = new ArrayList<B>();
            for (A element : source) {
                if (type.isInstance(element)) {
                    matches.add(type.cast(element));
                }
            }
            if (matches.isEmpty()) {
                return null;
            }
            return matches.toArray((B[]) Array.newInstance(type, matches.size()));
        }
    }
}

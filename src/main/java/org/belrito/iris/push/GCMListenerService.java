/*
 * Receives push messages and acts on the payload's "type" field. New-text pushes are forwarded to
 * the open home screen as a local broadcast; otherwise they may trigger a message-history sync and
 * then post a per-thread system notification. Read receipts, vCard, contact-store and presence
 * pushes run only for a logged-in user and refresh data through HttpManager. Notification building
 * picks a title, a large icon (avatar file, initials or group drawable), an optional sound named
 * after the type, and an inline reply action on Android N and later. Per-thread unread counts live
 * in PreferenceUtil under "notification_unread_count_" plus the thread id.
 */
package org.belrito.iris.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.RemoteInput;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.belrito.android.umslibrary.logger.Log;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.response.MessageResponse;
import com.google.android.gms.gcm.GcmListenerService;
import com.google.gson.Gson;

import java.io.File;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.belrito.iris.R;
import org.belrito.iris.activity.SplashActivity;
import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.customviews.DrawableGenerator;
import org.belrito.iris.customviews.TextDrawable;
import org.belrito.iris.datamodel.db.Contact;
import org.belrito.iris.emoji.EmojiHandler;
import org.belrito.iris.http.DNSResolver;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.manager.ContactsManager;
import org.belrito.iris.service.NotificationReplyService;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.Utils;
import org.belrito.iris.widget.IrisWidgetProvider;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import rx.Subscriber;

/**
 * This class is used for Notification of Push Message.
 */
public class GCMListenerService extends GcmListenerService {

    private static final String TAG = GCMListenerService.class.getName();
    /**
     * Process-wide cache filled lazily by getHttpManager, so the credential setup there runs only
     * while this field is still null.
     */
    private static HttpManager httpManager;
    /**
     * Minutes; a history sync is skipped when the last one is no older than this.
     */
    private static final int SYNC_WAITING_TIME = 1;
    /**
     * Key of the RemoteInput attached to the inline reply action.
     */
    public static final String RESULT_KEY = "KEY_REPLY";
    /**
     * The type constants are compared with equalsIgnoreCase against the push's "type" value, so
     * "newtext" also counts as a new message.
     */
    public static final String TYPE_NEW_MESSAGE = "NewText";
    public static final String TYPE_MESSAGE_READ = "MsgRead";
    public static final String TYPE_PS_UPDATE = "ContactStore";
    public static final String TYPE_PRESENCE_UPDATE = "SelfPresence";
    public static final String TYPE_VM_UPDATE = "VmUpdate";
    public static final String TYPE_VCARD_UPDATE = "vCard";
    public static final String TYPE_MUC_INVITE = "MucInvite";

    @Override
    public void onMessageReceived(String from, final Bundle data) {
        // Stays null when no bundle arrives, so the log lines print "null" rather than failing.
        String bundleDataStr = null;
        if (data != null) {
            bundleDataStr = data.toString();
            if (!TextUtils.isEmpty(bundleDataStr)) {
                bundleDataStr = obfuscateBundleString(bundleDataStr);
            }
        }
        Log.v(TAG, "Received Push message from:" + from + "\t Bundle" + bundleDataStr);
        String type = data.getString("type");
        if (type == null) {
            Log.d("Received Push message without type. Ignoring");
            return;
        }
        Log.d("Received Push message. Data : " + bundleDataStr);

        final IrisApp app = (IrisApp) getApplication();
        // This local hides the static field; the vCard, contact-store and presence branches use
        // the bare singleton, while history syncs go through getHttpManager.
        final HttpManager httpManager = HttpManager.getInstance();
        // Silent unless the push is a new text whose "silent-alert" is not exactly "true":
        // "NewText" with no alert field gives false, while "MsgRead" stays true.
        boolean silentNotification = true;
        String alertType = data.getString("silent-alert");
        if (TYPE_NEW_MESSAGE.equalsIgnoreCase(type)) {
            if (alertType != null && "true".equals(alertType)) {
                silentNotification = true;
            } else {
                silentNotification = false;
            }
        }
        Analytics.getInstance().getInternalAnalytics().logPushNotification(type,silentNotification);
        final boolean isSilentAlert = silentNotification;
        final boolean isForeground = ((IrisApp)getApplication()).isHomeScreenActivityFocussed();
        if (TYPE_NEW_MESSAGE.equalsIgnoreCase(type)) {
            if (isForeground) {
                sendMessageToActivity(data);
            } else {
                long lastSyncTimestamp = PreferenceUtil.getLastMessageHistorySync();
                String fromSender = data.getString("sender");
                // Pushes without "threadId" are grouped under the sender, so a one-to-one chat
                // uses the sender id as its notification tag.
                final String threadId = data.getString("threadId", fromSender);
                Callback<MessageResponse> callback = new Callback<MessageResponse>() {
                    @Override
                    public void onResponse(Call<MessageResponse> messageResponse, Response<MessageResponse> response) {
                        // The notification is shown whether the sync succeeds or fails; -1 means
                        // the count comes from the freshly synced state, and the stored per-thread
                        // count is then reset to -1.
                        showNotification(isSilentAlert, isForeground, data, threadId, -1);
                        PreferenceUtil.setUserAppInfo("notification_unread_count_" + threadId, -1);
                    }

                    @Override
                    public void onFailure(Call<MessageResponse> messageResponse, Throwable error) {
                        showNotification(isSilentAlert, isForeground, data, threadId, -1);
                        PreferenceUtil.setUserAppInfo("notification_unread_count_" + threadId, -1);
                    }
                };
                long diff = System.currentTimeMillis() - lastSyncTimestamp;
                int totalMessageCount = ((IrisApp) getApplication()).getDatabaseManager().getTotalMessageCount(threadId);
                // Sync history first unless it was synced recently and the thread already has messages
                if (diff > TimeUnit.MINUTES.toMillis(SYNC_WAITING_TIME) || totalMessageCount == 0) {
                    getHttpManager().getAllMessages(lastSyncTimestamp, callback);
                } else {
                    int notificationUnreadCount = PreferenceUtil.getUserAppInfo("notification_unread_count_" + threadId, 0);
                    // -1 is the marker written after a sync, so it counts as no pending unread
                    // pushes here.
                    if (notificationUnreadCount == -1) notificationUnreadCount = 0;
                    // Flags that a history sync was skipped for this push.
                    PreferenceUtil.setAppInfo("FORCE_MH", true);
                    showNotification(isSilentAlert, isForeground, data, threadId, notificationUnreadCount);
                }
            }
        } else if (app.isUserLoggedIn()) {
            if (TYPE_VCARD_UPDATE.equalsIgnoreCase(type)) {
                httpManager.getUserVCard();
            } else if (TYPE_PS_UPDATE.equalsIgnoreCase(type)) {
                Log.d(TAG, "SyncIssue::getContactStorage in the GCM Listener");
                httpManager.getContactStorage(PreferenceUtil.getLastContactStorageSync());
            } else if (TYPE_PRESENCE_UPDATE.equalsIgnoreCase(type)) {
                // Only completion matters: the push is then forwarded to the activity, while
                // emitted items are ignored and errors are only logged.
                httpManager.getUserPresence().subscribe(new Subscriber() {
                    @Override
                    public void onCompleted() {
                        sendMessageToActivity(data);
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, e.getMessage(), e);
                    }

                    @Override
                    public void onNext(Object o) {
                    }
                });
            } else if (TYPE_MESSAGE_READ.equalsIgnoreCase(type)) {
                long lastSyncTimestamp = PreferenceUtil.getLastMessageHistorySync();
                long diff = System.currentTimeMillis() - lastSyncTimestamp;
                // A stale sync pulls history before recounting; a recent one marks just the pushed
                // msgId locally.
                if (diff > TimeUnit.MINUTES.toMillis(SYNC_WAITING_TIME)) {
                    getHttpManager().getAllMessages(lastSyncTimestamp, new Callback<MessageResponse>() {
                        @Override
                        public void onResponse(Call<MessageResponse> call, Response<MessageResponse> response) {
                            updateNotificationCount();
                        }

                        @Override
                        public void onFailure(Call<MessageResponse> call, Throwable error) {
                            updateNotificationCount();
                        }

                        // Recounts unread messages across all threads from the database, stores
                        // the total, refreshes the app's count and updates the floating head.
                        void updateNotificationCount() {
                            int count = ((IrisApp) getApplication()).getDatabaseManager().getUnreadMessageCount();
                            PreferenceUtil.setUserAppInfo("notification_unread_count", count);
                            ((IrisApp) getApplication()).updateUnreadCount();
                            updateIMHeadService();
                        }
                    });
                } else {
                    ((IrisApp) getApplication()).getDatabaseManager().updateMsgStatus(data.getString("msgId"));
                    int count = ((IrisApp) getApplication()).getDatabaseManager().getUnreadMessageCount();
                    PreferenceUtil.setUserAppInfo("notification_unread_count", count);
                    ((IrisApp) getApplication()).updateUnreadCount();
                    updateIMHeadService();
                }
            } else if (TYPE_MUC_INVITE.equalsIgnoreCase(type)) {

            } else if (TYPE_VM_UPDATE.equalsIgnoreCase(type)) {

            }
        }
    }

    /**
     * From onMessageReceived this runs only in the background branch, so isForeground is false
     * there and the else branch is reached only for silent alerts.
     */
    void showNotification(boolean isSilentAlert, boolean isForeground, Bundle data, String threadId, int updateCount) {
        if (!isForeground && !isSilentAlert) {
            // The app computes the thread's new unread count from the passed updateCount; this
            // count feeds both the notification badge and the head service.
            int count = ((IrisApp) getApplication()).updateUnreadCount(threadId, updateCount);
            createNotification(data, isSilentAlert, count, updateCount);
            boolean isHeadsUp = PreferenceUtil.getHeadsupPreference("IS_HEADSUP", false);
            if (isHeadsUp) {
                if (data != null) data.putInt("unreadcount", count);
                // Without a fresh sync the msgId is dropped before the bundle goes to the head
                // service.
                if (updateCount != -1) data.remove("msgId");
                startIMHeadService(data);
            }
        } else {
            Utils.shouldPlaySound = !isSilentAlert;
        }
    }

    /**
     * On first use reads the "CONFIG_DATA" JSON from preferences, parses it with Gson into a
     * ConfigDetailsBean, and passes it to both HttpManager and DNSResolver before reinitialising,
     * so the history calls run with saved credentials.
     */
    private HttpManager getHttpManager() {
        if (httpManager == null) {
            Gson gson = new Gson();
            httpManager = HttpManager.getInstance();
            String configData = PreferenceUtil.getUserAppInfo("CONFIG_DATA", null);
            ConfigDetailsBean configDetailsBean = gson.fromJson(configData, ConfigDetailsBean.class);
            httpManager.initializeUMSCredential(configDetailsBean);
            DNSResolver.setConfigDetailsBean(configDetailsBean);
            httpManager.reinitializeUMS();
        }
        return httpManager;
    }

    private void sendMessageToActivity(Bundle data) {
        // Action name comes from a string resource; the whole push bundle travels under the
        // "message" extra.
        Intent intent = new Intent(getString(R.string.gcm_broadcast_event_name));
        intent.putExtra("message", data);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void createNotification(Bundle data, boolean isSilentAlert, int count, int updatedCount) {
        String from = data.getString("sender");
        String threadId = data.getString("threadId", from);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notifications are keyed by thread id with id 0, so each thread has one entry that later
        // pushes replace; a zero count first removes the existing one.
        if (count == 0 && threadId != null) {
            notificationManager.cancel(threadId, 0);
        }
        Intent intent = new Intent(this, SplashActivity.class);
        // msgId is attached only after a sync (-1), matching the head-service path that drops it
        // otherwise.
        if (updatedCount == -1) {
            String msgid = data.getString("msgId");
            if (!TextUtils.isEmpty(msgid))
                intent.putExtra("msgId", msgid);
        }
        if (threadId != null) {
            intent.putExtra("threadId", threadId);
        }
        // A random request code keeps each thread's PendingIntent apart; FLAG_UPDATE_CURRENT
        // refreshes extras if codes collide.
        PendingIntent pIntent = PendingIntent.getActivity(this, new Random().nextInt(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        String body = data.getString("body");
        String bodyStr = body;
        // Falls back to "content" when "body" is empty, then converts any HTML to plain text.
        if (TextUtils.isEmpty(body)) {
            body = data.getString("content");
        }
        if (!TextUtils.isEmpty(body)) {
            body = Utils.fromHtml(body);
        }
        if (!TextUtils.isEmpty(body)) {
            // bodyStr is used only for logging; the masked form keeps the first and last
            // characters, for example "Hello" becomes "H...o".
            bodyStr = obfuscateBody(body);
        }
        Log.i(TAG, "GCM Registration From: " + from);
        Log.i(TAG, "GCM Registration Body: " + bodyStr);
        boolean isLollipop = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(GCMListenerService.this);
        // Title order: known contact's display name, then "display-name" from the push, then the
        // sender id, then a generic string when that is empty.
        Contact mContact = ContactsManager.getInstance().getContactById(from);
        if (mContact != null) {
            builder.setContentTitle(Utils.getDisplayName(mContact));
        } else {
            String displayName = data.getString("display-name", from);
            if (TextUtils.isEmpty(displayName)) {
                displayName = getString(R.string.notification_new_message);
            }
            builder.setContentTitle(displayName);
        }
        builder.setContentText(EmojiHandler.convert(body));
        builder.setContentIntent(pIntent);
        builder.setLights(Color.RED, 500, 500);
        if (isLollipop) {
            builder.setColor(ContextCompat.getColor(getApplicationContext(), R.color.PrimaryBackground));
            builder.setSmallIcon(R.drawable.ic_launcher_white);
        } else {
            builder.setSmallIcon(R.mipmap.ic_launcher);
        }
        Bitmap largeIcon = null;
        String msgType = data.getString("msg-type");
        if (!TextUtils.isEmpty(msgType)) {
            // Group chat types get the tinted default group drawable; broadcasts, alerts, other
            // types and pushes without "msg-type" all use the sender's avatar or initials.
            if (msgType.equalsIgnoreCase("groupalias")
                    || msgType.equalsIgnoreCase("groupchat")
                    || msgType.equalsIgnoreCase("groupchatad")) {
                Drawable drawable = ContextCompat.getDrawable(getApplicationContext(), R.drawable.group_default);
                if (drawable != null) {
                    drawable = drawable.mutate();
                    Utils.tintColor(drawable, R.color.PrimaryBackground);
                    largeIcon = Utils.tintedDrawableToBitmap(getApplicationContext(), drawable);
                }
            } else if (msgType.equalsIgnoreCase("groupbroadcast")
                    || msgType.equalsIgnoreCase("groupalert")) {
                largeIcon = createBitmap(from);
            } else {
                largeIcon = createBitmap(from);
            }
        } else {
            largeIcon = createBitmap(from);
        }
        if (largeIcon != null) {
            builder.setLargeIcon(largeIcon);
        }
        // No initial delay, then one 600 ms vibration.
        builder.setVibrate(new long[]{0, 600});
        if (isLollipop) {
            builder.setCategory(Notification.CATEGORY_MESSAGE);
        }

        boolean isNougat = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
        if (isNougat) {
            // Inline reply action
            String replyLabel = getString(R.string.notification_reply);
            RemoteInput remoteInput = new RemoteInput.Builder(RESULT_KEY)
                    .setLabel(replyLabel)
                    .build();
            Intent replyServiceIntent = new Intent(this, NotificationReplyService.class);
            // Copies the content intent's extras such as threadId into the reply intent, then
            // msgId is always set, possibly to null.
            replyServiceIntent.fillIn(intent, 0);
            String msgid = data.getString("msgId");
            replyServiceIntent.putExtra("msgId", msgid);

            PendingIntent pendingIntent = PendingIntent.getService(this, new Random().nextInt(), replyServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Action action = new NotificationCompat.Action.Builder(android.R.drawable.ic_menu_share, replyLabel, pendingIntent).addRemoteInput(remoteInput).build();
            builder.addAction(action);
        }

        Notification notification = builder.build();
        // Badge number is the thread's unread count from showNotification.
        notification.number = count;
        if (!isSilentAlert) {
            // The sound is a raw resource named after the push type
            String type = data.getString("type");
            String soundFileName = null;
            if (type != null) {
                // The sound resource is the lower-cased type, for example "NewText" looks up
                // raw/newtext.
                soundFileName = type.toLowerCase();
            }
            if (soundFileName != null) {
                String packageName = getApplicationContext().getPackageName();
                int resourceId = getResources().getIdentifier(soundFileName, "raw", packageName);

                // getIdentifier returns 0 when no such raw resource exists; then no sound is set
                // and the lights flag is skipped.
                if (resourceId != 0) {
                    Uri uri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + packageName + '/' + resourceId);
                    notification.sound = uri;
                } else {
                    soundFileName = null;
                }
            }
            if (soundFileName != null) {
                notification.flags |= Notification.FLAG_SHOW_LIGHTS;
            }
        }
        // Tapping the notification dismisses it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notificationManager.notify(threadId, 0, notification);
    }

    /**
     * Uses "<VCARD_LOC>/<sender>.png" when both parts are present and the file exists, cropping it
     * and scaling it to the platform's large-icon size; otherwise draws initials. Any exception is
     * logged and null returned, so the notification goes without a large icon.
     */
    private Bitmap createBitmap(String fromName) {
        Bitmap bitmap = null;
        try {
            String filePath = PreferenceUtil.getUserAppInfo("VCARD_LOC", null);
            if (TextUtils.isEmpty(fromName) || TextUtils.isEmpty(filePath)) {
                bitmap = getTextDrawableBitmap(fromName);
            } else {
                File file = new File(filePath, fromName + ".png");
                if (file.exists()) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    Bitmap sourceBitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                    sourceBitmap = Utils.getCroppedBitmap(sourceBitmap);
                    Resources res = getApplicationContext().getResources();
                    // Dimensions come back as floats and are truncated to whole pixels.
                    int height = (int) res.getDimension(android.R.dimen.notification_large_icon_height);
                    int width = (int) res.getDimension(android.R.dimen.notification_large_icon_width);
                    bitmap = Bitmap.createScaledBitmap(sourceBitmap, width, height, false);
                } else {
                    bitmap = getTextDrawableBitmap(fromName);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return bitmap;
    }

    /**
     * Builds a round white-lettered icon from up to two initials: "Jane Q Public" gives "JQ",
     * "alice" gives "a". A blank name gives null.
     */
    private Bitmap getTextDrawableBitmap(String fromName) {
        String s = fromName.trim();
        Bitmap bitmap = null;
        if (TextUtils.isEmpty(s)) {
            bitmap = null;
        } else {
            // Initials of at most the first two words
            String[] names = s.split(" ");
            StringBuilder builder = new StringBuilder();
            // Caps the initials at two even when the name has more words.
            int len = names.length > 2 ? 2 : names.length;
            for (int i = 0; i < len; i++) {
                builder.append(names[i].charAt(0));
            }
            String displayLetter = builder.toString();
            DrawableGenerator drawableGenerator = new DrawableGenerator(getApplicationContext());
            TextDrawable textDrawable = drawableGenerator.getRoundWithBorder(getResources().getDimensionPixelSize(R.dimen.FixedXLargeStyle), displayLetter, Color.WHITE, 2);
            bitmap = Utils.drawableToBitmap(getApplicationContext(), textDrawable);
        }
        return bitmap;
    }

    private void updateWidget(int count) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
        int[] allWidgetIds = AppWidgetManager.getInstance(getApplication()).getAppWidgetIds(new ComponentName(getApplication(), IrisWidgetProvider.class));
        for (int widgetId : allWidgetIds) {
            RemoteViews remoteViews = new RemoteViews(getApplicationContext().getPackageName(), R.layout.widget_layout);
            if (count > 0) {
                remoteViews.setViewVisibility(R.id.count, View.VISIBLE);
                remoteViews.setTextViewText(R.id.count, String.valueOf(count));
            } else {
                remoteViews.setViewVisibility(R.id.count, View.GONE);
            }
            appWidgetManager.updateAppWidget(widgetId, remoteViews);
        }
    }

    /**
     * Method is to start the IM head service
     *
     * @param data push data passed on to the service
     */
    public void startIMHeadService(Bundle data) {
        Intent intent = new Intent(this, IMHeadService.class);
        // Copies all push extras, including the "unreadcount" put in by showNotification.
        intent.putExtras(data);
        startService(intent);
    }

    /**
     * Method is to stop and remove the imhead service from the screen
     */
    public void stopIMHeadService() {
        Intent stopIntent = new Intent(this, IMHeadService.class);
        stopService(stopIntent);
    }

    /**
     * Method is to update the imhead service when the unread count get changed
     */
    public void updateIMHeadService() {
        boolean isForeground = ((IrisApp) getApplication()).isHomeScreenActivityFocussed();
        // Skipped while the home screen has focus; otherwise the service gets the update action
        // with an empty extras bundle.
        if (!isForeground) {
            Intent updateIntent = new Intent(this, IMHeadService.class);
            updateIntent.setAction(getString(R.string.imhead_update_unreadcount));
            Bundle bundle = new Bundle();
            updateIntent.putExtras(bundle);
            startService(updateIntent);
        }
    }

    /**
     * Replaces only the chosen capture group of each match with replaceString and keeps everything
     * around it. Example: body "Hi there", regex (.)(.*)(.), group 2 gives "H", then "...", then
     * "e", so "H...e". Text with no match is returned unchanged.
     */
    private String obfuscate(String body, String regex, int group, String replaceString) {
        Pattern compile = Pattern.compile(regex);
        Matcher m = compile.matcher(body);
        StringBuffer sb = new StringBuffer();
        int lastIndex = 0;
        while (m.find()) {
            sb.append(body.substring(lastIndex, m.start(group)));
            lastIndex = m.end(group);
            sb.append(replaceString);
        }
        sb.append(body.substring(lastIndex));
        return sb.toString();
    }

    private String obfuscateBundleString(String body) {
        // Masks a content value inside the bundle's text form while keeping its first and last
        // characters: "content=Hi there, sender=x" becomes "content=H...e, sender=x". The lazy
        // group stops at the first character followed by a comma, so a value is masked only when a
        // comma comes after it.
        return obfuscate(body, "(?i)(\\s*content\\s*)(\\s*=\\s*)(\\s*.)(.*?)(.,)", 4, "...");
    }

    private String obfuscateBody(String body) {
        // Needs at least two characters on a line to match, so a one-character body stays as it
        // is; "ab" becomes "a...b".
        return obfuscate(body, "(?i)(.)(.*)(.)", 2, "...");
    }

}

package org.belrito.iris.push;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.belrito.android.utils.Log;

import org.belrito.iris.R;
import org.belrito.iris.activity.SplashActivity;
import org.belrito.iris.util.PreferenceUtil;

/**
 * Chat head: a small view drawn over other apps with the unread message count. Started with the
 * data of a push message (GCMListenerService, chat heads on) it shows the head, or updates it;
 * started with the action R.string.imhead_update_unreadcount it only refreshes the count of a head
 * already shown (and removes it at 0). Tapping the head opens the conversation of the last push
 * (SplashActivity with its threadId, as the notification does). Stopping the service removes the
 * head. Drawing over other apps needs the user's permission; without it nothing is shown.
 */
public class IMHeadService extends Service {

    private static final String TAG = IMHeadService.class.getSimpleName();

    private WindowManager windowManager;
    private View headView;
    private TextView countView;
    private String threadId;
    private String msgId;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        Bundle extras = intent.getExtras() != null ? intent.getExtras() : new Bundle();
        boolean update = getString(R.string.imhead_update_unreadcount).equals(intent.getAction());
        if (update) {
            if (headView == null) {
                // nothing shown, nothing to update
                stopSelf(startId);
                return START_NOT_STICKY;
            }
            if (!TextUtils.isEmpty(extras.getString("sender"))) {
                threadId = extras.getString("sender");
                msgId = null;
            }
            showCount(PreferenceUtil.getUserAppInfo("notification_unread_count", 0));
        } else {
            // the same thread as the notification: threadId, else the sender
            String thread = extras.getString("threadId", extras.getString("sender"));
            if (!TextUtils.isEmpty(thread)) {
                threadId = thread;
            }
            msgId = extras.getString("msgId");
            int count = extras.getInt("unreadcount", PreferenceUtil.getUserAppInfo("notification_unread_count", 0));
            if (count > 0 && !showHead()) {
                stopSelf(startId);
                return START_NOT_STICKY;
            }
            showCount(count);
        }
        return START_NOT_STICKY;
    }

    /** Adds the head to the screen if it is not there; false when drawing over apps is not allowed. */
    private boolean showHead() {
        if (headView != null) {
            return true;
        }
        if (Build.VERSION.SDK_INT >= 23 && !Settings.canDrawOverlays(this)) {
            Log.d(TAG, "Chat head not shown: drawing over other apps is not allowed");
            return false;
        }
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        @SuppressWarnings("deprecation")
        int type = Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.END;
        params.y = getResources().getDisplayMetrics().heightPixels / 4;

        View view = LayoutInflater.from(this).inflate(R.layout.imhead, null);
        countView = (TextView) view.findViewById(R.id.imhead_count);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openConversation();
            }
        });
        try {
            windowManager.addView(view, params);
            headView = view;
            return true;
        } catch (RuntimeException e) {
            Log.e(TAG, "Chat head not shown", e);
            countView = null;
            return false;
        }
    }

    /** Shows the count on the head; at 0 the head goes away and the service stops. */
    private void showCount(int count) {
        if (count <= 0) {
            stopSelf();
            return;
        }
        if (countView != null) {
            countView.setText(count > 99 ? "99+" : String.valueOf(count));
        }
    }

    private void openConversation() {
        Intent intent = new Intent(this, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (!TextUtils.isEmpty(threadId)) {
            intent.putExtra("threadId", threadId);
        }
        if (!TextUtils.isEmpty(msgId)) {
            intent.putExtra("msgId", msgId);
        }
        startActivity(intent);
        stopSelf();
    }

    private void removeHead() {
        if (headView != null && windowManager != null) {
            try {
                windowManager.removeView(headView);
            } catch (RuntimeException e) {
                Log.e(TAG, "Chat head already removed", e);
            }
        }
        headView = null;
        countView = null;
    }

    @Override
    public void onDestroy() {
        removeHead();
        super.onDestroy();
    }
}

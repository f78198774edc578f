package org.belrito.iris.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import org.belrito.iris.R;
import org.belrito.iris.activity.SplashActivity;

/**
 * Home screen widget with the unread message count (layout widget_layout, view count; hidden at
 * 0). The app broadcasts the count with the action connect.message.UPDATE_UNREAD_COUNT and the
 * extra "unreadcount"; the widget keeps the last one for its own updates. Tapping it opens the
 * app.
 */
public class IrisWidgetProvider extends AppWidgetProvider {

    public static final String ACTION_UPDATE_UNREAD_COUNT = "connect.message.UPDATE_UNREAD_COUNT";

    private static final String PREFERENCES = "iris_widget";
    private static final String KEY_UNREAD_COUNT = "unreadcount";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_UPDATE_UNREAD_COUNT.equals(intent.getAction())) {
            int count = intent.getIntExtra(KEY_UNREAD_COUNT, 0);
            context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                    .putInt(KEY_UNREAD_COUNT, count).apply();
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            int[] ids = manager.getAppWidgetIds(new ComponentName(context, IrisWidgetProvider.class));
            update(context, manager, ids, count);
        } else {
            super.onReceive(context, intent);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        int count = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getInt(KEY_UNREAD_COUNT, 0);
        update(context, appWidgetManager, appWidgetIds, count);
    }

    private static void update(Context context, AppWidgetManager manager, int[] ids, int count) {
        if (ids == null || ids.length == 0) {
            return;
        }
        // as the launcher does: brings a running app to the front, else starts it
        Intent launch = new Intent(context, SplashActivity.class);
        launch.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
        PendingIntent open = PendingIntent.getActivity(context, 0, launch, flags);
        for (int id : ids) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
            if (count > 0) {
                views.setViewVisibility(R.id.count, View.VISIBLE);
                views.setTextViewText(R.id.count, String.valueOf(count));
            } else {
                views.setViewVisibility(R.id.count, View.GONE);
            }
            views.setOnClickPendingIntent(R.id.widget_root, open);
            views.setOnClickPendingIntent(R.id.count, open);
            manager.updateAppWidget(id, views);
        }
    }
}

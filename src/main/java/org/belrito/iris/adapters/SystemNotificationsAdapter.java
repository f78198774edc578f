/*
 * Lists system notifications in a ListView, each row showing a message, a time and clear, more and
 * retry actions that share one click listener and carry the notification id as a tag. Messages
 * longer than two lines collapse to two lines with a more/less toggle. Each message's line count
 * is measured once after layout and cached on its bean, and rows expanded by the user are
 * remembered by position in moreSelectedList, which addRemoveMoreSelected toggles.
 */
package org.belrito.iris.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import org.belrito.iris.R;
import org.belrito.iris.datamodel.SystemNotificationBean;
import org.belrito.iris.util.DateTimeFormatter;
import org.belrito.iris.util.Utils;

public class SystemNotificationsAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private Context context;
    private ArrayList<SystemNotificationBean> notifications;

    /**
     * Positions of rows shown at full height; keyed by position, so removing an earlier
     * notification changes which row counts as expanded.
     */
    private ArrayList<Integer> moreSelectedList = new ArrayList<>();

    /**
     * One listener for the clear, more and retry views; each of them is tagged with the
     * notification id so the listener can tell rows apart.
     */
    private View.OnClickListener listener;

    public SystemNotificationsAdapter(Context context, ArrayList<SystemNotificationBean> notifications, View.OnClickListener listener) {
        super();
        this.context = context;
        this.notifications = notifications;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return notifications.size();
    }

    @Override
    public Object getItem(int position) {
        return notifications.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the row id, so ids change when notifications are removed.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // Child views are looked up and the icons tinted only when a row is inflated; recycled
        // rows reuse the holder stored as the row's tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.notifications_item, null, false);
            ViewHolder viewHolder = new ViewHolder();

            viewHolder.setNotificationImage((ImageView) convertView.findViewById(R.id.notificationIcon));
            viewHolder.setNotification((TextView) convertView.findViewById(R.id.notification));

            viewHolder.setNotificationTime((TextView) convertView.findViewById(R.id.notificationTime));

            viewHolder.setClear((TextView) convertView.findViewById(R.id.clear));
            viewHolder.setMore((TextView) convertView.findViewById(R.id.more));
            Drawable d = Utils.tintSelector(R.drawable.view_more, R.color.HighlightBackground);
            viewHolder.getMore().setCompoundDrawablesWithIntrinsicBounds(null, null, d, null);
            viewHolder.setRetry((TextView) convertView.findViewById(R.id.retry));

            Utils.tintColor(viewHolder.getNotificationImage(), R.color.AppNotification);

            convertView.setTag(viewHolder);
        }

        SystemNotificationBean bean = notifications.get(position);
        final ViewHolder viewHolder = (ViewHolder) convertView.getTag();

        viewHolder.getNotification().setText(bean.getMessage());
        // Marks which bean the message view currently shows, so the posted runnable can detect
        // that the row was reused.
        viewHolder.getNotification().setTag(bean);
        // A recycled row may still carry another notification's line limit.
        viewHolder.getNotification().setMinLines(0);
        viewHolder.getNotification().setMaxLines(Integer.MAX_VALUE);

        // A total line count of -1 means the message has not been measured yet.
        if (bean.getTotalLines() != -1) {
            handleMoreOrLess(viewHolder, position);
        } else {
            // line count is only known after layout
            viewHolder.getNotification().post(new Runnable() {
                @Override
                public void run() {
                    SystemNotificationBean bean = notifications.get(position);
                    // The row was rebound to another notification before this ran, so measuring it
                    // now would store the wrong line count.
                    if (viewHolder.getNotification().getTag() != bean) {
                        return;
                    }
                    // Another bind of the same bean may already have measured it.
                    if (bean.getTotalLines() == -1) {
                        int lineCount = viewHolder.getNotification().getLineCount();
                        bean.setTotalLines(lineCount);
                    }
                    handleMoreOrLess(viewHolder, position);
                }
            });
        }

        viewHolder.getNotificationImage().setTag(bean.getId());
        viewHolder.getNotificationTime().setText(DateTimeFormatter.getNotificationTime(bean.getNotificationTime()));

        viewHolder.getClear().setOnClickListener(listener);
        viewHolder.getClear().setTag(bean.getId());

        viewHolder.getMore().setTag(bean.getId());
        viewHolder.getMore().setOnClickListener(listener);

        viewHolder.getRetry().setOnClickListener(listener);
        // Notification id 1008 labels its action "update" instead of "retry".
        if (bean.getId() == 1008) {
            viewHolder.getRetry().setText(R.string.update);
        } else {
            viewHolder.getRetry().setText(R.string.retry);
        }
        viewHolder.getRetry().setTag(bean.getId());
        return convertView;
    }

    /**
     * One or two lines hide More and keep the unlimited lines set in getView; above two, an
     * expanded position shows Less and every line, otherwise More and two lines. For example, a
     * 5-line message not in moreSelectedList is clamped with setLines(2).
     */
    private void handleMoreOrLess(ViewHolder viewHolder, int position) {
        SystemNotificationBean bean = notifications.get(position);
        int lineCount = bean.getTotalLines();
        viewHolder.getMore().setVisibility(View.GONE);
        if (lineCount > 2) {
            viewHolder.getMore().setVisibility(View.VISIBLE);
            if (moreSelectedList.contains(position)) {
                Drawable d = Utils.tintSelector(R.drawable.view_less, R.color.HighlightBackground);
                viewHolder.getMore().setCompoundDrawablesWithIntrinsicBounds(null, null, d, null);
                viewHolder.getMore().setText(R.string.less);
                viewHolder.getNotification().setLines(bean.getTotalLines());
            } else {
                Drawable d = Utils.tintSelector(R.drawable.view_more, R.color.HighlightBackground);
                viewHolder.getMore().setCompoundDrawablesWithIntrinsicBounds(null, null, d, null);
                viewHolder.getMore().setText(R.string.more);
                viewHolder.getNotification().setLines(2);
            }
        }
    }

    /**
     * Toggles a position: indexOf boxes idx to find its slot, and remove takes that slot index,
     * not the value. For example, with [3, 7] and idx 7, indexOf gives 1 and remove(1) leaves [3];
     * with idx 5 the list becomes [3, 7, 5].
     */
    public void addRemoveMoreSelected(int idx) {
        if (moreSelectedList == null) {
            moreSelectedList = new ArrayList<>();
        }

        int index = moreSelectedList.indexOf(idx);

        if (index != -1) {
            moreSelectedList.remove(index);
        } else {
            moreSelectedList.add(idx);
        }
    }

    /**
     * Holds a row's child views and is stored as the row's tag so recycled rows skip repeated
     * lookups.
     */
    class ViewHolder {
        private TextView notification, notificationTime, clear, more, retry;
        private ImageView notificationImage;

        public TextView getNotificationTime() {
            return notificationTime;
        }

        public void setNotificationTime(TextView notificationTime) {
            this.notificationTime = notificationTime;
        }

        public TextView getClear() {
            return clear;
        }

        public void setClear(TextView clear) {
            this.clear = clear;
        }

        public TextView getMore() {
            return more;
        }

        public void setMore(TextView more) {
            this.more = more;
        }

        public TextView getRetry() {
            return retry;
        }

        public void setRetry(TextView retry) {
            this.retry = retry;
        }

        public ImageView getNotificationImage() {
            return notificationImage;
        }

        public void setNotificationImage(ImageView notificationImage) {
            this.notificationImage = notificationImage;
        }

        public TextView getNotification() {
            return notification;
        }

        public void setNotification(TextView notification) {
            this.notification = notification;
        }
    }
}

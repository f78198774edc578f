/*
 * Shows the system notifications held by the SystemNotificationManager singleton in a ListView and
 * handles the buttons on each row. onViewCreated calls getUiControls, which clears the manager's
 * line details, binds a new adapter over the manager's notification list, and sets both the
 * toolbar navigation and the action bar's up icon to close the screen. Each row button carries its
 * notification id as an Integer tag. onClick uses that id to remove a notification, retry one, or
 * toggle its expanded state. After a configuration change, the same setup is rebuilt on a later
 * turn of the handler's looper.
 */
package org.belrito.iris.fragments;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.belrito.iris.R;
import org.belrito.iris.activity.SystemNotificationsActivity;
import org.belrito.iris.adapters.SystemNotificationsAdapter;
import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.datamodel.SystemNotificationBean;
import org.belrito.iris.manager.SystemNotificationManager;
import org.belrito.iris.util.Utils;

public class SystemNotificationsFragment extends BaseFragment implements View.OnClickListener{

    public static final String TAG = SystemNotificationsFragment.class.getSimpleName();
    private View root;
    private SystemNotificationsAdapter systemNotificationsAdapter;
    private ListView notificationsListView;
    /**
     * Bound to the looper of the thread that constructs the fragment; it is used only to defer the
     * rebuild in onConfigurationChanged.
     */
    private Handler handler = new Handler();
    private ActionBar actionBar;
    private Toolbar toolbar;

    public SystemNotificationsFragment(){

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the layout's root params are not resolved against the
        // container.
        root = inflater.inflate(R.layout.fragment_notifications, null, false);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Only getUiControls does work here; the other three hooks are empty in this fragment.
        getUiControls(view);
        initialize();
        bindCallbacks();
        requestData();
    }

    @Override
    public void getUiControls(View root) {
        notificationsListView = (ListView)root.findViewById(R.id.notifications_list);
        final SystemNotificationManager manager = SystemNotificationManager.getInstance();
        // Line details are cleared before every adapter build, both here and in the
        // configuration-change rebuild.
        manager.clearLineDetails();
        // Passing this fragment as the listener is what routes the row buttons' clicks to onClick
        // below.
        systemNotificationsAdapter = new SystemNotificationsAdapter(getActivity(), manager.getSystemNotifications(), this);
        notificationsListView.setAdapter(systemNotificationsAdapter);
        // The toolbar belongs to the activity's layout, not to this fragment's root, so it is
        // looked up through the activity.
        toolbar = (Toolbar) getActivity().findViewById(R.id.tool_bar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = getActivity();
                // The click can arrive after the fragment is detached, when getActivity() returns
                // null.
                if(activity != null) {
                    activity.finish();
                }
            }
        });
        // The cast requires the host to be SystemNotificationsActivity; any other host throws
        // ClassCastException.
        actionBar = ((SystemNotificationsActivity) getActivity()).getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.action_top_nav_close_icon);
        if (drawable != null) {
            // mutate() gives this drawable its own state, so the tint does not change other users
            // of the same resource.
            drawable = drawable.mutate();
            Utils.tintColor(drawable, R.color.SecondaryBackground);
            actionBar.setHomeAsUpIndicator(drawable);
        }
        actionBar.setHomeActionContentDescription(R.string.ctd_close);
    }

    @Override
    public void initialize() {

    }

    @Override
    public void bindCallbacks() {
    }

    @Override
    public void requestData() {

    }

    @Override
    public void onClick(View v) {
        // Every case reads the notification id from the view's tag; a button without an Integer
        // tag would fail on the unboxing cast.
        switch (v.getId()) {
            case R.id.cancel:
                getActivity().finish();
                break;
            case R.id.clear:
                SystemNotificationManager manager = SystemNotificationManager.getInstance();
                int id = (Integer)v.getTag();
                manager.remove(id, true);
                // The list is redrawn right after the removal so the row disappears.
                systemNotificationsAdapter.notifyDataSetChanged();
                break;
            case R.id.retry:
                manager = SystemNotificationManager.getInstance();
                id = (Integer)v.getTag();
                // this notification is resolved by updating the password
                if (id == SystemNotificationBean.PASSWORD_EXPIRY) {
                    launchUpdatePassword();
                } else {
                    // Apart from password expiry, a retry only logs an analytics event; an id with
                    // no bean does nothing.
                    SystemNotificationBean sNBean = manager.getNotificationBean(id);
                    if (sNBean != null) {
                        Analytics.getInstance().getInternalAnalytics().logOnNotification(sNBean.getMessage(), "try again");
                    }
                }
                break;
            case R.id.more:
                manager = SystemNotificationManager.getInstance();
                id = (Integer) v.getTag();
                // A bean built from the id alone serves as a search key, so indexOf finds the
                // entry only if SystemNotificationBean.equals compares by id.
                SystemNotificationBean bean = new SystemNotificationBean(id);
                int index = manager.getSystemNotifications().indexOf(bean);
                if(index != -1) {

                    // The index is a position in the manager's list, which the adapter was built
                    // over.
                    systemNotificationsAdapter.addRemoveMoreSelected(index);
                    systemNotificationsAdapter.notifyDataSetChanged();
                }
                break;
        }
    }

    private void launchUpdatePassword() {
        UpdatePasswordFragment updatePasswordFragment = new UpdatePasswordFragment();
        updatePasswordFragment.show(getChildFragmentManager(), UpdatePasswordFragment.TAG);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return  super.onOptionsItemSelected(item);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Deferring the rebuild lets the configuration callback finish first. getUiControls then
        // creates a fresh adapter and re-tints the close icon.
        handler.post(new Runnable() {
            @Override
            public void run() {
                SystemNotificationManager.getInstance().clearLineDetails();
                getUiControls(getView());
            }
        });
    }

}

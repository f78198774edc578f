package org.belrito.iris.activity;

import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;

import org.belrito.iris.R;
import org.belrito.iris.interfaces.UICallBack;

/**
 * This is the base activity, extend from this class to inherit common fragment
 * activity implementations.
 */

public abstract class FragmentBaseActivity extends AppCompatActivity implements UICallBack {

    private static final String TAG = FragmentBaseActivity.class.getSimpleName();
    /**
     * Both handlers exist only after onCreate passed canLaunchActivity. The post methods below
     * need them.
     */
    private Handler uiHandler;
    private Handler bgHandler;

    /**
     * Subclasses call this instead of onCreate(Bundle). The order matters: the window feature is
     * set first, then the layout, then the handlers, and then the callbacks, so those callbacks
     * can find views and post work.
     */
    protected void onCreate(int layoutId, Bundle savedInstanceState) {
        // requestWindowFeature must run before any content view is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        if(canLaunchActivity()) {
            setContentView(layoutId);
            uiHandler = new Handler();
            // Each activity gets its own background thread at background priority, so long work
            // does not block the UI thread.
            HandlerThread thread = new HandlerThread(TAG + "-BG-Thread", android.os.Process.THREAD_PRIORITY_BACKGROUND);
            thread.start();
            bgHandler = new Handler(thread.getLooper());
            // No root view is passed; subclasses look views up through findViewById instead.
            getUiControls(null);
            initialize();
            bindCallbacks();
        }
    }

    /**
     * Null runnables are ignored. Calling this when canLaunchActivity returned false reaches a
     * handler that was never created.
     */
    public void processOnUiThread(Runnable runnable) {
        if (runnable != null) {
            uiHandler.post(runnable);
        }
    }

    public void postDelayedOnUiThread(Runnable runnable, long ms) {
        if (runnable != null) {
            uiHandler.postDelayed(runnable, ms);
        }
    }

    public void processInBgThread(Runnable runnable) {
        if (runnable != null) {
            bgHandler.post(runnable);
        }
    }

    @Override
    protected void onDestroy() {
        if (bgHandler != null) {
            bgHandler.getLooper().quit();
        }
        super.onDestroy();
    }

    /**
     * Check if current condition matches to launch activity. If this method
     * returns false, the content view, handlers and UI callbacks of the
     * activity are not set up.
     *
     * Subclasses can override this to do the required validation before the
     * activity gets loaded.
     *
     * @return true if all the validations are pass, false otherwise.
     * */
    public boolean canLaunchActivity() {
        return true;
    }

    @Override
    public void getUiControls(View v) {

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

    /**
     * Tablets are locked to sensor landscape and phones to sensor portrait. Either way the screen
     * can still flip 180 degrees.
     */
    protected void setOrientation() {
        if (getResources().getBoolean(R.bool.isTablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
    }

    /**
     * The OK button has no listener, so it only dismisses the dialog. The dialog is returned so
     * callers can dismiss it themselves.
     */
    public Dialog showErrorDialog(String title, String msg) {
        AlertDialog dialog = new AlertDialog.Builder(this, R.style.AppAlertDialogTheme)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(getString(R.string.ok), null)
                .create();
        dialog.show();
        return dialog;
    }
}

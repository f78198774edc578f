/*
 * Shows a dialog where the user names their current location and sends it as a presence update.
 * While the dialog is open, the activity window pans instead of resizing for the keyboard;
 * onDestroy switches it back to resize, and onStop hides the keyboard. shareLocation checks the
 * name, builds a LocationBean that carries timezone data only when the switch is on, shows a
 * progress dialog and calls PresenceManager.setSuperPresenceLocationText. A successful, non-error
 * response stores the location as recent and closes the dialog; a null body, an error response or
 * a failed call shows an error dialog and keeps the dialog open.
 */
package org.belrito.iris.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrito.android.umslibrary.logger.Log;
import com.belrito.android.umslibrary.response.UMSResponse;

import java.util.TimeZone;

import org.belrito.iris.R;
import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.datamodel.db.LocationBean;
import org.belrito.iris.manager.PresenceManager;
import org.belrito.iris.util.Utils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * This class encapsulates the functionality of Add Location Screen.
 *
 */
public class AddLocationFragment extends BaseDialogFragment implements View.OnClickListener,
        DialogInterface.OnDismissListener {
    private View root;
    public static final String TAG = AddLocationFragment.class.getSimpleName();

    private EditText mLocationName;
    private ImageView close;
    private CompoundButton mSwitch;
    private DialogInterface.OnDismissListener onDismissListener;

    /**
     * Constructor does nothing
     */
    public AddLocationFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Translucent);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_add_location, null, false);
        // Logged each time the view is created.
        Analytics.getInstance().logScreenName("Add Location Label");
        return root;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Pan so the keyboard slides the window over the name field; onDestroy sets ADJUST_RESIZE.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        getUiControls(view);
        // The base-class hooks run in this order once the views exist; here they are empty.
        initialize();
        bindCallbacks();
        requestData();
    }

    @Override
    public void getUiControls(View root) {
        close = (ImageView) root.findViewById(R.id.close);
        Utils.tintColor(close, R.color.ContentBackground);
        close.setOnClickListener(this);
        mLocationName = (EditText) root.findViewById(R.id.location_name);

        ((TextView) root.findViewById(R.id.title)).setText(getString(R.string.show_time));
        ((TextView) root.findViewById(R.id.subTitle)).setText(getCurrentTimeZone());

        root.findViewById(R.id.share_location).setOnClickListener(this);

        mSwitch = (CompoundButton)root.findViewById(R.id.publishLocationSwitch);
        // On by default, so the timezone is shared unless the user turns it off.
        mSwitch.setChecked(true);
    }

    private String getCurrentTimeZone() {
        // Returns the device zone ID, such as "Asia/Kolkata", which is shown as the subtitle.
        return TimeZone.getDefault().getID();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Sets the activity window to resize for the keyboard once the dialog is gone.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    public void onStop() {
        super.onStop();
        hideKeyboard();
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
        switch (v.getId()) {
            case R.id.close:
                dismiss();
                break;
            case R.id.share_location:
                shareLocation();
                break;
            default:
                break;
        }
    }

    private void showErrorDialog(int title, int message) {
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity(), R.style.AppAlertDialogTheme)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(getString(R.string.ok),
                        null)
                .create();
        alertDialog.show();
    }

    private void shareLocation() {
        String locationString = mLocationName.getText().toString();
        // Only empty text is rejected; a name made of spaces is sent as it is.
        if (TextUtils.isEmpty(locationString)) {
            showErrorDialog(R.string.error, R.string.location_name_error);

        } else {
            // Send the 'SuperPresence' update request
            final LocationBean locationBean = new LocationBean();
            locationBean.setLabel(locationString);
            // With the switch off, the bean carries only the label.
            if(mSwitch.isChecked()){//If public set timezone
                TimeZone tz = TimeZone.getDefault();
                locationBean.setTimezoneId(tz.getID());
                // The offset is in milliseconds at the current instant and includes daylight
                // saving; a zone at UTC+5:30 gives 19800000.
                locationBean.setOffset(tz.getOffset(System.currentTimeMillis()));
            }

            // Closed by whichever callback runs.
            Utils.showProgressDialog(getActivity(),"");

            Log.d(TAG, "Location::log Requested to add the newly created location label");
            Analytics.getInstance().logEvent("Presence", "Location", "manual");
            PresenceManager.getInstance().setSuperPresenceLocationText(locationBean, new Callback<UMSResponse>() {
                @Override
                public void onResponse(Call<UMSResponse> call, Response<UMSResponse> response) {
                    final UMSResponse res = response.body();
                    // Retrofit gives a null body for an unsuccessful HTTP status, so that case
                    // also counts as failure.
                    final boolean failed = res == null || res.isErrorResponse();

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    Utils.dismissProgressDialog();

                                    if (failed) {
                                        showErrorDialog(R.string.error, R.string.unable_to_process);
                                        return;
                                    }

                                    Log.d(TAG, "Location::log Successfully Set the newly created location, Now updating the db.");
                                    // Saved locally only after the server has accepted the
                                    // location.
                                    PresenceManager.getInstance().addRecentLocation(locationBean);
                                    dismiss();
                                }
                            });
                        }
                    });
                }

                @Override
                public void onFailure(Call<UMSResponse> call, Throwable t) {
                    // The error is shown without dismissing, so the user can try again.
                    Utils.dismissProgressDialog();
                    showErrorDialog(R.string.error, R.string.unable_to_process);
                }
            });
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Forwarded before the base class handles the dismissal.
        if (onDismissListener != null) {
            onDismissListener.onDismiss(dialog);
        }
        super.onDismiss(dialog);
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        this.onDismissListener = onDismissListener;
    }

    private void hideKeyboard() {
        View view = getView();
        // getView is null once the view is destroyed, so the keyboard is hidden only while a view
        // exists.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
        }
    }



}

/*
 * Shows a full-screen dialog where the user changes their password, with an expiry notice taken
 * from the user profile. The old password is checked against the stored login credentials when its
 * field loses focus, and the new and verify fields are checked for a match when the update button
 * is pressed. If that check passes and the device is online, the XSI password update runs on a new
 * thread and its outcome is posted back through a Handler to the success or failure method. Errors
 * appear in one shared text view, and the keyboard is hidden 200 ms later.
 */
package org.belrito.iris.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.belrito.android.umslibrary.logger.Log;
import com.belrito.android.xsilibrary.core.XsiError;
import com.belrito.android.xsilibrary.exception.MissingCredentialsException;
import com.belrito.android.xsilibrary.exception.NetworkProblemException;
import com.belrito.android.xsilibrary.exception.UnauthorizedXsiException;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.android.xsilibrary.exception.XsiRequestException;

import org.belrito.iris.R;
import org.belrito.iris.activity.FragmentBaseActivity;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.activity.LoginActivity;
import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.manager.NetworkManager;
import org.belrito.iris.manager.XSIManager;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.Utils;

/**
 * UpdatePassword fragments
 *
 */
public class UpdatePasswordFragment extends BaseDialogFragment implements TextWatcher, View.OnClickListener {

    public static final String TAG = UpdatePasswordFragment.class.getSimpleName();
    EditText oldPasswordET;
    EditText newPasswordET;
    EditText verifyPasswordET;

    TextView errorTF;

    Button updatePasswordBtn;

    /**
     * Written on the worker thread in onClick and read by the Runnable posted back through the
     * Handler; together they carry the last failure to onUpdatePasswordFailed.
     */
    int errorCode = 0;
    String errorMessage = "";
    /**
     * Read once in getUiControls from the XSI login credentials; the old-password focus check
     * compares against this copy.
     */
    String currentUserPassword;
    String expiryDays;
    ImageView close;
    ImageView verifyPasswordTick;
    TextView showPasswordTF;
    TextView expiresInTF;
    private View root;
    /**
     * Argument key; when the arguments hold true under it, the dialog opens with the expired
     * message and the expiry line hidden.
     */
    public static String PASSWORD_EXPIRED="isPWDExpired";
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No frame and a translucent theme, so the inflated update_password layout supplies the
        // whole look of the dialog.
        setStyle(STYLE_NO_FRAME, android.R.style.Theme_Translucent);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.update_password, null, false);
        Analytics.getInstance().logScreenName("Update Password");

        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // getUiControls binds every view and listener; the other three hooks are empty in this
        // fragment.
        getUiControls(view);
        initialize();
        bindCallbacks();
        requestData();
    }

    @Override
    public void getUiControls(View root) {

        Bundle bundle = getArguments();
        // Both results are dereferenced directly, so login credentials and a user profile must
        // already be loaded before this dialog opens.
        currentUserPassword = XSIManager.getInstance().getLoginCredentials().getPassword();
        expiryDays = XSIManager.getInstance().getUserProfileData().getPasswordExpiresDays();

        close = (ImageView) root.findViewById(R.id.close);
        Utils.tintColor(close, R.color.ContentBackground);
        close.setOnClickListener(this);

        oldPasswordET = (EditText) root.findViewById(R.id.oldPasswordET);
        newPasswordET = (EditText) root.findViewById(R.id.newPasswordET);
        verifyPasswordET = (EditText) root.findViewById(R.id.verifyPasswordET);
        errorTF = (TextView) root.findViewById(R.id.errorTF);
        verifyPasswordTick = (ImageView) root.findViewById(R.id.passwdMatchCheck);
        Utils.tintColor(verifyPasswordTick, R.color.PrimaryBackground);
        updatePasswordBtn = (Button) root.findViewById(R.id.updatePasswordBtn);
        updatePasswordBtn.setOnClickListener(this);
        showPasswordTF = (TextView) root.findViewById(R.id.showPasswords);
        showPasswordTF.setOnClickListener(this);
        expiresInTF = (TextView) root.findViewById(R.id.expiryTime);


        String expiryText;
        // A null or empty expiry value leaves expiresInTF with whatever text the layout gives it.
        if (!TextUtils.isEmpty(expiryDays))
        {
            // Read here as days left: positive means not yet expired, Integer.MAX_VALUE means no
            // expiry, and zero or negative means already expired.
            long difference = Utils.getDaysDifference(expiryDays);


            if (difference>0) {
                // Only the exact value Integer.MAX_VALUE gets the no-expiry text; for example, 1
                // picks the singular string and 5 formats the plural string with 5.
                if (difference == Integer.MAX_VALUE)
                    expiryText = getString(R.string.password_no_expiry);
                else
                    expiryText = String.format(((difference == 1) ? getString(R.string.password_expires_in_day) : getString(R.string.password_expires_in_days)), difference);
            }
            else {
                // Negated so the message shows a positive count: -3 becomes 3 and uses the plural
                // string, while 0 stays 0 and also uses the plural string.
                difference = difference * -1;
                expiryText = String.format((difference == 1) ? getString(R.string.error_password_expired_in_day) : getString(R.string.error_password_expired_in_days), difference);

            }

            expiresInTF.setText(expiryText);

        }



        oldPasswordET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
               // Runs only when the field loses focus; the match is an exact, case-sensitive
               // String.equals, and an empty field counts as incorrect.
               if (!hasFocus) {
                    if (!(TextUtils.isEmpty(oldPasswordET.getText())) && ((currentUserPassword).equals(oldPasswordET.getText().toString()))) {
                        errorTF.setText("");
                        errorTF.setVisibility(View.GONE);

                    } else {

                        errorTF.setText(getString(R.string.old_password_incorrect));
                        errorTF.setVisibility(View.VISIBLE);
                        // The keyboard is hidden 200 ms later through the field's message queue
                        // rather than at once.
                        oldPasswordET.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                hideKeyboard();
                            }
                        }, 200L);

                    }
                }
            }
        });
        // onClick has no case for these field ids and the TextWatcher methods are empty, so
        // tapping or typing in the fields triggers nothing here.
        oldPasswordET.setOnClickListener(this);
        oldPasswordET.addTextChangedListener(this);
        newPasswordET.setOnClickListener(this);
        newPasswordET.addTextChangedListener(this);
        verifyPasswordET.setOnClickListener(this);
        verifyPasswordET.addTextChangedListener(this);
        updatePasswordBtn.setOnClickListener(this);

        // Null arguments or a missing key count as not expired; when expired, this message
        // replaces any expiry text shown above.
        if (null!=bundle && bundle.getBoolean(PASSWORD_EXPIRED,false))
        {
            errorTF.setText(getString(R.string.password_expired_update_now));
            errorTF.setVisibility(View.VISIBLE);
            expiresInTF.setVisibility(View.GONE);
            oldPasswordET.postDelayed(new Runnable() {
                @Override
                public void run() {
                    hideKeyboard();
                }
            }, 200L);
        }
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
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {

    }


        /*
        Method to verify entered password is valid or not
     */

    private boolean isNewPasswordValid() {
        boolean isPasswordValid = false;
        Log.v(TAG, "Validating the newly entered password");
        // Both the new and verify fields must be non-empty, otherwise invalid_password is shown;
        // the old password is not checked here, only by the focus listener.
        if (verifyPasswordET.getText().length() > 0 && newPasswordET.getText().length() > 0) {
            if (verifyPasswordET.getText().toString().equals(newPasswordET.getText().toString())) {
                errorTF.setText("");
                errorTF.setVisibility(View.GONE);
                isPasswordValid = true;
            } else {
                errorTF.setText(getString(R.string.new_password_match));
                errorTF.setVisibility(View.VISIBLE);
                oldPasswordET.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        hideKeyboard();
                    }
                }, 200L);
            }

        } else {

            errorTF.setText(getString(R.string.invalid_password));
            errorTF.setVisibility(View.VISIBLE);
            oldPasswordET.postDelayed(new Runnable() {
                @Override
                public void run() {
                    hideKeyboard();
                }
            }, 200L);
        }
        // True only when both fields are non-empty and equal, and in that case the error view is
        // cleared.
        return isPasswordValid;
    }

    private void onUpdatePasswordSuccess() {

        //Disconnect from XSI
        XSIManager.getInstance().disconnect();
        // The cached CONFIG_DATA and PROFILE_DATA entries are set to null along with the XSI
        // disconnect.
        PreferenceUtil.setUserAppInfo("CONFIG_DATA",null);
        PreferenceUtil.setUserAppInfo("PROFILE_DATA",null);
        Utils.dismissProgressDialog();

        // Store the updated password to local
        PreferenceUtil.getInstance().setUpdatedPassword("uPwd", newPasswordET.getText().toString());
        PreferenceUtil.setAppInfo("passwdUpdated", true);
        // Display "password updated successful" pop-up
        showPasswordSuccessMsg(newPasswordET.getText().toString());
        // The fields are cleared only after the new password has been read for storage and for the
        // success dialog; clearing them first would pass an empty string to both.
        oldPasswordET.setText("");
        newPasswordET.setText("");
        verifyPasswordET.setText("");
        errorTF.setText("");

        verifyPasswordTick.setVisibility(View.INVISIBLE);
        errorTF.setVisibility(View.GONE);
        // Stores the current time in milliseconds as the last password display time for the
        // logged-in user.
        PreferenceUtil.getInstance().setlastPasswordDisplayTime(HttpManager.getInstance().getLoggedInUser(), System.currentTimeMillis());

    }

    /**
     * failureCode is not used, only the message is shown; a null or empty message leaves the error
     * view visible but blank.
     */
    private void onUpdatePasswordFailed(String failureCode, String Message) {
        Utils.dismissProgressDialog();
        errorTF.setText(TextUtils.isEmpty(Message) ? "" : Message.trim());
        errorTF.setVisibility(View.VISIBLE);
        oldPasswordET.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideKeyboard();
            }
        }, 200L);
    }

    /**
     * The follow-up happens on dismiss. LoginActivity receives the new password,
     * HomeScreenActivity is replaced by a fresh LoginActivity, and any other host gets nothing. A
     * fragment that is no longer attached shows nothing; the new password is stored already. If
     * the fragment is detached by the dismiss, getActivity() is null and neither instanceof branch
     * runs.
     */
    private void showPasswordSuccessMsg(final String newPassword) {
        if (!isAdded()) {
            return;
        }
        ((FragmentBaseActivity) getActivity()).showErrorDialog(getString(R.string.password_success_title), getString(R.string.password_success_message))
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

                // The host is looked up when the dialog closes, not when it was shown.
                Activity activity = getActivity();
                if(activity instanceof LoginActivity){
                    ((LoginActivity)activity).updatePassword(newPassword);

                }else if(activity instanceof HomeScreenActivity){
                    // log out with new password
                    ((HomeScreenActivity) activity).doSignOut(true);
                }
            }
        });

    }

    @Override
    public void onClick(View v) {

        // Only the close, showPasswords and updatePasswordBtn ids are handled.
        switch (v.getId()) {
            case R.id.close:
                hideKeyboard();
                dismiss();
                break;

            case R.id.showPasswords:
                // toggle between the state with all password fields visible and all password fields hidden
                if (showPasswordTF.isSelected()) {
                    showPasswordTF.setSelected(false);
                    showPasswordTF.setText(R.string.show_passwords);
                    showPasswords(true);
                } else {
                    showPasswordTF.setSelected(true);
                    showPasswordTF.setText(R.string.hide_passwords);
                    showPasswords(false);
                }
                break;
            case R.id.updatePasswordBtn:
                // validate the entered password
                if (!isNewPasswordValid()) {

                } else if (!NetworkManager.getInstance().isOnline(getActivity())) {
                    // When offline, only a toast is shown: no progress dialog appears and the
                    // fields keep their text.
                    String networkErrorMessage = getString(R.string.network_unavailable);
                    Toast.makeText(getActivity(), networkErrorMessage, Toast.LENGTH_LONG).show();
                }
                // otherwise, call XSI to update the password
                else {
                    Utils.showProgressDialog(getActivity(), "");
                    // Created here on the UI thread where onClick runs, so the posted success and
                    // failure Runnables update views on that thread.
                    final Handler handler = new Handler();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // A blocking call made off the UI thread; it reads the EditText
                                // contents from the worker thread.
                                XSIManager.getInstance().updatePassword(oldPasswordET.getText().toString(), newPasswordET.getText().toString());
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        onUpdatePasswordSuccess();
                                    }
                                });
                                // Returning skips the failure post below, so each attempt posts
                                // either the success handler or the failure handler.
                                return;
                            } catch (XsiRequestException e) {
                                // For request errors, the server's XsiError supplies the code and
                                // message; the other exception types map to NO_AUTH, NO_NETWORK or
                                // UNKOWN_ERROR with the exception's own message.
                                XsiError xsiError = e.getXsiError();
                                errorMessage = xsiError.getErrorMessage();
                                errorCode = xsiError.getErrorCode();
                            } catch (UnauthorizedXsiException e) {
                                errorMessage = e.getMessage();
                                errorCode = XSIManager.NO_AUTH;
                            } catch (MissingCredentialsException e) {
                                errorMessage = e.getMessage();
                                errorCode = XSIManager.NO_AUTH;
                            } catch (NetworkProblemException e) {
                                errorMessage = e.getMessage();
                                errorCode = XSIManager.NO_NETWORK;
                            } catch (XsiException e) {
                                errorMessage = e.getMessage();
                                errorCode = XSIManager.UNKOWN_ERROR;
                            }
                            // Any NO_AUTH outcome, including an XsiError code equal to it, shows
                            // the localized xsi_no_auth_error text instead of the exception
                            // message.
                            if (errorCode == XSIManager.NO_AUTH) {
                                errorCode = XSIManager.NO_AUTH;
                                errorMessage = Utils.getContext().getString(R.string.xsi_no_auth_error);
                            }
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    onUpdatePasswordFailed(String.valueOf(errorCode), errorMessage);
                                }
                            });
                        }
                    }).start();
                }
                break;
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Uses the application context and oldPasswordET's window token, so it hides the keyboard for
     * the window whichever field has focus; any exception is logged, not thrown.
     */
    private void hideKeyboard()
    {
        try
        {
            InputMethodManager imm = (InputMethodManager) getApplicationContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(oldPasswordET.getApplicationWindowToken(),
                    0);
        }
        catch (Exception e)
        {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /*
           show or hide all the password characters depending on the paramter
            */

    private void showPasswords(boolean show) {

        // True applies PasswordTransformationMethod, which masks the characters, and false applies
        // HideReturnsTransformationMethod, which shows them; each branch changes all three fields
        // together.
        if (show) {
            oldPasswordET.setTransformationMethod(PasswordTransformationMethod.getInstance());
            newPasswordET.setTransformationMethod(PasswordTransformationMethod.getInstance());
            verifyPasswordET.setTransformationMethod(PasswordTransformationMethod.getInstance());
        } else {
            oldPasswordET.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            newPasswordET.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            verifyPasswordET.setTransformationMethod(HideReturnsTransformationMethod.getInstance());

        }


    }

}

/*
 * Drives the sign-in screen. It binds the form views and keeps the sign-in button enabled only
 * while the required fields hold text. It then either signs in automatically from stored
 * credentials or waits for the user. A manual sign-in saves the entered values, validates them and
 * runs LoginTask, whose background call returns null on success or an error message. Success opens
 * the home screen, or the password update flow when the password has expired. isAdvancedOptHidden
 * and the two visibility flags decide which optional panels show, and they survive activity
 * recreation through the saved state.
 */
package org.belrito.iris.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.belrito.android.umslibrary.logger.Log;

import java.util.Locale;

import org.belrito.iris.R;
import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.fragments.AboutFragment;
import org.belrito.iris.logger.DebugUtil;
import org.belrito.iris.logger.IDebugApp;
import org.belrito.iris.manager.CallSettingsManager;
import org.belrito.iris.manager.XSIManager;
import org.belrito.iris.util.LoginHelper;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.Utils;

/**
 * Activity is responsible for giving the UI for user login.
 *
 */
public class LoginActivity extends FragmentBaseActivity implements View.OnClickListener, IDebugApp {

    private static final String TAG = LoginActivity.class.getName();
    /**
     * True while the optional panels are collapsed. showActionFields flips it, and
     * onSaveInstanceState stores it under the AdvancedOptSelected key.
     */
    private boolean isAdvancedOptHidden = false;

    /**
     * Assigned in initialize and later used by LoginTask for the login call and for the disconnect
     * after a failure.
     */
    private XSIManager xsiManager;

    private String versionName;
    @Bind(R.id.login_username) EditText userNameTF;
    @Bind(R.id.login_password) EditText passwordTF;
    @Bind(R.id.phone_number) EditText phoneNoTF;
    @Bind(R.id.xsiAction) EditText xsiActionTF;
    @Bind(R.id.serverAddress) EditText serverAddTF;
    @Bind(R.id.about) TextView aboutTV;
    @Bind(R.id.optionTextView) TextView actionTV;
    @Bind(R.id.forgotPassword) TextView forgotPwd;
    @Bind(R.id.signIn) Button signInButton;
    @Bind(R.id.loadingView) View loadingView;
    @Bind(R.id.cancel) Button cancel;
    @Bind(R.id.server_address_panel) View serverAddressPanel;
    @Bind(R.id.phone_number_panel) View phoneNumberPanel;
    @Bind(R.id.xsiaction_panel) View xsiActionPanel;
    @Bind(R.id.userInputView) View userInputView;
    @Bind(R.id.logo)ImageView mLogo;

    /**
     * Read once from boolean resources in getUiControls. When a flag is false, its field is
     * hidden, and login and storeLoginCredentials use the DEFAULT_DOMAIN or DEFAULT_PATH string in
     * its place.
     */
    private boolean xsiActionVisibility, serverAddressVisibility;

    /**
     * The last LoginTask started, kept so a cancel or logo tap can stop it. It is not cleared when
     * the task finishes.
     */
    private LoginTask loginTask;

    /**
     * Taken from the AUTO_LOGIN intent extra, and true when the extra is absent. initialize uses
     * it to choose between doAutoLogin and merely prefilling saved values.
     */
    private boolean mAutoLogin;
    /**
     * Set in initialize when a user name was saved earlier. It selects the collapse branch in
     * showActionFields that also hides the phone panel.
     */
    private boolean isPreferenceAvailable = false;

    /**
     * Tap count and time of the last logo tap, used by the log-sending gesture in onClick.
     */
    private int mLogoClickCount;
    private long mLastLogoClick;

    /**
     * Shared by several form fields, so each edit re-checks whether sign-in may be pressed.
     */
    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {

            checkLoginFields();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.v(TAG, "LoginActivity onCreate");
        // Read before the base setup call so the flag is already set for anything that call
        // triggers.
        mAutoLogin = getIntent().getBooleanExtra("AUTO_LOGIN", true);
        super.onCreate(R.layout.activity_login, savedInstanceState);

        // The saved flag is inverted here and then toggled back by showActionFields. A saved true
        // (collapsed) becomes false, and the toggle collapses the panels and sets it true again. A
        // saved false becomes true, and the toggle expands the panels. The label and arrow are
        // then set to match the restored state.
        if(savedInstanceState != null) {
            boolean advanceOptionSelected = savedInstanceState.getBoolean("AdvancedOptSelected");
            if (advanceOptionSelected) {
                isAdvancedOptHidden = false;
                showActionFields();
                actionTV.setText(R.string.advance_more_option);
                Drawable d = Utils.tintSelector(R.drawable.view_more,R.color.PrimaryBackground);
                actionTV.setCompoundDrawablesWithIntrinsicBounds(null, null, d, null);
            }else{
                isAdvancedOptHidden = true;
                showActionFields();
                actionTV.setText(R.string.advance_less_option);
                Drawable d = Utils.tintSelector(R.drawable.view_less, R.color.PrimaryBackground);
                actionTV.setCompoundDrawablesWithIntrinsicBounds(null, null, d, null);
            }
            // This key is present only when a login was running at save time. The form is hidden
            // again so the loading view shows alone.
            boolean loadingViewVisibility = savedInstanceState.getBoolean("loadingView");
            if(loadingViewVisibility){
                loadingView.setVisibility(View.VISIBLE);
                userInputView.setVisibility(View.GONE);
            }

        }
        ((IrisApp) getApplication()).setUserLoggedIn(false);
        Analytics.getInstance().logScreenName("Login");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the bound fields after the base teardown, so nothing reads them once unbound.
        ButterKnife.unbind(this);
    }

    @Override
    public void getUiControls(View view) {
        // Binds against the window's root view rather than the passed view. Every field access
        // below depends on this bind succeeding.
        ButterKnife.bind(this, findViewById(android.R.id.content).getRootView());
        userNameTF.addTextChangedListener(textWatcher);
        passwordTF.addTextChangedListener(textWatcher);
        phoneNoTF.addTextChangedListener(textWatcher);
        serverAddTF.addTextChangedListener(textWatcher);
        actionTV.addTextChangedListener(textWatcher);

        // An empty link string hides the forgot-password entry entirely.
        String forgotPwdUrl = getString(R.string.forgotPasswordLink);
        if (!TextUtils.isEmpty(forgotPwdUrl)) {
            forgotPwd.setVisibility(View.VISIBLE);
        } else {
            forgotPwd.setVisibility(View.GONE);
        }

        // Later code reads these flags to decide panel visibility, default values and the sign-in
        // enable check.
        serverAddressVisibility = getLoginFieldVisibility(R.bool.SHOW_SERVERURL);
        xsiActionVisibility = getLoginFieldVisibility(R.bool.SHOW_XSIACTIONS);

        try {
            // The version label is best effort: if the package lookup fails, the error is printed
            // and the label is left unchanged.
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            String displayString = versionName;
            ((TextView)findViewById(R.id.version)).setText(displayString);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Visible optional fields start with the default values, so a user can sign in without
        // typing them.
        if (serverAddressVisibility) {
            serverAddTF.setText(getString(R.string.DEFAULT_DOMAIN));
        }
        if (xsiActionVisibility) {
            xsiActionTF.setText(getString(R.string.DEFAULT_PATH));
        }
    }

    public void checkLoginFields() {
        boolean enabled = (userNameTF.getText().toString().length() > 0 &&
                passwordTF.getText().toString().length() > 0 &&
                phoneNoTF.getText().toString().length() > 0 &&
                (!serverAddressVisibility || serverAddTF.getText().toString().length() > "https://".length()) &&
                (!xsiActionVisibility || xsiActionTF.getText().toString().length() > 0));
        if (enabled) {
            signInButton.setEnabled(true);
            signInButton.setAlpha(1f);
        } else {
            signInButton.setEnabled(false);
            signInButton.setAlpha(0.5f);
        }
    }

    /**
     * Returns the line number from the telephony service, or null when there is no service. A
     * number starting with 1 gains a leading plus, so 1 followed by ten digits becomes +1 followed
     * by the same ten digits.
     */
    public String getTelephoneNumber() {
        TelephonyManager tm = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
        String data = null;
        if(tm != null) {
            data = tm.getLine1Number();
            if (data != null && data.length() > 0) {
                if (data.charAt(0) == '1') {
                    data = "+" + data;
                }
            }
        }
        return data;
    }

    /**
     * Sets up the form's first layout. With a saved user name, the form starts collapsed: the
     * optional panels and the phone panel are hidden, and the password key becomes Done. Without
     * one, the toggle is hidden when neither optional field is configured. When both are
     * configured, only the action path panel is collapsed behind the toggle.
     */
    @Override
    public void initialize() {
        xsiManager = XSIManager.getInstance();

        String userName = PreferenceUtil.getAppInfo("uName",null);
        serverAddressPanel.setVisibility(serverAddressVisibility ? View.VISIBLE : View.GONE);
        xsiActionPanel.setVisibility(xsiActionVisibility ? View.VISIBLE : View.GONE);

        if(userName != null) {
            isPreferenceAvailable = true;
            isAdvancedOptHidden = true;
            actionTV.setText(R.string.advance_more_option);
            passwordTF.setImeOptions(EditorInfo.IME_ACTION_DONE);
            if(!xsiActionVisibility && !serverAddressVisibility) {
                actionTV.setText(R.string.advance_more_option);
            }
            if(serverAddressVisibility) {
                serverAddressPanel.setVisibility(View.GONE);
            }
            if(xsiActionVisibility) {
                xsiActionPanel.setVisibility(View.GONE);
            }
            phoneNumberPanel.setVisibility(View.GONE);
            Drawable d = Utils.tintSelector(R.drawable.view_more, R.color.PrimaryBackground);
            actionTV.setCompoundDrawablesWithIntrinsicBounds(null, null, d, null);
        } else {
            actionTV.setText(xsiActionVisibility ?
                    R.string.advance_more_option : R.string.advance_less_option);
            int drawableId = R.drawable.view_less;
            if (!xsiActionVisibility && !serverAddressVisibility) {
                actionTV.setVisibility(View.GONE);
            } else if(xsiActionVisibility && serverAddressVisibility) {
                isAdvancedOptHidden = true;
                drawableId = R.drawable.view_more;
                xsiActionPanel.setVisibility(View.GONE);
                actionTV.setVisibility(View.VISIBLE);
            }
            passwordTF.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            Drawable d = Utils.tintSelector(drawableId, R.color.PrimaryBackground);
            actionTV.setCompoundDrawablesWithIntrinsicBounds(null, null, d, null);
        }

        // Automatic sign-in fills the fields itself. Otherwise saved values are only prefilled,
        // and the password is never filled in this branch.
        if (mAutoLogin) {
            doAutoLogin();
        } else {
            //Populate Shared preference value if it already available
            if(userName != null) {
                userNameTF.setText(userName);
                phoneNoTF.setText(PreferenceUtil.getAppInfo("uPhoneNo",null));
                serverAddTF.setText(PreferenceUtil.getAppInfo("uServerAdd",null));
                xsiActionTF.setText(PreferenceUtil.getAppInfo("uAction",null));
            }
            Analytics.getInstance().logOnSignInPrompted();
        }
    }

    /**
     * A missing resource id counts as hidden instead of failing.
     */
    private boolean getLoginFieldVisibility(int id) {
        boolean visibility = false;
        try {
            visibility = getResources().getBoolean(id);
        } catch (Resources.NotFoundException e) {
        }
        return visibility;
    }

    @Override
    public void bindCallbacks() {
        serverAddTF.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus && serverAddTF.length() > 0 && serverAddTF.getText().toString().equals("https://")) {
                    serverAddTF.setText("");
                }
                if (hasFocus && serverAddTF.length() == 0) {
                    serverAddTF.setText("https://");
                }
            }
        });

        // On focus, separators are stripped from a non-empty phone number for plain editing.
        phoneNoTF.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus && phoneNoTF.length() > 0) {
                    PhoneNumberUtils.formatNumber(phoneNoTF.getText(), PhoneNumberUtils.FORMAT_NANP);
                }
                if (hasFocus && phoneNoTF.length() > 0) {
                    phoneNoTF.setText(PhoneNumberUtils.stripSeparators(phoneNoTF.getText().toString()));
                }
            }
        });
    }

    @Override
    public void requestData() {

    }

    /**
     * Replaces the password and signs in at once. onSignInAction also stores the new value.
     */
    public void updatePassword(String newPassword) {
        passwordTF.setText(newPassword);
        onSignInAction();
    }

    /**
     * The fast path needs both a saved user name and a saved password. It runs on a plain thread
     * and posts its result back to the UI thread. On failure it falls back to the full
     * onSignInAction path. With no saved name, the device line number is offered for the phone
     * field instead.
     */
    private void doAutoLogin() {

        String userName = PreferenceUtil.getAppInfo("uName",null);
        Log.i(TAG, "LoginActivity Starting Auto Login. userName : " + userName);

        if(userName != null){
            userNameTF.setText(userName);
            phoneNoTF.setText(PreferenceUtil.getAppInfo("uPhoneNo",null));
            serverAddTF.setText(PreferenceUtil.getAppInfo("uServerAdd",null));
            xsiActionTF.setText(PreferenceUtil.getAppInfo("uAction",null));

            String password = PreferenceUtil.getAppPassword();
            if (!TextUtils.isEmpty(password)) {
                actionTV.setText(R.string.advance_more_option);
                Drawable d = Utils.tintSelector(R.drawable.view_more, R.color.PrimaryBackground);
                actionTV.setCompoundDrawablesWithIntrinsicBounds(null, null, d, null);

                passwordTF.setText(password);
                Analytics.getInstance().logOnSignInAutomatic();
                Utils.showProgressDialog(this, "");

                // Both outcomes dismiss the progress dialog shown above on the UI thread before
                // moving on.
                new Thread(() -> {

                    boolean status = LoginHelper.doFastLogin(LoginActivity.this,
                            userName, passwordTF.getText().toString(), serverAddTF.getText().toString(),
                            xsiActionTF.getText().toString());
                    if (status == false) {
                        Log.d(TAG, "LoginActivity FastLogin failed, Trying login using default option");
                        runOnUiThread(() -> {
                            Utils.dismissProgressDialog();
                            onSignInAction();
                        });
                    } else {
                        runOnUiThread(() -> {
                            Utils.dismissProgressDialog();
                            proceedLaunchingHomeScreen();
                        });
                    }
                }).start();

            } else {
                Log.i(TAG, "LoginActivity Starting Auto Login. Password is null");
                Analytics.getInstance().logOnSignInPrompted();
            }
        } else {
            String phoneNumbner = getTelephoneNumber();
            Log.d(TAG, "LoginActivity Device phone number " + phoneNumbner);
            if (!TextUtils.isEmpty(phoneNumbner)) {
                phoneNoTF.setText(phoneNumbner);
            }
            Analytics.getInstance().logOnSignInPrompted();
        }
    }

    @Override
    @OnClick({ R.id.logo, R.id.cancel, R.id.signIn, R.id.optionTextView, R.id.forgotPassword, R.id.about })
    public void onClick(View view) {

        switch (view.getId()) {

            case R.id.logo:

                // Four taps, each under 1000 ms after the previous one, send logs. Tap one sets
                // the count to 1, taps two to four raise it to 4, and then both counters reset. A
                // gap of a second or more resets them without counting that tap, so the next tap
                // starts over. Every logo tap then falls through to the cancel handling below.
                long currentTime = System.currentTimeMillis();
                if(mLastLogoClick == 0) {
                    mLogoClickCount++;
                    mLastLogoClick = currentTime;
                    break;
                }
                if(currentTime - mLastLogoClick < 1000){
                    mLogoClickCount ++;
                    mLastLogoClick = currentTime;
                    if(mLogoClickCount == 4){
                        mLogoClickCount = 0;
                        mLastLogoClick = 0;
                        DebugUtil debugUtil = DebugUtil.getInstance(getApplicationContext());
                        debugUtil.sendLogs(this);
                    }
                    break;
                }
                mLastLogoClick = 0;
                mLogoClickCount = 0;
                break;

            case R.id.signIn:
                onSignInAction();
                return;

            case R.id.optionTextView:
                showActionFields();
                return;

            case R.id.forgotPassword:

                // When the link holds a %bwid% placeholder, the user name replaces it. Otherwise
                // the name is appended as a bwid parameter, with ? added first if the link has
                // none, so a link ending in reset becomes reset?&bwid=name. The default locale,
                // such as en_US, is then appended as lang.
                String forgotPwdUrl = getString(R.string.forgotPasswordLink);
                if (forgotPwdUrl.contains("%bwid%")) {
                    forgotPwdUrl = forgotPwdUrl.replace("%bwid%", userNameTF.getText().toString());
                } else {
                    if (forgotPwdUrl.indexOf('?') == -1) {
                        forgotPwdUrl = forgotPwdUrl + "?";
                    }
                    forgotPwdUrl = forgotPwdUrl + "&bwid=" + userNameTF.getText().toString();
                }
                String lang = Locale.getDefault().toString();
                if (lang != null) {
                    forgotPwdUrl = forgotPwdUrl + "&lang=" + lang;
                }

                Uri uri = Uri.parse(forgotPwdUrl);
                Intent openBrowser = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(openBrowser);
                return;

            case R.id.about:
                launchAboutScreen();
                return;

            // Cancel needs only the task cancellation below.
            case R.id.cancel:
                break;

            default:
                return;
        }

        // Reached from the logo and cancel clicks: stop a running login.
        if (loginTask != null) {
            // Cancelling an AsyncTask keeps its onPostExecute from running, so the form has to be
            // restored here.
            loginTask.cancel(true);
            loadingView.setVisibility(View.GONE);
            userInputView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Method will be called when the user clicks on the SignIn button
     * in the Login screen, login with the entered credentials.
     */
    public void onSignInAction() {

        Log.d(TAG, "LoginActivity doing normal SignIn");

        // Credentials are stored before validation and login, so the entered values are kept even
        // when the login fails.
        storeLoginCredentials();
        login();
    }

    /**
     * Hidden optional fields are replaced by the default strings, so the request always carries a
     * domain and an action path. The phone number is validated but not passed to LoginTask, whose
     * four parameters are user name, password, domain and action in that order.
     */
    private void login() {

        String username = userNameTF.getText().toString();
        String password = passwordTF.getText().toString();
        String domain = serverAddTF.getText().toString();
        String phoneno = PhoneNumberUtils.stripSeparators(phoneNoTF.getText().toString());
        String action = xsiActionTF.getText().toString();

        if (!serverAddressVisibility) {
            domain = getString(R.string.DEFAULT_DOMAIN);
        }
        if (!xsiActionVisibility) {
            action = getString(R.string.DEFAULT_PATH);
        }

        // This one password value never signs in; it forces the optional fields open instead.
        if (password != null && password.equals("beatcal")) {
            isAdvancedOptHidden = true;
            showActionFields();
        } else {
            if (validateCredentials(username, password, phoneno, domain, action)) {
                hideKeyboard();

                loginTask = new LoginTask(this);
                loginTask.execute(username, password, domain, action);
            }
        }
    }

    /**
     * Checks the fields in order and reports only the first empty one in an error dialog. A blank
     * user name therefore hides a blank password message. The action path is not checked.
     */
    private boolean validateCredentials(String username, String password, String phonenumber, String domainname, String xsiaction) {
        boolean res = true;
        String error = null;

        if (username.length() == 0) {
            error = getString(R.string.user_name_missing);
        } else if (password.length() == 0) {
            error = getString(R.string.password_missing);
        } else if (phonenumber.length() == 0) {
            error = getString(R.string.phone_number_missing);
        } else if (domainname.length() == 0) {
            error = getString(R.string.host_name_missing);
        }
        if (error != null) {
            Log.d(TAG, "Validation Error , Error Message:\t" + error);
            showErrorDialog(getString(R.string.login_error),error);
            res = false;
        }
        return res;
    }

    /**
     * Toggles the optional panels and flips isAdvancedOptHidden, keeping the label, arrow and
     * password key in step. With saved preferences, a collapse hides the phone panel and every
     * configured optional panel. Without them, a collapse hides only the action path panel, and
     * only when both optional fields are configured, leaving the phone and server fields in view.
     */
    private void showActionFields() {
        if(isPreferenceAvailable){
            if (!isAdvancedOptHidden) {
                passwordTF.setImeOptions(EditorInfo.IME_ACTION_DONE);
                isAdvancedOptHidden = true;
                if(serverAddressVisibility) {
                    serverAddressPanel.setVisibility(View.GONE);
                }
                if(xsiActionVisibility) {
                    xsiActionPanel.setVisibility(View.GONE);
                }
                phoneNumberPanel.setVisibility(View.GONE);
                actionTV.setText(R.string.advance_more_option);
                Drawable d = Utils.tintSelector(R.drawable.view_more, R.color.PrimaryBackground);
                actionTV.setCompoundDrawablesWithIntrinsicBounds(null, null, d, null);
            } else {
                passwordTF.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                if(serverAddressVisibility) {
                    serverAddressPanel.setVisibility(View.VISIBLE);
                }
                if(xsiActionVisibility){
                    xsiActionPanel.setVisibility(View.VISIBLE);
                }
                phoneNumberPanel.setVisibility(View.VISIBLE);
                isAdvancedOptHidden = false;
                actionTV.setText(R.string.advance_less_option);
                Drawable d = Utils.tintSelector(R.drawable.view_less, R.color.PrimaryBackground);
                actionTV.setCompoundDrawablesWithIntrinsicBounds(null, null, d, null);
            }
        } else {
            if (!isAdvancedOptHidden) {
                passwordTF.setImeOptions(EditorInfo.IME_ACTION_DONE);
                isAdvancedOptHidden = true;

                if(serverAddressVisibility && xsiActionVisibility) {
                    xsiActionPanel.setVisibility(View.GONE);
                }
                actionTV.setText(R.string.advance_more_option);
                Drawable d = Utils.tintSelector(R.drawable.view_more, R.color.PrimaryBackground);
                actionTV.setCompoundDrawablesWithIntrinsicBounds(null, null, d, null);
            } else {
                passwordTF.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                isAdvancedOptHidden = false;

                if(serverAddressVisibility) {
                    serverAddressPanel.setVisibility(View.VISIBLE);
                }
                if(xsiActionVisibility){
                    xsiActionPanel.setVisibility(View.VISIBLE);
                }
                phoneNumberPanel.setVisibility(View.VISIBLE);
                actionTV.setText(R.string.advance_less_option);
                Drawable d = Utils.tintSelector(R.drawable.view_less, R.color.PrimaryBackground);
                actionTV.setCompoundDrawablesWithIntrinsicBounds(null, null, d, null);
            }

        }
    }

    /**
     * Trims the user name, server address and phone number but not the password or action path.
     * Defaults replace hidden fields, as in login, and doAutoLogin reads these saved values on a
     * later start.
     */
    private void storeLoginCredentials() {

        String username = userNameTF.getText().toString().trim();
        String password = passwordTF.getText().toString();
        String serveraddress = serverAddTF.getText().toString().trim();
        String phonenumber = PhoneNumberUtils.stripSeparators(phoneNoTF.getText().toString().trim());
        String action = xsiActionTF.getText().toString();
        if (!serverAddressVisibility) {
            serveraddress = getString(R.string.DEFAULT_DOMAIN);
        }
        if (!xsiActionVisibility) {
            action = getString(R.string.DEFAULT_PATH);
        }
        // Store the credentials to do the fast login next time.
        PreferenceUtil.getInstance().saveLoginCredentials(username,password,phonenumber,serveraddress,action);
    }

    /**
     * Shows the about screen (AboutFragment)
     */
    private void launchAboutScreen() {

        Log.i(TAG, "Launching About Screen");
        AboutFragment aboutFragment = new AboutFragment();
        // Shown as a dialog fragment under AboutFragment.TAG, so the login screen stays
        // underneath.
        aboutFragment.show(getSupportFragmentManager(), AboutFragment.TAG);
    }

    /**
     * Swaps the form for the loading view, performs the login off the UI thread, then leaves or
     * restores the screen according to the result. A null result means success. Any other string
     * is the message shown in the failure dialog.
     */
    private class LoginTask extends AsyncTask<String, Void, String> {

        Context mContext;

        LoginTask(Context c) {
            mContext = c;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingView.setVisibility(View.VISIBLE);
            userInputView.setVisibility(View.GONE);
        }

        @Override
        public String doInBackground(String... params) {
            return LoginHelper.doLogin(LoginActivity.this, xsiManager, params);
        }

        @Override
        public void onPostExecute(String message) {
            try {
                if (signInButton != null) {
                    signInButton.setEnabled(true);
                }
                if (message == null) {
                    CallSettingsManager.getInstance().postLoginExecute();
                    IrisApp irisApp = (IrisApp) getApplication();
                    irisApp.updateUnreadCount();

                    // With the update-password feature enabled, a non-empty expiry whose day
                    // difference is zero or below stops the home launch. The form is restored and
                    // the password update flow opens instead.
                    boolean updatePasswordMenuEnabled = Utils.getResourceBoolData(LoginActivity.this, R.bool.enableUpdatePasswordMenu, true);
                    if (updatePasswordMenuEnabled) {
                        String passwordExpiresDays = XSIManager.getInstance().getUserProfileData().getPasswordExpiresDays();
                        if (!TextUtils.isEmpty(passwordExpiresDays) && Utils.getDaysDifference(passwordExpiresDays) <= 0) {
                            Log.i(TAG, "Login password was expired");
                            loadingView.setVisibility(View.GONE);
                            userInputView.setVisibility(View.VISIBLE);
                            LoginHelper.launchUpdatePassword(LoginActivity.this);
                            return;
                        }
                    }

                    proceedLaunchingHomeScreen();

                } else {
                    loadingView.setVisibility(View.GONE);
                    userInputView.setVisibility(View.VISIBLE);
                    showErrorDialog(getString(R.string.login_failed), message);
                    // After the error dialog is shown, the XSI manager is disconnected.
                    xsiManager.disconnect();
                }
            } catch (Exception e) {
                // Any exception in result handling is only printed, so the screen stays as it was
                // at that point.
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean isProductionBuild() {
        // Always reports a non-production build to the debug utilities.
        return false;
    }

    @Override
    public void showProgressbar() {
        Utils.showProgressDialog(this, "");
    }

    @Override
    public void dismissProgressbar() {
        Utils.dismissProgressDialog();
    }

    @Override
    public void showErrorMessage(String message) {

    }

    @Override
    public String getReportingMailSubject() {
        return Utils.getReportingSubject(this);
    }

    @Override
    public String getReportingMailContent() {
        return Utils.getBuildDetails(this);
    }

    @Override
    public FragmentManager getDebugFragmentManager() {
        return getSupportFragmentManager();
    }

    @Override
    public String[] getSenderEmailId() {
        return getResources().getStringArray(R.array.log_to_list);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The stored value is the collapsed flag, which onCreate inverts before toggling.
        outState.putBoolean("AdvancedOptSelected",isAdvancedOptHidden);
        // The loading key is written only while the loading view is visible. When the key is
        // absent, it reads back as false in onCreate.
        if(loadingView != null) {
            if (loadingView.getVisibility() == View.VISIBLE){
                outState.putBoolean("loadingView", true);
            }
        }
    }

    private void proceedLaunchingHomeScreen() {
        LoginHelper.launchHomeScreen(LoginActivity.this);
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard for the window holding the user name field before the loading view
        // replaces the form.
        imm.hideSoftInputFromWindow(userNameTF.getApplicationWindowToken(), 0);
    }

}

/*
 * Drives the phone dialpad screen. Key presses from the Dialpad view insert characters into the
 * digits field, play a tone and toggle the call and delete buttons, and the call button hands the
 * number to DialManager. Numbers longer than the internal extension length are shown formatted and
 * turned back into plain digits when they shrink again, and arguments can prefill a number and
 * optionally dial it at once. The dialer layout sits inside a FrameLayout, so a configuration
 * change can swap in a freshly inflated layout and run onViewCreated again; this is why setup
 * releases and recreates resources such as the tone generator.
 */
package org.belrito.iris.fragments;

import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrito.android.umslibrary.logger.Log;

import org.belrito.iris.R;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.customviews.Dialpad;
import org.belrito.iris.manager.DialManager;
import org.belrito.iris.manager.XSIManager;
import org.belrito.iris.util.Utils;

/**
 * Dialpad
 *
 */
public class DialpadFragment extends BaseFragment implements View.OnClickListener, Dialpad.OnDialKeyListener, View.OnLongClickListener {

    public static final String TAG = DialpadFragment.class.getSimpleName();

    /**
     * Argument key for a number to prefill into the digits field.
     */
    public static final String NUMBER_TO_DIAL = "NUMBER_TO_DIAL";

    /**
     * Argument key for a boolean that, together with a prefilled number, starts a call as soon as
     * the screen is set up.
     */
    public static final String AUTO_DIAL = "AUTO_DIAL";

    private Toolbar toolbar;
    private ActionBar actionBar;
    private View.OnClickListener mToolbarListener;
    private TextView mTitle;
    private TextView mSubTitle;
    private EditText digitsText;
    private ToneGenerator mToneGenerator;
    /**
     * Length of each key tone passed to ToneGenerator.startTone.
     */
    static final int TONE_DURATION_MILLISECONDS = 128;
    private ImageButton delete;
    private View root;
    private LayoutInflater inflater;
    private ImageView closeBtn;
    private ImageButton callButton;
    private Dialpad dialPad;
    private FrameLayout frameLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The wrapper is what the fragment returns as its view, so doLayout can replace the dialer
        // inside it while the fragment's own view stays the same.
        frameLayout = new FrameLayout(getActivity());
        root = inflater.inflate(R.layout.dialer, null, false);
        this.inflater = inflater;

        Analytics.getInstance().logScreenName("DialPad");

        frameLayout.addView(root);

        // Keeps the window from resizing for the keyboard while the dialpad is shown; onDestroy
        // sets it back to resize.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

        return frameLayout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // bindCallbacks and requestData do nothing here; initialize must follow getUiControls
        // because it writes into digitsText and calls updateUIElements.
        getUiControls(view);
        bindCallbacks();
        initialize();
        requestData();
    }

    @Override
    public void getUiControls(View root) {

        toolbar = (Toolbar) getActivity().findViewById(R.id.tool_bar);
        actionBar = ((HomeScreenActivity) getActivity()).getSupportActionBar();

        mTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        mSubTitle = (TextView) toolbar.findViewById(R.id.toolbar_subtitle);
        mTitle.setText(getString(R.string.dialpad));
        mTitle.setVisibility(View.GONE);
        mSubTitle.setVisibility(View.GONE);

        digitsText = (EditText) root.findViewById(R.id.digitsText);
        closeBtn = (ImageView) root.findViewById(R.id.close_btn);
        Utils.tintColor(closeBtn, R.color.ContentBackground);
        dialPad = (Dialpad) root.findViewById(R.id.dialPad);
        closeBtn.setVisibility(View.GONE);

        // The close button is shown and wired only in landscape; since doLayout re-runs this
        // method, its visibility follows each orientation change.
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            closeBtn.setVisibility(View.VISIBLE);
            closeBtn.setOnClickListener(this);
        }

        dialPad.setOnDialKeyListener(this);
        dialPad.setOnDialKeyLongListener(onDialKeyLongListener);

        // getUiControls runs again on every re-layout, so the previous generator is released
        // before a new one replaces it.
        if (mToneGenerator != null) {
            mToneGenerator.release();
        }
        mToneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 50/* 0 -- 100 */);
        callButton = (ImageButton) root.findViewById(R.id.callbutton);

        Drawable callDrawable = Utils.tintColor(R.drawable.dialpad_call, R.color.ContentBackground);
        callButton.setImageDrawable(callDrawable);

        delete = (ImageButton) root.findViewById(R.id.deleteButton);
        Drawable deleteDrawable = Utils.tintSelector(R.drawable.ic_action_content_backspace,
                R.color.ContentBackground);
        delete.setImageDrawable(deleteDrawable);
        delete.setOnClickListener(this);
        delete.setOnLongClickListener(this);


        // Created once and reused, so every re-layout hands the activity the same back listener.
        if (mToolbarListener == null) {
            mToolbarListener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ((HomeScreenActivity) getActivity()).popBackStack();
                }
            };
        }

        ((HomeScreenActivity) getActivity()).fragmentHandlingMenus(true, mToolbarListener);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(Utils.tintColor(R.drawable.action_top_nav_close_icon, R.color.ContentBackground));
        actionBar.setHomeActionContentDescription(R.string.ctd_close);

        // Sets the initial button state from the current text, so an empty field starts with the
        // call button disabled and delete hidden.
        updateUIElements(false);
    }

    @Override
    public void initialize() {

        Bundle bundle = getArguments();
        if (bundle != null) {

            // An empty or missing number leaves the field empty and never auto-dials.
            String numberToDial = bundle.getString(NUMBER_TO_DIAL, null);
            if (!TextUtils.isEmpty(numberToDial)) {
                digitsText.setText(numberToDial);
                digitsText.setSelection(numberToDial.length());

                // Forced because a prefilled number can be longer than one character, a length
                // updateUIElements would otherwise not react to.
                updateUIElements(true);

                boolean autoDial = bundle.getBoolean(AUTO_DIAL, false);
                if (autoDial) {
                    // The flag is removed before dialing so that later runs of initialize, such as
                    // after a re-layout, prefill the number again without placing a second call.
                    bundle.remove(AUTO_DIAL);
                    DialManager.getInstance().launchDialer(getActivity(), PhoneNumberUtils.stripSeparators(numberToDial), null);
                }
            }
        }
    }

    @Override
    public void bindCallbacks() {

    }

    @Override
    public void requestData() {

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.callbutton: {
                String callTxt = digitsText.getText().toString();
                // Logged on every call button press, before the empty check.
                Analytics.getInstance().callFromDialPad(null);

                if (!TextUtils.isEmpty(callTxt)) {
                    // Emergency numbers go to the native dialer with the text as typed; other
                    // numbers have separators stripped first, so formatting added by onTrigger is
                    // not part of the dialed string.
                    if (PhoneNumberUtils.isEmergencyNumber(callTxt)) {
                        Log.i(TAG, "EmergencyNumber");
                        DialManager.getInstance().launchNativeDialer(getActivity(), callTxt);
                    } else {
                        DialManager.getInstance().launchDialer(getActivity(), PhoneNumberUtils.stripSeparators(callTxt));
                    }
                }
            }
            break;
            case R.id.close_btn: {
                getActivity().onBackPressed();
            }
            break;
            case R.id.deleteButton: {
                if (digitsText != null) {
                    // Deletes the selection, or the character before the cursor when nothing is
                    // selected. For example, with "123" and the
                    // cursor at 2, delete(1, 2) removes "2". With the cursor at 0, selStart is -1
                    // and nothing is deleted.
                    int selEnd = digitsText.getSelectionEnd();
                    int selStart = digitsText.getSelectionStart() == selEnd ? selEnd - 1 : digitsText.getSelectionStart();
                    if (selStart > -1) {
                        digitsText.getText().delete(selStart, selEnd);

                        // Once the plain digits fit within the internal extension length again,
                        // the formatted text is replaced by unformatted digits with the cursor at
                        // the end, reversing the formatting onTrigger applied when the number grew
                        // past that length.
                        String digits = PhoneNumberUtils.stripSeparators(digitsText.getText().toString());
                        if (digits.length() <= getResources().getInteger(R.integer.internal_extension_length)) {
                            digitsText.setText(digits);
                            digitsText.setSelection(digits.length());
                        }
                    }

                    updateUIElements(false);
                }
            }
            break;
            default:
                break;
        }
    }

    /**
     * Buttons are enabled when the text has exactly one character and disabled when it is empty;
     * longer text leaves them as they are, because they were set on the way through one. Typing 1
     * then 2 enables the call button at 1 and changes nothing at 2. forceCheck covers text that
     * jumps straight past one character, such as a prefilled number. The call button's click
     * listener is only attached here.
     */
    private void updateUIElements(boolean forceCheck) {
        if (digitsText.getText().length() == 0) {
            callButton.setEnabled(false);
            callButton.setClickable(false);
            delete.setVisibility(View.GONE);
        } else if ((digitsText.getText().length() == 1) || forceCheck) {
            callButton.setEnabled(true);
            callButton.setClickable(true);
            delete.setVisibility(View.VISIBLE);
            callButton.setOnClickListener(this);
        }
    }

    /**
     * Long-press actions on dialpad keys; the star and 1 cases replace the whole text and call
     * onClick with the call button to dial immediately.
     */
    Dialpad.OnDialKeyLongListener onDialKeyLongListener = new Dialpad.OnDialKeyLongListener() {

        @Override
        public void onTrigger(int keyCode, int dialTone) {

            if (digitsText != null) {

                if (dialTone == 0) {
                    // Long press of 0 inserts "+" at the cursor
                    int selection = digitsText.getSelectionStart();
                    digitsText.getText().insert(selection, "+");

                    updateUIElements(true);
                } else if (dialTone == 10) { // Long press of star dials *11
                    digitsText.getText().clear();
                    digitsText.getText().insert(0, "*11");
                    // Forced update so the call button is enabled and delete shown before onClick
                    // places the call.
                    updateUIElements(true);
                    onClick(callButton);

                } else if (dialTone == 1) { // Long press of 1 dials own number
                    digitsText.getText().clear();
                    digitsText.getText().insert(0, XSIManager.getInstance().getUserProfileData().getOwnPhoneNumber());
                    updateUIElements(true);
                    onClick(callButton);
                }
            }
        }

    };

    @Override
    public void onTrigger(int keyCode, int dialTone) {

        if (digitsText != null) {

            int selection = digitsText.getSelectionStart();

            // dialTone 10 inserts star and 11 inserts hash; any other value is inserted as its
            // decimal digits. The same value is later passed to ToneGenerator as the tone type.
            if (dialTone == 10) {
                digitsText.getText().insert(selection, "*");
            } else if (dialTone == 11) {
                digitsText.getText().insert(selection, "#");
            } else {
                digitsText.getText().insert(selection, String.valueOf(dialTone));

                // Only digit presses trigger formatting: when the plain digits exceed the internal
                // extension length, the text is reformatted with PhoneNumberUtils.formatNumber and
                // the cursor moves to the end, even if the digit was inserted in the middle.
                String digits = PhoneNumberUtils.stripSeparators(digitsText.getText().toString());
                if (digits.length() > getResources().getInteger(R.integer.internal_extension_length)) {
                    digits = PhoneNumberUtils.formatNumber(digits);
                    digitsText.setText(digits);
                    digitsText.setSelection(digits.length());
                }
            }

        }
        // Button state and the key tone follow every key press, including star and hash.
        updateUIElements(false);
        playTone(dialTone);
    }

    private void playTone(int tone) {
        mToneGenerator.startTone(tone, TONE_DURATION_MILLISECONDS);
    }

    @Override
    public boolean onLongClick(View view) {
        boolean result = false;
        switch (view.getId()) {
            case R.id.deleteButton: {
                if (digitsText != null) {
                    // Clears everything; returning true consumes the long press, so the
                    // single-character delete in onClick does not also run.
                    digitsText.setText("");
                    updateUIElements(false);
                    result = true;
                }
            }
            break;
            default:
                break;
        }
        return result;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Restores the soft input mode set in onCreateView and tells the activity the fragment no
        // longer handles the toolbar menus.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        ((HomeScreenActivity) getActivity()).fragmentHandlingMenus(false, null);
        if (mToneGenerator != null) {
            mToneGenerator.release();
            // Nulled after release so the released generator is not used or released again.
            mToneGenerator = null;
        }
    }

    /**
     * Replaces the wrapper's children with a newly inflated dialer and runs onViewCreated on it
     * with no saved state. The controls are looked up again from the new layout, and initialize
     * reapplies the NUMBER_TO_DIAL argument; digits typed by hand are not copied over.
     */
    public void doLayout(LayoutInflater inflater, View root) {

        if (root != null) {
            ((ViewGroup) root).removeAllViews();
            View view = inflater.inflate(R.layout.dialer, null);
            if (view != null) {
                ((ViewGroup) root).addView(view);
                onViewCreated(view, null);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // getView returns the FrameLayout wrapper from onCreateView, which doLayout refills with a
        // layout matching the new configuration.
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        doLayout(inflater, (ViewGroup) getView());
    }
}

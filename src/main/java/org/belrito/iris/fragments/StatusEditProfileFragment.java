/*
 * Shows a dialog for editing a status text, prefilled from the "mood" argument. Done passes the
 * field's text to the registered TextChangedListener and closes, while Cancel closes without
 * reporting. Dismissal is forwarded to an optional OnDismissListener, and the soft keyboard is
 * hidden when the view is torn down.
 */
package org.belrito.iris.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import org.belrito.iris.R;
import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.listeners.TextChangedListener;

/**
 * DialogFragment for editing the user's status text.
 */

public class StatusEditProfileFragment extends BaseDialogFragment implements View.OnClickListener, DialogInterface.OnDismissListener {

	private View root;
	public static final String TAG = StatusEditProfileFragment.class.getSimpleName();
	private TextView cancel;
	private TextView done;
	private DialogInterface.OnDismissListener onDismissListener;
	private String statusText;
	private TextChangedListener textChangedListener;
	private EditText mood;

	public StatusEditProfileFragment() {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_FRAME, android.R.style.Theme_Translucent);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		root = inflater.inflate(R.layout.fragment_edit_profile, null, false);
		Analytics.getInstance().logScreenName("My Status");
		return root;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		getUiControls(view);
		initialize();
		bindCallbacks();
		requestData();
	}

	@Override
	public void getUiControls(View root) {
		done = (TextView) root.findViewById(R.id.done);
		done.setOnClickListener(this);

		cancel = (TextView) root.findViewById(R.id.cancel);
		cancel.setOnClickListener(this);
		mood = (EditText) root.findViewById(R.id.mood);
		Bundle b = getArguments();
		// Prefills only when the argument exists and is non-empty; otherwise the layout's own text
		// stays.
		if (b != null && !TextUtils.isEmpty(b.getString("mood"))) {
			mood.setText(b.getString("mood"));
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
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.cancel:
				dismiss();
				break;
			case R.id.done:
				// The listener gets the text even when it is unchanged or empty; with no listener
				// set, Done acts like Cancel.
				if (textChangedListener != null) {
					textChangedListener.onTextChanged(mood.getText().toString());
				}
				dismiss();
				break;

			default:

				break;
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// The external listener, when set, runs before the base dismiss handling.
		if (onDismissListener != null)
			onDismissListener.onDismiss(dialog);
		super.onDismiss(dialog);
	}

	public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
		this.onDismissListener = listener;
	}

	public void setTextChangedListener(TextChangedListener listener) {
		this.textChangedListener = listener;
	}

	private void showKeyboard() {
		InputMethodManager im = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		im.showSoftInput(mood, 0);
	}

	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hiding uses the field's window token, so mood must still be attached to a window.
		imm.hideSoftInputFromWindow(mood.getApplicationWindowToken(), 0);
	}

	@Override
	public void onDestroyView() {
		// Runs before super.onDestroyView, while mood is still attached and its window token is
		// available.
		hideKeyboard();
		super.onDestroyView();
	}
}

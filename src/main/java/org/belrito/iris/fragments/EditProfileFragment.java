/*
 * Shows a frameless translucent dialog whose display-name and phone fields start with the
 * "displayName" and "personalPhoneNumber" arguments. Both Cancel and Done dismiss it; Cancel also
 * sets isCancelled, so the dismiss listener can read isCancelled, getDisplayName and
 * getPhoneNumber to decide whether to keep the edits. onDismiss forwards to the listener set
 * through setOnDismissListener.
 */
package org.belrito.iris.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import org.belrito.iris.R;

public class EditProfileFragment extends BaseDialogFragment implements View.OnClickListener,
		DialogInterface.OnDismissListener {

	public static final String TAG = EditProfileFragment.class.getSimpleName();

	private EditText displayNameET;

	private EditText phoneNumberET;

	private TextView cancel;

	private TextView done;

	private View root;

	private boolean isCancelled;

	private DialogInterface.OnDismissListener onDismissListener;

	public boolean isCancelled() {
		return isCancelled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// No frame with a translucent theme, so only the inflated layout is drawn over the screen
		// beneath.
		setStyle(STYLE_NO_FRAME, android.R.style.Theme_Translucent);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The listener must be set before the view is created to be attached to the dialog here.
		if (onDismissListener != null) {
			getDialog().setOnDismissListener(onDismissListener);
		}

		root = inflater.inflate(R.layout.profile_edit_field, null, false);
		return root;
	}

	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		getUiControls(view);
	}

	@Override
	public void getUiControls(View root) {
		cancel = (TextView) root.findViewById(R.id.cancel);
		cancel.setOnClickListener(this);
		done = (TextView) root.findViewById(R.id.done);
		done.setOnClickListener(this);

		displayNameET = (EditText) root.findViewById(R.id.DisplayNameET);
		phoneNumberET = (EditText) root.findViewById(R.id.personalPhoneET);

		Bundle bundle = getArguments();
		if (bundle != null) {
			// Missing keys fall back to an empty string; without arguments the fields keep their
			// layout text.
			displayNameET.setText(bundle.getString("displayName", ""));
			phoneNumberET.setText(bundle.getString("personalPhoneNumber", ""));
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
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.cancel:
			// Never reset, so once Cancel is pressed this instance reports cancelled for good.
			isCancelled = true;
			break;
		case R.id.done:
			hideKeyboard();
			break;
		}
		// Both buttons dismiss, and so does a click from any other view routed here.
		dismiss();
	}

	public String getDisplayName() {
		// Reads the live field text, so the view must still exist when this is called.
		return displayNameET.getText().toString();
	}

	public String getPhoneNumber() {
		return phoneNumberET.getText().toString();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		if (onDismissListener != null) {
			// The listener runs before the base dismissal handling.
			onDismissListener.onDismiss(dialog);
		}
		super.onDismiss(dialog);
	}

	public DialogInterface.OnDismissListener getOnDismissListener() {
		return onDismissListener;
	}

	public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
		this.onDismissListener = onDismissListener;
	}

	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		// Uses the name field's window token; both fields share that window, so the keyboard hides
		// whichever one has focus.
		imm.hideSoftInputFromWindow(displayNameET.getApplicationWindowToken(), 0);
	}

	@Override
	public void onDestroyView() {
		// Done before super so the field is still attached and its window token is available.
		hideKeyboard();
		super.onDestroyView();
	}

}

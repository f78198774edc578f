/*
 * Shows a dialog where the user types a new group name and creates that group on the server. The
 * Create button is enabled only while the trimmed text is non-empty; tapping it hides the
 * keyboard, shows a progress dialog and passes the name to ContactsManager.addGroup, with this
 * fragment as the listener. onResponse then closes the progress dialog and this dialog on the UI
 * thread, recording whether the status was success. onDismiss reads that flag to pass the name to
 * onGroupCreatedListener, then forwards the dismissal to any external dismiss listener.
 */
package org.belrito.iris.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.belrito.android.umslibrary.logger.Log;

import org.belrito.iris.R;
import org.belrito.iris.http.HttpResponseListener;
import org.belrito.iris.manager.ContactsManager;
import org.belrito.iris.util.Utils;

/**
 * This class encapsulates the add new group functionality.
 *
 */
public class AddGroupFragment extends BaseDialogFragment implements View.OnClickListener,
        DialogInterface.OnDismissListener, HttpResponseListener {
    private TextView cancel;
    private TextView done;
    private View root;
    private EditText groupName;
    /**
     * Written only in onResponse and read in onDismiss; it stays false for Cancel and for
     * connection or network errors.
     */
    private boolean groupCreated;

    private DialogInterface.OnDismissListener onDismissListener;
    public static final String TAG = AddGroupFragment.class.getSimpleName();
    private SelectGroupFragment.OnGroupCreatedListener onGroupCreatedListener;

    /**
     * Constructor does nothing
     */
    public AddGroupFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Translucent);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Only applied if setOnDismissListener was called before the view is created.
        if (onDismissListener != null) {
            getDialog().setOnDismissListener(onDismissListener);
        }
        root = inflater.inflate(R.layout.fragment_add_group, null, false);
        return root;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getUiControls(view);
    }

    @Override
    public void getUiControls(View root) {
        cancel = (TextView) root.findViewById(R.id.cancel);
        cancel.setOnClickListener(this);

        done = (TextView) root.findViewById(R.id.done);
        done.setText(R.string.create);
        done.setOnClickListener(this);
        // Disabled until the text watcher sees a non-blank name.
        done.setEnabled(false);

        groupName = (EditText) root.findViewById(R.id.group_name);
        groupName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                //Nothing to do
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The text is trimmed, so a name made only of spaces keeps Create disabled.
                String nameTyped = s.toString().trim();
                if(nameTyped != null && nameTyped.length() > 0) {
                    done.setEnabled(true);
                } else {
                    done.setEnabled(false);
                }
            }
        });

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
                //Closing the dialog only
                dismiss();
                break;

            case R.id.done:
                hideKeyboard();
                Utils.showProgressDialog(getActivity(), "");
                Log.v(TAG, "Creating a new group - " + groupName.getText().toString());
                // The untrimmed text is sent, and the same text is later passed to
                // onGroupCreatedListener.
                ContactsManager.getInstance().addGroup(groupName.getText().toString(), this);
                break;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // This runs on every dismissal, including Cancel. The listener is told only after the
        // server accepted the group.
        if(groupCreated && onGroupCreatedListener != null && groupName != null) {
            onGroupCreatedListener.onGroupCreated(groupName.getText().toString());
        }

        // Runs after the group callback on every dismissal, Cancel included.
        if (onDismissListener != null) {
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

    @Override
    public void onResponse(final int status) {
        // Only these three statuses close the dialogs; for any other status, both stay open.
        if (status == SUCCESS_CODE ||
                status == CONNECTION_ERROR_CODE ||
                status == NETWORK_ERROR_CODE) {
            // The callback may arrive off the main thread, so the dialog work is posted to the UI
            // thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.v(TAG, "Created the group with status code as" + status);
                    //To close the progress dialog
                    Utils.dismissProgressDialog();
                    // Must be set before dismiss, because onDismiss reads it to decide whether to
                    // report the new group.
                    groupCreated = status == SUCCESS_CODE;
                    dismiss();
                }
            });
        }
    }

    private void hideKeyboard() {
        // Uses the window token of the name field to close the keyboard before the progress dialog
        // appears.
        InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(groupName.getApplicationWindowToken(), 0);
    }

    public SelectGroupFragment.OnGroupCreatedListener getOnGroupCreatedListener() {
        return onGroupCreatedListener;
    }

    public void setOnGroupCreatedListener(SelectGroupFragment.OnGroupCreatedListener onGroupCreatedListener) {
        this.onGroupCreatedListener = onGroupCreatedListener;
    }
}

/*
 * A progress dialog that swaps the stock layout for R.layout.dialogprogress and shows the stored
 * message in its own text view, hiding that view when the message is empty. setMessage only
 * records the text, so it takes effect the next time onCreate or onConfigurationChanged runs init.
 */
package org.belrito.iris.dialogs;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.belrito.iris.R;

public class LoadingIndicator extends ProgressDialog {
    private String message;

    private TextView _progressMessageTV;
    private ImageView _imagView;
    private Context context;

    public LoadingIndicator(Activity activity, int progDialogStyle) {
        super(activity, progDialogStyle);
        context = activity;
    }

    public LoadingIndicator(Activity activity) {
        super(activity);
        context = activity;
    }

    @Override
    public void setMessage(CharSequence message) {
        // The text is only stored here, and a null message throws NullPointerException.
        this.message = message.toString();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.init();
    }

    private void init() {
        // Each call inflates the layout again, so the text view is looked up again from the new
        // layout before it is filled.
        setContentView(R.layout.dialogprogress);

        _progressMessageTV = (TextView) findViewById(R.id.progressMessage);
        if(!TextUtils.isEmpty(this.message)) {
            _progressMessageTV.setText(this.message);
        } else {
            _progressMessageTV.setVisibility(View.GONE);
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    /**
     * Not an override; the owner must call it after a configuration change to inflate and fill the
     * layout again.
     */
    public void onConfigurationChanged() {
        init();
    }
}

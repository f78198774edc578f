package org.belrito.iris.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import com.belrito.android.umslibrary.logger.Log;

import org.belrito.iris.R;
import org.belrito.iris.fragments.IrisMessengerTour;

/**
 * Launch the tour using this activity. It shows the tutorial fragments that
 * explain the app features and finishes when the tour is dismissed.
 */

public class IrisTourActivity extends FragmentBaseActivity implements DialogInterface.OnDismissListener {

    public static final String TAG = IrisTourActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout only hosts the tour. The tour itself is shown as a dialog fragment.
        super.onCreate(R.layout.webview, savedInstanceState);
    }

    @Override
    public void getUiControls(View v) {
        // getUiControls runs once from the base onCreate, so the tour is shown once per
        // creation, reusing a tour restored after recreation.
        takeTour();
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

    private void takeTour() {
        Log.v(TAG, "Launching the Tutorial Fragments");
        IrisMessengerTour dialog = (IrisMessengerTour) getSupportFragmentManager().findFragmentByTag(IrisMessengerTour.TAG);
        if (dialog != null) {
            dialog.setDismissListener(this);
            return;
        }
        dialog = new IrisMessengerTour();
        dialog.setDismissListener(this);
        // Adding it without a container shows it as a dialog. Allowing state loss avoids an
        // exception if state was already saved.
        getSupportFragmentManager().beginTransaction().add(dialog, IrisMessengerTour.TAG).commitAllowingStateLoss();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        finish();
    }
}

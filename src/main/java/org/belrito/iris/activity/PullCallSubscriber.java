/*
 * Turns the user's feature access codes into an automatic call-pull dial. When onNext gets the
 * codes, it takes the Call Pull code, sends an analytics event and shows a DialpadFragment that
 * dials that code at once. Any failure, whether reported through onError or thrown while building
 * the dialpad, is logged and shown as the same pull-call error dialog on the UI thread.
 */
package org.belrito.iris.activity;

import android.os.Bundle;

import com.belrito.android.umslibrary.logger.Log;
import com.belrito.android.xsilibrary.core.FeatureAccessCodes;

import org.belrito.iris.R;
import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.fragments.DialpadFragment;

import rx.Subscriber;

class PullCallSubscriber extends Subscriber<FeatureAccessCodes> {
    final HomeScreenActivity activity;

    PullCallSubscriber(HomeScreenActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCompleted() {
    }

    @Override
    public void onError(Throwable e) {
        Log.e(HomeScreenActivity.TAG, e.getMessage(), e);
        // onError may also run off the UI thread, so the dialog is posted with runOnUiThread.
        this.activity.runOnUiThread(() -> this.activity.showErrorDialog(this.activity.getString(R.string.error), this.activity.getString(R.string.pull_call_error)));
    }

    @Override
    public void onNext(FeatureAccessCodes featureAccessCodes) {
        try {
            // getCallPullFAC returns null when the user has no Call Pull code; the getCode call
            // then throws, and the catch below shows the pull-call error dialog instead of a
            // dialpad.
            String dialStr = featureAccessCodes.getCallPullFAC().getCode();
            Analytics.getInstance().pullCall(null);
            DialpadFragment dialpadFragment = new DialpadFragment();
            Bundle args = new Bundle();
            // These two arguments make the dialpad start a call to the code rather than just show
            // it.
            args.putString("NUMBER_TO_DIAL", dialStr);
            args.putBoolean("AUTO_DIAL", true);
            dialpadFragment.setArguments(args);
            // The fragment is swapped in on the UI thread because onNext may arrive on another
            // thread. Allowing state loss avoids an exception if the activity has already saved
            // its state.
            this.activity.runOnUiThread(() -> this.activity.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, dialpadFragment, DialpadFragment.TAG).addToBackStack(null).commitAllowingStateLoss());
        } catch (Exception e) {
            Log.e(HomeScreenActivity.TAG, e.getMessage(), e);
            this.activity.runOnUiThread(() -> this.activity.showErrorDialog(this.activity.getString(R.string.error), this.activity.getString(R.string.pull_call_error)));
        }
    }
}

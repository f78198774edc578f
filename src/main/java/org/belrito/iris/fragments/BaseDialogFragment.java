package org.belrito.iris.fragments;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.DialogFragment;
import android.view.View;

import org.belrito.iris.activity.FragmentBaseActivity;
import org.belrito.iris.interfaces.UICallBack;

/**
 * Base of the app's dialog screens. A subclass inflates its layout in onCreateView and, from
 * onViewCreated, runs the UICallBack steps in the order getUiControls(view), initialize(),
 * bindCallbacks(), requestData().
 */
public abstract class BaseDialogFragment extends DialogFragment implements UICallBack {

	@Override
	public abstract void getUiControls( View v );

	@Override
	public abstract void initialize();

	@Override
	public abstract void bindCallbacks();

	@Override
	public abstract void requestData();

	protected Context getApplicationContext() {
		// Returns null while the fragment is not attached to an activity.
		return getActivity() != null ? getActivity().getApplicationContext() : null;
	}

	protected void runOnUiThread( Runnable runnable ) {
		// The runnable is dropped when the fragment is detached.
		Activity activity = getActivity();
		if ( activity instanceof FragmentBaseActivity ) {
			( (FragmentBaseActivity) activity ).processOnUiThread( runnable );
		} else if ( activity != null ) {
			activity.runOnUiThread( runnable );
		}
	}
}

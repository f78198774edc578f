/*
 * Shows system notifications by placing a notifications fragment in the content frame and using
 * the toolbar as an action bar with its title hidden. The layout is handed to the base class's
 * onCreate, which drives the other hooks; requestData and bindCallbacks do nothing here.
 */
package org.belrito.iris.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.View;

import org.belrito.iris.R;
import org.belrito.iris.fragments.SystemNotificationsFragment;

/**
 * A Activity to display system notifications for iris. 
 * initializes and loads the fragment 
 */
public class SystemNotificationsActivity extends FragmentBaseActivity {

	public static final String TAG = SystemNotificationsActivity.class.getSimpleName();

	private Toolbar toolbar;		

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(R.layout.activity_system_notifications, savedInstanceState);
	}

	@Override
	public void getUiControls(View fragmentView) {		
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_NONE);
		// The fragment is replaced under its TAG, so it can be looked up later by that tag and
		// re-running this never stacks a second copy.
		fragmentTransaction.replace(R.id.content_frame, new SystemNotificationsFragment(), SystemNotificationsFragment.TAG);
		// commitAllowingStateLoss does not throw if the activity state has already been saved; the
		// transaction may then be lost on restore.
		fragmentTransaction.commitAllowingStateLoss();	
	}

	@Override
	public void initialize() {
		toolbar = (Toolbar) findViewById(R.id.tool_bar);
		setSupportActionBar(toolbar);
		// setSupportActionBar on the line above makes the action bar available here.
		getSupportActionBar().setDisplayShowTitleEnabled(false);
	}	
	
	@Override
	public void requestData() {
	}


	@Override
	public void bindCallbacks() {
	}
}

/*
 * Shows a screen with a fixed toolbar title taken from a string resource and no subtitle. The
 * toolbar's navigation icon becomes a tinted close icon, and tapping it pops the home activity's
 * back stack. While the fragment is alive, it takes over the toolbar's menu handling and gives it
 * back in onDestroy. The layout is inflated without a parent, and nothing else on the screen is
 * bound or loaded.
 */
package org.belrito.iris.fragments;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.belrito.iris.R;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.util.Utils;

public class PAFragment extends BaseFragment {

	public static final String TAG = PAFragment.class.getSimpleName();
	private View root;
	private Toolbar toolbar;
	private ActionBar actionBar;
	private TextView mTitle;
	private TextView mSubTitle;
	private View.OnClickListener mToolbarListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		root = inflater.inflate(R.layout.fragment_pa, null, false);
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
		// The toolbar lives in the host activity, not in this fragment's layout, so it is found
		// through getActivity.
		toolbar = (Toolbar) getActivity().findViewById(R.id.tool_bar);
		actionBar = ((HomeScreenActivity) getActivity()).getSupportActionBar();
		mTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
		mSubTitle = (TextView) toolbar.findViewById(R.id.toolbar_subtitle);
		mTitle.setVisibility(View.VISIBLE);
		mTitle.setText(getString(R.string.pa));
		mSubTitle.setVisibility(View.GONE);
		// The close listener is created only once and kept, so calling this method again registers
		// the same object.
		if (mToolbarListener == null) {
			mToolbarListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((HomeScreenActivity) getActivity()).popBackStack();
				}
			};
		}
		((HomeScreenActivity) getActivity()).fragmentHandlingMenus(true,
				mToolbarListener);
		// The action bar is set up after fragmentHandlingMenus(true, …), so the close icon and its
		// description are applied once this fragment has taken over the toolbar.
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeAsUpIndicator(Utils.tintColor(
				R.drawable.action_top_nav_close_icon, R.color.ContentBackground));
		actionBar.setHomeActionContentDescription(R.string.ctd_close);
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
	public void onDestroy() {
		super.onDestroy();
		((HomeScreenActivity) getActivity()).fragmentHandlingMenus(false,
				null);
	}
}

/*
 * Base for the app's screen fragments: subclasses supply the four UICallBack setup steps, and this
 * class shows or hides the host activity's toolbar when a view is created and filters the options
 * menu down to the item ids a subclass lists. The toolbar is hidden only for the dialpad fragment
 * in landscape, and shown in every other case.
 */
package org.belrito.iris.fragments;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Arrays;

import org.belrito.iris.R;
import org.belrito.iris.activity.FragmentBaseActivity;
import org.belrito.iris.interfaces.UICallBack;
import org.belrito.iris.util.Utils;

public abstract class BaseFragment extends Fragment implements UICallBack {

	private static final String TAG = BaseFragment.class.getSimpleName();

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
		return super.onCreateView( inflater, container, savedInstanceState );
	}

	@Override
	public void onViewCreated( View view, @Nullable Bundle savedInstanceState ) {
		super.onViewCreated( view, savedInstanceState );
		Toolbar toolbar = (Toolbar) getActivity().findViewById( R.id.tool_bar );
		// Matches on simple class name, so any fragment class named DialpadFragment hides the
		// toolbar in landscape.
		if ( getClass().getSimpleName().equalsIgnoreCase( DialpadFragment.class.getSimpleName() ) && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ) {
			if ( toolbar != null )
				toolbar.setVisibility( View.GONE );
		} else {
			if ( toolbar != null )
				toolbar.setVisibility( View.VISIBLE );
		}
	}

	@Override
	public abstract void getUiControls( View v );

	@Override
	public abstract void initialize();

	@Override
	public abstract void bindCallbacks();

	@Override
	public abstract void requestData();

	/**
	 * Null while detached from an activity, so callers must check.
	 */
	protected Context getApplicationContext() {
		return getActivity() != null ? getActivity().getApplicationContext() : null;
	}

	/**
	 * Drops the runnable while detached; the host must be a FragmentBaseActivity or the cast
	 * fails.
	 */
	protected void runOnUiThread( Runnable runnable ) {
		if ( getActivity() != null ) {
			( (FragmentBaseActivity) getActivity() ).processOnUiThread( runnable );
		}
	}

	@SuppressWarnings( "static-method" )
	public int[] getOptionMenuList() {
		return new int[0];
	}

	@Override
	public void onPrepareOptionsMenu( Menu menu ) {
		if ( menu != null ) {
			int size = menu.size();
			int[] optionList = getOptionMenuList();
			for ( int index = 0; index < size; index++ ) {
				MenuItem menuItem = menu.getItem( index );
				if ( menuItem.getItemId() == R.id.action_search ) {
					// dim the hint text of the search field
					SearchView mSearchView = (SearchView) menuItem.getActionView();
					if ( mSearchView != null ) {
						// Finds the search field's text view by resource name in this app's
						// package.
						int id = mSearchView.getContext().getResources().getIdentifier( "search_src_text", "id", getContext().getPackageName() );
						TextView textView = (TextView) mSearchView.findViewById( id );
						if ( textView != null ) {
							textView.setHintTextColor( ContextCompat.getColor( mSearchView.getContext(), R.color.DimmedText ) );
						}
					}
				}
				Utils.tintColor( menuItem.getIcon(), R.color.ContentBackground );
				int foundIndex;
				// An item is visible only when its id is in the list: with a list of 3 and 9, id 9
				// is found at index 1 and shown, while id 5 gives a negative result and is hidden.
				if ( optionList != null && optionList.length > 0 && ( foundIndex = Arrays.binarySearch( optionList, menuItem.getItemId() ) ) >= 0 ) {
					menuItem.setVisible( true );
				} else {
					menuItem.setVisible( false );
				}
			}
		}
	}
}

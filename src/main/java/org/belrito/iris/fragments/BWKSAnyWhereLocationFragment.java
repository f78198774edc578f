/*
 * Shows an editable list of settings for one anywhere location and sends add, modify or delete
 * requests for it on a background task. The list is prefilled from the cached location whose
 * telephone number came in the fragment arguments, or left empty to add a new one. Switch changes
 * are written straight into the adapter's items through PreferenceListener, and on save
 * retrieveData reads those items back into a new location object. The toolbar save view or the
 * delete row starts AnyWhereOperation. After a successful request the cached location list held by
 * CallSettingsManager is patched in place and the fragment pops itself off the back stack.
 */
package org.belrito.iris.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.belrito.android.umslibrary.logger.Log;
import com.belrito.android.umslibrary.model.PreferenceItem;
import com.belrito.android.xsilibrary.core.BroadWorksAnywhereData;
import com.belrito.android.xsilibrary.core.BroadWorksAnywhereLocData;
import com.belrito.android.xsilibrary.core.XsiError;
import com.belrito.android.xsilibrary.exception.MissingCredentialsException;
import com.belrito.android.xsilibrary.exception.NetworkProblemException;
import com.belrito.android.xsilibrary.exception.UnauthorizedXsiException;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.android.xsilibrary.exception.XsiRequestException;

import java.util.ArrayList;

import org.belrito.iris.R;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapters.PreferenceAdapter;
import org.belrito.iris.datamodel.SystemNotificationBean;
import org.belrito.iris.imagecache.AsyncTask;
import org.belrito.iris.manager.CallSettingsManager;
import org.belrito.iris.manager.SystemNotificationManager;
import org.belrito.iris.manager.XSIManager;
import org.belrito.iris.util.Utils;

/**
 * Broadworks anywhere add/edit location fragment
 */
public class BWKSAnyWhereLocationFragment extends BaseFragment implements AdapterView.OnItemClickListener, View.OnClickListener {

	public static final String TAG = BWKSAnyWhereLocationFragment.class.getSimpleName();
	private View root;

	private ListView mPreferenceList;
	private PreferenceAdapter mPreferenceListAdapter;
	private PreferenceListener mPreferenceListener;

	/**
	 * Location being edited, found by telephone number in initialize; null means a new location is
	 * added, which picks the save operation code, the title and whether a delete row exists.
	 */
	private BroadWorksAnywhereLocData mLocData;
	/**
	 * Rebuilt from the list items on each save, read by the background task for add and modify,
	 * and appended to or swapped into the cached list on success.
	 */
	private BroadWorksAnywhereLocData mNewLocData;
	/**
	 * Only the delete path checks this field, and nothing here resets it, so once a save or delete
	 * has started a task, later taps on the delete row start nothing.
	 */
	private AnyWhereOperation actionTask;

	private View.OnClickListener mToolbarListener;

	private TextView mTitle;
	private TextView mSubTitle;
	private TextView mSave;

	private Toolbar toolbar;
	private ActionBar actionBar;


	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		setHasOptionsMenu( true );
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
		root = inflater.inflate( R.layout.common_listview, null, false );

		return root;
	}

	@Override
	public void onViewCreated( View view, Bundle savedInstanceState ) {
		super.onViewCreated( view, savedInstanceState );

		// Pan mode keeps the focused text field visible without resizing the list; onDestroy
		// switches the same window back to resize mode.
		getActivity().getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN );
		// Order matters: initialize writes to mTitle set by getUiControls and finds the list
		// inside root from onCreateView.
		getUiControls( view );
		initialize();
		bindCallbacks();
		requestData();
	}

	@Override
	public void getUiControls( View root ) {
		// Toolbar and action bar belong to the host activity, which must be a HomeScreenActivity
		// or the casts fail.
		this.toolbar = (Toolbar) getActivity().findViewById( R.id.tool_bar );
		this.actionBar = ( (HomeScreenActivity) getActivity() ).getSupportActionBar();

		this.mTitle = (TextView) toolbar.findViewById( R.id.toolbar_title );
		this.mSubTitle = (TextView) toolbar.findViewById( R.id.toolbar_subtitle );
		// Title for adding; initialize replaces it with the location description when editing.
		this.mTitle.setText( getString( R.string.add_location ) );
		this.mTitle.setVisibility( View.VISIBLE );
		this.mSubTitle.setVisibility( View.GONE );

		// The toolbar's cancel view is reused as the save button, and onClick recognizes it by
		// this id.
		this.mSave = (TextView) this.toolbar.findViewById( R.id.toolbar_cancel );
		this.mSave.setVisibility( View.VISIBLE );
		this.mSave.setText( R.string.save );
		this.mSave.setOnClickListener( this );

		// Created once and reused on later view creations; handed to the activity's menu handling,
		// and when clicked it pops the back stack.
		if ( mToolbarListener == null )
			mToolbarListener = new View.OnClickListener() {
				@Override
				public void onClick( View v ) {
					( (HomeScreenActivity) getActivity() ).popBackStack();
				}
			};
		( (HomeScreenActivity) getActivity() ).fragmentHandlingMenus( true, mToolbarListener );
		this.actionBar.setDisplayHomeAsUpEnabled( true );
		actionBar.setHomeAsUpIndicator( Utils.tintColor( R.drawable.action_top_nav_arrow, R.color.ContentBackground ) );
		actionBar.setHomeActionContentDescription( R.string.ctd_back );
	}

	/**
	 * Returns the first cached location whose number equals telephoneNumber ignoring case, or null
	 * when the feature is unsupported or not loaded, has no data, or nothing matches. The result
	 * is the cached instance itself, which lets onPostExecute remove or replace it in that list.
	 * telephoneNumber must not be null.
	 */
	private BroadWorksAnywhereLocData findLocation( String telephoneNumber ) {
		CallSettingsManager.FeatureData<?> featureData = CallSettingsManager.getInstance().getFeatureData( 207 );
		if(featureData != null && featureData.isSupported() && featureData.isFeatureLoaded()){
			BroadWorksAnywhereData mAnyWhereData = (BroadWorksAnywhereData) featureData.getData();
			if ( mAnyWhereData != null ) {
				ArrayList< BroadWorksAnywhereLocData > locDataArrayList = mAnyWhereData.getLocations();
				if ( locDataArrayList != null && locDataArrayList.size() > 0 ) {
					for ( BroadWorksAnywhereLocData data : locDataArrayList ) {
						if ( telephoneNumber.equalsIgnoreCase( data.getTelephoneNumber() ) ) {
							return data;
						}
					}
				}
			}
		}

		return null;
	}

	@Override
	public void initialize() {
		// getArguments must not be null; a missing telephonenumber key gives null and the screen
		// opens in add mode.
		String telephoneNumber = getArguments().getString( "telephonenumber" );

		mLocData = null;
		if ( telephoneNumber != null ) {
			mLocData = findLocation( telephoneNumber );
		}

		if ( mLocData != null ) {
			mTitle.setText( mLocData.getDescription() );
		}

		mPreferenceListener = new PreferenceListener();
		// Rows are built from mLocData, so a number with no cached match shows empty fields just
		// like add.
		mPreferenceListAdapter = new PreferenceAdapter( getActivity(), getPreferenceData( mLocData ) );
		mPreferenceListAdapter.setPreferenceListener( mPreferenceListener );

		mPreferenceList = (ListView) root.findViewById( R.id.lstview );
		mPreferenceList.setAdapter( mPreferenceListAdapter );
		mPreferenceList.setOnItemClickListener( this );
	}

	@Override
	public void bindCallbacks() {
	}

	@Override
	public void requestData() {
	}

	/**
	 * Builds rows in a fixed order: an item of type 7, telephone and description text fields of
	 * type 2, four type 3 switch items, and only when locData is set a second type 7 item plus a
	 * type 5 delete item. Adding therefore yields 7 rows and editing 9. With null locData no value
	 * or selection is set. Labels come from string resources and are how onItemClick and
	 * retrieveData later recognize rows.
	 */
	private ArrayList<PreferenceItem> getPreferenceData( BroadWorksAnywhereLocData locData ) {
		ArrayList<PreferenceItem> list = new ArrayList<PreferenceItem>();

		// add header
		PreferenceItem bean = new PreferenceItem();
		bean.setType( 7 );
		list.add( bean );

		PreferenceItem phoneItem = new PreferenceItem();
		phoneItem.setType( 2 );
		phoneItem.setInputType( InputType.TYPE_CLASS_PHONE );
		phoneItem.setLabel( getString( R.string.telephone_no ) );
		if ( locData != null ) {
			phoneItem.setValue( locData.getTelephoneNumber() );
		}
		list.add( phoneItem );

		PreferenceItem descriptionItem = new PreferenceItem();
		descriptionItem.setType( 2 );
		descriptionItem.setInputType( InputType.TYPE_CLASS_TEXT );
		descriptionItem.setLabel( getString( R.string.description ) );
		if ( locData != null ) {
			descriptionItem.setValue( locData.getDescription() );
		}
		list.add( descriptionItem );

		PreferenceItem activeItem = new PreferenceItem();
		activeItem.setType( 3 );
		activeItem.setLabel( getString( R.string.active ) );
		if ( locData != null ) {
			activeItem.setSelected( locData.isActive() );
		}
		list.add( activeItem );

		PreferenceItem callControlItem = new PreferenceItem();
		callControlItem.setType( 3 );
		callControlItem.setLabel( getString( R.string.call_control ) );
		if ( locData != null ) {
			callControlItem.setSelected( locData.hasCallControl() );
		}
		list.add( callControlItem );

		PreferenceItem diversionItem = new PreferenceItem();
		diversionItem.setType( 3 );
		diversionItem.setLabel( getString( R.string.prevent_diverting_calls ) );
		if ( locData != null ) {
			diversionItem.setSelected( locData.useDiversionInhibitor() );
		}
		list.add( diversionItem );

		PreferenceItem answerConfirmItem = new PreferenceItem();
		answerConfirmItem.setType( 3 );
		answerConfirmItem.setLabel( getString( R.string.answer_confirmation ) );
		if ( locData != null ) {
			answerConfirmItem.setSelected( locData.hasAnswerConfirmation() );
		}
		list.add( answerConfirmItem );
		if ( locData != null ) {
			// add header
			PreferenceItem deleteHeaderItem = new PreferenceItem();
			deleteHeaderItem.setType( 7 );
			list.add( deleteHeaderItem );

			PreferenceItem deleteItem = new PreferenceItem();
			deleteItem.setType( 5 );
			deleteItem.setLabel( getString( R.string.delete_location ) );
			list.add( deleteItem );
		}
		return list;
	}

	@Override
	public void onItemClick( AdapterView< ? > parent, View view, int position, long id ) {
		view.getContext();

		// Rows are recognized by comparing the label with the delete_location string; a match
		// starts a delete unless a task already exists.
		PreferenceItem preferenceItem = (PreferenceItem) parent.getAdapter().getItem( position );
		if ( preferenceItem != null ) {
			if ( preferenceItem.getLabel() == getString( R.string.delete_location ) ) {
				if ( actionTask == null ) {
					Log.v( TAG, "Deleting the selected location" );
					actionTask = new AnyWhereOperation();
					actionTask.execute( new String[] { "delete" } );
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Restores the window mode switched to pan in onViewCreated.
		getActivity().getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE );
	}

	@Override
	public void onStop() {
		super.onStop();

		// Closes a soft keyboard left open by the text fields.
		hideKeyboard();
	}

	/**
	 * Writes switch state back into the adapter item whose position is stored as an Integer in the
	 * switch's tag under preference_slideswitch, so retrieveData sees the change on save.
	 */
	public class PreferenceListener implements CompoundButton.OnCheckedChangeListener {

		public void open( View v ) {
			int position = (Integer) v.getTag( R.id.preference_slideswitch );
			PreferenceItem preferenceItem = mPreferenceListAdapter.getItem( position );
			if ( preferenceItem != null ) {
				preferenceItem.setSelected( true );
			}
		}

		public void close( View v ) {
			int position = (Integer) v.getTag( R.id.preference_slideswitch );
			PreferenceItem preferenceItem = mPreferenceListAdapter.getItem( position );
			if ( preferenceItem != null ) {
				preferenceItem.setSelected( false );
			}
		}

		@Override
		public void onCheckedChanged( CompoundButton slideSwitch, boolean isCurrentOpen ) {
			if ( isCurrentOpen ) {
				open( slideSwitch );
			} else {
				close( slideSwitch );
			}
		}
	};

	@Override
	public void onClick( View v ) {
		// An existing location is modified, otherwise added; when the telephone field is empty the
		// screen is left without any request.
		if ( v.getId() == R.id.toolbar_cancel ) {
			String opCode = "modify";
			if ( mLocData == null ) {
				opCode = "add";
			}

			mNewLocData = new BroadWorksAnywhereLocData();
			retrieveData( mNewLocData );
			if ( !TextUtils.isEmpty( mNewLocData.getTelephoneNumber() ) ) {
				actionTask = new AnyWhereOperation();
				actionTask.execute( new String[] { opCode } );
			} else {
				( (HomeScreenActivity) getActivity() ).popBackStack();
			}
		}
	}

	/**
	 * Walks every adapter row and copies it into newLocData by matching the row label against the
	 * string resources: text rows give their value, switch rows their selection. Rows whose label
	 * matches none of these, such as the type 7 and delete rows, are skipped.
	 */
	private void retrieveData( BroadWorksAnywhereLocData newLocData ) {
		int count = mPreferenceListAdapter.getCount();
		for ( int i = 0; i < count; i++ ) {
			PreferenceItem item = mPreferenceListAdapter.getItem( i );
			if ( item != null ) {
				if ( item.getLabel() == getString( R.string.telephone_no ) ) {
					newLocData.setTelephoneNumber( item.getValue() );
				} else if ( item.getLabel() == getString( R.string.description ) ) {
					newLocData.setDescription( item.getValue() );
				} else if ( item.getLabel() == getString( R.string.active ) ) {
					newLocData.setActive( item.isSelected() );
				} else if ( item.getLabel() == getString( R.string.call_control ) ) {
					newLocData.setCallControl( item.isSelected() );
				} else if ( item.getLabel() == getString( R.string.prevent_diverting_calls ) ) {
					newLocData.setUseDiversionInhibitor( item.isSelected() );
				} else if ( item.getLabel() == getString( R.string.answer_confirmation ) ) {
					newLocData.setAnswerConfirmation( item.isSelected() );
				}
			}
		}
	}

	/**
	 * Does nothing once the fragment's view is gone.
	 */
	private void hideKeyboard() {
		View currenView = getView();
		if ( currenView != null ) {
			InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService( Context.INPUT_METHOD_SERVICE );
			imm.hideSoftInputFromWindow( currenView.getApplicationWindowToken(), 0 );
		}
	}

	/**
	 * Runs one request named by its first parameter, "delete", "add" or "modify" in any case, off
	 * the UI thread. Back on the UI thread it either posts a system notification with the captured
	 * error or patches the cached location list and leaves the screen. It reads mLocData and
	 * mNewLocData from the fragment, so these must be set before execute.
	 */
	class AnyWhereOperation extends AsyncTask<String, Void, Boolean> {
		/**
		 * Keeps its default unless a caught exception sets it; any value other than
		 * XSIManager.NO_ERROR turns the result into false.
		 */
		private int errorCode;
		private String errorMessage;
		private String operation;

		@Override
		protected void onPreExecute() {
			// Progress dialog with an empty message, dismissed in onPostExecute.
			Utils.showProgressDialog( getActivity(), "" );
		}

		@Override
		protected Boolean doInBackground( String... params ) {
			boolean bRet = false;
			operation = params[0];
			try {
				if ( operation.equalsIgnoreCase( "delete" ) ) {
					Log.d( TAG, "Deleting the existing location" );
					// Delete reports the manager's result, while add and modify count as success
					// unless an exception is caught.
					bRet = CallSettingsManager.getInstance().deleteAnyWhereLocation( mLocData );
				} else if ( operation.equalsIgnoreCase( "add" ) ) {
					Log.d( TAG, "Adding the new location" );
					bRet = true;
					CallSettingsManager.getInstance().addAnyWhereLocation( mNewLocData );
				} else if ( operation.equalsIgnoreCase( "modify" ) ) {
					Log.d( TAG, "Modifying the existing location" );
					bRet = true;
					CallSettingsManager.getInstance().updateAnyWhereLocation( mLocData, mNewLocData );
				}
			} catch ( XsiRequestException e ) {
				// Request failures carry the server's code and message; the other exception types
				// map to fixed codes for authorization, network or unknown errors.
				XsiError xsiError = e.getXsiError();
				errorMessage = xsiError.getErrorMessage();
				errorCode = xsiError.getErrorCode();
			} catch ( UnauthorizedXsiException e ) {
				errorMessage = e.getMessage();
				errorCode = XSIManager.NO_AUTH;
			} catch ( MissingCredentialsException e ) {
				errorMessage = e.getMessage();
				errorCode = XSIManager.NO_AUTH;
			} catch ( NetworkProblemException e ) {
				errorMessage = e.getMessage();
				errorCode = XSIManager.NO_NETWORK;
			} catch ( XsiException e ) {
				errorMessage = e.getMessage();
				errorCode = XSIManager.UNKOWN_ERROR;
			}

			if ( errorCode != XSIManager.NO_ERROR ) {
				bRet = false;
			}

			return bRet;
		}

		@Override
		protected void onPostExecute( Boolean val ) {
			Utils.dismissProgressDialog();
			if ( val == false ) {
				// Failure is reported through SystemNotificationManager with the current time, and
				// the screen stays open.
				SystemNotificationBean bean = new SystemNotificationBean( errorCode, errorMessage, System.currentTimeMillis() );
				SystemNotificationManager.getInstance().add( bean );
			} else {
				// update the data
				CallSettingsManager.FeatureData<?> featureData = CallSettingsManager.getInstance().getFeatureData( 207 );
				// When the feature is unsupported or not loaded the cache is left as is, but the
				// screen is still closed below.
				if(featureData != null && featureData.isSupported() && featureData.isFeatureLoaded()){
					BroadWorksAnywhereData mAnyWhereData = (BroadWorksAnywhereData) featureData.getData();
					if (operation.equalsIgnoreCase("delete")) {
						// Looks the entry up again by number in the current cache and removes it
						// only if still present.
						BroadWorksAnywhereLocData data = findLocation(mLocData.getTelephoneNumber());
						ArrayList<BroadWorksAnywhereLocData> list = mAnyWhereData.getLocations();
						if (list != null && data != null) {
							list.remove(data);
						}
					} else if (operation.equalsIgnoreCase("add")) {
						ArrayList<BroadWorksAnywhereLocData> list = mAnyWhereData.getLocations();
						if (list != null) {
							list.add(mNewLocData);
						}
					} else if (operation.equalsIgnoreCase("modify")) {
						BroadWorksAnywhereLocData data = findLocation(mLocData.getTelephoneNumber());

						ArrayList<BroadWorksAnywhereLocData> list = mAnyWhereData.getLocations();
						if (list != null && data != null) {
							// Inserting at the old entry's index shifts it up by one before it is
							// removed, so the new entry takes its place: with A, B, C and B
							// modified to B2, the list goes A, B2, B, C and then A, B2, C.
							int idx = list.indexOf(data);
							if (idx != -1) {
								list.add(idx, mNewLocData);
								list.remove(data);
							}
						}
					}
				}
				if ( operation.equalsIgnoreCase( "delete" ) || operation.equalsIgnoreCase( "add" ) || operation.equalsIgnoreCase( "modify" ) ) {
					// Recomputes supported call options from the patched data, then leaves the
					// screen only while the fragment is still attached to its activity.
					CallSettingsManager.getInstance().updateCallOptionSupported();
					
					HomeScreenActivity activity = (HomeScreenActivity) getActivity();
					if ( activity != null ) {
						activity.popBackStack();
					}
				}
			}
		}
	};
}

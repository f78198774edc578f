/*
 * Builds the directory search screen: it inflates a themed layout, wraps the result list in a
 * DirectorySearchView and receives that view's search, row-click and favorite-button events.
 * Tapping a row opens either the native contact detail (local entries) or a contact profile keyed
 * by impId, falling back to id. Tapping a favorite icon flips its stored state through
 * ContactsManager behind a progress dialog, which onResponse later dismisses while refreshing the
 * list. The query saved by search in mSearchTxt decides which empty-state views
 * handleEmptyVisibility shows. onViewCreated runs getUiControls, initialize, bindCallbacks and
 * requestData in that order, and only the first does any work here.
 */
package org.belrito.iris.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v7.app.ActionBar;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belrito.android.xsilibrary.contact.ContactInfo;

import java.util.ArrayList;

import org.belrito.iris.R;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.customviews.DirectorySearchView;
import org.belrito.iris.http.HttpResponseListener;
import org.belrito.iris.listeners.DirectorySearchViewListener;
import org.belrito.iris.manager.ContactsManager;
import org.belrito.iris.util.Utils;

/**
 * Fragment corresponding to the Directory screen. Handles incoming search
 * events and responses for the directory search.
 */
public class DirectoryFragment extends BaseFragment implements HttpResponseListener, View.OnClickListener,
		AdapterView.OnItemClickListener, DirectorySearchViewListener {

	private View root;

	private DirectorySearchView<ListView> mSearchListView;

	private TextView emptyText, emptyTextTop;

	private ListView directoryListView;

	private String mSearchTxt;

	public static final String TAG = DirectoryFragment.class.getSimpleName();

	private ImageView searchBig;

	private View.OnClickListener mToolbarListener;

	private Toolbar toolbar;
	private ActionBar actionBar;
	private TextView mTitle;
	private TextView mSubTitle;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed so the framework calls onPrepareOptionsMenu and onOptionsItemSelected for this
		// fragment.
		setHasOptionsMenu(true);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Wrapping the inflater's context in DirectoryTheme makes the inflated views resolve theme
		// attributes from that style instead of the activity theme.
		ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(inflater.getContext(), R.style.DirectoryTheme );
		root = inflater.cloneInContext(contextThemeWrapper).inflate(R.layout.fragment_directory, null, false);
		Analytics.getInstance().logScreenName("Directory");
		return root;
	}

	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		getUiControls(view);
		initialize();
		bindCallbacks();
		requestData();
	}
	
	@Override
	public void getUiControls(View root) {
		// The toolbar and action bar belong to the host activity, not to this fragment's layout,
		// and the casts require the host to be a HomeScreenActivity.
		toolbar = (Toolbar) getActivity().findViewById(R.id.tool_bar);
		actionBar = ((HomeScreenActivity)getActivity()).getSupportActionBar();
		mTitle = (TextView)toolbar.findViewById(R.id.toolbar_title);
		mSubTitle = (TextView)toolbar.findViewById(R.id.toolbar_subtitle);
		mTitle.setText(getString(R.string.directory));
		mSubTitle.setVisibility(View.GONE);
		emptyText = (TextView) root.findViewById(R.id.emptyText);
		emptyTextTop = (TextView) root.findViewById(R.id.emptyTextTop);
		searchBig = (ImageView) root.findViewById(R.id.search_big);
		Utils.tintColor(searchBig, R.color.ControlBackground);
		directoryListView = (ListView) root.findViewById(R.id.directory_list);

		// The search view wraps the list and owns the results; getContactInfo in the click
		// handlers reads rows back from it.
		mSearchListView = new DirectorySearchView<ListView>(getApplicationContext(), directoryListView, 2);

		mSearchListView.setSearchListener(this);
		mSearchListView.setOnClickListener(this);
		mSearchListView.setOnItemClickListener(this);
		// Listeners are set before this call, so they are in place when the search view attaches
		// to the layout.
		mSearchListView.onViewCreated(this, root);

		// Created only once, so a recreated view reuses the same listener that pops the back
		// stack.
		if (mToolbarListener == null) {
			mToolbarListener = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					((HomeScreenActivity) getActivity()).popBackStack();
				}
			};
		}

		((HomeScreenActivity) getActivity()).fragmentHandlingMenus(true, mToolbarListener);
		actionBar.setDisplayHomeAsUpEnabled(true);
		// The close icon, tinted with the content background colour, replaces the default up
		// arrow.
		actionBar.setHomeAsUpIndicator(Utils.tintColor(R.drawable.action_top_nav_close_icon,R.color.ContentBackground));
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
	public int[] getOptionMenuList() {
		// Menu item ids this screen exposes: the search action and the shortcut to the device's
		// own contacts.
		int[] items = { R.id.action_search, R.id.action_local_contacts };
		return items;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ContactInfo info = mSearchListView.getContactInfo(position);

		// A position with no contact is ignored.
		if (info != null) {
			if (info.isLocal()) {
				// For local contacts the display name is copied into the first name before the
				// native detail screen opens.
				info.setFirstName(info.getDisplayName());
				((HomeScreenActivity) getActivity()).launchNativeContactDetail(info);
			} else if (!TextUtils.isEmpty(info.getImpId())) {
				((HomeScreenActivity) getActivity()).launchContactProfile(info.getImpId());
			} else {
				((HomeScreenActivity) getActivity()).launchContactProfile(info.getId());
			}
		}
	}

	@Override
	public void onClick(View v) {
		boolean isFavorite = false;
		if (v.getId() == R.id.contact_favorite) {
			// The favorite view carries its row position and result-list type as tags, and both
			// are needed to find the contact in the right list; the int casts require both tags to
			// be set.
			int position = (int) v.getTag(R.id.contact_selected_position);
			int listType = (int) v.getTag(R.id.directory_result_list_type);
			ContactInfo info = mSearchListView.getContactInfo(position, listType);

			// Contacts without an impId are checked by their private id; otherwise the impId is
			// used.
			if (TextUtils.isEmpty(info.getImpId())) {
				isFavorite = ContactsManager.getInstance().isFavoriteWithPrivateId(info.getId());
			} else {
				isFavorite = ContactsManager.getInstance().isFavorite(info.getImpId());
			}

			// The dialog stays up until onResponse receives success, connection error or network
			// error.
			Utils.showProgressDialog(getActivity(), "");
			if (isFavorite) {
				Analytics.getInstance().removeFavorite();
			} else {
				Analytics.getInstance().addFavorite();
			}

			// isFavorite provides a previous status of
			// Contact, therefore the new status is
			// complement over
			ContactsManager.getInstance().updateFavorite(info, !isFavorite, this);
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		MenuItem item = menu.findItem(R.id.action_search);
		if (item != null) {
			// Expands the search action every time the menu is prepared, so the search field shows
			// already open.
			item.expandActionView();

			SearchView searchView = (SearchView) item.getActionView();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isHandled = false;

		switch (item.getItemId()) {
		case R.id.action_local_contacts:
			// Opens the device's contacts app; only this id returns true, and any other item
			// returns false so it can be handled elsewhere.
			Intent intent = new Intent(Intent.ACTION_VIEW, ContactsContract.Contacts.CONTENT_URI);
			startActivity(intent);
			isHandled = true;
			break;
		default:
			break;
		}

		return isHandled;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * With no search text, isVisible true shows only emptyTextTop and false shows the big icon
	 * with emptyText; any non-empty search text hides all three.
	 */
	public void handleEmptyVisibility(boolean isVisible) {
		if (TextUtils.isEmpty(mSearchTxt)) {
			if (isVisible) {
				searchBig.setVisibility(View.GONE);
				emptyText.setVisibility(View.GONE);
				emptyTextTop.setVisibility(View.VISIBLE);
			} else {
				searchBig.setVisibility(View.VISIBLE);
				emptyText.setVisibility(View.VISIBLE);
				emptyTextTop.setVisibility(View.GONE);
			}
		} else {
			searchBig.setVisibility(View.GONE);
			emptyText.setVisibility(View.GONE);
			emptyTextTop.setVisibility(View.GONE);
		}
	}

	@Override
	public void populateGroupId(ArrayList<ContactInfo> searchResult) {

	}

	public void hideEmptyTextView(String value) {
		// An empty or null value shows the top empty text, and any other value hides it.
		if (!TextUtils.isEmpty(value)) {
			emptyTextTop.setVisibility(View.GONE);
		} else {
			emptyTextTop.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onResponse(int respCode) {
		// Any other code leaves the progress dialog showing and the list unchanged.
		if ((respCode == SUCCESS_CODE) || (respCode == CONNECTION_ERROR_CODE) || (respCode == NETWORK_ERROR_CODE)) {
			// The response may arrive off the main thread, so the dialog and list updates are
			// posted to the UI thread.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Utils.dismissProgressDialog();

					mSearchListView.notifyDataSetChanged();
				}
			});
		}

	}

	public void search(String query) {
		// Stored before delegating so handleEmptyVisibility sees the current query.
		mSearchTxt = query;
		mSearchListView.search(query, 7);
	}

	@Override
	public void populateGroupId(ContactInfo groupResults) {

	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// mSearchListView is assigned only in getUiControls, so this covers a view destroyed
		// before that ran.
		if (mSearchListView != null) {
			mSearchListView.onDestoryView();
		}
	}

	@Override
	public void onSearchSuccess() {
		// A successful search hides the big search icon, and a failed one shows it again.
		searchBig.setVisibility(View.GONE);
	}

	@Override
	public void onSearchFail() {
		searchBig.setVisibility(View.VISIBLE);
	}

}

/*
 * Lists favorite contacts with their presence. requestData, content-observer changes and closing a
 * contact profile dialog all call ContactsManager.getFavoriteContacts, whose onQueryCompleted
 * refills favoriteList, requests presence for contacts with an impId, sorts the list and toggles
 * the empty view. Presence arrives through the Retrofit onResponse, which fills the users list
 * shared with the adapter. Pull-to-refresh only starts a contact-storage sync, and the refresh
 * indicator is stopped only in the query callbacks. Tapping a row opens a ContactProfileFragment
 * dialog.
 */
package org.belrito.iris.fragments;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrito.android.umslibrary.logger.Log;
import com.belrito.android.umslibrary.model.PresenceBean;
import com.belrito.android.umslibrary.response.PresenceInfoResponse;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.belrito.iris.R;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapters.FavoriteListAdapter;
import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.datamodel.db.Contact;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.listeners.DBQueryListener;
import org.belrito.iris.listeners.DialogDismissListener;
import org.belrito.iris.manager.ContactsManager;
import org.belrito.iris.manager.PresenceManager;
import org.belrito.iris.util.GroupMemberComparator;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.Utils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * List of all the favorites. Favorites list and status updation handling are
 * performed in this class
 */

public class FavoritesFragment extends BaseFragment implements PullToRefreshBase.OnRefreshListener,
		AdapterView.OnItemClickListener, DBQueryListener<Contact>, Callback<PresenceInfoResponse>,
		DialogDismissListener {

	private View root;

	private PullToRefreshListView favListView;

	public static final String TAG = FavoritesFragment.class.getSimpleName();

	private ArrayList<Contact> favoriteList;

	private FavoriteListAdapter favoriteListAdapter;

	private FavListContentObserver favObserver;

	private View nothingView;

	private View.OnClickListener mToolbarListener;

	private ArrayList<PresenceBean> users;

	private Toolbar toolbar;
	private ActionBar actionBar;
	private TextView mTitle;
	private TextView mSubTitle;

	/**
	 * Every change notification re-runs the favorites query, whose result comes back through
	 * onQueryCompleted.
	 */
	class FavListContentObserver extends ContentObserver {
		public FavListContentObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange, Uri uri) {
			super.onChange(selfChange, uri);
			ContactsManager.getInstance().getFavoriteContacts(FavoritesFragment.this);
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		root = inflater.inflate(R.layout.fragment_favorites, null, false);
		Analytics.getInstance().logScreenName("Favorites");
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
		toolbar = (Toolbar) getActivity().findViewById(R.id.tool_bar);
		actionBar = ((HomeScreenActivity) getActivity()).getSupportActionBar();
		mTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
		mSubTitle = (TextView) toolbar.findViewById(R.id.toolbar_subtitle);
		mTitle.setText(getString(R.string.favorites));
		mTitle.setVisibility(View.VISIBLE);
		mSubTitle.setVisibility(View.GONE);
		favListView = (PullToRefreshListView) root.findViewById(R.id.favorites_list);

		ILoadingLayout loadingLayout = favListView.getLoadingLayoutProxy();

		loadingLayout.setPullLabel(getString(R.string.pull_to_refresh_pull_label_availability));
		loadingLayout.setRefreshingLabel(getString(R.string.pull_to_refresh_refreshing_label_availability));
		loadingLayout.setReleaseLabel(getString(R.string.pull_to_refresh_release_label_availability));

		favListView.setOnRefreshListener(this);
		favListView.setOnItemClickListener(this);

		// Both lists are created once and handed to the adapter; later updates change them in
		// place with clear and addAll, so the adapter always sees the current data.
		favoriteList = new ArrayList<Contact>();
		users = new ArrayList<PresenceBean>();

		favoriteListAdapter = new FavoriteListAdapter(getActivity(), favoriteList, users);
		favListView.setAdapter(favoriteListAdapter);

		nothingView = root.findViewById(R.id.nothingView);

		Utils.tintColor((ImageView) root.findViewById(R.id.favorites_big), R.color.ControlBackground);

		// Unregisters the observer from a previous view before registering a new one, so only one
		// observer stays registered.
		if (favObserver != null) {
			ContactsManager.getInstance().unregisterObserver(favObserver);
		}
		// A Handler built without a looper uses the current thread's looper, the main thread here,
		// so onChange is delivered there.
		favObserver = new FavListContentObserver(new Handler());

		ContactsManager.getInstance().registerObserver(favObserver);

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
		ContactsManager.getInstance().getFavoriteContacts(this);
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
		Contact info = (Contact) adapter.getAdapter().getItem(position);

		// Contacts with an impId open a profile by that id; otherwise the whole Contact is passed
		// as a serialized argument.
		if (info != null && !TextUtils.isEmpty(info.getImpId())) {
			ContactProfileFragment contactProfileFragment = new ContactProfileFragment();

			Bundle bundle = new Bundle();
			bundle.putString("contactId", info.getImpId());
			contactProfileFragment.setArguments(bundle);
			// On dismissal, onDialogDismiss reloads the favorites.
			contactProfileFragment.setDismissListener(this);
			
			// Shown with the child fragment manager, so the dialog is managed by this fragment.
			contactProfileFragment.show(getChildFragmentManager(), ContactProfileFragment.TAG);
		} else {
			ContactProfileFragment contactProfileFragment = new ContactProfileFragment();
			Bundle bundle = new Bundle();
			bundle.putSerializable("contactData", info);
			contactProfileFragment.setArguments(bundle);
			contactProfileFragment.setDismissListener(this);
			
			contactProfileFragment.show(getChildFragmentManager(), ContactProfileFragment.TAG);
		}
	}

	@Override
	public void onQueryCompleted(final List<Contact> results) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {

				// Results arriving before getUiControls created the adapter are dropped.
				if (favoriteListAdapter != null) {

					favoriteList.clear();
					if (results != null) {

						List<String> jids = new ArrayList<String>();

						for (Contact info : results) {
							// A contact counts for presence when its impId is non-empty, but it is
							// its contactId that goes into the presence request.
							String userId = info.getImpId();

							if (!TextUtils.isEmpty(userId))
								jids.add(info.getContactId());
						}

						favoriteList.addAll(results);

						// Presence is requested and the list sorted only when at least one contact
						// has an impId; otherwise the query order is kept.
						if (jids.size() > 0) {
							PresenceManager.getInstance().getPresence(jids, FavoritesFragment.this);
							Collections.sort(favoriteList, new GroupMemberComparator());
						}

						favoriteListAdapter.notifyDataSetChanged();

						// A null or empty result shows nothingView; any contacts hide it.
						if (results.size() > 0) {
							nothingView.setVisibility(View.GONE);
						} else {
							nothingView.setVisibility(View.VISIBLE);
						}
					} else {
						nothingView.setVisibility(View.VISIBLE);
					}

					// Stops the pull-to-refresh indicator whichever path ran above.
					favListView.onRefreshComplete();
				}
			}
		});
	}

	@Override
	public void onQueryFailed(Exception e) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				nothingView.setVisibility(View.VISIBLE);
				favListView.onRefreshComplete();
			}
		});
	}

	@Override
	public void onRefresh(PullToRefreshBase refreshView) {
		Log.d(TAG, "SyncIssue::getContactStorage in the FavoriteFragment");
		// Syncs from the last stored sync time; the list itself reloads only when the query runs
		// again.
		HttpManager.getInstance().getContactStorage(PreferenceUtil.getLastContactStorageSync());
	}

	@Override
	public void onResponse(Call<PresenceInfoResponse> call, Response<PresenceInfoResponse> response) {
		PresenceInfoResponse presenceInfoResponse = response.body();
		// Only a non-empty user list replaces users; a null body or empty list keeps the previous
		// presence. The list is changed on the callback thread, and only the adapter refresh is
		// posted to the UI thread.
		if(presenceInfoResponse!=null && presenceInfoResponse.getUsers()!=null && presenceInfoResponse.getUsers().size()>0){
			users.clear();
			users.addAll(presenceInfoResponse.getUsers());
			
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					favoriteListAdapter.notifyDataSetChanged();
				}
			});
		}
		
	}

	@Override
	public void onFailure(Call<PresenceInfoResponse> call, Throwable error) {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// The observer is unregistered here, and the activity's toolbar menu handling is switched
		// off with no listener.
		if (favObserver != null) {
			ContactsManager.getInstance().unregisterObserver(favObserver);
		}

		((HomeScreenActivity) getActivity()).fragmentHandlingMenus(false, null);
	}

	@Override
	public void onDialogDismiss() {
		// Reloads so the list matches the stored favorites once the profile dialog closes.
		ContactsManager.getInstance().getFavoriteContacts(this);
	}
}

/*
 * Runs a contact search and shows it as one list with two sections. The quick results section
 * holds local database hits and native phone contacts from a CursorLoader, and the directory
 * section holds enterprise results. Each section has its own header and "no matches" view, and a
 * CustomMergeAdapter combines them. Callers construct the object, call both click-listener
 * setters, then call onViewCreated, and only then call search. search stores the query, asks
 * ContactsManager for results (they come back through the DBDirectorySearchListener callbacks) and
 * restarts the native loader. Callbacks compare their query with mSearchTxt and check resultArray,
 * so each result kind is applied only once per query.
 */
package org.belrito.iris.customviews;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import com.belrito.android.xsilibrary.contact.ContactInfo;
import com.belrito.android.xsilibrary.exception.XsiException;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;

import org.belrito.iris.R;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapters.CustomMergeAdapter;
import org.belrito.iris.adapters.DirectoryListAdapter;
import org.belrito.iris.datamodel.NativeContactInfo;
import org.belrito.iris.listeners.DBDirectorySearchListener;
import org.belrito.iris.listeners.DirectorySearchViewListener;
import org.belrito.iris.manager.ContactsManager;
import org.belrito.iris.util.Utils;

/**
 * T is the view that shows the results; onViewCreated attaches the merged adapter only when T is a
 * MultiAutoCompleteTextView or a ListView.
 */
public class DirectorySearchView<T extends View> implements DBDirectorySearchListener,
        LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * List type passed to each section's adapter, and used by getContactInfo(int, int) to choose a
     * section.
     */
    public static final int LIST_TYPE_QUICK_RESULT = 1;
    public static final int LIST_TYPE_ENTERPRISE_DIRECTORY = 2;

    /**
     * Search types are bit flags combined with OR: DB is 1, native is 2, enterprise is 4, so 3
     * asks for DB plus native. DB and enterprise flags start the same ContactsManager call.
     */
    public static final int NATIVE_SEARCH_TYPE = 2;

    public static final int DB_SEARCH_TYPE = 1;

    public static final int ENTERPRISE_SEARCH_TYPE = 4;

    /**
     * Result markers stored in resultArray; they are separate from the search flags, so enterprise
     * is 3 here but 4 as a flag.
     */
    public static final int NATIVE_RESULT = 2;

    public static final int DB_RESULT = 1;

    public static final int ENTERPRISE_RESULT = 3;

    /**
     * Loader id that search restarts; it must not clash with other loaders of the owner fragment's
     * LoaderManager.
     */
    public static final int NATIVE_DIRECTORY_SEARCH_LOADER_ID = 9003;

    private DirectoryListAdapter entDirectoryListAdapter;

    /**
     * Set only by setOnClickListener; onViewCreated throws unless this flag and
     * callOnItemClickListener are both true.
     */
    private boolean callOnClickListener;

    private View.OnClickListener onClickListener;

    private boolean callOnItemClickListener;

    private DirectoryListAdapter quickResultsDirectoryListAdapter;

    private AdapterView.OnItemClickListener mOnItemClickListener;

    /**
     * These two lists are handed to the section adapters in onViewCreated; this class changes them
     * in place and then calls notifyDataSetChanged.
     */
    private ArrayList<ContactInfo> directoryList = new ArrayList<ContactInfo>();
    private ArrayList<ContactInfo> quickResultList = new ArrayList<ContactInfo>();
    /**
     * Result kinds already applied for the current query; search clears it so that results for a
     * new query are accepted.
     */
    private ArrayList<Integer> resultArray = new ArrayList<Integer>();

    /**
     * Passed to both adapters. Value 3 drops contacts with an empty ImpId, and value 1 has DB
     * results passed to populateGroupId.
     */
    private int mAdapterType;

    /**
     * Latest query text. The callbacks compare their query with it and drop results for older
     * queries, and the header logic treats an empty value as "no search".
     */
    private String mSearchTxt;

    private Context mContext;

    private CustomMergeAdapter mDirectorySearchAdapter;

    private View mHeaderDirectory;
    private View mHeaderQuickResultsDirectory;

    private View mEnterpNoMatchesFound;
    private View mQuickResultsNoMatchesFound;

    private Activity mOwnerActivity;

    private Fragment mOwnerFragment;

    private T mListView;

    /**
     * Columns read per phone row in onLoadFinished; retrievePhotoUri reads the thumbnail column.
     */
    private final String[] PEOPLE_PROJECTION = new String[]{
            ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
            ContactsContract.CommonDataKinds.Phone._ID,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
            ContactsContract.CommonDataKinds.Phone.TYPE,
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME_PRIMARY,
            "account_type",
            "account_name",
            ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI
    };

    private DirectorySearchViewListener searchListener;

    /**
     * Selection args of the loader created last; onLoadFinished uses them to drop a cursor for an
     * older query.
     */
    private String[] mNativeSearchArgs;

    public DirectorySearchView(Context context, T listView, int adapterType) {
        mContext = context;
        mListView = listView;
        mAdapterType = adapterType;
    }

    /**
     * Must follow setOnClickListener and setOnItemClickListener, because both adapters are built
     * here with onClickListener. Builds the two section adapters, wraps them with hidden headers
     * and no-match views, and attaches the result to the list view.
     */
    public void onViewCreated(Fragment fragment, View view) {

        if (!callOnClickListener || !callOnItemClickListener) {
            throw new IllegalStateException("Set the click listener and onItemClickListener");
        }
        mOwnerFragment = fragment;
        mOwnerActivity = mOwnerFragment.getActivity();

        entDirectoryListAdapter = new DirectoryListAdapter(mContext, 0, directoryList,
                onClickListener);
        entDirectoryListAdapter.setAdapterType(mAdapterType);
        entDirectoryListAdapter.setListType(LIST_TYPE_ENTERPRISE_DIRECTORY);

        quickResultsDirectoryListAdapter = new DirectoryListAdapter(mContext, 0, quickResultList,
                onClickListener);
        quickResultsDirectoryListAdapter.setAdapterType(mAdapterType);
        quickResultsDirectoryListAdapter.setListType(LIST_TYPE_QUICK_RESULT);

        mDirectorySearchAdapter = new CustomMergeAdapter();

        mHeaderDirectory = getDirectoryLabel(R.string.directory);
        mHeaderQuickResultsDirectory = getDirectoryLabel(R.string.quick_results);
        mQuickResultsNoMatchesFound = getNoMatchesFound();
        mEnterpNoMatchesFound = getNoMatchesFound();
        mEnterpNoMatchesFound.setVisibility(View.GONE);
        mQuickResultsNoMatchesFound.setVisibility(View.GONE);

        mHeaderDirectory.setVisibility(View.GONE);
        mHeaderQuickResultsDirectory.setVisibility(View.GONE);

        // The order of addition sets the merged row order: quick header, quick no-match, quick
        // rows, directory header, directory no-match, directory rows. Positions given to
        // getContactInfo(int) count in this order.
        mDirectorySearchAdapter.addView(mHeaderQuickResultsDirectory);
        mDirectorySearchAdapter.addView(mQuickResultsNoMatchesFound);
        mDirectorySearchAdapter.addAdapter(quickResultsDirectoryListAdapter);
        mDirectorySearchAdapter.addView(mHeaderDirectory);
        mDirectorySearchAdapter.addView(mEnterpNoMatchesFound);
        mDirectorySearchAdapter.addAdapter(entDirectoryListAdapter);

        // Only a ListView gets the blank footer and the item-click listener; a
        // MultiAutoCompleteTextView gets just the adapter.
        if (mListView instanceof MultiAutoCompleteTextView) {
            ((MultiAutoCompleteTextView) mListView).setAdapter(mDirectorySearchAdapter);
        } else if (mListView instanceof ListView) {
            ((ListView) mListView).setAdapter(mDirectorySearchAdapter);
            ((ListView) mListView).addFooterView(new View(mOwnerActivity));
            ((ListView) mListView).setOnItemClickListener(mOnItemClickListener);
        }
    }

    /**
     * Inflates a section header and sets its text from the given string resource; if the layout
     * lacks the text view, the header is returned without text.
     */
    private View getDirectoryLabel(int checkType) {
        View v = ((LayoutInflater) mContext.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.directory_header, null);
        TextView headerView = (TextView) v.findViewById(R.id.directory_header);
        if (headerView != null) {
            headerView.setText(checkType);
        }
        return v;
    }

    private View getNoMatchesFound() {
        View v = ((LayoutInflater) mContext.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.directory_results_nomatches, null);
        return v;
    }


    /**
     * A non-empty query starts the chosen searches and results arrive later through the callbacks.
     * An empty or null query instead clears both sections at once, hides every header and reports
     * onSearchFail.
     */
    public void search(String searchTxt, int searchType) {
        mSearchTxt = searchTxt;
        if (!TextUtils.isEmpty(searchTxt)) {

            // For the DB or enterprise search only the first word is sent. For "john smith",
            // spaceLoc is 4, so "john" goes through Utils.prepareSearchString. A query without a
            // space is sent trimmed and unprepared. onSearchCompleted then filters multi-word
            // queries against the full text.
            int spaceLoc = searchTxt.indexOf(' ', 0);

            quickResultsDirectoryListAdapter.setSearchQuery(searchTxt);
            entDirectoryListAdapter.setSearchQuery(searchTxt);

            resultArray.clear();

            if (((searchType & DB_SEARCH_TYPE) == DB_SEARCH_TYPE) || ((searchType & ENTERPRISE_SEARCH_TYPE) == ENTERPRISE_SEARCH_TYPE)) {

                if (spaceLoc != -1) {
                    ContactsManager.getInstance().getDBDirectoryContacts(Utils.prepareSearchString(searchTxt.substring(0, spaceLoc).trim()), this);
                } else {
                    ContactsManager.getInstance().getDBDirectoryContacts(searchTxt.trim(), this);
                }
            }
            // Opens the dropdown at once so the section headers show while results are pending.
            if (mListView instanceof AutoCompleteTextView
                    && !((AutoCompleteTextView) mListView).isPopupShowing()) {
                ((AutoCompleteTextView) mListView).showDropDown();
            }
            // The query travels in the bundle under "searchQuery", which onCreateLoader reads.
            // restartLoader discards the previous query's loader.
            if ((searchType & NATIVE_SEARCH_TYPE) == NATIVE_SEARCH_TYPE) {
                Bundle b = new Bundle();
                b.putString("searchQuery", searchTxt);
                mOwnerFragment.getLoaderManager().restartLoader(NATIVE_DIRECTORY_SEARCH_LOADER_ID, b, this);
            }

        } else {
            // Both lists are emptied and resultArray reset, and mSearchTxt is already empty, so
            // the two header checks hide headers and no-match views.
            quickResultsDirectoryListAdapter.setSearchQuery(searchTxt);
            entDirectoryListAdapter.setSearchQuery(searchTxt);
            quickResultList.clear();
            directoryList.clear();
            resultArray.clear();
            checkAndDisplayEntHeader();
            checkAndDisplayQuickResultsHeader();
            if (searchListener != null) {
                searchListener.onSearchFail();
            }
            quickResultsDirectoryListAdapter.notifyDataSetChanged();
            entDirectoryListAdapter.notifyDataSetChanged();
            mDirectorySearchAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Applies enterprise results only while the fragment is attached, the query matches mSearchTxt
     * ignoring case, and enterprise results have not yet been applied for this query.
     */
    @Override
    public void onSearchCompleted(final ArrayList<ContactInfo> searchResult, String searchString) {
        if (mOwnerFragment != null && mOwnerFragment.getActivity() != null
                && searchString.equalsIgnoreCase(mSearchTxt)) {
            if (!resultArray.contains(ENTERPRISE_RESULT)) {
                resultArray.add(ENTERPRISE_RESULT);
                // The owner activity must be a HomeScreenActivity. The user's own contact is
                // removed through ContactInfo equality unless Utils.DISPLAY_SELF_PROFILE is set.
                if (searchResult != null && !Utils.DISPLAY_SELF_PROFILE
                        && mOwnerActivity != null) {
                    ContactInfo info = ((HomeScreenActivity) mOwnerActivity).getOwnContactInfo();
                    if (info != null) {
                        searchResult.remove(info);
                    }
                }

                // For each new result whose ImpId matches an existing entry (ignoring case), the
                // old non-empty display name is copied onto the new one and the old entry removed.
                // The list is cleared afterwards, so only the name copy lasts.
                for (ContactInfo info : searchResult) {
                    int index = 0;
                    for (ContactInfo storageInfo : directoryList) {
                        if (storageInfo != null
                                && storageInfo.getImpId() != null
                                && storageInfo.getImpId().equalsIgnoreCase(info.getImpId())) {
                            if (!TextUtils.isEmpty(storageInfo.getDisplayName())) {
                                info.setDisplayName(storageInfo.getDisplayName());
                            }
                            directoryList.remove(index);
                            break;
                        }
                        ++index;
                    }
                }

                directoryList.remove(null);
                directoryList.clear();

                // The server saw only the first word, so entries are kept only when "first last",
                // lowercased, contains the whole query. Query "john sm" keeps John Smith ("john
                // smith") and drops John Doe. With adapter type 3, entries without an ImpId are
                // skipped before populateGroupId is called.
                if (mSearchTxt.indexOf(' ', 0) != -1) {
                    for (ContactInfo info : searchResult) {
                        if (TextUtils.isEmpty(info.getImpId()) && mAdapterType == 3) {
                            continue;
                        }
                        if (searchListener != null) {
                            searchListener.populateGroupId(info);
                        }
                        StringBuilder builder = new StringBuilder();
                        if (!TextUtils.isEmpty(info.getFirstName())) {
                            builder.append(info.getFirstName()).append(" ");
                        }
                        if (!TextUtils.isEmpty(info.getLastName())) {
                            builder.append(info.getLastName());
                        }

                        if (builder.toString().toLowerCase().contains(mSearchTxt.toLowerCase())) {
                            directoryList.add(info);
                        }
                    }
                } else {
                    // A single-word query is matched in full by the server, so results are taken
                    // as they are, except that adapter type 3 keeps only entries with an ImpId.
                    if (mAdapterType == 3) {
                        ArrayList<ContactInfo> tempList = new ArrayList<ContactInfo>();

                        if (searchResult != null) {
                            for (ContactInfo info : searchResult) {
                                if (!TextUtils.isEmpty(info.getImpId())) {
                                    tempList.add(info);
                                }
                            }
                        }
                        directoryList.addAll(tempList);
                    } else {
                        directoryList.addAll(searchResult);
                    }
                }

                // runOnUiThread makes the adapter refresh, header update and success call happen
                // on the UI thread, whichever thread delivers the callback. The post afterwards
                // reopens the dropdown if it closed.
                if (mOwnerActivity != null) {
                    mOwnerActivity.runOnUiThread(() -> {
                        entDirectoryListAdapter.notifyDataSetChanged();
                        checkAndDisplayEntHeader();
                        if (searchListener != null) {
                            searchListener.onSearchSuccess();
                        }
                    });

                    mListView.post(new Runnable() {
                        @Override
                        public void run() {
                            if ((mListView instanceof AutoCompleteTextView
                                    && !((AutoCompleteTextView) mListView).isPopupShowing())) {
                                ((AutoCompleteTextView) mListView).showDropDown();
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * No query string is given, so only attachment and the once-per-query marker are checked. The
     * directory section is emptied. If both sections are then empty, an empty query reports
     * onSearchFail and a non-empty one reports onSearchSuccess while the no-match views show.
     */
    @Override
    public void onSearchFailed(XsiException xsiException) {
        if (mOwnerFragment != null && mOwnerFragment.getActivity() != null
                && mOwnerActivity != null) {
            if (!resultArray.contains(ENTERPRISE_RESULT)) {
                resultArray.add(ENTERPRISE_RESULT);
                mOwnerActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        directoryList.clear();
                        entDirectoryListAdapter.notifyDataSetChanged();
                        checkAndDisplayEntHeader();
                        if (directoryList.size() == 0
                                && quickResultList.size() == 0) {
                            if (TextUtils.isEmpty(mSearchTxt)) {
                                quickResultList.clear();
                                checkAndDisplayQuickResultsHeader();
                                if (searchListener != null) {
                                    searchListener.onSearchFail();
                                }
                            } else {
                                if (searchListener != null) {
                                    searchListener.onSearchSuccess();
                                }
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Everything after the query check runs on the UI thread, including the resultArray check. Its
     * null test covers a Runnable that runs after onDestoryView has nulled the lists.
     */
    @Override
    public void onDBSearchCompleted(final ArrayList<ContactInfo> searchResult, String searchString) {
        if (mOwnerActivity != null
                && searchString.equalsIgnoreCase(mSearchTxt)) {
            mOwnerActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (resultArray != null && !resultArray.contains(DB_RESULT)) {
                        resultArray.add(DB_RESULT);
                        if (searchResult != null && !Utils.DISPLAY_SELF_PROFILE) {
                            ContactInfo info = ((HomeScreenActivity) mOwnerActivity).getDBOwnContactInfo();
                            if (info != null) {
                                searchResult.remove(info);
                            }
                        }
                        // DB and native results share quickResultList: whichever arrives first
                        // clears the previous query's rows, and the second appends. If native
                        // results came first, NATIVE_RESULT is present, so DB rows are appended to
                        // the phone contacts.
                        if (!resultArray.contains(NATIVE_RESULT)) {
                            quickResultList.clear();
                        }
                        // Adapter type 1 passes the whole DB list to populateGroupId before it is
                        // shown.
                        if (mAdapterType == 1 && searchListener != null) {
                            searchListener.populateGroupId(searchResult);
                        }
                        if (mAdapterType == 3) {
                            ArrayList<ContactInfo> tempList = new ArrayList<ContactInfo>();

                            if (searchResult != null) {
                                for (ContactInfo info : searchResult) {
                                    if (!TextUtils.isEmpty(info.getImpId())) {
                                        tempList.add(info);
                                    }
                                }
                            }
                            quickResultList.addAll(tempList);
                        } else if (searchResult != null)
                            quickResultList.addAll(searchResult);
                        checkAndDisplayQuickResultsHeader();
                        quickResultsDirectoryListAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    /**
     * Applies native phone contacts once per query. A cursor whose first selection arg differs
     * from mNativeSearchArgs comes from an older query. For example, a "*JO*" loader finishing
     * after the query became "joh" is dropped without setting NATIVE_RESULT, so the newer cursor
     * can still be applied.
     */
    @Override
    public void onLoadFinished(Loader cursorLoader, Cursor cursor) {
        if (!resultArray.contains(NATIVE_RESULT)) {
            if (mNativeSearchArgs != null && cursorLoader != null && cursorLoader instanceof CursorLoader) {
                String[] resultSearchArgs = ((CursorLoader) cursorLoader).getSelectionArgs();
                if (resultSearchArgs != null && resultSearchArgs.length > 0 && (resultSearchArgs.length == mNativeSearchArgs.length)
                        && !resultSearchArgs[0].equalsIgnoreCase(mNativeSearchArgs[0])) {
                    return;
                }
            }
            resultArray.add(NATIVE_RESULT);
            ArrayList<NativeContactInfo> tempList = new ArrayList<NativeContactInfo>();
            // Deduplicates by contact id. A contact with several phone rows appears once, built
            // from its first row whose number passes isGlobalPhoneNumber after separators are
            // stripped.
            Hashtable<String, NativeContactInfo> tempHashTable = new Hashtable<String, NativeContactInfo>();
            if (cursor != null && !cursor.isClosed()) {
                try {
                    while (cursor.moveToNext()) {
                        String id = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
                        cursor.getString(cursor.getColumnIndex("account_type"));
                        cursor.getString(cursor.getColumnIndex("account_name"));
                        String name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME_PRIMARY));
                        String tn = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

                        if (PhoneNumberUtils.isGlobalPhoneNumber(PhoneNumberUtils.stripSeparators(tn)) && (tempHashTable.get(id) == null)) {
                            NativeContactInfo temp = new NativeContactInfo();
                            temp.setId(id);
                            temp.setDisplayName(name);
                            temp.setType(2);
                            temp.setPhotoUri(retrievePhotoUri(cursor));
                            tempList.add(temp);
                            tempHashTable.put(id, temp);
                        }
                    }

                    // Same clear-then-append rule as onDBSearchCompleted: DB rows already applied
                    // for this query are kept.
                    if (!resultArray.contains(DB_RESULT)) {
                        quickResultList.clear();
                    }
                    quickResultList.addAll(tempList);
                    checkAndDisplayQuickResultsHeader();
                    quickResultsDirectoryListAdapter.notifyDataSetChanged();
                    if (searchListener != null) {
                        searchListener.onSearchSuccess();
                    }
                } finally {
                    // The cursor is closed after reading, even when reading throws.
                    cursor.close();
                }
            }
        }
    }

    /**
     * Keeps the quick results section in one of three states. Without a query, header and no-match
     * view are off. With a query but no rows, both are on. With rows, only the header is on.
     * setActive and visibility are changed together.
     */
    private void checkAndDisplayQuickResultsHeader() {
        if (quickResultList.size() == 0) {
            if (TextUtils.isEmpty(mSearchTxt)) {
                mDirectorySearchAdapter.setActive(mHeaderQuickResultsDirectory, false);
                mDirectorySearchAdapter.setActive(mQuickResultsNoMatchesFound, false);
                mHeaderQuickResultsDirectory.setVisibility(View.GONE);
                mQuickResultsNoMatchesFound.setVisibility(View.GONE);
            } else {
                mDirectorySearchAdapter.setActive(mHeaderQuickResultsDirectory, true);
                mDirectorySearchAdapter.setActive(mQuickResultsNoMatchesFound, true);
                mHeaderQuickResultsDirectory.setVisibility(View.VISIBLE);
                mQuickResultsNoMatchesFound.setVisibility(View.VISIBLE);
            }
        } else {
            mDirectorySearchAdapter.setActive(mHeaderQuickResultsDirectory, true);
            mHeaderQuickResultsDirectory.setVisibility(View.VISIBLE);
            mDirectorySearchAdapter.setActive(mQuickResultsNoMatchesFound, false);
            mQuickResultsNoMatchesFound.setVisibility(View.GONE);
        }
    }

    /**
     * Same three states as the quick results section, driven by directoryList.
     */
    private void checkAndDisplayEntHeader() {
        if (directoryList.size() == 0) {
            if (TextUtils.isEmpty(mSearchTxt)) {
                mDirectorySearchAdapter.setActive(mHeaderDirectory, false);
                mDirectorySearchAdapter.setActive(mEnterpNoMatchesFound, false);
                mHeaderDirectory.setVisibility(View.GONE);
                mEnterpNoMatchesFound.setVisibility(View.GONE);
            } else {
                mDirectorySearchAdapter.setActive(mHeaderDirectory, true);
                mDirectorySearchAdapter.setActive(mEnterpNoMatchesFound, true);
                mHeaderDirectory.setVisibility(View.VISIBLE);
                mEnterpNoMatchesFound.setVisibility(View.VISIBLE);
            }
        } else {
            mDirectorySearchAdapter.setActive(mHeaderDirectory, true);
            mHeaderDirectory.setVisibility(View.VISIBLE);
            mDirectorySearchAdapter.setActive(mEnterpNoMatchesFound, false);
            mEnterpNoMatchesFound.setVisibility(View.GONE);
        }
    }


    /**
     * Returns null when the cursor has no thumbnail column, so the contact is shown without a
     * photo.
     */
    private String retrievePhotoUri(Cursor cur) {
        int idx = cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI);
        return (idx != -1) ? cur.getString(idx) : null;
    }

    @Override
    public void onLoaderReset(Loader cursorLoader) {

    }

    /**
     * Filters phone rows with "UPPER(display_name) GLOB ?". GLOB is case-sensitive, so both sides
     * are uppercased: "jo" becomes "*JO*" and matches any name containing jo. A missing bundle or
     * query gives no selection and loads every phone row. The args are stored for the stale check
     * in onLoadFinished.
     */
    @Override
    public Loader onCreateLoader(int loaderID, Bundle bundle) {
        StringBuilder buffer = null;
        String[] args = null;
        String constraint = null;

        if (bundle != null) {
            constraint = bundle.getString("searchQuery");
        }

        if (constraint != null) {
            buffer = new StringBuilder();
            buffer.append("UPPER(");
            buffer.append(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
            buffer.append(") GLOB ?");
            args = new String[]{"*" + constraint.toString().toUpperCase(Locale.getDefault()) + "*"};
            mNativeSearchArgs = args;
        }
        CursorLoader cursorLoader = new CursorLoader(mContext,
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                PEOPLE_PROJECTION,
                buffer == null ? null : buffer.toString(),
                args,
                null);

        return cursorLoader;
    }

    public void notifyDataSetChanged() {
        mDirectorySearchAdapter.notifyDataSetChanged();
    }

    /**
     * Drops every view, list and owner reference. The callbacks check mOwnerFragment or
     * mOwnerActivity, so enterprise and DB results that arrive later return without touching the
     * nulled lists. The search and click listeners are kept.
     */
    public void onDestoryView() {
        mListView = null;
        entDirectoryListAdapter = null;
        quickResultsDirectoryListAdapter = null;
        directoryList = null;
        quickResultList = null;
        resultArray = null;
        mDirectorySearchAdapter = null;
        mHeaderDirectory = null;
        mHeaderQuickResultsDirectory = null;
        mEnterpNoMatchesFound = null;
        mQuickResultsNoMatchesFound = null;
        mContext = null;
        mOwnerActivity = null;
        mSearchTxt = null;
        mOwnerFragment = null;
    }

    public void setSearchListener(DirectorySearchViewListener searchListener) {
        this.searchListener = searchListener;
    }

    /**
     * Position counts rows of the merged adapter, headers and no-match views included; before
     * onViewCreated this returns null.
     */
    public ContactInfo getContactInfo(int position) {
        return mDirectorySearchAdapter != null ? (ContactInfo) mDirectorySearchAdapter.getItem(position) : null;
    }

    /**
     * LIST_TYPE_QUICK_RESULT and LIST_TYPE_ENTERPRISE_DIRECTORY index into one section's adapter;
     * any other type falls back to the merged position.
     */
    public ContactInfo getContactInfo(int position, int listType) {
        return listType == LIST_TYPE_QUICK_RESULT ? (ContactInfo) quickResultsDirectoryListAdapter.getItem(position) :
                listType == LIST_TYPE_ENTERPRISE_DIRECTORY ? (ContactInfo) entDirectoryListAdapter.getItem(position) : getContactInfo(position);
    }

    /**
     * Must be called before onViewCreated, which passes this listener to both adapters and throws
     * if it was never set.
     */
    public void setOnClickListener(View.OnClickListener listener) {
        callOnClickListener = true;
        this.onClickListener = listener;
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        callOnItemClickListener = true;
        mOnItemClickListener = listener;
    }

    /**
     * Forwards the group id to whichever adapters exist, so before onViewCreated the call has no
     * effect.
     */
    public void setGroupId(String groupId) {
        if (entDirectoryListAdapter != null) {
            entDirectoryListAdapter.setGroupId(groupId);
        }
        if (quickResultsDirectoryListAdapter != null) {
            quickResultsDirectoryListAdapter.setGroupId(groupId);
        }
    }
}

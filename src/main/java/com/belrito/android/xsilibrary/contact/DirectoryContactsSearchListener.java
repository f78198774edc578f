package com.belrito.android.xsilibrary.contact;

import com.belrito.android.xsilibrary.exception.XsiException;

import java.util.ArrayList;

/**
 * Receives the result of XsiRequestManager.searchDirectory. Both methods are called on the main
 * thread once the search's own background thread has its answer.
 */
public interface DirectoryContactsSearchListener {

    /**
     * @param searchResult the matching entries, never null
     * @param searchString the query exactly as it was passed to searchDirectory
     */
    void onSearchCompleted(ArrayList<ContactInfo> searchResult, String searchString);

    void onSearchFailed(XsiException xsiException);
}

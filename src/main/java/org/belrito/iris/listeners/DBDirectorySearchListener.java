/*
 * Adds a database-results callback to directory contact searching, passing the matched contacts
 * and the search term.
 */
package org.belrito.iris.listeners;

import com.belrito.android.xsilibrary.contact.ContactInfo;
import com.belrito.android.xsilibrary.contact.DirectoryContactsSearchListener;

import java.util.ArrayList;

public interface DBDirectorySearchListener extends DirectoryContactsSearchListener {
	public void onDBSearchCompleted(ArrayList<ContactInfo> searchResult, String term);
}

/*
 * Callbacks for directory search success or failure, plus populateGroupId overloads taking a
 * contact list or a single contact.
 */
package org.belrito.iris.listeners;

import com.belrito.android.xsilibrary.contact.ContactInfo;

import java.util.ArrayList;

public interface DirectorySearchViewListener {

	public void onSearchSuccess();
	
	public void onSearchFail();

	public void populateGroupId(ArrayList<ContactInfo> contactInfoList);

	public void populateGroupId(ContactInfo contactInfo);

}

package org.belrito.iris.datamodel.db;

import com.belrito.android.umslibrary.model.FavoriteBean;

import java.util.List;

/**
 * The parsed contact storage document: private contacts, groups and favourites, each list null
 * when the document had no such section.
 */
public class ContactStorageData {

    private List<Contact> contactArrayList;
    private List<Group> groupsArrayList;
    private List<FavoriteBean> favoriteArrayList;

    public List<Contact> getContactArrayList() {
        return contactArrayList;
    }

    public void setContactArrayList(List<Contact> contactArrayList) {
        this.contactArrayList = contactArrayList;
    }

    public List<Group> getGroupsArrayList() {
        return groupsArrayList;
    }

    public void setGroupsArrayList(List<Group> groupsArrayList) {
        this.groupsArrayList = groupsArrayList;
    }

    public List<FavoriteBean> getFavoriteArrayList() {
        return favoriteArrayList;
    }

    public void setFavoriteArrayList(List<FavoriteBean> favoriteArrayList) {
        this.favoriteArrayList = favoriteArrayList;
    }

}

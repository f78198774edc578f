/*
 * A greenDAO entity for a contact row keyed by contactId. The same key also fetches three to-one
 * relations (details, address, vCard) and the to-many list of numbers. Related objects load
 * lazily: each getter goes through the DaoSession given to __setDaoSession and caches the result
 * with the key it was loaded under. The to-one setters copy the target's id into contactId, so
 * setting one relation makes the others reload. The lazy getters and delete, update and refresh
 * need the entity attached first; a detached entity throws DaoException.
 */
package org.belrito.iris.datamodel.db;

import android.text.TextUtils;

import com.belrito.android.umslibrary.model.VCardBean;

import java.io.Serializable;
import java.util.List;

import org.greenrobot.greendao.DaoException;

/**
 * Contact entity.
 */
public class Contact implements Serializable {

    private String firstname;
    private String lastname;
    private String lastUpdateStamp;
    private String impId;
    private String emailId;
    private String primaryNumber;
    private String displayName;
    /**
     * contactId may be null. getContactId turns that into an empty string, but the relation
     * getters read the raw field and pass it to the DAO as is.
     */
    private String contactId;
    private String privateId;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient ContactDao myDao;

    /**
     * Each cached relation is paired with the key it was loaded under. The __resolvedKey fields
     * are transient, so a deserialized Contact has null keys and reloads the relation on its next
     * get. That reload needs the entity to be attached again.
     */
    private ContactDetails contactDetail;
    private transient String contactDetail__resolvedKey;

    private ContactAddress contactAddress;
    private transient String contactAddress__resolvedKey;

    private VCardBean contactVCard;
    private transient String contactVCard__resolvedKey;

    /**
     * Stays null until it is first read or set, and a null value is what makes
     * getContactNumberList query again.
     */
    private List<ContactNumber> contactNumberList;

    public Contact() {
    }

    public Contact(String contactId) {
        this.contactId = contactId;
    }

    public Contact(String firstname, String lastname, String lastUpdateStamp, String impId, String emailId,
            String primaryNumber, String displayName, String contactId, String privateId) {
        this.firstname = firstname;
        this.lastname = lastname;
        this.lastUpdateStamp = lastUpdateStamp;
        this.impId = impId;
        this.emailId = emailId;
        this.primaryNumber = primaryNumber;
        this.displayName = displayName;
        this.contactId = contactId;
        this.privateId = privateId;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // Passing null detaches the entity: myDao becomes null, and every DAO-backed call then
        // throws from __throwIfDetached.
        myDao = daoSession != null ? daoSession.getContactDao() : null;
    }

    public String getFirstname() {
        return firstname;
    }

    public void setFirstname(String firstname) {
        this.firstname = firstname;
    }

    public String getLastname() {
        return lastname;
    }

    public void setLastname(String lastname) {
        this.lastname = lastname;
    }

    public String getLastUpdateStamp() {
        return lastUpdateStamp;
    }

    public void setLastUpdateStamp(String lastUpdateStamp) {
        this.lastUpdateStamp = lastUpdateStamp;
    }

    public String getImpId() {
        return impId;
    }

    public void setImpId(String impId) {
        this.impId = impId;
    }

    public String getEmailId() {
        return emailId;
    }

    public void setEmailId(String emailId) {
        this.emailId = emailId;
    }

    public String getPrimaryNumber() {
        return primaryNumber;
    }

    public void setPrimaryNumber(String primaryNumber) {
        this.primaryNumber = primaryNumber;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getContactId() {
        // A null id comes back as an empty string, so this getter never returns null.
        return contactId == null ? "" : contactId;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    public String getPrivateId() {
        return privateId;
    }

    public void setPrivateId(String privateId) {
        this.privateId = privateId;
    }

    /** To-one relationship, resolved on first access. */
    public ContactDetails getContactDetail() {
        String __key = this.contactId;
        // The load runs unless the cached key is the same String object as the current contactId.
        // Setting another to-one relation rewrites contactId, so this cache then misses and
        // reloads.
        if (contactDetail__resolvedKey == null || contactDetail__resolvedKey != __key) {
            __throwIfDetached();
            ContactDetailsDao targetDao = daoSession.getContactDetailsDao();
            ContactDetails contactDetailNew = targetDao.load(__key);
            // The DAO load happens outside the lock. Only the value and its key are swapped under
            // it, so readers see them change together.
            synchronized (this) {
                contactDetail = contactDetailNew;
                contactDetail__resolvedKey = __key;
            }
        }
        return contactDetail;
    }

    public void setContactDetail(ContactDetails contactDetail) {
        // Null is refused because contactId is the shared key. The target's id is copied into
        // contactId and recorded as the resolved key, so the next get returns this object without
        // a load.
        if (contactDetail == null) {
            throw new DaoException(
                    "To-one property 'contactId' has not-null constraint; cannot set to-one to null");
        }
        synchronized (this) {
            this.contactDetail = contactDetail;
            contactId = contactDetail.getContactId();
            contactDetail__resolvedKey = contactId;
        }
    }

    /** To-one relationship, resolved on first access. */
    public ContactAddress getContactAddress() {
        String __key = this.contactId;
        if (contactAddress__resolvedKey == null || contactAddress__resolvedKey != __key) {
            // Checks attachment before touching daoSession, because daoSession is null whenever
            // myDao is.
            __throwIfDetached();
            ContactAddressDao targetDao = daoSession.getContactAddressDao();
            ContactAddress contactAddressNew = targetDao.load(__key);
            synchronized (this) {
                contactAddress = contactAddressNew;
                contactAddress__resolvedKey = __key;
            }
        }
        return contactAddress;
    }

    public void setContactAddress(ContactAddress contactAddress) {
        if (contactAddress == null) {
            throw new DaoException(
                    "To-one property 'contactId' has not-null constraint; cannot set to-one to null");
        }
        synchronized (this) {
            this.contactAddress = contactAddress;
            contactId = contactAddress.getContactId();
            contactAddress__resolvedKey = contactId;
        }
    }

    /** To-one relationship, resolved on first access. */
    public VCardBean getContactVCard() {
        String __key = this.contactId;
        if (contactVCard__resolvedKey == null || contactVCard__resolvedKey != __key) {
            __throwIfDetached();
            VCardDao targetDao = daoSession.getVCardDao();
            VCardBean contactVCardNew = targetDao.load(__key);
            synchronized (this) {
                contactVCard = contactVCardNew;
                contactVCard__resolvedKey = __key;
            }
        }
        return contactVCard;
    }

    public void setContactVCard(VCardBean contactVCard) {
        // Like the other to-one setters, this replaces contactId, so the cached details and
        // address no longer match and will reload.
        if (contactVCard == null) {
            throw new DaoException(
                    "To-one property 'contactId' has not-null constraint; cannot set to-one to null");
        }
        synchronized (this) {
            this.contactVCard = contactVCard;
            contactId = contactVCard.getContactId();
            contactVCard__resolvedKey = contactId;
        }
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<ContactNumber> getContactNumberList() {
        // The query runs without the lock. The inner check keeps whichever list was stored first
        // when two threads query at once, so all callers share one list.
        if (contactNumberList == null) {
            __throwIfDetached();
            ContactNumberDao targetDao = daoSession.getContactNumberDao();
            List<ContactNumber> contactNumberListNew = targetDao
                    ._queryContact_ContactNumberList(contactId);
            synchronized (this) {
                if (contactNumberList == null) {
                    contactNumberList = contactNumberListNew;
                }
            }
        }
        return contactNumberList;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetContactNumberList() {
        // Synchronized to match the lock in getContactNumberList; the next get queries again with
        // the current contactId.
        contactNumberList = null;
    }

    public void setContactNumberList(List<ContactNumber> contactNumberList) {
        // Stores the list as given with no DAO call. Gets return it until a reset, and nothing is
        // written to the database.
        this.contactNumberList = contactNumberList;
    }

    /** Deletes this entity through its DAO. Entity must be attached to an entity context. */
    public void delete() {
        // delete, update and refresh each check attachment first, so a detached entity fails with
        // DaoException rather than on a null myDao.
        __throwIfDetached();
        myDao.delete(this);
    }

    /** Updates this entity through its DAO. Entity must be attached to an entity context. */
    public void update() {
        __throwIfDetached();
        myDao.update(this);
    }

    /** Refreshes this entity through its DAO. Entity must be attached to an entity context. */
    public void refresh() {
        __throwIfDetached();
        myDao.refresh(this);
    }

    private void __throwIfDetached() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
    }

    /**
     * Contacts are equal when their ids match, ignoring case.
     */
    @Override
    public boolean equals(Object contact) {
        boolean result = false;
        try {
            // Any exception yields false, which covers a null or non-Contact argument and a null
            // contactId on this side. A null id on the other side reads as an empty string through
            // getContactId. Example: ids "AB12" and "ab12" are equal.
            result = contactId.equalsIgnoreCase(((Contact) contact).getContactId());
        } catch (Exception e) {
        }
        return result;
    }

    public String getFormattedName() {
        StringBuilder formattedStringBuilder = new StringBuilder();
        // Example: firstname "Ann" with lastname "Lee" gives "Ann Lee", and firstname alone gives
        // "Ann " with a trailing space. If both names are empty the result is impId, and if that
        // is empty too the result is an empty string.
        if (!TextUtils.isEmpty(firstname)) {
            formattedStringBuilder.append(firstname).append(" ");
        }
        if (!TextUtils.isEmpty(lastname)) {
            formattedStringBuilder.append(lastname);
        }

        if (TextUtils.isEmpty(firstname) && TextUtils.isEmpty(lastname)
                && !TextUtils.isEmpty(impId)) {
            formattedStringBuilder.append(impId);
        }
        return formattedStringBuilder.toString();
    }
}

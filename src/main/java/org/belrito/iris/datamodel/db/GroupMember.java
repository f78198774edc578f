package org.belrito.iris.datamodel.db;

import org.greenrobot.greendao.DaoException;

/**
 * Row linking a group to a contact by contactPrivateId. The Contact is loaded lazily through the
 * attached DaoSession.
 */
public class GroupMember {

    private Integer uid;
    private String groupId;
    private String contactPrivateId;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient GroupMemberDao myDao;

    private Contact contact;
    private transient String contact__resolvedKey;


    public GroupMember() {
    }

    public GroupMember(Integer uid) {
        this.uid = uid;
    }

    public GroupMember(Integer uid, String groupId, String contactPrivateId) {
        this.uid = uid;
        this.groupId = groupId;
        this.contactPrivateId = contactPrivateId;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getGroupMemberDao() : null;
    }

    public Integer getUid() {
        return uid;
    }

    public void setUid(Integer uid) {
        this.uid = uid;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getContactPrivateId() {
        return contactPrivateId;
    }

    public void setContactPrivateId(String contactPrivateId) {
        this.contactPrivateId = contactPrivateId;
    }

    /** To-one relationship, resolved on first access. */
    public Contact getContact() {
        String __key = this.contactPrivateId;
        // Reloads when nothing has been resolved yet or contactPrivateId is not the very key last
        // resolved. Loading needs an attached session.
        if (contact__resolvedKey == null || contact__resolvedKey != __key) {
            __throwIfDetached();
            ContactDao targetDao = daoSession.getContactDao();
            Contact contactNew = targetDao.loadPrivateContactId(__key);
            // Field and key are set together under the lock so a reader never pairs one key with
            // another key's contact.
            synchronized (this) {
                contact = contactNew;
            	contact__resolvedKey = __key;
            }
        }
        return contact;
    }

    /**
     * Null throws DaoException. Otherwise contactPrivateId is taken from the contact and marked
     * resolved, so the next getContact does not query.
     */
    public void setContact(Contact contact) {
        if (contact == null) {
            throw new DaoException("To-one property 'contactPrivateId' has not-null constraint; cannot set to-one to null");
        }
        synchronized (this) {
            this.contact = contact;
            contactPrivateId = contact.getContactId();
            contact__resolvedKey = contactPrivateId;
        }
    }

    /** Convenient call for {@link AbstractDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
        __throwIfDetached();
        myDao.delete(this);
    }

    /** Convenient call for {@link AbstractDao#update(Object)}. Entity must attached to an entity context. */
    public void update() {
        __throwIfDetached();
        myDao.update(this);
    }

    /** Convenient call for {@link AbstractDao#refresh(Object)}. Entity must attached to an entity context. */
    public void refresh() {
        __throwIfDetached();
        myDao.refresh(this);
    }

    private void __throwIfDetached() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
    }

}

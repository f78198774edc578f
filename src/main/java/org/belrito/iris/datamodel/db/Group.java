package org.belrito.iris.datamodel.db;

import java.util.List;

import org.greenrobot.greendao.DaoException;

/**
 * Contact group, a row of the GROUP table keyed by groupId. Its members are GROUP_MEMBER rows with
 * the same groupId, loaded lazily through the attached DaoSession.
 */
public class Group {

    private String groupId;
    private String groupName;
    private Integer groupSequence;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient GroupDao myDao;

    private List<GroupMember> groupMemberList;

    public Group() {
    }

    public Group(String groupId, String groupName, Integer groupSequence) {
        this.groupId = groupId;
        this.groupName = groupName;
        this.groupSequence = groupSequence;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getGroupDao() : null;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public Integer getGroupSequence() {
        return groupSequence;
    }

    public void setGroupSequence(Integer groupSequence) {
        this.groupSequence = groupSequence;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<GroupMember> getGroupMemberList() {
        if (groupMemberList == null) {
            __throwIfDetached();
            GroupMemberDao targetDao = daoSession.getGroupMemberDao();
            List<GroupMember> groupMemberListNew = targetDao._queryGroup_GroupMemberList(groupId);
            synchronized (this) {
                if (groupMemberList == null) {
                    groupMemberList = groupMemberListNew;
                }
            }
        }
        return groupMemberList;
    }

    /**
     * A list set here is returned by the getter without a query and is not written to the
     * database.
     */
    public void setGroupMemberList(List<GroupMember> groupMemberList) {
        this.groupMemberList = groupMemberList;
    }

    /** The same group is the one with the same id, whatever else is loaded with it. */
    @Override
    public boolean equals(Object other) {
        return this == other || (other instanceof Group && groupId != null && groupId.equals(((Group) other).groupId));
    }

    @Override
    public int hashCode() {
        return groupId != null ? groupId.hashCode() : 0;
    }

    private void __throwIfDetached() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
    }

}

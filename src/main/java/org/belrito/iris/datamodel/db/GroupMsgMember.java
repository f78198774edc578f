package org.belrito.iris.datamodel.db;

import java.io.Serializable;

/**
 * Member of a group conversation. groupMemberId is the table's primary key and must be non-null
 * when stored.
 */
public class GroupMsgMember implements Serializable {

    private String convId;
    private String groupMemberId;
    private String memberId;

    public GroupMsgMember() {

    }

    /**
     * memberId comes before id, the order the DAO's readEntity passes them.
     */
    public GroupMsgMember(String convId, String memberId, String id) {
	this.convId = convId;
	this.groupMemberId = id;
	this.memberId = memberId;
    }

    /**
     * @return the convId
     */
    public String getConvId() {
	return convId;
    }

    /**
     * @param convId
     *            the convId to set
     */
    public void setConvId(String convId) {
	this.convId = convId;
    }

    /**
     * @return the id
     */
    public String getGroupMemberId() {
	return groupMemberId;
    }

    /**
     * @param id
     *            the id to set
     */
    public void setGroupMemberId(String id) {
	this.groupMemberId = id;
    }

    /**
     * @return the memberId
     */
    public String getMemberId() {
	return memberId;
    }

    public void setMemberId(String string) {
	this.memberId = string;
    }

}

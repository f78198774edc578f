package com.belrito.android.umslibrary.model;

import com.belrito.android.umslibrary.logger.Log;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * The Class Message.
 */
public class Message {

    /**
     * The Constant CHAT_TYPE_BROADCAST.
     */
    public static final String CHAT_TYPE_BROADCAST = "groupbroadcast";

    /**
     * The Constant CHAT_TYPE_CHAT.
     */
    public static final String CHAT_TYPE_CHAT = "chat";

    /**
     * The Constant CHAT_TYPE_ADHOC_GROUP.
     */
    public static final String CHAT_TYPE_ADHOC_GROUP = "groupchatad";

    /**
     * The Constant CHAT_TYPE_GROUP.
     */
    public static final String CHAT_TYPE_GROUP = "groupchat";

    /**
     * The Constant CHAT_TYPE_ALIAS.
     */
    public static final String CHAT_TYPE_ALIAS = "groupalias";

    /**
     * Type for which getWindowWithoutType returns null instead of a window id.
     */
    public static final String CHAT_TYPE_ALERT = "groupalert";

    /**
     * The Constant STATE_READ.
     */
    public static final int STATE_READ = 2;

    /**
     * The Constant STATE_UNREAD.
     */
    public static final int STATE_UNREAD = 4;

    /**
     * The Constant STATE_UNDELIVERED.
     */
    public static final int STATE_UNDELIVERED = 8;

    /**
     * Message sent, delivery pending.
     */
    public static final int STATE_PENDING = 16;

    /**
     * The Constant START_BALLOON_POSITION.
     */
    public static final int START_BALLOON_POSITION = 1;

    /**
     * The Constant MIDDLE_BALLOON_POSITION.
     */
    public static final int MIDDLE_BALLOON_POSITION = 2;

    /**
     * The Constant END_BALLOON_POSITION.
     */
    public static final int END_BALLOON_POSITION = 3;

    /**
     * The Constant TAG.
     */
    private static final String TAG = Message.class.getName();

    /**
     * The msg id.
     */
    @SerializedName("msgid")
    private String msgId;

    /**
     * The thread id.
     */
    @SerializedName("thread_id")
    private String windowId;

    /**
     * The updated timestamp.
     */
    @SerializedName("updatedTs")
    private Long updatedTs;

    /**
     * The created timestamp.
     */
    @SerializedName("createdTs")
    private Long createdTs;

    /**
     * The members.
     */
    @SerializedName("members")
    private ArrayList<JID> members;

    /**
     * The guest first name.
     */
    @SerializedName("guestFirst")
    private String guestFirst;

    /**
     * The guest last name.
     */
    @SerializedName("guestLast")
    private String guestLast;

    /**
     * The type.
     */
    @SerializedName("type")
    private String type;

    /**
     * The from id.
     */
    @SerializedName("from")
    private String from;

    /**
     * The to id.
     */
    @SerializedName("to")
    private String to;

    /**
     * The participant id.
     */
    @SerializedName("participant")
    private String participant;

    /**
     * The body.
     */
    @SerializedName("body")
    private String body;

    /**
     * The is sender flag.
     */
    @SerializedName("isSender")
    private Boolean isSender;

    /**
     * The language
     */
    @SerializedName("lang")
    private String lang;

    /**
     * The is read flag.
     */
    @SerializedName("read")
    private Boolean read;

    /**
     * The message status
     */
    private Integer msgStatus;

    /**
     * Not annotated, so Gson reads and writes it under its field name. Only the copy constructor
     * and setDomain fill it.
     */
    private String domain;

    /**
     * <p>Positon of the message, when it is a group chat message.</p>
     * <p>The position could be either {@link com.belrito.android.umslibrary.model.Message#START_BALLOON_POSITION}
     * or {@link com.belrito.android.umslibrary.model.Message#MIDDLE_BALLOON_POSITION}
     * or {@link com.belrito.android.umslibrary.model.Message#END_BALLOON_POSITION}
     */
    private transient int mBalloonPosition;

    /**
     * The comma-separated member JIDs.
     */
    private transient String membersNameList;

    /**
     * The participant id.
     */
    private transient String contactId;

    /**
     * No argument constructor for GSON
     */
    public Message() {
        // required for GSON
    }

    /**
     * The constructor.
     *
     * @param msgId        the msg id
     * @param windowId     the thread id
     * @param type         the type
     * @param to           the to id
     * @param from         the from id
     * @param lang         the language
     * @param body         the body
     * @param participant  the participant id
     * @param msgStatus    the message status
     * @param isSender     the is sender flag
     * @param guestFirst   the guest first name
     * @param guestLast    the guest last name
     * @param createdTs    the created ts
     * @param updatedTs    the update ts
     */
    public Message(String msgId, String windowId, String type, String to, String from, String lang, String body,
                   String participant, Integer msgStatus, Boolean isSender, String guestFirst, String guestLast, Long createdTs,
                   Long updatedTs) {
        // members, domain and read are not parameters here and stay null until set. For such a
        // message getMembersNameList yields "" and isMsgUnread falls back to msgStatus.
        this.msgId = msgId;
        this.windowId = windowId;
        this.updatedTs = updatedTs;
        this.createdTs = createdTs;
        this.guestLast = guestLast;
        this.type = type;
        this.from = from;
        this.to = to;
        this.participant = participant;
        this.body = body;
        this.isSender = isSender;
        this.lang = lang;
        this.msgStatus = msgStatus;
        this.guestFirst = guestFirst;
    }

    /**
     * Intantiates a new mesage.
     *
     * @param message the message
     */
    public Message(Message message) {
        // Shallow copy: the members list is the same instance as the source's, so changes to it
        // show in both. read and contactId are not copied.
        this.msgId = message.getMsgId();
        this.windowId = message.getWindowId();
        this.updatedTs = message.getUpdatedTs();
        this.createdTs = message.getCreatedTs();
        this.members = message.getMembers();
        this.guestFirst = message.getGuestFirst();
        this.guestLast = message.getGuestLast();
        this.type = message.getType();
        this.from = message.getFrom();
        this.to = message.getTo();
        this.participant = message.getParticipant();
        this.body = message.getBody();
        // isSender() turns null into false, so the copy never holds null here.
        this.isSender = message.isSender();
        this.lang = message.getLang();
        this.msgStatus = message.getMsgStatus();
        this.domain = message.getDomain();
        this.mBalloonPosition = message.getBalloonPosition();
        this.members = message.getMembers();
        // Going through the getter builds and caches the source's list if it was not built yet.
        this.membersNameList = message.getMembersNameList();
    }

    /**
     * Returns the msg id.
     *
     * @return the msg id
     */
    public String getMsgId() {
        return msgId;
    }

    /**
     * Sets the msg id.
     *
     * @param msgId the new msg id
     */
    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    /**
     * Returns the thread id.
     *
     * @return the thread id
     */
    public String getWindowId() {
        return windowId;
    }

    /**
     * Sets the thread id.
     *
     * @param windowId the new thread id
     */
    public void setWindowId(String windowId) {
        this.windowId = windowId;
    }

    /**
     * Returns the type.
     *
     * @return the type
     */
    public String getType() {
        return type;
    }

    /**
     * Sets the type.
     *
     * @param type the new type
     */
    public void setType(String type) {
        this.type = type;
    }

    /**
     * Returns the from id.
     *
     * @return the from id
     */
    public String getFrom() {
        return from;
    }

    /**
     * Sets the from id.
     *
     * @param from the new from id
     */
    public void setFrom(String from) {
        this.from = from;
    }

    /**
     * Returns the to id.
     *
     * @return the to id
     */
    public String getTo() {
        return to;
    }

    /**
     * Sets the to id.
     *
     * @param to the new to id
     */
    public void setTo(String to) {
        this.to = to;
    }

    /**
     * Returns the participant.
     *
     * @return the participant
     */
    public String getParticipant() {
        return participant;
    }

    /**
     * Sets the participant.
     *
     * @param participant the new participant
     */
    public void setParticipant(String participant) {
        this.participant = participant;
    }

    /**
     * Returns the body.
     *
     * @return the body
     */
    public String getBody() {
        return body;
    }

    /**
     * Sets the body.
     *
     * @param body the new body
     */
    public void setBody(String body) {
        this.body = body;
    }

    /**
     * Checks if is sender.
     *
     * @return true, if is sender
     */
    public Boolean isSender() {
        // A missing flag counts as false.
        return isSender == null ? false : isSender;
    }

    /**
     * Sets the is sender flag.
     *
     * @param isSender the new sender flag
     */
    public void setIsSender(Boolean isSender) {
        this.isSender = isSender;
    }

    /**
     * Returns the language.
     *
     * @return the language
     */
    public String getLang() {
        return lang;
    }

    /**
     * Sets the language.
     *
     * @param lang the new language
     */
    public void setLang(String lang) {
        this.lang = lang;
    }

    /**
     * Checks if the message is read or not.
     *
     * @return true, if the message is read
     */
    public boolean isRead() {
        // A missing flag counts as false here. isMsgUnread treats null differently and consults
        // msgStatus instead.
        return read == null ? false : read;
    }

    /**
     * Sets the read flag.
     *
     * @param read the new read flag
     */
    public void setRead(boolean read) {
        // Once set, read is non-null and isMsgUnread no longer looks at msgStatus.
        this.read = read;
    }

    /**
     * Returns the guest first name.
     *
     * @return the guest first name
     */
    public String getGuestFirst() {
        return guestFirst;
    }

    /**
     * Sets the guest first name.
     *
     * @param guestFirst the new guest first name
     */
    public void setGuestFirst(String guestFirst) {
        this.guestFirst = guestFirst;
    }

    /**
     * Returns the guest last name.
     *
     * @return the guest last name
     */
    public String getGuestLast() {
        return guestLast;
    }

    /**
     * Sets the guest last name.
     *
     * @param guestLast the new guest last name
     */
    public void setGuestLast(String guestLast) {
        this.guestLast = guestLast;
    }

    /**
     * Returns the members.
     *
     * @return the members
     */
    public ArrayList<JID> getMembers() {
        return members;
    }

    /**
     * Sets the members.
     *
     * @param members the new members
     */
    public void setMembers(ArrayList<JID> members) {
        // Does not clear membersNameList, so a list built earlier from the old members stays
        // cached.
        this.members = members;
    }

    /**
     * Returns the created ts.
     *
     * @return the created ts
     */
    public Long getCreatedTs() {
        return createdTs;
    }

    /**
     * Sets the created ts.
     *
     * @param createdTs the new created ts
     */
    public void setCreatedTs(Long createdTs) {
        this.createdTs = createdTs;
    }

    /**
     * Gets the updated ts.
     *
     * @return the updated ts
     */
    public Long getUpdatedTs() {
        return updatedTs;
    }

    /**
     * Sets the updated ts.
     *
     * @param updateTs the new updated ts
     */
    public void setUpdatedTs(Long updateTs) {
        this.updatedTs = updateTs;
    }

    public Integer getMsgStatus() {
        return msgStatus;
    }

    public void setMsgStatus(Integer msgStatus) {
        this.msgStatus = msgStatus;
    }

    public void setBalloonPosition(int position) {
        this.mBalloonPosition = position;
    }

    public int getBalloonPosition() {
        return mBalloonPosition;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    /**
     * A non-null value here is returned as is by getMembersNameList and never rebuilt from
     * members.
     */
    public void setMembersNameList(String jidListInString) {
        membersNameList = jidListInString;
    }

    /**
     * Built once and cached. For members a@x and b@y this gives "a@x,b@y". A null or empty member
     * list caches "".
     */
    public String getMembersNameList() {
        if (membersNameList == null) {
            if (members == null || members.size() == 0) {
                membersNameList = "";
                return "";
            }
            StringBuilder jidBuilder = new StringBuilder();
            for (JID jid : members) {
                jidBuilder.append(jid.getJid()).append(',');
            }
            // Drops the trailing comma. There is at least one member here, so the builder is not
            // empty.
            jidBuilder.deleteCharAt(jidBuilder.length() - 1);
            membersNameList = jidBuilder.toString();
        }

        return membersNameList;
    }

    public boolean isMsgUnread() {
        boolean msgStatusRead = false;
        // Without a read flag the UNREAD bit of msgStatus decides. For example, status 12
        // (UNREAD|UNDELIVERED) gives 12 & 4 == 4, so true.
        if (this.read == null) {
            int msgStatus = this.getMsgStatus();
            msgStatusRead = (msgStatus & Message.STATE_UNREAD) == Message.STATE_UNREAD;
        } else {
            msgStatusRead = this.read;
        }
        return msgStatusRead;
    }

    /**
     * Strips the type and the one character before it from windowId. For example, "room1@chat"
     * with type "chat" gives "room1". If type does not occur, windowId is returned unchanged. A
     * failure is logged and whatever result already held is returned.
     */
    public String getWindowWithoutType() {
        String result = null;
        if (!CHAT_TYPE_ALERT.equalsIgnoreCase(type)) {
            try {
                if (!CHAT_TYPE_ALERT.equalsIgnoreCase(type)) {
                    result = windowId;
                    int typeIndex = windowId.indexOf(type);
                    if (this.windowId != null && typeIndex != -1) {
                        result = this.windowId.substring(0, windowId.indexOf(type) - 1);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
        return result;
    }


    /**
     * Always overwrites contactId with participant, so a value given to setContactId is never
     * returned.
     */
    public String getContactId() {
        contactId = getParticipant();
        return contactId;
    }

    /**
     * Returns JID of the message sender
     */
    public String getSender() {
        // type must not be null: switching on a null String throws NullPointerException. Only
        // group and ad hoc group chats take the sender from participant. All other types,
        // including broadcast and alert, use from.
        String sender = "";
        switch (type) {
            case Message.CHAT_TYPE_GROUP:
            case Message.CHAT_TYPE_ADHOC_GROUP:
                sender = participant;
                break;
            case Message.CHAT_TYPE_CHAT:
            case Message.CHAT_TYPE_ALIAS:
            default:
                sender = from;
        }
        return sender;
    }

    /**
     * Replaced by participant on the next getContactId call.
     */
    public void setContactId(String contactId) {
        this.contactId = contactId;
    }
}

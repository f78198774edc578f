/*
 * Serializable holder for one contact's card data: SIP URI, conference call, avatar with its MIME
 * type, chat, timestamp, ids, raw vcard text and a status. Equality depends only on the contact
 * id. The constructors set either that id alone or it together with the first six fields, leaving
 * the rest null until their setters are called.
 */
package com.belrito.android.umslibrary.model;

import java.io.Serializable;

public class VCardBean implements Serializable {

    private String sipURI;
    private String confCall;
    private String avatar;
    private String mimeType;
    private String chat;
    private Long ts;
    private String contactId;
    private String prodId;
    private String jid;
    private String vcard;

    /**
     * Boxed, so it stays null until setStatus is called.
     */
    private Long status;


    public Long getStatus() {
        return status;
    }


    public void setStatus(Long status) {
        this.status = status;
    }


    public VCardBean() {

    }

    @Override
    public boolean equals(Object o) {
        // Any exception ends in false. A null or non-VCardBean argument fails the cast or the
        // getContactId call, and a null contact id on the argument throws on equals. A null id on
        // this bean, compared against a non-null one, yields false without throwing.
        boolean result = false;
        try {
            // Two beans are equal when their contact ids are equal
            VCardBean obj = (VCardBean) o;
            result = obj.getContactId().equals(this.getContactId());
        } catch (Exception e) {
            result = false;
        }

        return result;
    }

    /**
     * Leaves prodId, jid, vcard and status null.
     */
    public VCardBean(String sipURI, String confCall, String avatar, String mimeType,
            String chat, Long ts, String contactId) {
        super();
        this.sipURI = sipURI;
        this.confCall = confCall;
        this.avatar = avatar;
        this.mimeType = mimeType;
        this.chat = chat;
        this.ts = ts;
        this.contactId = contactId;
    }
    /**
     * Sets only the contact id, which alone is enough for equals.
     */
    public VCardBean(String contactId){
            this.contactId = contactId;
        }

    public String getSipURI() {
        return sipURI;
    }


    public void setSipURI(String sipURI) {
        this.sipURI = sipURI;
    }


    public String getConfCall() {
        return confCall;
    }


    public void setConfCall(String confCall) {
        this.confCall = confCall;
    }


    public String getAvatar() {
        return avatar;
    }


    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }


    public String getMimeType() {
        return mimeType;
    }


    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }


    public String getChat() {
        return chat;
    }


    public void setChat(String chat) {
        this.chat = chat;
    }


    public Long getTs() {
        return ts;
    }


    public void setTs(Long ts) {
        this.ts = ts;
    }


    public String getContactId() {
        return contactId;
    }


    public void setContactId(String contactId) {
        this.contactId = contactId;
    }


    public String getProdId() {
        return prodId;
    }


    public void setProdId(String prodId) {
        this.prodId = prodId;
    }


    public String getJid() {
        return jid;
    }


    public void setJid(String jid) {
        this.jid = jid;
    }


    public String getVcard() {
        return vcard;
    }


    public void setVcard(String vcard) {
        this.vcard = vcard;
    }

}

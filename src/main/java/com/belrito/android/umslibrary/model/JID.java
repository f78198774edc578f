package com.belrito.android.umslibrary.model;

import java.io.Serializable;

/**
 * A Jabber id, as it appears in the members list of a group message: {"jid":"a@b"}.
 */
public class JID implements Serializable, Comparable<JID> {

    private String jid;

    public JID() {
        // required for GSON
    }

    public JID(String jid) {
        this.jid = jid;
    }

    public String getJid() {
        return jid;
    }

    /**
     * Orders by jid ignoring case, with a null jid first, so that every client sorting the same
     * members gets the same order (the group window id is built from the sorted list).
     */
    @Override
    public int compareTo(JID other) {
        String mine = jid == null ? "" : jid;
        String theirs = (other == null || other.jid == null) ? "" : other.jid;
        return mine.compareToIgnoreCase(theirs);
    }
}

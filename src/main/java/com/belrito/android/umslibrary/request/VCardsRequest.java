package com.belrito.android.umslibrary.request;

import java.util.List;

/**
 * Body of the vCard query: each JID with the timestamp of the vCard already held ("0" for
 * none), so the server answers only newer ones.
 */
public class VCardsRequest {

    private List<VCard> vcards;

    public void setVcards(List<VCard> vcards) {
        this.vcards = vcards;
    }

    public static class VCard {

        private String jid;
        private String ts;

        public void setJid(String jid) {
            this.jid = jid;
        }

        public void setTs(String ts) {
            this.ts = ts;
        }
    }
}

package org.belrito.iris.datamodel;

import org.belrito.iris.datamodel.db.Contact;

/**
 * The contact data of both parties of a chat, serialised with Gson and handed to the hub's
 * contextual gadget through window.postMessage: {"own":{...},"buddy":{...}}.
 */
public class HubPostData {

    private Party own;
    private Party buddy;

    public static HubPostData createHubData(Contact own, Contact buddy) {
        HubPostData data = new HubPostData();
        data.own = Party.from(own);
        data.buddy = Party.from(buddy);
        return data;
    }

    /**
     * One party. Only the contact's own columns are read: the related rows load from the
     * database and a contact made on the spot has none.
     */
    static class Party {
        private String id;
        private String impId;
        private String displayName;
        private String firstName;
        private String lastName;
        private String email;
        private String number;

        static Party from(Contact contact) {
            if (contact == null) {
                return null;
            }
            Party party = new Party();
            party.id = contact.getContactId();
            party.impId = contact.getImpId();
            party.displayName = contact.getDisplayName();
            party.firstName = contact.getFirstname();
            party.lastName = contact.getLastname();
            party.email = contact.getEmailId();
            party.number = contact.getPrimaryNumber();
            return party;
        }
    }
}

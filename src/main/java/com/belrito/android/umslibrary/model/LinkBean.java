/*
 * Read-only tree of support links. Each LinkGroup carries a language code, a display name and its
 * Link entries, and each Link pairs a title with a URL. Only deserialization fills the fields.
 */
package com.belrito.android.umslibrary.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Support links, grouped by language: {"groups":[{"lang":"en","name":"Help","links":[{"title":"FAQ","url":"..."}]}]}.
 */
public class LinkBean {

    /**
     * Null when the answer lacks groups; callers must check it before looping.
     */
    private ArrayList<LinkGroup> groups;

    public ArrayList<LinkGroup> getGroups() {
        return groups;
    }

    public static class LinkGroup {

        private String lang;
        private String name;
        /**
         * May also be null for a group sent without links, so each level needs its own null check.
         */
        private List<Link> links;

        public String getLang() {
            return lang;
        }

        public String getName() {
            return name;
        }

        public List<Link> getLinks() {
            return links;
        }
    }

    public static class Link {

        private String title;
        private String url;

        public String getTitle() {
            return title;
        }

        public String getUrl() {
            return url;
        }
    }
}

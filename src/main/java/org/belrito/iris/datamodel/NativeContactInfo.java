/*
 * Extends ContactInfo with two plain string fields, home and work, which are stored and returned
 * as given with no checks; both start null.
 */
package org.belrito.iris.datamodel;

import com.belrito.android.xsilibrary.contact.ContactInfo;

public class NativeContactInfo extends ContactInfo {

    private String home;
    private String work;

    public NativeContactInfo() {
    }

    public void setHome(String home) {
        this.home = home;
    }

    public String getHome() {
        return home;
    }

    public void setWork(String work) {
        this.work = work;
    }

    public String getWork() {
        return work;
    }
}

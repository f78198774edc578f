package com.belrito.android.xsilibrary.core;

import org.w3c.dom.Element;

/**
 * Release of the XSI server, e.g. "21.0" ({@code <Versions><version>}).
 */
public class BroadWorksVersion {

    private final String version;

    private BroadWorksVersion(String version) {
        this.version = version;
    }

    public static BroadWorksVersion fromXml(Element root) {
        return new BroadWorksVersion(XsiXml.text(root, "version"));
    }

    /**
     * The number before the first dot ("21.sp1" gives 21); 0 when the release is unknown.
     */
    public int getMajorVersion() {
        if (version == null) {
            return 0;
        }
        int end = 0;
        while (end < version.length() && Character.isDigit(version.charAt(end))) {
            end++;
        }
        return end > 0 ? Integer.parseInt(version.substring(0, end)) : 0;
    }
}

package com.belrito.android.xsilibrary;

/**
 * A user name and password, and for XSI sign-in also the server address (e.g.
 * "http://xsp.example.test", "http://" is assumed without a scheme) and the XSI actions path
 * (e.g. "com.example.xsi-actions"). Requests go to
 * {@code <domain>/<xsiActionsPath>/v2.0/...}. Holders with isXsiLogin false only carry a user
 * name and password for other servers; a request manager built from one sends no request.
 */
public class XsiCredentials {

    private final String username;
    private final String password;
    private final String domain;
    private final String xsiActionsPath;
    private final boolean xsiLogin;

    public XsiCredentials(String username, String password, String domain, String xsiActionsPath, boolean isXsiLogin) {
        this.username = username;
        this.password = password;
        this.domain = domain;
        this.xsiActionsPath = xsiActionsPath;
        this.xsiLogin = isXsiLogin;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getDomain() {
        return domain;
    }

    public String getXsiActionsPath() {
        return xsiActionsPath;
    }

    boolean isXsiLogin() {
        return xsiLogin;
    }
}

package com.belrito.android.xsilibrary.exception;

/**
 * The server answered with an HTTP status other than 2xx and without an XSI error document.
 */
public class HttpXsiException extends XsiException {

    private final int statusCode;
    private final String reasonPhrase;

    public HttpXsiException(int statusCode, String reasonPhrase) {
        super("HTTP " + statusCode + (reasonPhrase != null ? " " + reasonPhrase : ""));
        this.statusCode = statusCode;
        this.reasonPhrase = reasonPhrase;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getReasonPhrase() {
        return reasonPhrase;
    }
}

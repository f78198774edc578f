package com.belrito.android.xsilibrary.exception;

/**
 * Base of every failure of an XSI request. The subclasses say what went wrong: an XSI error
 * document, HTTP 401, credentials that cannot make a request, another HTTP status, or the
 * network.
 */
public class XsiException extends Exception {

    public XsiException(String message) {
        super(message);
    }

    public XsiException(String message, Throwable cause) {
        super(message, cause);
    }
}

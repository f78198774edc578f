package com.belrito.android.xsilibrary.exception;

/**
 * The server could not be reached or the connection broke before a whole answer arrived.
 */
public class NetworkProblemException extends XsiException {

    public NetworkProblemException(String message, Throwable cause) {
        super(message, cause);
    }
}

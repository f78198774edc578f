package com.belrito.android.xsilibrary.exception;

/**
 * The request manager holds no XSI login credentials (user name, password and server address),
 * so no request is sent.
 */
public class MissingCredentialsException extends XsiException {

    public MissingCredentialsException(String message) {
        super(message);
    }
}

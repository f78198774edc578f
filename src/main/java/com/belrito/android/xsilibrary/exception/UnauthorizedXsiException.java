package com.belrito.android.xsilibrary.exception;

/**
 * HTTP 401: the server did not accept the user name and password.
 */
public class UnauthorizedXsiException extends HttpXsiException {

    public UnauthorizedXsiException(String reasonPhrase) {
        super(401, reasonPhrase);
    }
}

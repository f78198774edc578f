package com.belrito.android.xsilibrary.exception;

import com.belrito.android.xsilibrary.core.XsiError;

/**
 * The server refused the request with an XSI error document; its code and summary are in the
 * XsiError.
 */
public class XsiRequestException extends XsiException {

    private final XsiError xsiError;

    public XsiRequestException(XsiError xsiError) {
        super(xsiError.getErrorMessage());
        this.xsiError = xsiError;
    }

    public XsiError getXsiError() {
        return xsiError;
    }
}

package com.belrito.android.xsilibrary.core;

import org.w3c.dom.Element;

/**
 * An error reported by the server (code and summary of an ErrorInfo document) or made by the
 * app with its own negative code.
 */
public class XsiError {

    private final int errorCode;
    private final String errorMessage;

    public XsiError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    /**
     * Reads an {@code <ErrorInfo>} document: {@code <summary>} and {@code <errorCode>}. Returns
     * null for any other document.
     */
    public static XsiError fromXml(Element root) {
        if (!"ErrorInfo".equals(root.getLocalName())) {
            return null;
        }
        return new XsiError(XsiXml.integer(root, "errorCode"), XsiXml.text(root, "summary"));
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}

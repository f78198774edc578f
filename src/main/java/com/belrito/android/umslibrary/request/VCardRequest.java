package com.belrito.android.umslibrary.request;

/**
 * Body of the single vCard query of the first protocol version (UMSRestInterfaceV1), which the
 * app no longer sends.
 */
public class VCardRequest {
}

package com.belrito.android.umslibrary.response;

/**
 * Answer to the device registration.
 */
public class RegistrationResponse extends UMSResponse {
}

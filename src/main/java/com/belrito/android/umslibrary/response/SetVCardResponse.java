package com.belrito.android.umslibrary.response;

/**
 * Answer to the own vCard upload.
 */
public class SetVCardResponse extends UMSResponse {
}

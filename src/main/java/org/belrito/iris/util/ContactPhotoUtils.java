package org.belrito.iris.util;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.DisplayPhoto;

import com.belrito.android.utils.Log;

/**
 * Size of the contact photos the app makes (the user's own avatar).
 */
public class ContactPhotoUtils {

    private static final String TAG = ContactPhotoUtils.class.getSimpleName();

    /** Used when the contacts provider does not tell its thumbnail size. */
    private static final int DEFAULT_PHOTO_SIZE = 96;

    private static int sPhotoSize;

    /**
     * Side in pixels of a square contact photo: the thumbnail size of the device's contacts
     * provider, else 96. Asked once and kept.
     */
    public static int getPhotoSize() {
        if (sPhotoSize > 0) {
            return sPhotoSize;
        }
        int size = DEFAULT_PHOTO_SIZE;
        Context context = Utils.getContext();
        if (context != null) {
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(DisplayPhoto.CONTENT_MAX_DIMENSIONS_URI,
                        new String[]{DisplayPhoto.THUMBNAIL_MAX_DIM}, null, null, null);
                if (cursor != null && cursor.moveToFirst() && cursor.getInt(0) > 0) {
                    size = cursor.getInt(0);
                }
            } catch (RuntimeException e) {
                Log.e(TAG, "Contact photo size not available", e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        sPhotoSize = size;
        return size;
    }
}

/*
 * Keeps one placeholder contact in the device address book, stored under this app's own account
 * type and named after the app name from XSIManager. updateTempContact is the public entry point:
 * it removes any earlier copy through deleteTempContact, then has createTempContact build a new
 * one as a single batch of provider inserts. The default icon's PNG bytes sit in a static stream
 * shared by every call, so the launcher icon is decoded at most once per process. All work goes
 * through the ContentResolver of the app context from Utils, and applyBatch runs synchronously on
 * the calling thread.
 */
package org.belrito.iris.util;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.RemoteException;
import android.provider.ContactsContract;

import com.belrito.android.umslibrary.logger.Log;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import org.belrito.iris.R;
import org.belrito.iris.manager.XSIManager;

public class ContactHelper
{

    private static final String TAG = "ContactHelper";
    /**
     * Account type and name are written on each new raw contact. The lookup in updateTempContact
     * and the delete in deleteTempContact both select on ACCOUNT_TYPE, so changing it leaves
     * contacts created earlier out of their reach.
     */
    public static final String ACCOUNT_TYPE = "org.belrito.iris.contactmanager.ContactsAdder.ACCOUNT_TYPE";
    public static final String ACCOUNT_NAME = "org.belrito.iris.contactmanager.ContactsAdder.ACCOUNT_NAME";

    /**
     * Holds the PNG bytes of the default launcher icon. It is filled on the first call made
     * without a bitmap and reused after that. It is never cleared, so a changed icon resource is
     * not picked up until the process restarts.
     */
    private static  ByteArrayOutputStream streamDefault = null;

    /**
     * Inserts a raw contact with a display name, a custom-labelled phone number and a photo. It
     * skips creation silently if any contact already has the app name as its display name, so a
     * caller that wants a fresh contact must delete first.
     */
    private static void createTempContact(XSIManager xsiManager, String label, String phoneNo, Bitmap bm)
    {

        ContentResolver cr = Utils.getContext().getContentResolver();
        String tempContactName = xsiManager.getAppName();

        // Set the filter parameters
        String selection = null;
        String[] selectionArgs = null;

        // Look for an existing contact with the app name
        Cursor cursor = cr.query(ContactsContract.Contacts.CONTENT_URI, null, selection, selectionArgs, null);

        // No selection is passed, so every contact on the device is scanned. The name match
        // ignores case: with app name "Abc", an existing "ABC" contact stops creation even if it
        // belongs to another account.
        if (cursor != null && cursor.getCount() > 0)
        {
            while (cursor.moveToNext())
            {
                int columnIndex = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
                String contactName = cursor.getString(columnIndex);
                if (contactName != null && contactName.equalsIgnoreCase(tempContactName))
                {
                    Log.i(TAG, "The contact name: " + tempContactName + " already exists");
                    cursor.close();
                    return;
                }
            }
        }

        // This is reached when the scan found no match or the cursor was empty, so the cursor is
        // closed here as well as in the early return above.
        if (cursor != null)
        {
            cursor.close();
        }

        ArrayList<ContentProviderOperation> operationList = new ArrayList<>();

        // Build adding a new raw contact with the app account information.
        ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI);
        builder.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, ACCOUNT_TYPE);
        builder.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, ACCOUNT_NAME);
        operationList.add(builder.build());

        // Set display name.
        builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
        // Back reference 0 points at the first operation in the batch, the raw contact insert, and
        // its new row id fills RAW_CONTACT_ID. That insert must therefore stay at index 0 for this
        // row and the rows below.
        builder.withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 0);
        builder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
        builder.withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, tempContactName);
        operationList.add(builder.build());

        // Set phone number.
        builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
        builder.withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 0);
        builder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        builder.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phoneNo);
        // TYPE_CUSTOM makes the provider show LABEL as the number's type, and updateTempContact's
        // lookup filters on this same type.
        builder.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM);
        builder.withValue(ContactsContract.CommonDataKinds.Phone.LABEL, label);
        operationList.add(builder.build());
        ByteArrayOutputStream stream;
        if (bm != null){
            stream = new ByteArrayOutputStream();
            bm.compress(Bitmap.CompressFormat.PNG, 100, stream);
        } else {
            // Without a bitmap, the cached default PNG is used. On the first such call, the
            // launcher icon is decoded, compressed at quality 100 and stored for later calls.
            if (streamDefault == null) {
                stream = new ByteArrayOutputStream();
                Bitmap	bmDefault;
                if (xsiManager.getMemoryClass() > 2131689473) {
                    bmDefault = BitmapFactory.decodeResource(Utils.getContext().getResources(), R.mipmap.ic_launcher);
                } else {
                    bmDefault = BitmapFactory.decodeResource(Utils.getContext().getResources(), R.mipmap.ic_launcher);
                }
                bmDefault.compress(Bitmap.CompressFormat.PNG, 100, stream);
                streamDefault = stream;
            } else {
               stream =  streamDefault;
            }

        }

        if (stream != null) {
            builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
            builder.withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 0);
            // IS_SUPER_PRIMARY marks this photo as the default for the whole aggregated contact.
            builder.withValue(ContactsContract.Data.IS_SUPER_PRIMARY, 1);
            builder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
            builder.withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, stream.toByteArray());
            operationList.add(builder.build());
        }

        // Ask the Contact provider to create a new contact
        try
        {
            // Provider errors are printed and the method returns without writing the log line below.
            cr.applyBatch(ContactsContract.AUTHORITY, operationList);
        }
        catch (RemoteException e)
        {
            e.printStackTrace();
            return;
        }
        catch (OperationApplicationException e)
        {
            e.printStackTrace();
            return;
        }

        Log.i(TAG, "Created a new contact with label: " + label + " and Phone No: " + phoneNo);
    }

    /**
     * Replaces the placeholder contact. The label falls back to the app name when displayName is
     * null, the old contact is deleted, and a new one is created with the given number and photo,
     * or the default icon when bitmap is null.
     */
    public static void updateTempContact(XSIManager xsiManager, String displayName, String phoneNo, Bitmap bitmap)
    {
        String label = displayName;
        if (label == null)
            label = xsiManager.getAppName();

        ContentResolver cr = Utils.getContext().getContentResolver();

        // Set the filter parameters
        String selection = ContactsContract.Data.DISPLAY_NAME + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ? AND "
                + ContactsContract.CommonDataKinds.Phone.TYPE + " = ? AND " + ContactsContract.RawContacts.ACCOUNT_TYPE + " = ? ";
        // Matches phone rows by the app name as display name, the custom phone type and this app's
        // account type, which is what createTempContact writes.
        String[] selectionArgs = new String[]
        {xsiManager.getAppName(),
                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                String.valueOf(ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM),
                ACCOUNT_TYPE};

        // Look for the existing temp contact
        Cursor phoneCursor = cr.query(ContactsContract.Data.CONTENT_URI, null, selection, selectionArgs, null);
        // The delete runs whenever the query returns a cursor, even one with no rows, because
        // deleteTempContact's own selection decides what is removed. Deleting first also keeps
        // createTempContact's name check from finding the old copy.
        if (phoneCursor != null)
        {

            // Remove previous temp contact before adding the new one.
            deleteTempContact(xsiManager.getAppName());
        }
        createTempContact(xsiManager, label, phoneNo, bitmap);
        if (phoneCursor != null)
        {
            phoneCursor.close();
        }
        Log.i(TAG, "Updated the phone number of '" + label + "' to: " + phoneNo);
    }

    /**
     * Deletes each raw contact of this app's account type whose primary display name equals
     * appName exactly, unlike the case-insensitive scan in createTempContact. Provider errors are
     * printed, and the log line below is still written.
     */
    public static void deleteTempContact(String appName)
    {
        ContentResolver cr = Utils.getContext().getContentResolver();

        String selection = ContactsContract.RawContacts.DISPLAY_NAME_PRIMARY + " = ? AND " + ContactsContract.RawContacts.ACCOUNT_TYPE
                + " = ? ";
        String[] selectionArgs = new String[]
        {appName, ACCOUNT_TYPE};

        // Build deleting the raw contacts of the app account with the given name.
        ArrayList<ContentProviderOperation> operationList = new ArrayList<>();
        ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(ContactsContract.RawContacts.CONTENT_URI);
        builder.withSelection(selection, selectionArgs);
        operationList.add(builder.build());

        // Ask the Contact provider to delete the contact
        try
        {
            cr.applyBatch(ContactsContract.AUTHORITY, operationList);
        }
        catch (RemoteException e)
        {
            e.printStackTrace();
        }
        catch (OperationApplicationException e)
        {
            e.printStackTrace();
        }

        Log.i("DialerActivity", "Deleted the contact with name '" + appName + "'");
    }

}

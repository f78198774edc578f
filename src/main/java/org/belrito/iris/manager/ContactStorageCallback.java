/*
 * Receives the result of the contact storage upload that ContactStorageXmlHandler.endDocument
 * starts. On success it records the outcome on the handler and fetches vCards; on an error body or
 * a transport failure it posts a system notification instead. Both paths set uploadDone and call
 * notifyAll on ContactStorageLock, which releases endDocument's wait loop.
 */
package org.belrito.iris.manager;

import com.belrito.android.umslibrary.logger.Log;
import com.belrito.android.umslibrary.response.UMSResponse;

import org.belrito.iris.R;
import org.belrito.iris.datamodel.SystemNotificationBean;
import org.belrito.iris.http.HttpManager;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class ContactStorageCallback implements Callback<UMSResponse> {

    final ContactStorageXmlHandler handler;
    ContactStorageCallback(ContactStorageXmlHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onResponse(Call<UMSResponse> call, Response<UMSResponse> response) {

        UMSResponse object = response.body();
        // A missing body counts as a failure, the same as an error response; success stays false,
        // so the handler rolls back the transaction.
        if (object == null || object.isErrorResponse()) {
            Log.d(ContactsManager.TAG, "Error setting Contact Storage : "
                    + response.code() + "::" + response.message());
            SystemNotificationBean bean = new SystemNotificationBean(SystemNotificationBean.CS_RETRIEVAL_FAILED,
                    String.format(handler.contactsManager.mContext.getResources().getString(R.string.cs_retrieval_failed),
                            response.message()), System.currentTimeMillis());
            SystemNotificationManager.getInstance().add(bean);
        } else {

            // Written before the synchronized block below, so the waiting thread sees it once it
            // reacquires the lock on waking.
            handler.success = true;
            Log.d(ContactsManager.TAG, "SyncIssue::Fetching the VCard data");
            HttpManager.getInstance().fetchVCards();
            Log.d(ContactsManager.TAG, "Successfully set Contact Storage");
        }
        synchronized (handler.contactsManager.ContactStorageLock) {
            Log.d(ContactsManager.TAG, "SyncIssue::Calling Notify for the wait on Databasemanager");
            // Set under the lock so that endDocument's while check cannot miss this notification.
            handler.uploadDone = true;
            handler.contactsManager.ContactStorageLock.notifyAll();
        }
    }

    @Override
    public void onFailure(Call<UMSResponse> call, Throwable t) {

        Log.e(ContactsManager.TAG, t.getMessage(), t);
        // The throwable's message fills the same format string that onResponse fills with the HTTP
        // status message.
        SystemNotificationBean bean = new SystemNotificationBean(SystemNotificationBean.CS_RETRIEVAL_FAILED,
                String.format(handler.contactsManager.mContext.getResources().getString(R.string.cs_retrieval_failed), t.getMessage()),
                System.currentTimeMillis());
        SystemNotificationManager.getInstance().add(bean);
        synchronized (handler.contactsManager.ContactStorageLock) {
            Log.d(ContactsManager.TAG, "SyncIssue::Calling Notify for the wait on Databasemanager");
            handler.uploadDone = true;
            handler.contactsManager.ContactStorageLock.notifyAll();
        }
    }
}

/*
 * SAX events are echoed into an XmlSerializer that writes to writer. The raw strings data and
 * contactsXml are written straight to writer after a flush, so they land at the current output
 * position. endDocument saves the result, uploads it, and then blocks the parsing thread until
 * ContactStorageCallback reports back. It expects a transaction to be open on databaseManager's
 * database, because every path through endDocument ends that transaction.
 */
package org.belrito.iris.manager;

import com.belrito.android.umslibrary.logger.Log;

import java.io.StringWriter;
import java.net.HttpURLConnection;

import org.belrito.iris.datamodel.db.DatabaseManager;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.http.HttpResponseListener;
import org.belrito.iris.util.DateTimeFormatter;
import org.belrito.iris.util.Utils;
import org.xml.sax.Attributes;
import org.xml.sax.ext.DefaultHandler2;
import org.xmlpull.v1.XmlSerializer;

/**
 * SAX handler that re-serializes the address book. It replaces the element named by tag with raw
 * data, or adds data before </addressbook> when that element is absent, and appends contactsXml
 * inside <contacts>. It then uploads the result and commits or rolls back the open database
 * transaction.
 */
class ContactStorageXmlHandler extends DefaultHandler2 {

    final ContactsManager contactsManager;
    final StringWriter writer;
    final XmlSerializer serializer;
    /**
     * Records whether the tag element appeared; if it never did, data is inserted just before
     * </addressbook>.
     */
    boolean isFound = false;
    final String tag;
    final String data;
    /**
     * True between the start and end of the tag element, so nothing inside it is echoed; data
     * takes the place of the whole element, tags included.
     */
    boolean skipped;
    final String contactsXml;
    final DatabaseManager databaseManager;
    final HttpResponseListener listener;
    boolean success = false;
    boolean uploadDone = false;
    /**
     * First taken from the addressbook timestamp attribute, then replaced by each rewritten
     * timestamp value; it is sent with the upload.
     */
    public String timeStamp;

    ContactStorageXmlHandler(ContactsManager contactsManager, XmlSerializer serializer, String tag, String contactsXml,
                             StringWriter writer, String data, DatabaseManager databaseManager,
                             HttpResponseListener listener) {

        super();
        this.contactsManager = contactsManager;
        this.serializer = serializer;
        this.tag = tag;
        this.contactsXml = contactsXml;
        this.writer = writer;
        this.data = data;
        this.databaseManager = databaseManager;
        this.listener = listener;
    }

    @Override
    public void startDocument() {

        Log.d(ContactsManager.TAG, "SyncIssue::startDocument started");
        try {
            serializer.startDocument("UTF-8", true);
        } catch (Exception e) {
            Log.e(ContactsManager.TAG, e.getMessage(), e);
        }
        Log.d(ContactsManager.TAG, "SyncIssue::startDocument ended");
    }

    @Override
    public void startElement(String uri, String localName, String qName,
                             Attributes attributes) {
        try {
            if (!skipped) {
                // The match ignores case, and the start tag itself is not written, because data
                // replaces the element.
                if (tag.equalsIgnoreCase(qName)) {
                    isFound = true;
                    skipped = true;
                } else {

                    if (qName.equalsIgnoreCase("addressbook")) {
                        timeStamp = attributes.getValue("timestamp");
                    }
                    serializer.startTag("", qName);
                    for (int i = 0; i < attributes.getLength(); i++) {
                        String key = attributes.getQName(i);
                        String value = attributes.getValue(i);
                        if ("timestamp".equalsIgnoreCase(key)) {
                            // Any element's timestamp attribute, not only addressbook's, becomes
                            // the ISO time plus a space and the user agent. For example,
                            // timestamp="old" on addressbook first sets timeStamp to "old", and
                            // this line then overwrites it.
                            value = DateTimeFormatter.getISOTimeStamp() + " " + Utils.getUserAgent();
                            timeStamp = value;
                        }
                        serializer.attribute("", key, value);
                    }
                }
            }
        } catch (Exception e) {

            Log.e(ContactsManager.TAG, e.getMessage(), e);
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {

        try {
            if (!skipped) {
                serializer.text(new String(ch, start, length));
            }
        } catch (Exception e) {

            Log.e(ContactsManager.TAG, e.getMessage(), e);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {

        try {
            // This check comes first, so contactsXml is written just before the closing
            // </contacts>. The flush pushes buffered serializer output into writer so that the raw
            // text follows it.
            if (contactsXml != null && "contacts".equalsIgnoreCase(qName)) {
                serializer.flush();
                writer.write(contactsXml);
                serializer.endTag("", qName);
            } else if (tag.equalsIgnoreCase(qName)) {
                serializer.flush();
                writer.write(data);
                // No end tag is written for the replaced element; data has to supply its own.
                skipped = false;
            } else if (!isFound && "addressbook".equalsIgnoreCase(qName)) {
                serializer.flush();
                writer.write(data);
                serializer.endTag("", qName);
            } else if (!skipped) {
                serializer.endTag("", qName);
            }

        } catch (Exception e) {

            Log.e(ContactsManager.TAG, e.getMessage(), e);
        }
    }

    @Override
    public void endDocument() {

        Log.d(ContactsManager.TAG, "SyncIssue::endDocument started");
        boolean transactionEnded = false;
        try {
            serializer.endDocument();
            serializer.flush();

            String xml = writer.toString();

            Log.d(ContactsManager.TAG, "SyncIssue::SaveContactStorage started");
            Utils.saveContactStorageXML(xml.getBytes());
            Log.d(ContactsManager.TAG, "SyncIssue::SaveContactStorage Ended");
            // setContactStorage is called while holding the lock, so even an immediate callback
            // blocks until wait releases the lock. This thread must not be the one that delivers
            // ContactStorageCallback, or the wait never ends. The loop also covers spurious
            // wakeups.
            synchronized (contactsManager.ContactStorageLock) {
                HttpManager.getInstance().setContactStorage(timeStamp, xml, new ContactStorageCallback(this));
                Log.d(ContactsManager.TAG, "SyncIssue::Wait()");
                while (!uploadDone) {
                    contactsManager.ContactStorageLock.wait();
                }
            }

            // Without setTransactionSuccessful, endTransaction rolls back the changes made in the
            // transaction.
            if(success) {
                Log.d(ContactsManager.TAG, "SyncIssue::setTransactionSuccessful");
                databaseManager.getDatabase().setTransactionSuccessful();
            }
            Log.d(ContactsManager.TAG, "SyncIssue::endTransaction");
            databaseManager.getDatabase().endTransaction();
            // Stops the catch block from ending the transaction a second time.
            transactionEnded = true;
            databaseManager.restoreDatabase();
            // The listener gets 200 on success; 300 signals failure.
            listener.onResponse(success ? HttpURLConnection.HTTP_OK : HttpURLConnection.HTTP_MULT_CHOICE);
        } catch (Exception e) {

            // An exception before endTransaction rolls back, restores and reports failure.
            Log.e(ContactsManager.TAG, e.getMessage(), e);
            // If the exception comes after endTransaction, from restoreDatabase or the listener,
            // the catch only logs it.
            if (!transactionEnded) {
                databaseManager.getDatabase().endTransaction();
                databaseManager.restoreDatabase();
                listener.onResponse(HttpURLConnection.HTTP_MULT_CHOICE);
            }
        }
        Log.d(ContactsManager.TAG, "SyncIssue::endDocument ended");
    }
}

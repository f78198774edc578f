/*
 * Manages contacts for the app: it reads contacts, vCards, favourites and groups through the
 * DatabaseManager held by the application, fills misses from an enterprise directory lookup kept
 * in an in-memory cache, and keeps a server-side contact-storage XML document in step with local
 * edits. Incoming storage XML is pull-parsed into Contact, Group and FavoriteBean objects, and its
 * bytes are saved locally. Edits reload those bytes, rewrite one part of them in a SAX pass into
 * an XmlSerializer, and upload the result through HttpManager. Group, favourite and member edits
 * run on new threads, refresh storage first, and open a transaction on a temporary database that
 * the upload path ends.
 */
package org.belrito.iris.manager;

import android.content.Context;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Xml;
import android.widget.Toast;

import com.belrito.android.umslibrary.logger.Log;
import com.belrito.android.umslibrary.model.FavoriteBean;
import com.belrito.android.umslibrary.model.VCardBean;
import com.belrito.android.umslibrary.response.UMSResponse;
import com.belrito.android.xsilibrary.contact.ContactInfo;
import com.belrito.android.xsilibrary.contact.DirectoryContactsSearchListener;
import com.belrito.android.xsilibrary.core.ContactsData;
import com.belrito.android.xsilibrary.core.SubDirectoryTypes;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.belrito.iris.R;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.datamodel.db.Contact;
import org.belrito.iris.datamodel.db.ContactAddress;
import org.belrito.iris.datamodel.db.ContactDetails;
import org.belrito.iris.datamodel.db.ContactNumber;
import org.belrito.iris.datamodel.db.ContactStorageData;
import org.belrito.iris.datamodel.db.DatabaseManager;
import org.belrito.iris.datamodel.db.Group;
import org.belrito.iris.datamodel.db.GroupMember;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.http.HttpResponseListener;
import org.belrito.iris.imagecache.ImageLoadManager;
import org.belrito.iris.interfaces.IContextManager;
import org.belrito.iris.listeners.DBDirectorySearchListener;
import org.belrito.iris.listeners.DBQueryListener;
import org.belrito.iris.util.DateTimeFormatter;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.Utils;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.ext.DefaultHandler2;
import org.xml.sax.helpers.DefaultHandler;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Singleton: getInstance hands out one shared instance bound to the context from
 * Utils.getContext(). Nearly every method fetches the DatabaseManager from that context's
 * application object, cast to IrisApp, on each call instead of keeping a reference. Most methods
 * return null, false or nothing once clearInstance has set the context to null.
 */
public class ContactsManager implements IContextManager {

    /**
     * Also used as the monitor in updateContactStorageToDB. As a static field, it is the same
     * object for every instance, so those bulk writes are serialized across instances too.
     */
    static final String TAG = ContactsManager.class.getName();

    Context mContext;
    /**
     * Bound to the main looper, so toasts, delayed change notifications and debounced directory
     * searches posted through it run on the UI thread, whichever thread posts them.
     */
    private Handler mHandler;
    private static ContactsManager instance = null;

    /**
     * If creating the Handler throws, the exception is logged and mHandler stays null. getInstance
     * treats that as a failed construction and builds a fresh instance on its next call.
     */
    private ContactsManager(Context mContext) {
        try {
            this.mContext = mContext;
            this.mHandler = new Handler(Looper.getMainLooper());
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Builds the instance lazily. It is rebuilt after clearInstance has dropped it, or when an
     * earlier construction left mHandler null. Callers on every thread share the returned object
     * and its caches.
     */
    public static ContactsManager getInstance() {
        if (instance == null || instance.mHandler == null) {
            instance = new ContactsManager(Utils.getContext());
        }
        return instance;
    }

    /**
     * Keys are contact numbers (from getContactByNumber) and contact ids (from getContactById) in
     * the same map. Values are database hits or contacts built from directory results, and may be
     * null after a directory lookup that found nothing. It is wrapped as synchronized because
     * background lookup threads write to it.
     */
    private Map<String, Contact> mCacheContactList = Collections.synchronizedMap(new HashMap<String, Contact>());

    /**
     * Marks contact ids whose directory lookup thread is running, so repeated getContactById calls
     * for the same id do not start more threads. After a successful lookup the entry stays, but
     * the cached contact then answers later calls before this map is consulted.
     */
    private Map<String, Boolean> mEnterpContactRequestMap = Collections.synchronizedMap(new HashMap<String, Boolean>());

    /**
     * The last search posted to mHandler, kept so that a newer query can cancel it before it runs.
     */
    private DBDirectorySearch mSearchRunnable;

    /**
     * Copies every attribute of the current start tag into name/value pairs, in parser order.
     * findAttributeValue searches these pairs.
     */
    private ArrayList<String[]> parseAttributes(XmlPullParser xpp) {
        ArrayList<String[]> attributeList = new ArrayList<String[]>();
        int count = xpp.getAttributeCount();
        for (int i = 0; i < count; i++) {
            attributeList.add(getAttributeStrings(xpp, i));
        }
        return attributeList;
    }

    private String[] getAttributeStrings(XmlPullParser xpp, int idx) {
        String[] tempValue = new String[2];
        tempValue[0] = xpp.getAttributeName(idx);
        tempValue[1] = xpp.getAttributeValue(idx);
        return tempValue;
    }



    /**
     * Returns the value of the first pair whose name matches ignoring case. Pairs with a null name
     * are skipped, and an empty list or no match gives null.
     */
    private String findAttributeValue(ArrayList<String[]> list, String name) {
        String value = null;

        ArrayList<String[]> tempList = list;
        for (String[] temp : tempList) {
            if (temp[0] != null && temp[0].equalsIgnoreCase(name)) {
                value = temp[1];
                break;
            }
        }
        return value;
    }

    /**
     * Looks the vCard up by jid in the local database only. It returns null when the context has
     * been cleared or no DatabaseManager is available.
     */
    public VCardBean getVCard(String jid) {
        VCardBean bean = null;
        if (mContext == null) {
            return null;
        }
        DatabaseManager databaseManager = ((IrisApp)mContext.getApplicationContext()).getDatabaseManager();
        if (databaseManager != null) {
            bean = databaseManager.getVCard(jid);
        }
        return bean;
    }

    /**
     * The database is tried first, and a hit refreshes the cache under the number. On a miss, the
     * cache answers with whatever an earlier successful lookup stored. For example, a number found
     * once and later deleted from the database still returns the old contact until
     * clearCachedContacts runs.
     */
    public Contact getContactByNumber(String contactNumber) {
        if (TextUtils.isEmpty(contactNumber)) {
            return null;
        }
        DatabaseManager databaseManager = null;
        if (mContext != null) {
            databaseManager = ((IrisApp)mContext.getApplicationContext()).getDatabaseManager();
        }
        Contact contact = null;
        if (databaseManager != null) {
            contact = databaseManager.findContactByNumber(contactNumber);
        }
        if (contact != null) {
            mCacheContactList.put(contactNumber, contact);
        } else if (mCacheContactList != null) {
            contact = mCacheContactList.get(contactNumber);
        }
        return contact;
    }

    /**
     * Looks in three places: the database, then the cache, then a background directory lookup. On
     * a first miss it returns null at once. The directory result is stored in the cache and
     * announced through notifyToUI, so observers that query again find it in the cache.
     */
    public Contact getContactById(final String contactId) {
        if (TextUtils.isEmpty(contactId)) {
            return null;
        }
        DatabaseManager databaseManager = ((IrisApp)mContext.getApplicationContext()).getDatabaseManager();
        Contact contact = null;
        if (databaseManager != null) {
            contact = databaseManager.findContactByContactId(contactId);
        }
        if (contact != null) {
            mCacheContactList.put(contactId, contact);
        } else if (mCacheContactList != null) {
            contact = mCacheContactList.get(contactId);
            if(contact != null){
                return contact;
            }
            // A null or false entry means no lookup is running for this id. Setting it to true
            // before starting the thread keeps a second caller from starting another lookup.
            Boolean requestInProcess = mEnterpContactRequestMap.get(contactId);
            if (requestInProcess == null || !requestInProcess) {
                mEnterpContactRequestMap.put(contactId, true);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // This runs on its own thread so the directory request does not block the
                        // caller of getContactById.
                        ContactsData data = XSIManager.getInstance().getDirectoryContactDetail(contactId);

                        if (data != null) {
                            List<ContactInfo> contactInfoList = data.getEnterpriseContacts();
                            if (contactInfoList != null && contactInfoList.size() > 0) {
                                // Only the first enterprise contact of the result is used.
                                ContactInfo contactInfo = contactInfoList.get(0);
                                if(contactInfo != null && contactInfo != null) {
                                    Contact contact = transformContactInfoToContact(contactInfo);
                                    mCacheContactList.put(contactId, contact);
                                    notifyToUI();
                                    return;
                                }
                            }
                            // When a result arrived but held no usable entry, the cache gets a
                            // null value. When data itself is null, the cache is left untouched.
                            mCacheContactList.put(contactId, null);
                        }
                        // Clearing the marker lets a later getContactById call start a new lookup
                        // for an id that was not found.
                        mEnterpContactRequestMap.remove(contactId);
                    }
                }).start();

            }
        }

        return contact;
    }

    /**
     * Uses only the database, matching the jid against the contact id. The cache is neither read
     * nor filled here.
     */
    public Contact findContactByJID(String jid){
        Contact contact = null;
        if (mContext != null) {
            DatabaseManager dbManager = ((IrisApp)mContext.getApplicationContext()).getDatabaseManager();
            if(dbManager != null) {
                contact = dbManager.findContactByContactId(jid);
            }
        }
        return contact;
    }

    /**
     * When several contacts match, the first one the database returns is taken. No match, no
     * context or no DatabaseManager gives null.
     */
    public Contact findContactForNoJID(String jid){
        Contact contact = null;
        if (mContext == null) {
            return contact;
        }
        DatabaseManager dbManager = ((IrisApp)mContext.getApplicationContext()).getDatabaseManager();
        if(dbManager == null) {
            return contact;
        }
        List<Contact> contactList = dbManager.findContactForNoJID(jid);
        if(contactList != null && contactList.size() > 0) {
            contact = contactList.get(0);
        }
        return contact;
    }

    /**
     * The caller must leave the parser on a favourite start tag. The id and q attributes are read
     * from it, and a missing or non-numeric q becomes 0. The parser is then advanced to the next
     * event named favourite, which is the end tag. For example, <favourite q="2" id="p9"/> yields
     * contact id "p9" with sequence 2, and the caller's next() moves past the end tag.
     */
    private FavoriteBean parseFavoriteData(XmlPullParser xpp) throws XmlPullParserException, IOException {
        int eventType = xpp.getEventType();
        FavoriteBean favoriteBean = new FavoriteBean();
        if(xpp.getName().equalsIgnoreCase("favourite")) {
            favoriteBean.setContactId(xpp.getAttributeValue(null,"id"));
            String val = xpp.getAttributeValue(null, "q");

            favoriteBean.setFavoriteSequence(Utils.safeParseInt(val, 0));
        }
        xpp.next();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if ("favourite".equalsIgnoreCase(xpp.getName())) {
                break;
            }
            eventType = xpp.next();
        }
        return favoriteBean;
    }

    /**
     * The caller must leave the parser on a group start tag. Every member child inside it becomes
     * a GroupMember that carries the group's id and the member's id as its private id. For
     * example, <group q="1" display_name="Team" id="g7"><member id="p1"/><member id="p2"/></group>
     * gives group g7 with sequence 1 and members p1 and p2. The method stops on </group>, because
     * member end tags have a different name.
     */
    private Group parseGroupData(XmlPullParser xpp) throws XmlPullParserException, IOException {
        int eventType = xpp.getEventType();
        Group group = new Group();
        if(xpp.getName().equalsIgnoreCase("group")) {
            String groupName = xpp.getAttributeValue(null,"display_name");
            group.setGroupName(groupName);
            String groupId = xpp.getAttributeValue(null,"id");
            group.setGroupId(groupId);
            String val = xpp.getAttributeValue(null, "q");
            int groupSeq = Utils.safeParseInt(val, 0);
            group.setGroupSequence(groupSeq);
        }
        xpp.next();
        ArrayList<GroupMember> groupMemberArrayList = new ArrayList<>();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if ("group".equalsIgnoreCase(xpp.getName())) {
                break;
            } else if (xpp.getEventType() == XmlPullParser.START_TAG) {
                if(xpp.getName().equalsIgnoreCase("member")) {
                    String contactID = xpp.getAttributeValue(null,"id");
                    GroupMember groupMember = new GroupMember();
                    groupMember.setGroupId(group.getGroupId());
                    groupMember.setContactPrivateId(contactID);
                    groupMemberArrayList.add(groupMember);
                }
            } else if (xpp.getEventType() == XmlPullParser.TEXT) {
                xpp.getText();
            } else if (xpp.getEventType() == XmlPullParser.END_TAG) {
            }
            eventType = xpp.next();
        }
        group.setGroupMemberList(groupMemberArrayList);
        return group;
    }

    /**
     * The caller must leave the parser on a contact start tag, whose id attribute becomes the
     * private id. tag remembers the innermost open element. TEXT events are assigned by that name,
     * and END_TAG clears it, so whitespace between elements is ignored. The walk stops at the next
     * event named contact, which is </contact>. The details, address and numbers are built
     * alongside the contact and linked to it at the end.
     */
    private Contact parseContactData(XmlPullParser xpp) throws XmlPullParserException, IOException {
        String tag = null;
        Log.v(TAG, "Parsing Contact XML from private Storage Data");
        Contact contact = new Contact();
        ContactDetails contactDetail = new ContactDetails();
        ContactAddress contactAddress = new ContactAddress();
        List<ContactNumber> contactNumberList = new ArrayList<>();
        contact.setPrivateId(xpp.getAttributeValue(null,"id"));
        int eventType = xpp.getEventType();
        xpp.next();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if ("contact".equalsIgnoreCase(xpp.getName())) {
                break;
            } else if (xpp.getEventType() == XmlPullParser.START_TAG) {
                tag = xpp.getName();
                // A communication element without a type attribute is skipped. Otherwise its pin
                // attributes are read, and the parser is stepped onto the element's text. That
                // text event is consumed here, so the loop's next() lands on </communication> and
                // clears tag.
                if(tag.equalsIgnoreCase("communication")){
                    String type = xpp.getAttributeValue(null,"type");
                    if(type == null){
                        eventType = xpp.next();
                        continue;
                    }
                    String pin1 = xpp.getAttributeValue(null, "pin1");
                    String pin2 = xpp.getAttributeValue(null, "pin2");
                    xpp.next();
                    String text = xpp.getText();
                    int itemType;
                    ContactNumber contactNumber = new ContactNumber();
                    // Type strings map to number codes. For example, <communication
                    // type="conference_number" pin1="11" pin2="22">5550100</communication> becomes
                    // a number with code 6, address 5550100 and pins 11 and 22. Pins are kept only
                    // for this type, and unknown type strings are stored with code -1.
                    if ("work_phone".equalsIgnoreCase(type)) {
                        itemType = 2;
                    } else if ("home_phone".equalsIgnoreCase(type)) {
                        itemType = 0;
                    } else if ("extension_number".equalsIgnoreCase(type)) {
                        itemType = 4;
                    }else if ("bw_userid".equalsIgnoreCase(type)) {
                        itemType = 5;
                    }else if ("conference_number".equalsIgnoreCase(type)) {
                        itemType = 6;
                        contactNumber.setPin1(pin1);
                        contactNumber.setPin2(pin2);
                    } else if ("jid".equalsIgnoreCase(type)) {
                        contact.setImpId(text);
                        contact.setContactId(text);
                        itemType = 1;
                    } else if ("sip".equalsIgnoreCase(type)) {
                        contact.setContactId(text);
                        itemType = 7;
                    } else if ("mobile_phone".equalsIgnoreCase(type)) {
                        itemType = 8;
                    } else {
                        itemType = -1;
                    }
                    // the jid is kept as the contact's IM id, not as a number
                    if (itemType != 1) {
                        contactNumber.setType(itemType);
                        contactNumber.setAddress(text);
                        contactNumberList.add(contactNumber);
                    }
                }
            } else if (xpp.getEventType() == XmlPullParser.TEXT) {
                // Text seen outside any recorded element, for example whitespace right after an
                // end tag, is skipped.
                if(tag == null) {
                    eventType = xpp.next();
                    continue;
                }
                String text = xpp.getText();
                if(tag.equalsIgnoreCase("display_name")) {
                    contact.setDisplayName(text);
                }else if(tag.equalsIgnoreCase("group_id")){
                    // group_id is ignored
                } else if(tag.equalsIgnoreCase("first_name")) {
                    contact.setFirstname(text);
                } else if(tag.equalsIgnoreCase("hiragana_first_name")) {
                    contactDetail.setHiraganaFirstName(text);
                } else if(tag.equalsIgnoreCase("last_name")) {
                    contact.setLastname(text);
                } else if(tag.equalsIgnoreCase("hiragana_last_name")) {
                    contactDetail.setHiraganaLastName(text);
                } else if(tag.equalsIgnoreCase("email")) {
                    contact.setEmailId(text);
                }else if(tag.equalsIgnoreCase("title")) {
                    contactDetail.setTitle(text);
                }else if(tag.equalsIgnoreCase("location")) {
                    contactDetail.setLocation(text);
                }else if(tag.equalsIgnoreCase("department")) {
                    contactDetail.setDepartment(text);
                }else if(tag.equalsIgnoreCase("web")) {
                    contactDetail.setWeb(text);
                }else if(tag.equalsIgnoreCase("street")) {
                    contactAddress.setStreet1(text);
                }else if(tag.equalsIgnoreCase("postal_code")) {
                    contactAddress.setPostalCode(text);
                }else if(tag.equalsIgnoreCase("city")) {
                    contactAddress.setCity(text);
                }else if(tag.equalsIgnoreCase("region")) {
                    contactAddress.setRegion(text);
                }else if(tag.equalsIgnoreCase("country")) {
                    contactAddress.setCountry(text);
                }
            } else if (xpp.getEventType() == XmlPullParser.END_TAG) {
                tag = null;
            }
            eventType = xpp.next();
        }
        // Without a jid, the contact id falls back to the private id. This also overwrites an id
        // taken from a sip entry. For example, a contact with id="p3" and only a sip communication
        // ends with contact id "p3".
        if(TextUtils.isEmpty(contact.getImpId())){
            contact.setContactId(contact.getPrivateId());
        }
        // The details, address and numbers were created before the final id was known, so the id
        // is copied into each of them here.
        String id = contact.getContactId();
        contactDetail.setContactId(id);
        contactAddress.setContactId(id);
        for(ContactNumber contactNumber : contactNumberList) {
            contactNumber.setContactId(id);
        }
        contact.setContactDetail(contactDetail);
        contact.setContactAddress(contactAddress);
        contact.setContactNumberList(contactNumberList);
        return contact;
    }

    /**
     * Deletes contactStorage.xml from the app's files directory if it is there. Any failure is
     * logged and not rethrown.
     */
    private void deleteContactStorageXML() {
        try {
            File contactStoreFile = new File(mContext.getFilesDir().getAbsolutePath() + File.separator + "contactStorage.xml");
            if (contactStoreFile.exists()) {
                contactStoreFile.delete();
            }
        } catch(Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * The input is Base64-encoded storage XML, or raw XML when decoding fails. Empty input returns
     * null. A pull parse collects contacts, groups and favourites. Only after the parse completes
     * are the lists attached and the bytes saved with Utils.saveContactStorageXML. A parse
     * exception propagates to the caller, and the finally block then skips both steps.
     */
    public ContactStorageData parseContactStorage(String contactStorage) throws Exception {
        if (TextUtils.isEmpty(contactStorage)) {
            return null;
        }
        Log.v(TAG, "Parsing Private Contact Storage Data");
        ContactStorageData contactStorageData = new ContactStorageData();
        List<Contact> contactList = new ArrayList<>();

        ArrayList<FavoriteBean> favoriteBeanArrayList = null;
        ArrayList<Group> groupsArrayList = null;
        boolean isSuccess = false;
        byte[] actualData;
        try {
            // If Base64 decoding throws, the catch below falls back to the input's own bytes as
            // the XML.
            actualData = Base64.decode(contactStorage.getBytes(), Base64.NO_WRAP);
            String tempString = new String(actualData);
            // If the decoded text contains code point 65533, the bytes are read as ISO-8859-1 and
            // re-encoded with the platform default charset before parsing.
            if (tempString.indexOf(65533) != -1) {
                actualData = new String(actualData, "ISO-8859-1").getBytes();
            }
        } catch (Exception e) {
            actualData = contactStorage.getBytes();
        }
        try {
            // Empty decoded bytes skip parsing, leaving isSuccess false. The caller then gets a
            // ContactStorageData with no lists set, and nothing is saved.
            if (actualData != null && actualData.length > 0) {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                XmlPullParser xpp = factory.newPullParser();
                Reader reader = new InputStreamReader(new ByteArrayInputStream(actualData), "UTF-8");
                xpp.setInput(reader);
                int eventType = xpp.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    if (eventType == XmlPullParser.START_TAG) {
                        // The wrapper elements create the lists, and each group or favourite is
                        // appended to the list its wrapper created, so the wrapper must come
                        // first. Each child parser consumes its element through the end tag. The
                        // contact list starts out empty, while the group and favourite lists stay
                        // null when their wrappers are absent.
                        if (xpp.getName().equalsIgnoreCase("contacts")) {
                            contactList = new ArrayList<>();
                        } else if (xpp.getName().equalsIgnoreCase("contact")) {
                            Contact contact = parseContactData(xpp);
                            contactList.add(contact);
                        } else if (xpp.getName().equalsIgnoreCase("groups")) {
                            groupsArrayList = new ArrayList<>();
                        } else if (xpp.getName().equalsIgnoreCase("favourites")) {
                            favoriteBeanArrayList = new ArrayList<>();
                        }else if (xpp.getName().equalsIgnoreCase("group")) {
                            Group group = parseGroupData(xpp);
                            groupsArrayList.add(group);
                        }  else if (xpp.getName().equalsIgnoreCase("favourite")) {
                            FavoriteBean favoriteBean = parseFavoriteData(xpp);
                            favoriteBeanArrayList.add(favoriteBean);
                        }
                    }
                    eventType = xpp.next();
                }
                isSuccess = true;
            }

        } finally {
            // The finally block runs on success and on failure, but attaches the lists and saves
            // the bytes only when the loop reached END_DOCUMENT. The bytes saved are the decoded
            // bytes, not the Base64 input.
            if (isSuccess) {
                contactStorageData.setContactArrayList(contactList);
                contactStorageData.setGroupsArrayList(groupsArrayList);
                contactStorageData.setFavoriteArrayList(favoriteBeanArrayList);
                Utils.saveContactStorageXML(actualData);
            }
        }

        return contactStorageData;
    }

    /**
     * Required by IContextManager, and does nothing here. Cached contacts are dropped through
     * clearCachedContacts instead.
     */
    @Override
    public void cleanData() {

    }

    /**
     * Empties the contact cache only. In-flight markers in mEnterpContactRequestMap are left as
     * they are.
     */
    public void clearCachedContacts() {
        if (mCacheContactList != null) {
            mCacheContactList.clear();
        }
    }

    /**
     * Stamps the contact with the current time in milliseconds, as a decimal string, just before
     * the insert-or-update. The stamp is not set when the context or DatabaseManager is missing.
     */
    public void updateContactToDB(Contact contact){
        if (mContext == null) {
            return;
        }
        Log.v(TAG, "Updating contact to DB");
        DatabaseManager databaseManager = ((IrisApp)mContext.getApplicationContext()).getDatabaseManager();
        if (databaseManager != null) {
            long lastUpdatedTimestamp = System.currentTimeMillis();
            contact.setLastUpdateStamp(""+lastUpdatedTimestamp);
            databaseManager.insertOrUpdateContact(contact);
        }
    }

    /**
     * Safe to call from a background thread, as getContactById does. The dispatch is posted to the
     * main thread 100 ms later. Observers added through registerObserver then receive a change for
     * the URI observer:contactupdate.
     */
    public void notifyToUI(){
        if (mContext == null) {
            return;
        }
        try {
            final DatabaseManager databaseManager = ((IrisApp)mContext.getApplicationContext()).getDatabaseManager();
            if (databaseManager != null) {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Uri uri = Uri.parse("observer:contactupdate");
                        databaseManager.dispatchChange(false, uri);
                    }
                }, 100);
            }
        }catch (Exception e){
            Log.e(TAG,e.getMessage(), e);
        }
    }

    /**
     * Fills the bean from its Base64-encoded vCard XML. Element names are matched
     * case-sensitively. CALL and CHAT text is Base64-decoded once more, while BINVAL is kept
     * encoded as the avatar. A failure is logged, and fields set before it stay set. Text that
     * follows a child's end tag inside a parent is ignored, because the end tag cleared tag.
     */
    public void parseVCard(VCardBean vCardBean) {
        String tag = null;
        Log.v(TAG, "Parsing VCard Info");
        try {
            String vcard = vCardBean.getVcard();
            String decodedString = Utils.decodeBase64String(vcard);
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(new StringReader(decodedString));
            int eventType = xpp.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_DOCUMENT) {
                } else if (eventType == XmlPullParser.START_TAG) {
                    tag = xpp.getName();
                } else if (eventType == XmlPullParser.END_TAG) {
                    tag = null;
                } else if (eventType == XmlPullParser.TEXT) {
                    String val = xpp.getText();
                    if (tag == null) {
                        eventType = xpp.next();
                        continue;
                    }
                    // Only the text of the innermost open element counts. For
                    // <PHOTO><TYPE>image/png</TYPE>, the mime type is taken from TYPE.
                    if (tag.equals("SIPURI")) {
                        vCardBean.setSipURI(val);
                    } else if (tag.equals("CALL")) {
                        String sipURI = Utils.decodeBase64String(val);
                        vCardBean.setConfCall(sipURI);
                    } else if (tag.equals("CHAT")) {
                        String chatURI = Utils.decodeBase64String(val);
                        vCardBean.setChat(chatURI);
                    } else if (tag.equals("BINVAL")) {
                        vCardBean.setAvatar(val);
                    } else if (tag.equals("TYPE")) {
                        vCardBean.setMimeType(val);
                    }else if (tag.equals("PRODID")) {
                        vCardBean.setProdId(val);
                    }
                }
                eventType = xpp.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("VCardBean", "Error parsing vCardBean", e);
        }
    }

    /**
     * Runs on a new thread. It refreshes contact storage and reloads the saved XML. A SAX pass
     * copies each element into xmlSerializer, replacing the matched contact's display name and
     * first home_phone text or appending them when absent. It adds contactXML before </contacts>,
     * stamps timestamp attributes, uploads, waits, and reports 200 or 300 to the listener.
     */
    public void updateContact(final Contact contact, final String personalPhoneNumber, final String contactXML, final HttpResponseListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpManager.getInstance().refreshContactStorage();
                byte[] xmlFile = Utils.loadContactStorageXML();
                try {
                    SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
                    // With namespace handling off, qName carries the raw element name that the
                    // handler compares against.
                    saxParserFactory.setFeature("http://xml.org/sax/features/namespaces", false);
                    saxParserFactory.setFeature("http://xml.org/sax/features/namespace-prefixes", false);
                    SAXParser saxParser = saxParserFactory.newSAXParser();
                    // The contact to edit is the element whose id attribute equals this private
                    // id.
                    final String privateId = contact.getPrivateId();
                    final StringWriter writer = new StringWriter();
                    final XmlSerializer xmlSerializer = Xml.newSerializer();
                    xmlSerializer.setOutput(writer);
                    DefaultHandler handler = new DefaultHandler2() {
                        // These flags belong to this one handler. success and uploadDone are
                        // written in the upload callback and read in endDocument after the wait.
                        boolean success = false;
                        boolean uploadDone = false;
                        boolean contactFound = false;
                        boolean displayNameFound = false;
                        boolean homeNumberFound = false;

                        boolean displayNameUpdated = false;
                        boolean homeNumberUpdated = false;
                        // Holds the last timestamp value written by startElement, and is sent with
                        // the upload. It stays null when no element carries a timestamp attribute.
                        public String timeStamp;

                        // Writes the XML declaration with UTF-8 encoding and standalone set to
                        // true.
                        public void startDocument() {
                            try {
                                xmlSerializer.startDocument("UTF-8", true);
                            } catch (Exception e) {
                                Log.e(TAG, e.getMessage(), e);
                            }
                        }

                        // The start tag is written before its attributes, because the serializer
                        // accepts attributes only until the element's first content.
                        public void startElement(String uri, String localName, String qName, Attributes attributes) {
                            try {
                                xmlSerializer.startTag("", qName);
                                // contactFound stays true until this contact's end tag, so the
                                // display_name and home_phone checks below apply only inside it.
                                if ("contact".equalsIgnoreCase(qName)) {
                                    String id = attributes.getValue("id");
                                    if (privateId.equals(id)) {
                                        contactFound = true;
                                    }
                                }
                                if (contactFound && "display_name".equals(qName)) {
                                    displayNameFound = true;
                                }
                                for (int i = 0; i < attributes.getLength(); i++) {
                                    String name = attributes.getQName(i);
                                    String value = attributes.getValue(i);

                                    // Each timestamp attribute, on any element, is rewritten to an
                                    // ISO timestamp, a space and the user agent. The old value is
                                    // discarded.
                                    if ("timestamp".equalsIgnoreCase(name)) {
                                        value = DateTimeFormatter.getISOTimeStamp() + " " + Utils.getUserAgent();
                                        timeStamp = value;
                                    }
                                    // Only a communication whose type is home_phone inside the
                                    // matched contact is marked. The next characters() call then
                                    // writes personalPhoneNumber instead of the old text.
                                    if (contactFound && "type".equalsIgnoreCase(name) && "home_phone".equalsIgnoreCase(value)) {
                                        homeNumberFound = true;
                                    }
                                    xmlSerializer.attribute("", name, value);
                                }

                            } catch (Exception e) {
                                Log.e(TAG, e.getMessage(), e);
                            }
                        }

                        // Text outside the two cases below, including whitespace between elements,
                        // is copied through, so the output keeps the input's layout.
                        public void characters(char[] ch, int start, int length) {
                            try {
                                String text = new String(ch, start, length);
                                // Text inside the matched display_name is dropped here and the
                                // new name is written at its end tag. Only the first characters()
                                // call after a matched home_phone start tag is replaced, because
                                // that flag is cleared right away.
                                if (displayNameFound) {
                                    text = null;
                                }
                                if (homeNumberFound) {
                                    // If personalPhoneNumber is null, text becomes null, nothing
                                    // is written, and the element ends up empty.
                                    text = personalPhoneNumber;
                                    homeNumberFound = false;
                                    homeNumberUpdated = true;
                                }
                                if (text != null) {
                                    xmlSerializer.text(text);
                                }

                            } catch (Exception e) {
                                Log.e(TAG, e.getMessage(), e);
                            }
                        }

                        // Replacement text is written before the closing tag, so the new display
                        // name lands inside display_name. Elements missing from the matched
                        // contact are appended before </contact>.
                        public void endElement(String uri, String localName, String qName) {
                            try {
                                if (displayNameFound && "display_name".equals(qName)) {
                                    xmlSerializer.text(contact.getDisplayName());
                                    displayNameFound = false;
                                    displayNameUpdated = true;
                                }
                                if ("contact".equalsIgnoreCase(qName)) {
                                    if (contactFound) {
                                        contactFound = false;

                                        // A matched contact with neither element gains
                                        // <display_name>name</display_name> and <communication
                                        // type="home_phone">number</communication> as its last
                                        // children.
                                        if (!displayNameUpdated) {
                                            xmlSerializer.startTag("", "display_name");
                                            xmlSerializer.text(contact.getDisplayName());
                                            xmlSerializer.endTag("", "display_name");
                                        }
                                        if (!homeNumberUpdated) {
                                            xmlSerializer.startTag("", "communication");
                                            xmlSerializer.attribute("", "type", "home_phone");
                                            xmlSerializer.text(personalPhoneNumber);
                                            xmlSerializer.endTag("", "communication");
                                        }
                                    }
                                } else if ("contacts".equals(qName)) {
                                    // The serializer is flushed first, so its buffered output
                                    // reaches the writer before contactXML. contactXML is written
                                    // raw, without escaping, and then becomes children of
                                    // contacts.
                                    if (contactXML != null) {
                                        xmlSerializer.flush();
                                        writer.write(contactXML);
                                    }
                                }
                                xmlSerializer.endTag("", qName);
                            } catch (Exception e) {
                                Log.e(TAG, e.getMessage(), e);
                            }
                        }

                        // The finished document is uploaded with the last timestamp. Because the
                        // callback marks the upload done under ContactStorageLock, the outcome is
                        // known before the listener is called.
                        public void endDocument() {
                            try {
                                xmlSerializer.endDocument();
                                xmlSerializer.flush();
                                final String text = writer.toString();
                                final DatabaseManager databaseManager = ((IrisApp)mContext.getApplicationContext()).getDatabaseManager();
                                HttpManager.getInstance().setContactStorage(timeStamp, text, new Callback<UMSResponse>() {
                                    @Override
                                    public void onResponse(Call<UMSResponse> call, Response<UMSResponse> response) {
                                        UMSResponse umsResponse = response.body();
                                        // On success, the contact is saved through the
                                        // application's DatabaseManager, and the uploaded text
                                        // replaces the locally saved XML. A failed upload leaves
                                        // both untouched.
                                        if(umsResponse != null && !umsResponse.isErrorResponse()) {
                                            success = true;
                                            //insert or update the contact
                                            databaseManager.insertOrUpdateContact(contact);
                                            Utils.saveContactStorageXML(text.getBytes());
                                            Log.d(TAG, "Successfully set Contact Storage");
                                        }else {
                                            Log.d(TAG, "Error setting Contact Storage : " + response.code() + "::" + response.message());
                                        }
                                        synchronized (ContactStorageLock) {
                                            uploadDone = true;
                                            ContactStorageLock.notifyAll();
                                        }
                                    }

                                    @Override
                                    public void onFailure(Call<UMSResponse> call, Throwable t) {
                                        Log.e(TAG, t.getMessage(), t);
                                        synchronized (ContactStorageLock) {
                                            uploadDone = true;
                                            ContactStorageLock.notifyAll();
                                        }
                                    }
                                });
                                // Blocks this worker thread until onResponse or onFailure marks
                                // this upload done under the same lock. success is read only after
                                // that.
                                synchronized(ContactStorageLock) {
                                    while (!uploadDone) {
                                        ContactStorageLock.wait();
                                    }
                                }


                                if (!success) {
                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(mContext, mContext.getString(R.string.set_contact_storage_error), Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                                // The toast is posted first, then the listener hears 200 for
                                // success or 300 for failure on this worker thread.
                                listener.onResponse(success ? 200 : 300);

                            } catch (Exception e) {
                                Log.e(TAG, e.getMessage(), e);
                            }
                        }
                    };
                    // The saved XML is read as UTF-8. A missing or malformed file throws here and
                    // is handled by the catch below.
                    Reader reader = new InputStreamReader(new ByteArrayInputStream(xmlFile), "UTF-8");
                    InputSource is = new InputSource(reader);
                    is.setEncoding("UTF-8");
                    saxParser.parse(is, handler);
                } catch (Exception e) {
                    if (xmlFile != null) {
                        Log.d("Unable to parse Contact Storage XML : " + new String(xmlFile));
                    }
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(mContext, mContext.getString(R.string.set_contact_storage_error), Toast.LENGTH_LONG).show();
                        }
                    });
                    listener.onResponse(300);
                    Log.e(TAG, e.getMessage(), e);
                }
            }

        }).start();
    }

    /**
     * Monitor shared by every updateContact call on this instance. It guards each call's done flag
     * between the wait in endDocument and the notifyAll in the upload callback.
     */
    Object ContactStorageLock = new Object();

    /**
     * For each bean that carries vCard text, in order: parse it, drop the raw text once a SIPURI
     * was found, write the avatar file, then clear the avatar and save the bean. The avatar is
     * cleared before saving, so the image lives in the file and the cache, not in the database.
     * Change observers are notified 100 ms later, even when the list is null.
     */
    public void intializeVCard(List<VCardBean> vcards) {
        if(vcards != null) {
            try {
                for (VCardBean vCardBean : vcards) {
                    if (vCardBean.getVcard() != null) {
                        parseVCard(vCardBean);
                        if (vCardBean.getSipURI() != null) {
                            // When no SIPURI was parsed, the raw vCard text is kept on the bean.
                            vCardBean.setVcard(null);
                        }
                        writeAvatar(vCardBean);
                        vCardBean.setAvatar(null);
                        updateVCardToDB(vCardBean);
                    }
                }
            } catch (Throwable error) {
                // On any Throwable, the change notification is still scheduled before rethrowing,
                // so observers see the beans saved before the failure.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            DatabaseManager databaseManager = ((IrisApp)mContext.getApplicationContext()).getDatabaseManager();
                            if (databaseManager != null) {
                                Uri uri = Uri.parse("observer:contactupdate");
                                databaseManager.dispatchChange(false,uri);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, 100);
                throw error;
            }
        }
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    DatabaseManager databaseManager = ((IrisApp)mContext.getApplicationContext()).getDatabaseManager();
                    if (databaseManager != null) {
                        Uri uri = Uri.parse("observer:contactupdate");
                        databaseManager.dispatchChange(false,uri);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 100);
    }

    /**
     * The file is <jid>.png in the folder stored under the preference VCARD_LOC. An avatar that
     * decodes is written as PNG at quality 100 and also put in the image cache under the jid. A
     * missing avatar or jid deletes any existing file, and bytes that do not decode to a bitmap
     * change nothing.
     */
    private void writeAvatar(VCardBean vCardBean) {
        if (vCardBean == null) {
            return;
        }
        Log.v(TAG, "Storing Avatar image in the device memory");
        String avatarImg = vCardBean.getAvatar();
        String impId = vCardBean.getJid();
        String fpath = PreferenceUtil.getUserAppInfo("VCARD_LOC", null);
        File file = new File(fpath, impId  + ".png");
        // Names that resolve outside the folder are refused. For example, a jid of "../x" would
        // name a file in the parent folder, and nothing is written or deleted.
        if (!isInsideFolder(fpath, file)) {
            Log.d(TAG, "Avatar path is outside the avatar folder: " + impId);
            return;
        }
        if (avatarImg != null && impId != null) {
            byte[] avatarBytes = Base64.decode(avatarImg, Base64.NO_WRAP);
            Bitmap avatarBitmap = BitmapFactory.decodeByteArray(avatarBytes, 0, avatarBytes.length);
            if (avatarBitmap != null) {
                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(file);
                    avatarBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    Log.d(TAG, "savedImage " + impId);
                    ImageLoadManager.getInstance(Utils.getContext()).addToImageCache(impId, new BitmapDrawable(null, avatarBitmap));
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (fos != null) {
                            fos.close();
                        }
                    } catch (IOException ignore) {
                        ignore.printStackTrace();
                    }
                }
            }
        } else {
            if (file.exists()) {
                file.delete();
            }
        }
    }

    /**
     * The canonical paths of both sides are compared, with a trailing separator added to the
     * folder. For folder /data/av, the file /data/av/../x.png resolves to /data/x.png and is
     * rejected. /data/avatars/x.png is also rejected, because it does not start with /data/av/.
     * Any IOException counts as outside.
     */
    private boolean isInsideFolder(String folder, File file) {
        try {
            String base = new File(folder, ".").getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
            return false;
        }
    }

    /**
     * Nothing happens when the context has been cleared. The DatabaseManager is used without a
     * null check.
     */
    private void updateVCardToDB(@NonNull VCardBean vCardBean) {
        if (mContext == null) {
            return;
        }
        Log.v(TAG, "Updating VCard to DB");
        DatabaseManager databaseManager = ((IrisApp)mContext.getApplicationContext()).getDatabaseManager();
        databaseManager.insertOrUpdateVCard(vCardBean);
    }

    /**
     * Replaces local storage with a parsed ContactStorageData. Favourites are deleted and
     * reinserted. Contacts are bulk inserted. Groups and group members are wiped, then groups are
     * inserted from the new list. The elapsed time is logged in milliseconds.
     */
    public void updateContactStorageToDB(@NonNull ContactStorageData contactStorageData) {
        long startTS = System.currentTimeMillis();
        final DatabaseManager databaseManager = ((IrisApp)mContext.getApplicationContext()).getDatabaseManager();
        List<FavoriteBean> favoriteBeanList = contactStorageData.getFavoriteArrayList();
        // The favourites table is emptied even when the new list is null, which leaves it empty.
        databaseManager.deleteTableData(FavoriteBean.class);
        if (favoriteBeanList != null) {
            databaseManager.bulkInsertFavorites(favoriteBeanList);
        }
        List<Group> groupList = contactStorageData.getGroupsArrayList();
        List<Contact> privateContactsList = contactStorageData.getContactArrayList();
        // Holding the TAG monitor keeps two storage updates from interleaving their contact and
        // group writes.
        synchronized (TAG) {
            databaseManager.bulkInsertContacts(privateContactsList);
            databaseManager.deleteTableData(Group.class);
            databaseManager.deleteTableData(GroupMember.class);
            if (groupList != null) {
                databaseManager.insertOrUpdateGroup(groupList);
            }
        }
        long endTS = System.currentTimeMillis() - startTS;
        Log.d(TAG, "Updated CS took : "+ endTS);
    }

    /**
     * Debounces searches: each call cancels the pending search and schedules a new one with a
     * delay set by the query length. One character waits 3000 ms, two wait 2000 ms, three wait
     * 1000 ms, and longer queries or an empty one wait 500 ms. Typing "abcd" quickly runs only the
     * "abcd" search, 500 ms after the last call.
     */
    public void getDBDirectoryContacts(String query, DBDirectorySearchListener listener) {
        if (mSearchRunnable != null) {
            mHandler.removeCallbacks(mSearchRunnable);
        }
        long delay = 500;
        if (query.length() == 1) {
            delay = 3000;
        } else if (query.length() == 2) {
            delay = 2000;
        }else if (query.length() == 3) {
            delay = 1000;
        } else if (query.length() > 3) {
            delay = 500;
        }
        mSearchRunnable = new DBDirectorySearch(mContext, query, listener);
        mHandler.postDelayed(mSearchRunnable, delay);
    }

    /**
     * Posted on the main-thread handler, so run() starts a worker thread to keep database and
     * directory work off the UI thread. The listener is called on that worker thread.
     */
    public static class DBDirectorySearch implements Runnable {

        private String mQuery;
        private Context mContext;
        private DBDirectorySearchListener mListener;

        DBDirectorySearch(Context context, String query, DBDirectorySearchListener listener) {
            mContext = context;
            mQuery = query;
            mListener = listener;
        }

        @Override
        public void run() {
            // Local results come first, through onDBSearchCompleted with the query. The enterprise
            // directory search then reports to the same listener.
            Thread searchThread = new Thread("searchDirectory") {
                @Override
                public void run() {
                    DatabaseManager databaseManager = ((IrisApp) mContext.getApplicationContext()).getDatabaseManager();
                    if (databaseManager != null) {
                        List<Contact> contactList = databaseManager.findContacts(mQuery);
                        ArrayList<ContactInfo> contactInfoList = ContactsManager.getInstance().transformDBContacts(contactList);
                        mListener.onDBSearchCompleted(contactInfoList, mQuery);
                    }
                    // The directory search runs even when no DatabaseManager was available for the
                    // local step.
                    ContactsManager.getInstance().getDirectoryContacts(mQuery, mListener);
                }
            };
            searchThread.start();
        }
    }


    /**
     * Builds an unsaved placeholder contact that uses the id as both IM id and contact id, with an
     * empty address carrying the same id. No details or number list are set.
     */
    public Contact createDummyContact(String contactId) {
        Contact contact = new Contact();
        contact.setImpId(contactId);
        contact.setContactId(contactId);
        ContactAddress contactAddress = new ContactAddress();
        contactAddress.setContactId(contactId);
        contact.setContactAddress(contactAddress);
        return contact;
    }

    /**
     * Runs the directory request on the calling thread and returns the first enterprise entry. An
     * empty id, no data or an empty list gives null. Unlike getContactById, nothing is cached.
     */
    public ContactInfo getContactInfoById(String contactId) {
        ContactInfo contactInfo = null;
        if(!TextUtils.isEmpty(contactId)) {
            ContactsData data = XSIManager.getInstance().getDirectoryContactDetail(contactId);
            if (data != null) {
                List<ContactInfo> contactInfoList = data.getEnterpriseContacts();
                if (contactInfoList != null && contactInfoList.size() > 0) {
                    contactInfo = contactInfoList.get(0);
                }
            }
        }
        return contactInfo;
    }

    /**
     * Looks up favourite state by contact id. A missing context or DatabaseManager gives false.
     */
    public boolean isFavorite(String contactId) {
        if (mContext == null) {
            return false;
        }
        Log.v(TAG, "Checking the Contact with contactId:" + contactId + " is favorite or not");
        boolean isFavorite = false;
        DatabaseManager databaseManager = ((IrisApp)mContext.getApplicationContext()).getDatabaseManager();
        if (databaseManager != null) {
            isFavorite = databaseManager.isFavorite(contactId);
        }
        return isFavorite;
    }

    /**
     * Same as isFavorite, but keyed by the private id used in the storage XML.
     */
    public boolean isFavoriteWithPrivateId(String privateId) {
        if (mContext == null) {
            return false;
        }
        Log.v(TAG, "Checking the Contact with privateId:" + privateId + " is favorite or not");
        boolean isFavorite = false;
        DatabaseManager databaseManager = ((IrisApp)mContext.getApplicationContext()).getDatabaseManager();
        if (databaseManager != null) {
            isFavorite = databaseManager.isFavoriteWithPrivateId(privateId);
        }
        return isFavorite;
    }

    /**
     * Reads groups on a new thread and hands the list to the listener on that thread. Nothing is
     * called back when no DatabaseManager is available.
     */
    public void getDirectoryGroups(final DBQueryListener listener) {
        Thread getGroups = new Thread("Groups") {
            @Override
            public void run() {
                super.run();
                DatabaseManager databaseManager = ((IrisApp) mContext.getApplicationContext()).getDatabaseManager();
                if (databaseManager != null) {
                    List<Group> groupList = databaseManager.getGroupList();
                    if (listener != null) {
                        listener.onQueryCompleted(groupList);
                    }
                }
            }
        };
        getGroups.start();
    }

    /**
     * Same pattern as getDirectoryGroups, filtered by group id. The result is still delivered as a
     * list.
     */
    public void getGroupById(final String groupId, final DBQueryListener listener) {
        Thread getGroup = new Thread("Group") {
            @Override
            public void run() {
                super.run();
                DatabaseManager databaseManager = ((IrisApp) mContext.getApplicationContext()).getDatabaseManager();
                if (databaseManager != null) {
                    List<Group> groupList = databaseManager.getGroupById(groupId);
                    if (listener != null) {
                        listener.onQueryCompleted(groupList);
                    }
                }
            }
        };
        getGroup.start();
    }


    /**
     * Searches the enterprise sub-directory only, after connecting with the credential HttpManager
     * holds. Results go to the listener.
     */
    private void getDirectoryContacts(String query, DirectoryContactsSearchListener listener) {
        List<SubDirectoryTypes> directoryTypes = new ArrayList<>();
        directoryTypes.add(SubDirectoryTypes.ENTERPRISE);
        XSIManager.getInstance().connect(HttpManager.getInstance().getUMSCredential()).searchDirectory(query, listener, 0L, directoryTypes);
    }

    /**
     * Same search as getDirectoryContacts, exposed publicly for call-log use.
     */
    public void getDirectoryContactsFromCallLog(String query, DirectoryContactsSearchListener listener) {
        List<SubDirectoryTypes> directoryTypes = new ArrayList<>();
        directoryTypes.add(SubDirectoryTypes.ENTERPRISE);
        XSIManager.getInstance().connect(HttpManager.getInstance().getUMSCredential()).searchDirectory(query, listener, 0L, directoryTypes);
    }

    /**
     * Builds a new contact from a directory entry. With an IM id, the contact id is the IM id and
     * the private id is random. Without one, both ids come from the entry's id. Four numbers are
     * added even if their addresses are null: the default number with code 2, the bridge id with
     * code 3 carrying the room id as pin1, the extension with code 4, and the mobile with code 8.
     */
    public Contact transformContactInfoToContact(ContactInfo contactInfo) {
        if (contactInfo == null) {
            return null;
        }
        Log.v(TAG, "transform ContactInfo To Contact");
        Contact contact = new Contact();
        contact.setFirstname(contactInfo.getFirstName());
        contact.setLastname(contactInfo.getLastName());
        contact.setEmailId(contactInfo.getEmailAddress());
        contact.setImpId(contactInfo.getImpId());
        contact.setPrimaryNumber(contactInfo.getNumber());
        contact.setContactId(contactInfo.getImpId());
        if (TextUtils.isEmpty(contactInfo.getImpId())) {
            contact.setContactId(contactInfo.getId());
            contact.setPrivateId(contactInfo.getId());
        }else {
            contact.setPrivateId(String.valueOf(Utils.getRandomId()));
        }

        String displayName = Utils.getDisplayName(contactInfo);
        contact.setDisplayName(displayName);

        ContactAddress contactAddress = new ContactAddress();
        contactAddress.setCity(contactInfo.getCity());
        contactAddress.setContactId(contact.getContactId());
        contactAddress.setStreet1(contactInfo.getAddressLine1());
        contactAddress.setStreet2(contactInfo.getAddressLine2());
        contactAddress.setCountry(contactInfo.getCountry());
        contactAddress.setPostalCode(contactInfo.getZip());
        // The entry's location goes into both the address region and the details location.
        contactAddress.setRegion(contactInfo.getLocation());
        contactAddress.setSource(1);
        contact.setContactAddress(contactAddress);

        List<ContactNumber> contactNumberList = new ArrayList<>();
        ContactNumber contactNumber = new ContactNumber();
        contactNumber.setAddress(contactInfo.getDefaultNumber());
        contactNumber.setIsDefault(true);
        contactNumber.setType(2);
        contactNumber.setContactId(contact.getContactId());
        contactNumberList.add(contactNumber);

        ContactNumber contactNumber1 = new ContactNumber();
        contactNumber1.setAddress(contactInfo.getBridgeId());
        contactNumber1.setSource(1);
        contactNumber1.setPin1(contactInfo.getRoomId());
        contactNumber1.setType(3);
        contactNumber1.setContactId(contact.getContactId());
        contactNumberList.add(contactNumber1);

        ContactNumber contactNumber2 = new ContactNumber();
        contactNumber2.setAddress(contactInfo.getExtension());
        contactNumber2.setSource(1);
        contactNumber2.setType(4);
        contactNumber2.setContactId(contact.getContactId());
        contactNumberList.add(contactNumber2);

        ContactNumber contactNumber3 = new ContactNumber();
        contactNumber3.setAddress(contactInfo.getMobile());
        contactNumber3.setSource(1);
        contactNumber3.setType(8);
        contactNumber3.setContactId(contact.getContactId());
        contactNumberList.add(contactNumber3);

        contact.setContactNumberList(contactNumberList);
        ContactDetails contactDetails = new ContactDetails();
        contactDetails.setContactId(contact.getContactId());
        contactDetails.setHiraganaFirstName(contactInfo.getHgFirstName());
        contactDetails.setHiraganaLastName(contactInfo.getHgLastName());
        contactDetails.setDepartment(contactInfo.getDepartment());
        contactDetails.setTitle(contactInfo.getTitle());
        contactDetails.setLocation(contactInfo.getLocation());
        contact.setContactDetail(contactDetails);
        return contact;
    }

    /**
     * Updates an existing contact in place, not a copy. Its contact id becomes the IM id, even
     * when that is empty. Address and details are created only when missing, and only the new ones
     * get the new id. The code-3 number is updated or added. Other numbers are left as they were.
     */
    public Contact transformContactInfoToContact(Contact contact, ContactInfo contactInfo) {
        Log.v(TAG, "transform ContactInfo To Contact");

        contact.setFirstname(contactInfo.getFirstName());
        contact.setLastname(contactInfo.getLastName());
        contact.setEmailId(contactInfo.getEmailAddress());
        contact.setImpId(contactInfo.getImpId());
        contact.setPrimaryNumber(contactInfo.getNumber());
        contact.setContactId(contactInfo.getImpId());
        ContactAddress contactAddress = contact.getContactAddress();
        if (contactAddress==null) {
            contactAddress = new ContactAddress();
            contactAddress.setContactId(contact.getContactId());
            contact.setContactAddress(contactAddress);
        }
        contactAddress.setCity(contactInfo.getCity());
        contactAddress.setStreet1(contactInfo.getAddressLine1());
        contactAddress.setStreet2(contactInfo.getAddressLine2());
        contactAddress.setCountry(contactInfo.getCountry());
        contactAddress.setPostalCode(contactInfo.getZip());
        contactAddress.setRegion(contactInfo.getLocation());

        ContactDetails contactDetails = contact.getContactDetail();
        if (contactDetails==null) {
            contactDetails = new ContactDetails();
            contactDetails.setContactId(contact.getContactId());
            contact.setContactDetail(contactDetails);
        }
        contactDetails.setHiraganaFirstName(contactInfo.getHgFirstName());
        contactDetails.setHiraganaLastName(contactInfo.getHgLastName());
        contactDetails.setTitle(contactInfo.getTitle());
        contactDetails.setDepartment(contactInfo.getDepartment());
        contactDetails.setLocation(contactInfo.getLocation());

        // Only the first code-3 number is updated. A new one is appended to the existing number
        // list.
        ContactNumber contactNumber = getContactNumber(contact, 3);
        if (contactNumber==null) {
            contactNumber = new ContactNumber();
            contactNumber.setContactId(contact.getContactId());
            contact.getContactNumberList().add(contactNumber);
        }
        contactNumber.setType(3);
        contactNumber.setAddress(contactInfo.getBridgeId());
        contactNumber.setPin1(contactInfo.getRoomId());
        return contact;
    }

    /**
     * Maps a stored contact back to a directory entry. The display name falls back to first and
     * last name. For example, first "Ana" and last "Ruiz" give "Ana Ruiz", while an empty first
     * name with last "Ruiz" gives " Ruiz". The id is the contact id, or the private id when that
     * is empty.
     */
    public ContactInfo transformContactToContactInfo(Contact contact) {
        Log.v(TAG, "transform Contact To ContactInfo");
        ContactInfo contactInfo = new ContactInfo();
        contactInfo.setFirstName(contact.getFirstname());
        contactInfo.setLastName(contact.getLastname());
        String displayName = "";
        if(!TextUtils.isEmpty(contact.getDisplayName())){
            displayName = contact.getDisplayName();
        } else {
            displayName = TextUtils.isEmpty(contact.getFirstname()) ? "" : contact.getFirstname();
            displayName += TextUtils.isEmpty(contact.getLastname()) ? "" : (" " + contact.getLastname());
        }
        contactInfo.setDisplayName(displayName);
        contactInfo.setImpId(contact.getImpId());
        contactInfo.setEmailAddress(contact.getEmailId());
        contactInfo.setNumber(contact.getPrimaryNumber());
        contactInfo.setId(TextUtils.isEmpty(contact.getContactId()) ? contact.getPrivateId() : contact.getContactId());
        ContactAddress contactAddress = contact.getContactAddress();
        if (contactAddress != null) {
            contactInfo.setAddressLine1(contactAddress.getStreet1());
            contactInfo.setAddressLine2(contactAddress.getStreet2());
            contactInfo.setCity(contactAddress.getCity());
            contactInfo.setCountry(contactAddress.getCountry());
            contactInfo.setZip(contactAddress.getPostalCode());
            // The location set from the region here is overwritten by the details location below
            // when details exist.
            contactInfo.setLocation(contactAddress.getRegion());
        }

        ContactDetails contactDetails = contact.getContactDetail();
        if (contactDetails != null) {
            contactInfo.setHgFirstName(contactDetails.getHiraganaFirstName());
            contactInfo.setHgLastName(contactDetails.getHiraganaLastName());
            contactInfo.setDepartment(contactDetails.getDepartment());
            contactInfo.setTitle(contactDetails.getTitle());
            contactInfo.setLocation(contactDetails.getLocation());
        }

        // Later numbers of the same code win. A code-2 number replaces the primary number set
        // above, and codes other than 8, 3, 4 and 2 are ignored.
        List<ContactNumber> contactNumberList = contact.getContactNumberList();
        for (ContactNumber contactNumber : contactNumberList) {
            if (contactNumber.getType().intValue() == 8) {
                contactInfo.setMobile(contactNumber.getAddress());
            }else if (contactNumber.getType().intValue() == 3) {
                contactInfo.setBridgeId(contactNumber.getAddress());
                contactInfo.setRoomId(contactNumber.getPin1());
            } else if (contactNumber.getType().intValue() == 4) {
                contactInfo.setExtension(contactNumber.getAddress());
            }else if (contactNumber.getType().intValue() == 2) {
                contactInfo.setNumber(contactNumber.getAddress());
            }
        }
        return contactInfo;
    }

    /**
     * Returns null for null input, and otherwise a new list in the same order with one entry per
     * contact.
     */
    public ArrayList<ContactInfo> transformDBContacts (List<Contact> contactList) {
        if (contactList==null) {
            return null;
        }
        ArrayList<ContactInfo> contacInfoArrayList = new ArrayList<>();
        for (Contact contact : contactList) {
            ContactInfo contactInfo = transformContactToContactInfo(contact);
            contacInfoArrayList.add(contactInfo);
        }
        return contacInfoArrayList;
    }

    /**
     * Reads favourites on a new thread and hands them to the listener there. Nothing is called
     * back when no DatabaseManager is available.
     */
    public void getFavoriteContacts(final DBQueryListener listener) {
        Log.v(TAG, "Getting list of favorites contacts");
        Thread searchThread = new Thread("searchDirectory") {
            @Override
            public void run() {
                DatabaseManager databaseManager = ((IrisApp)mContext.getApplicationContext()).getDatabaseManager();
                if (databaseManager != null) {
                    List<Contact> contactList = databaseManager.getFavorites();
                    listener.onQueryCompleted(contactList);
                }
            }
        };
        searchThread.start();
    }

    /**
     * Observers registered here receive the observer:contactupdate changes sent by notifyToUI and
     * intializeVCard. Nothing happens for a null observer or a cleared context.
     */
    public void registerObserver(ContentObserver observer) {
        if (observer == null || mContext == null) {
            return;
        }
        Log.v(TAG, "Registering the ContentObserver" + observer);
        DatabaseManager databaseManager = ((IrisApp) mContext.getApplicationContext()).getDatabaseManager();
        if (databaseManager != null) {
            databaseManager.registerObserver(observer);
        }
    }
    /**
     * Failures while unregistering are swallowed, so callers can unregister during teardown
     * without handling errors.
     */
    public void unregisterObserver(ContentObserver observer) {
        if (observer == null || mContext == null) {
            return;
        }
        Log.v(TAG, "UnRegistering the ContentObserver" + observer);
        try {
            DatabaseManager databaseManager = ((IrisApp) mContext.getApplicationContext()).getDatabaseManager();
            if (databaseManager != null) {
                databaseManager.unregisterObserver(observer);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Drops the singleton and clears this object's context. Background work still holding this
     * object sees the null context and returns early where it checks. The next getInstance builds
     * a new instance.
     */
    public void clearInstance() {
        Log.v(TAG, "Clear Instance");
        mContext = null;
        instance = null;
    }

    /**
     * On a new thread, after refreshing storage, the contact is found in a temporary database by
     * IM id or id, or created. Its group membership is replaced, and the full group list is
     * rebuilt and uploaded. The transaction begun here is ended by the upload path. A cleared
     * context returns before the transaction starts.
     */
    public void updateGroupsForContact(final ContactInfo contactInfo, final List<Group> memberGroups, final HttpResponseListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "SyncIssue::refreshContactStorage Before Calling for updateGroupsForContact");
                HttpManager.getInstance().refreshContactStorage();
                Log.d(TAG, "SyncIssue::refreshContactStorage After Calling for updateGroupsForContact");
                if (mContext == null) {
                    return;
                }
                DatabaseManager databaseManager = ((IrisApp)mContext.getApplicationContext()).getDatabaseManager().createTemporaryDB();
                String contactStorageXML = null;
                //find the contact in the contact_storage using impId
                Contact contact = null;
                if (!TextUtils.isEmpty(contactInfo.getImpId())) {
                    contact = databaseManager.findContactByContactId(contactInfo.getImpId());
                } else if (!TextUtils.isEmpty(contactInfo.getId())) {
                    contact = databaseManager.findContactByContactId(contactInfo.getId());
                }
                // The lookup above runs before the transaction begins, so only the writes below
                // are inside it.
                databaseManager.getDatabase().beginTransaction();
                if (contact == null) {
                    Log.d(TAG, "SyncIssue::updateGroupsForContact Contact is null");
                    //create a new contact
                    contact = transformContactInfoToContact(contactInfo);
                    // A new random private id replaces the one set by the transform. The contact
                    // id falls back to it when the entry had neither an IM id nor an id.
                    contact.setPrivateId(String.valueOf(Utils.getRandomId()));
                    if (TextUtils.isEmpty(contact.getContactId())) {
                        contact.setContactId(contact.getPrivateId());
                    }
                    //insert/update to DB and build its contact XML
                    Log.d(TAG, "SyncIssue::insert or update contact using privateId");
                    databaseManager.insertOrUpdateContact(contact);
                    List<Contact> contactList = new ArrayList<>();
                    contactList.add(contact);
                    // Only a newly created contact is serialized. The upload adds its XML so the
                    // member id written into the group has a matching contact in storage.
                    contactStorageXML = contactsToXML(contactList);
                }
                Log.d(TAG, "SyncIssue::updateGroupsForContact Contact "+ contact.getContactId());
                databaseManager.updateGroupsForContact(contact, memberGroups);
                List<Group> groupList = databaseManager.getGroupList();
                Log.d(TAG, "SyncIssue::updateGroup");
                updateGroup(contactStorageXML, groupList,  listener, databaseManager);
            }
        }).start();
    }

    // true - selected, false - unselected
    public void updateFavorite(final ContactInfo contactInfo, final boolean isSelected, final HttpResponseListener listener) {
        // On a new thread, after refreshing storage, the contact is marked or unmarked as a
        // favourite in a temporary database, inside a transaction. When marking a contact missing
        // from the database, it is first created and serialized. The complete favourites section
        // is then rebuilt and uploaded.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "SyncIssue::refreshContactStorage Before Calling for updateFavorite");
                HttpManager.getInstance().refreshContactStorage();
                Log.d(TAG, "SyncIssue::refreshContactStorage After Calling for updateFavorite");
                if (mContext == null) {
                    return;
                }
                DatabaseManager databaseManager = ((IrisApp)mContext.getApplicationContext()).getDatabaseManager().createTemporaryDB();
                String impId = contactInfo.getImpId();
                String contactStorageXML = null;
                databaseManager.getDatabase().beginTransaction();
                if (isSelected) {
                    Contact contact = null;
                    if (!TextUtils.isEmpty(impId)) {
                        contact = databaseManager.findContactByContactId(impId);
                    } else if (!TextUtils.isEmpty(contactInfo.getId())) {
                        contact = databaseManager.findContactByContactId(contactInfo.getId());
                    }

                    if (contact == null) {
                        Log.d(TAG, "SyncIssue::inserting the contact if it doesn't exist"+impId);
                        contact = transformContactInfoToContact(contactInfo);
                        databaseManager.insertOrUpdateContact(contact);
                        List<Contact> contactList = new ArrayList<>();
                        contactList.add(contact);
                        contactStorageXML = contactsToXML(contactList);
                    }
                    // The favourite is keyed by IM id, or by the entry's id when there is none.
                    // These are the same values the lookup above used.
                    if (TextUtils.isEmpty(impId)) {
                        Log.d(TAG, "SyncIssue::adding to favorite "+ contactInfo.getId());
                        databaseManager.addToFavorite(contactInfo.getId());
                    } else {
                        Log.d(TAG, "SyncIssue::adding to favorite "+ impId);
                        databaseManager.addToFavorite(impId);
                    }
                } else {
                    if (TextUtils.isEmpty(impId)) {
                        Log.d(TAG, "SyncIssue::removing to favorite ContactId"+ contactInfo.getId());
                        databaseManager.removeFromFavoriteUsingContactId(contactInfo.getId());
                    } else {
                        Log.d(TAG, "SyncIssue::removing to favorite IMPID"+ impId);
                        databaseManager.removeFromFavorite(impId);
                    }
                }
                // Favourites are renumbered from 0 in database order, using private ids. For
                // example, p1 and p2 give <favourites><favourite q="0" id="p1"/><favourite q="1"
                // id="p2"/></favourites>.
                List<Contact> contactList = databaseManager.getFavorites();
                StringBuilder data = new StringBuilder();
                data.append("<favourites>");
                int seq = 0;
                for (Contact temp : contactList) {
                    data.append("<favourite q=\"").append(seq++).append("\" id=\"").append(temp.getPrivateId()).append("\"/>");
                }
                data.append("</favourites>");
                Log.d(TAG, "SyncIssue::updateContactStorage"+data.toString());
                updateContactStorage(contactStorageXML, "favourites", data.toString(), listener, databaseManager);
            }
        }).start();
    }

    /**
     * On a new thread, after refreshing storage, the group is deleted from a temporary database
     * inside a transaction. The remaining groups are then uploaded, and the transaction is left to
     * the upload path.
     */
    public void deleteGroup(final String groupId, final HttpResponseListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "SyncIssue::refreshContactStorage Before Calling for deleteGroup");
                HttpManager.getInstance().refreshContactStorage();
                Log.d(TAG, "SyncIssue::refreshContactStorage After Calling for deleteGroup");
                if (mContext == null) {
                    return;
                }
                DatabaseManager databaseManager = ((IrisApp)mContext.getApplicationContext()).getDatabaseManager().createTemporaryDB();
                if (databaseManager != null) {
                    List<Group> groupList = databaseManager.getGroupList();
                    Group temp = new Group();
                    temp.setGroupId(groupId);
                    // temp carries only the id, so indexOf and remove find the stored group only
                    // when Group.equals matches on id alone.
                    int index = groupList.indexOf(temp);
                    if(index != -1) {
                        groupList.get(index).getGroupName();
                    }
                    databaseManager.getDatabase().beginTransaction();
                    Log.d(TAG, "SyncIssue::delete a group from database");
                    databaseManager.deleteGroup(temp);
                    groupList.remove(temp);
                    Log.d(TAG, "SyncIssue::update group in the delete Group method");
                    updateGroup(null, groupList, listener, databaseManager);
                }
            }
        }).start();
    }

    /**
     * On a new thread, a group with a random id is added to a temporary database inside a
     * transaction, and the whole group list is uploaded. Storage is refreshed after the temporary
     * database is obtained.
     */
    public void addGroup(final String groupName, final HttpResponseListener listener) {
        Log.d(TAG, "Adding Group : "+ groupName);
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (mContext == null) {
                    return;
                }
                DatabaseManager databaseManager = ((IrisApp)mContext.getApplicationContext()).getDatabaseManager().createTemporaryDB();
                if (databaseManager != null) {
                    Log.d(TAG, "SyncIssue::refreshContactStorage Before Calling for add Group");
                    HttpManager.getInstance().refreshContactStorage();
                    Log.d(TAG, "SyncIssue::refreshContactStorage After Calling for add Group");
                    List<Group> groupList = databaseManager.getGroupList();
                    Group group = new Group();
                    group.setGroupName(groupName);
                    // The new group's sequence is the current group count. With groups numbered 0,
                    // 1 and 2, the new one gets 3.
                    group.setGroupSequence(groupList.size());
                    group.setGroupId(String.valueOf(Utils.getRandomId()));
                    databaseManager.getDatabase().beginTransaction();
                    Log.d(TAG, "SyncIssue::Adding new group");
                    databaseManager.addGroup(group);
                    groupList.add(group);
                    Log.d(TAG, "SyncIssue::Updating the group");
                    updateGroup(null, groupList, listener, databaseManager);
                }
            }
        }).start();
    }

    /**
     * Builds the complete groups section and hands it to updateContactStorage, which replaces the
     * existing section and ends the caller's transaction. For example, group g1 with sequence 0,
     * name "R&D" and member p1 gives <groups><group q="0" display_name="R&amp;D" id="g1"><member
     * id="p1"/></group></groups>.
     */
    private void updateGroup(String contactStorageXML, List<Group> groupList, HttpResponseListener listener, DatabaseManager databaseManager) {
        StringBuilder data = new StringBuilder();
        data.append("<groups>");
        for (Group group : groupList) {
            // Display names are HTML-encoded, because they are placed inside a quoted attribute. A
            // null name becomes the text "null".
            data.append("<group q=\"").append(group.getGroupSequence()).append("\" display_name=\"").append(TextUtils.htmlEncode(String.valueOf(group.getGroupName()))).append("\" id=\"").append(group.getGroupId()).append("\">");
            List<GroupMember> groupMemberList = group.getGroupMemberList();
            if (groupMemberList != null) {
                for (GroupMember groupMember : groupMemberList) {
                    data.append("<member id=\"").append(groupMember.getContactPrivateId()).append("\"/>");
                }
            }
            data.append("</group>");
        }
        data.append("</groups>");
        Log.d(TAG, "SetContact Storage. Update Group::" +contactStorageXML);
        updateContactStorage(contactStorageXML, "groups", data.toString(), listener, databaseManager);
    }

    /**
     * Builds the logged-in user's vCard as Base64-encoded vcard-temp XML. It includes a PHOTO when
     * the avatar file exists, a CATEGORIES element with the SIPURI, a CONF element with CALL and
     * CHAT re-encoded in Base64, and a PRODID. This is the layout parseVCard reads. Any failure,
     * including no stored vCard for the user, is logged and yields null.
     */
    public String getUserVCard() {
        String vCard = null;
        try {
            if (mContext == null) {
                return vCard;
            }
                DatabaseManager databaseManager = ((IrisApp)mContext.getApplicationContext()).getDatabaseManager();
                VCardBean vCardBean = databaseManager.getVCard(HttpManager.getInstance().getLoggedInUser());
                String fpath = PreferenceUtil.getUserAppInfo("VCARD_LOC", null);
                // The avatar file is named from the bean's contact id in the VCARD_LOC folder, and
                // its bytes are sent as Base64 in BINVAL.
                File file = new File(fpath, vCardBean.getContactId() + ".png");
                String bymedecodeImage = null;
                if (file.exists()) {
                    FileInputStream fis = new FileInputStream(file);
                    byte[] bytes = Utils.readFully(fis);
                    bymedecodeImage = new String(Base64.encode(bytes, Base64.NO_WRAP));
                }
                StringWriter writer = new StringWriter();
                XmlSerializer xmlSerializer = Xml.newSerializer();
                xmlSerializer.setOutput(writer);
                xmlSerializer.startDocument("UTF-8", true);
                xmlSerializer.startTag("", "vCard");
                xmlSerializer.attribute("", "xmlns", "vcard-temp");
                if (bymedecodeImage != null) {
                    xmlSerializer.startTag("", "PHOTO");
                    if(vCardBean.getMimeType() != null) {
                        xmlSerializer.startTag("", "TYPE").text(vCardBean.getMimeType()).endTag("", "TYPE");
                    }
                    xmlSerializer.startTag("", "BINVAL").text(bymedecodeImage).endTag("", "BINVAL");
                    xmlSerializer.endTag("", "PHOTO");
                }
                xmlSerializer.startTag("", "CATEGORIES");
                if (vCardBean.getSipURI() != null) {
                    xmlSerializer.startTag("", "SIPURI").text(vCardBean.getSipURI()).endTag("", "SIPURI");
                }
                // CONF is opened by whichever of CALL or CHAT comes first and closed once. When
                // both are absent, no CONF element is written.
                boolean hasElements = false;
                if(vCardBean.getConfCall() != null) {
                    xmlSerializer.startTag("", "CONF");
                    hasElements = true;
                    xmlSerializer.startTag("", "CALL").text(new String(Base64.encode(vCardBean.getConfCall().getBytes(), Base64.NO_WRAP))).endTag("", "CALL");
                }

                if(vCardBean.getChat() != null) {
                    if (!hasElements) {
                        xmlSerializer.startTag("", "CONF");
                        hasElements = true;
                    }
                    xmlSerializer.startTag("", "CHAT").text(new String(Base64.encode(vCardBean.getChat().getBytes(), Base64.NO_WRAP))).endTag("", "CHAT");
                }

                if(hasElements){
                    xmlSerializer.endTag("", "CONF");
                }
                xmlSerializer.endTag("", "CATEGORIES");
                String prodId = vCardBean.getProdId();
                // Without a stored product id, a new one is made from the current date text and
                // the user agent.
                if(prodId == null) {
                    prodId = new Date().toString() + " " + Utils.getUserAgent();
                }
                xmlSerializer.startTag("", "PRODID").text(prodId).endTag("", "PRODID");
                xmlSerializer.endTag("", "vCard");
                xmlSerializer.endDocument();
                String vcardTemp = writer.toString();
                vCard = new String(Base64.encode(vcardTemp.getBytes(), Base64.NO_WRAP));
        } catch(Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return vCard;
    }

    /**
     * Serializes contacts as sibling contact elements, with no root element or XML declaration, so
     * the result can be placed inside an existing contacts element. An empty list yields an empty
     * string. A contact without details or a number list makes the whole call return null.
     */
    public String contactsToXML(List<Contact> contactList) {
        String  xmlContent = null;
        try {
            SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
            saxParserFactory.setFeature("http://xml.org/sax/features/namespaces", false);
            saxParserFactory.setFeature("http://xml.org/sax/features/namespace-prefixes", false);
            StringWriter writer = new StringWriter();
            XmlSerializer xmlserializer = Xml.newSerializer();
            xmlserializer.setOutput(writer);
            for (Contact contact : contactList) {
                xmlserializer.startTag("", "contact");
                // Null fields are written as empty text, so each contact gets the same elements in
                // the same order.
                xmlserializer.attribute("", "id", contact.getPrivateId() == null ? "" : contact.getPrivateId());
                xmlserializer.startTag("", "display_name").text(contact.getDisplayName() == null ? "" : contact.getDisplayName()).endTag("", "display_name");
                xmlserializer.startTag("", "first_name").text(contact.getFirstname() == null ? "" : contact.getFirstname()).endTag("", "first_name");
                xmlserializer.startTag("", "last_name").text(contact.getLastname() == null ? "" : contact.getLastname()).endTag("", "last_name");
                xmlserializer.startTag("", "hiragana_first_name").text(contact.getContactDetail().getHiraganaFirstName() == null ? "" : contact.getContactDetail().getHiraganaFirstName()).endTag("", "hiragana_first_name");
                xmlserializer.startTag("", "hiragana_last_name") .text(contact.getContactDetail().getHiraganaLastName() == null ? "" : contact.getContactDetail().getHiraganaLastName()).endTag("", "hiragana_last_name");
                xmlserializer.startTag("", "email").text(contact.getEmailId() == null ? "" : contact.getEmailId()).endTag("", "email");
                List<ContactNumber> contactNumberList = contact.getContactNumberList();
                for(ContactNumber contactNumber : contactNumberList){
                    String type = contactNumber.getCommunicationType();
                    String address = contactNumber.getAddress();
                    // Numbers without a communication type or an address are left out.
                    if(!TextUtils.isEmpty(type) && !TextUtils.isEmpty(address)) {
                        xmlserializer.startTag("", "communication").attribute("", "type", type).text(address).endTag("", "communication");
                    }
                }
                // A non-null IM id is written twice, as a jid entry and as a bw_userid entry.
                // parseContactStorage reads the jid one back as the contact's IM id.
                String impId = contact.getImpId();
                if(impId != null) {
                    xmlserializer.startTag("", "communication").attribute("", "type", "jid").text(impId).endTag("", "communication");
                    xmlserializer.startTag("", "communication").attribute("", "type", "bw_userid").text(impId).endTag("", "communication");
                }
                xmlserializer.endTag("", "contact");
                xmlserializer.flush();
                writer.flush();
            }
            xmlContent = writer.toString();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return xmlContent;
    }

    /**
     * On a new thread, after refreshing storage, the group's membership is replaced in a temporary
     * database inside a transaction. The given contacts become its members, and those missing from
     * the database are inserted and serialized. The full group list is then uploaded, with that
     * XML added to storage.
     */
    public void updateGroupMemberList(final String groupId, final Collection<Contact> contactInfoList, final HttpResponseListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "SyncIssue::refreshContactStorage Before Calling");
                HttpManager.getInstance().refreshContactStorage();
                Log.d(TAG, "SyncIssue::refreshContactStorage After Calling");
                if (mContext == null) {
                    return;
                }
                DatabaseManager databaseManager = ((IrisApp) mContext.getApplicationContext()).getDatabaseManager().createTemporaryDB();
                databaseManager.getDatabase().beginTransaction();
                String xmlContent = null;
                List<GroupMember> groupMembers = new ArrayList<>();
                Log.d(TAG, "SyncIssue::delete all contacts from group groupdId:" + groupId);
                // All current members are removed first, so contacts left out of contactInfoList
                // leave the group.
                databaseManager.deleteAllContactsFromGroup(groupId);
                List<Contact> contactList = new ArrayList<>();
                for (Contact contactInfo : contactInfoList) {
                    //find the contact in the database
                    Contact contact = null;
                    if(!TextUtils.isEmpty(contactInfo.getImpId())) {
                        contact = databaseManager.findContactByContactId(contactInfo.getImpId());
                    }else if(!TextUtils.isEmpty(contactInfo.getContactId())) {
                        contact = databaseManager.findContactByContactId(contactInfo.getContactId());
                    }
                    // A contact found in the database is used as is and not serialized again. Only
                    // new ones go into contactList.
                    if (contact == null) {
                        contact = contactInfo;
                        Log.d(TAG, "SyncIssue::inserting or update contact " + contactInfo.getContactId());
                        databaseManager.insertOrUpdateContact(contactInfo);
                        contactList.add(contactInfo);
                    }
                    GroupMember groupMember = new GroupMember();
                    groupMember.setGroupId(groupId);
                    // Membership is keyed by private id, taken from the database copy when one
                    // exists.
                    groupMember.setContactPrivateId(contact.getPrivateId());
                    Log.d(TAG, "SyncIssue::groupId " + groupId);
                    Log.d(TAG, "SyncIssue::PrivateId " + contact.getPrivateId());
                    groupMembers.add(groupMember);
                }
                xmlContent = contactsToXML(contactList);
                Log.d(TAG, "SyncIssue::insert group members");
                databaseManager.insertGroupMembers(groupMembers);
                List<Group> groupList = databaseManager.getGroupList();
                Group temp = new Group();
                temp.setGroupId(groupId);
                int index = groupList.indexOf(temp);
                if(index != -1) {
                    groupList.get(index).getGroupName();
                }
                Log.d(TAG, "SyncIssue::update Group with the grouplist after inserting the new one");
                updateGroup(xmlContent, groupList, listener, databaseManager);
            }
        }).start();
    }

    /**
     * Rebuilds the saved contact-storage XML and uploads it: ContactStorageXmlHandler puts data in
     * place of the element named tag. This method owns the end of the transaction the caller
     * began on databaseManager. It commits only when the server accepts the upload. The handler
     * ends the transaction on this thread once the upload has answered, or the catch below does,
     * so callers must not end it themselves.
     */
    public void updateContactStorage(final String contactsXml,final String tag, final String data, final HttpResponseListener listener, final DatabaseManager databaseManager) {
        Log.d(TAG, "SyncIssue::loading Contact Storage XML ");
        // Reads back the storage bytes through Utils. parseContactStorage and updateContact write
        // them with Utils.saveContactStorageXML.
        byte[] xmlFile = Utils.loadContactStorageXML();
        boolean success = false;
        try {
            SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
            saxParserFactory.setFeature("http://xml.org/sax/features/namespaces", false);
            saxParserFactory.setFeature("http://xml.org/sax/features/namespace-prefixes", false);
            final SAXParser saxParser = saxParserFactory.newSAXParser();
            final StringWriter writer = new StringWriter();
            final XmlSerializer xmlSerializer = Xml.newSerializer();
            xmlSerializer.setOutput(writer);
            DefaultHandler handler = new ContactStorageXmlHandler(this, xmlSerializer, tag, contactsXml, writer, data, databaseManager, listener);
            Reader reader = new InputStreamReader(new ByteArrayInputStream(xmlFile), "UTF-8");
            InputSource is = new InputSource(reader);
            is.setEncoding("UTF-8");
            saxParser.parse(is, handler);
        } catch (Exception e) {
            databaseManager.getDatabase().endTransaction();
            Log.d(TAG, "SyncIssue::endTransaction in exception");
            listener.onResponse(success ? 200 : 300);
            if (xmlFile != null) {
                Log.d("Unable to parse Contact Storage XML : " +
                        new String(xmlFile));
            }
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Reads the groups of the contact with this private id. It returns null when the context has
     * been cleared or no DatabaseManager is available.
     */
    public List<Group> getGroupsForContact(String privateId) {
        if (mContext == null) {
            return null;
        }
        DatabaseManager databaseManager = ((IrisApp) mContext.getApplicationContext()).getDatabaseManager();
        if(databaseManager != null) {
            return databaseManager.getGroupsForContact(privateId);
        }
        return null;
    }

    /**
     * Reads the stored contacts for the given jids in one call, with the same null returns as
     * getGroupsForContact.
     */
    public List<Contact> getContactsFromDB(List<String> jid) {
        if (mContext == null) {
            return null;
        }
        DatabaseManager databaseManager = ((IrisApp) mContext.getApplicationContext()).getDatabaseManager();
        if(databaseManager != null) {
            return databaseManager.getContactsFromDB(jid);
        }
        return null;
    }

    /**
     * Returns the first number with the given code, or null when there is none or the number list
     * is null. For example, code 3 finds the bridge entry made by transformContactInfoToContact.
     */
    public ContactNumber getContactNumber(Contact contact, int type) {
        List<ContactNumber> contactNumberList = contact.getContactNumberList();
        if(contactNumberList != null) {
            for (ContactNumber contactNumber : contactNumberList) {
                if(contactNumber.getType().intValue() == type) {
                    return contactNumber;
                }
            }
        }
        return null;
    }

    public String getAddress(ContactInfo contactInfo) {
        if (contactInfo==null) {
            return "";
        }
        StringBuffer address = new StringBuffer();
        if (!TextUtils.isEmpty(contactInfo.getAddressLine1())) {
            address.append(contactInfo.getAddressLine1());
        }
        if (!TextUtils.isEmpty(contactInfo.getAddressLine2())) {
            address.append(", ").append(contactInfo.getAddressLine2());
        }
        if (!TextUtils.isEmpty(contactInfo.getCity())) {
            address.append(", ").append(contactInfo.getCity());
        }
        if (!TextUtils.isEmpty(contactInfo.getState())) {
            address.append(", ").append(contactInfo.getState());
        }
        if (!TextUtils.isEmpty(contactInfo.getCountry())) {
            address.append(", ").append(contactInfo.getCountry());
        }
        if (!TextUtils.isEmpty(contactInfo.getZip())) {
            address.append(", ").append(contactInfo.getZip());
        }
        return address.toString();
    }

    /**
     * Joins the non-empty parts in order: street 1, street 2, city, region, country, postal code.
     * A separator is added only after text already exists. For example, city "Lyon" and country
     * "France" alone give "Lyon, France". A null contact or address gives an empty string.
     */
    public String getAddress(Contact contact) {
        StringBuffer address = new StringBuffer();
        if (contact==null || contact.getContactAddress()==null) {
            return "";
        }
        ContactAddress contactAddress = contact.getContactAddress();

        if (!TextUtils.isEmpty(contactAddress.getStreet1())) {
            address.append(contactAddress.getStreet1());
        }
        if (!TextUtils.isEmpty(contactAddress.getStreet2())) {
            if (address.length()>0) {
                address = address.append(", ").append(contactAddress.getStreet2());
            }
            else {
                address = address.append(contactAddress.getStreet2());
            }
        }
        if (!TextUtils.isEmpty(contactAddress.getCity())) {
            if (address.length()>0) {
                address = address.append(", ").append(contactAddress.getCity());
            }
            else {
                address = address.append(contactAddress.getCity());
            }
        }
        if (!TextUtils.isEmpty(contactAddress.getRegion())) {
            if (address.length()>0) {
                address = address.append(", ").append(contactAddress.getRegion());
            }
            else {
                address = address.append(contactAddress.getRegion());
            }
        }
        if (!TextUtils.isEmpty(contactAddress.getCountry())) {
            if (address.length()>0) {
                address = address.append(", ").append(contactAddress.getCountry());
            }
            else {
                address = address.append(contactAddress.getCountry());
            }
        }
        if (!TextUtils.isEmpty(contactAddress.getPostalCode())) {
            if (address.length()>0) {
                address = address.append(", ").append(contactAddress.getPostalCode());
            }
            else {
                address = address.append(contactAddress.getPostalCode());
            }
        }
        return address.toString();
    }

    /**
     * Makes a new entry field by field. The copy's id is taken from the source's IM id, not its
     * id. Fields not listed here keep their defaults.
     */
    public ContactInfo copyContactInfo(ContactInfo contactInfo) {
        ContactInfo newContactInfo = new ContactInfo();
        newContactInfo.setId(contactInfo.getImpId());
        newContactInfo.setEmailAddress(contactInfo.getEmailAddress());
        newContactInfo.setImpId(contactInfo.getImpId());
        newContactInfo.setExtension(contactInfo.getExtension());
        newContactInfo.setAddressLine1(contactInfo.getAddressLine1());
        newContactInfo.setAddressLine2(contactInfo.getAddressLine2());
        newContactInfo.setBridgeId(contactInfo.getBridgeId());
        newContactInfo.setYahooId(contactInfo.getYahooId());
        newContactInfo.setRoomId(contactInfo.getRoomId());
        newContactInfo.setGroupId(contactInfo.getGroupId());
        newContactInfo.setCity(contactInfo.getCity());
        newContactInfo.setCountry(contactInfo.getCountry());
        newContactInfo.setDisplayName(contactInfo.getDisplayName());
        newContactInfo.setFirstName(contactInfo.getFirstName());
        newContactInfo.setLastName(contactInfo.getLastName());
        newContactInfo.setHgFirstName(contactInfo.getHgFirstName());
        newContactInfo.setHgLastName(contactInfo.getHgLastName());
        newContactInfo.setMobile(contactInfo.getMobile());
        newContactInfo.setState(contactInfo.getState());
        newContactInfo.setZip(contactInfo.getZip());
        newContactInfo.setTitle(contactInfo.getTitle());
        newContactInfo.setDepartment(contactInfo.getDepartment());
        newContactInfo.setLocation(contactInfo.getLocation());
        newContactInfo.setPager(contactInfo.getPager());
        newContactInfo.setPhotoUri(contactInfo.getPhotoUri());
        newContactInfo.setNumber(contactInfo.getNumber());
        return newContactInfo;
    }

}

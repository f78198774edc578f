/*
 * Caches contact names, ids and photo URIs from the device contacts provider, keyed by the phone
 * number string exactly as passed in. lookup checks the in-memory map first. On a miss it queries
 * PhoneLookup and stores the result through addContactEntry even when no contact matched, so a
 * repeat lookup for that number returns an entry with null fields rather than querying again.
 * retrievePhoneNumber works on its own, filling the home, work and mobile numbers of a
 * NativeContactInfo from the Phone table by contact id. The single instance and its map are
 * created lazily in getInstance.
 */
package org.belrito.iris.manager;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.PhoneLookup;

import java.util.HashMap;

import org.belrito.iris.datamodel.NativeContactInfo;
import org.belrito.iris.util.Utils;

public class NativeContactCacheManager 
{
	
	public static class ContactCacheEntry
	{
		private String name = null;
		private Long id = null;
		private Bitmap bm=null;
	        private String photoUri =null; 


		public String getName() {
			return name;
		}
		public void setName(String name) {
			this.name = name;
		}
		public Long getId() {
			return id;
		}
		public void setId(Long id) {
			this.id = id;
		}
		public Bitmap getBm() {
			return bm;
		}
		public void setBm(Bitmap bm) {
			this.bm = bm;
		}
                public String getPhotoUri() {
                        return photoUri;      
                }
                public void setPhotoUri(String photoUri) {
                        this.photoUri = photoUri;
                }
		
	}
	
	/**
	 * Keys are used without normalization, so "555-1234" and "5551234" are separate entries.
	 */
	public HashMap<String, ContactCacheEntry> mContactCacheMap=null;
	private NativeContactCacheManager ()
	{
		mContactCacheMap = new HashMap<String,  ContactCacheEntry>();
	}
	
	private static NativeContactCacheManager mInstance=null;
	
	public static NativeContactCacheManager getInstance() {
		if(mInstance==null)
		{
			mInstance = new NativeContactCacheManager();
		}
		return mInstance;
	}
	
	/**
	 * Returns null both for a null number and for a number never cached; a number cached after a
	 * failed lookup returns a non-null entry whose fields are null.
	 */
	public ContactCacheEntry getContactEntry(String phoneNumber)
	{
		if(phoneNumber!=null && mContactCacheMap!=null)
		{
			return mContactCacheMap.get(phoneNumber);
		}
		return null;
	}
	

	public void retrievePhoneNumber(NativeContactInfo info)
	{
		   ContentResolver cr = Utils.getContext().getContentResolver();
            // Selects every phone row whose contact id equals info.getId(); the id goes in as a
            // selection argument instead of being spliced into the SQL text.
            Cursor numbers = cr.query(Phone.CONTENT_URI, null, Phone.CONTACT_ID + " = ?", new String[] {info.getId()}, null);  
            if(numbers!=null)
            {
	            int columnType = -1;
	            int columnNumber = -1;
	        	   while(numbers.moveToNext()) {
	        		   columnType = numbers.getColumnIndex(Phone.TYPE);
	        		   String typeValue = null;
	        		   int phonetype = -1;
	        		   if(columnType!=-1)
	        		   {
	        			   typeValue = numbers.getString (columnType);
	        			   // A type that fails to parse falls back to 0, which matches none of the
	        			   // cases below, so that row sets nothing.
	        			   phonetype = Utils.safeParseInt(typeValue,0);
	        			   String phonenum =null;
	        			   columnNumber = numbers.getColumnIndex(Phone.NUMBER);
	        			   if(columnNumber!=-1)
	        			   {
	        				   phonenum = numbers.getString(columnNumber);
	        				   if(phonenum!=null)
	        				   {
	        					   // Only numbers made entirely of digits, parentheses, dashes,
	        					   // dots and whitespace are stripped; "(555) 123-4567" becomes
	        					   // "5551234567", while "+1 555 123" keeps its formatting because
	        					   // '+' fails the match.
	        					   if(phonenum.matches("[0-9\\(\\)\\-\\.\\s]+"))
	        					   {
	        						   phonenum = phonenum.replaceAll("[\\(\\)\\-\\.\\s]+", "");
	        					   }
	        				   }
	        			   }
	        			   // Each setter overwrites, so when a contact has several numbers of one
	        			   // type the last row read wins; if the number column is missing, null is
	        			   // passed to the setter.
	        			   switch(phonetype)
	        			   {
	        			   case Phone.TYPE_HOME:
	        				   info.setHome(phonenum);
	        				   break;
	        			   case Phone.TYPE_WORK:
	        				   info.setWork(phonenum);
	        				   break;	
	        			   case Phone.TYPE_MOBILE:
	        				   info.setMobile(phonenum);
	        				   break;
	        			   default:
	        				   break;
	        			   }
	        		   }
	        	   }
	        	   numbers.close();     
            }	   

	}

	/**
	 * Add the Contact Entry to the HashMap
	 * @param phoneNumber
	 * @param name
	 * @param id
	 */
	public boolean addContactEntry(String phoneNumber, String name, Long id, Bitmap photo, Uri photoUri) {
		boolean result = false;
		
		// A null number is rejected with false; a number already present has its entry replaced.
		if(phoneNumber!=null)
		{
			ContactCacheEntry temp = new ContactCacheEntry();
			temp.name = name;
			temp.id = id;
			temp.bm = photo;
                                
                	// The Uri is kept in string form; a null Uri leaves photoUri null.
                	if(photoUri != null)temp.photoUri = photoUri.toString();
                                
			mContactCacheMap.put(phoneNumber, temp);
			result = true;
		}
		
		return result;
	}

	
	/**
	 * Returns the cached entry if any, otherwise queries the contacts provider, caches what it
	 * found and returns that new entry.
	 */
	public ContactCacheEntry lookup(String _tn) {
		boolean bFoundInNative = false;
		Bitmap bitmap = null;
		Long contactid = null;
		String phoneNumber = _tn;
		String nameFromNative =null;
		
		ContactCacheEntry cacheEntry = getContactEntry(phoneNumber);

		if(cacheEntry==null)
		{
	
		
		Uri phoneUri = null;
		Uri photoUri = null;  //Photo Uri
		
		ContentResolver cr = Utils.getContext().getContentResolver();
		Cursor contact = null;
		
		// A null or empty number builds no URI, so no query runs; an empty number is still cached
		// with null fields, while a null number is refused by addContactEntry and lookup returns
		// null.
		if(phoneNumber != null && phoneNumber.length() > 0) 
		{
			// Uri.encode escapes characters such as '+' and '#' so the whole number forms one path
			// segment of the filter URI.
			phoneUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, 
					Uri.encode(phoneNumber));
		}
		if(cr!=null&&phoneUri!=null)
		{
			contact = cr.query(phoneUri, 
					new String[] { Data._ID, PhoneLookup.DISPLAY_NAME }, null, null, null);
		}
		
		if (contact != null) {
			// When several contacts share the number, only the first row is used.
			if (contact.moveToFirst()) {
				int columnId = contact.getColumnIndex(BaseColumns._ID);
				int columnDName = contact.getColumnIndex(PhoneLookup.DISPLAY_NAME);
				contactid = contact.getLong(columnId);
   		        photoUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,
                                contactid);
				nameFromNative = contact.getString(columnDName);
				bFoundInNative = true;
			}	
		}
		
		if(contact!=null)
		{
			contact.close();
		}
		
		// bitmap is still null at this point, so entries created by lookup carry only name, id and
		// photo URI.
		addContactEntry(phoneNumber, nameFromNative,contactid,bitmap, photoUri);
		cacheEntry = getContactEntry(phoneNumber);
	}
		
		return cacheEntry;
		
	}
	
}

/*
 * Pairs a contact id with an optional favorite position; the sequence is a boxed Integer, so it
 * stays null when the object is built with the no-argument or one-argument constructor.
 */
package com.belrito.android.umslibrary.model;

public class FavoriteBean {

	private String contactId;
	private Integer favoriteSequence;

	public FavoriteBean(){
		
	}
	
	public FavoriteBean(String contactId){
		this.contactId = contactId;
	}
	
	public FavoriteBean(String contactId, Integer favoriteSequence){
		this.contactId = contactId;
		this.favoriteSequence = favoriteSequence;
	}
	
	public String getContactId() {
		return contactId;
	}

	public void setContactId(String contactId) {
		this.contactId = contactId;
	}

	public Integer getFavoriteSequence() {
		return favoriteSequence;
	}

	public void setFavoriteSequence(Integer favoriteSequence) {
		this.favoriteSequence = favoriteSequence;
	}

}

/*
 * Holds a stored location: its label, time zone id, offset and last-used timestamp. The TimeZone
 * is built lazily from the id and is used to format the current time there; equals matches by id
 * alone, while isSame matches by label and zone.
 */
package org.belrito.iris.datamodel.db;

import com.belrito.android.umslibrary.logger.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class LocationBean {
    private static final String TAG = LocationBean.class.getName();
    private Long id;
    private String label;
    private String timezoneId;
    private Integer offset;
    // Last time used.
    private Long lastusedTS;

    /**
     * Shared by every instance and created on the first getFormattedTime call.
     */
    private static SimpleDateFormat sdf;
    
    private TimeZone timeZone;

    public LocationBean() {
    }

    public LocationBean(Long id) {
	this.id = id;
    }

    public LocationBean(Long id, String label, String timezoneId, Integer offset,
	    Long lastusedTS) {
	this.id = id;
	this.label = label;
	this.timezoneId = timezoneId;
	this.offset = offset;
	this.lastusedTS = lastusedTS;
    }

    public Long getId() {
	return id;
    }

    public void setId(Long id) {
	this.id = id;
    }

    public String getLabel() {
	return label;
    }

    public void setLabel(String label) {
	this.label = label;
    }

    public String getTimezoneId() {
	return timezoneId;
    }

    public void setTimezoneId(String timezoneId) {
	this.timezoneId = timezoneId;
    }

    public Integer getOffset() {
	return offset;
    }

    public void setOffset(Integer offset) {
	this.offset = offset;
    }

    public Long getLastusedTS() {
	return lastusedTS;
    }

    public void setLastusedTS(Long lastusedTS) {
	this.lastusedTS = lastusedTS;
    }
    
    /**
     * Gives the current time in this location's zone as 12-hour text such as 02:05 PM, or an empty
     * string when no zone id is set.
     */
    public String getFormattedTime() {
	if (sdf == null) {
	    sdf = new SimpleDateFormat("hh:mm a");
	}
	TimeZone tz = getTimeZone();
	String formattedTime = "";
	if (tz != null){
	    // The zone is set before each format because the shared formatter keeps whichever zone the
	    // last caller set.
	    sdf.setTimeZone(tz);
	    formattedTime = sdf.format(new Date());
	}
	return formattedTime;
    }
    
    public TimeZone getTimeZone(){
	if(timeZone == null && timezoneId != null){
	    // Cached after the first lookup; Java maps an unrecognised id to GMT.
	    timeZone = TimeZone.getTimeZone(timezoneId);
	}
	return timeZone;
    }

    @Override
    public boolean equals(Object bean) {
        //Use locationId
        boolean result = false;
        if(bean != null){
            try{
                LocationBean currentLocation = (LocationBean) bean;
                // Only ids are compared; a null id or a non-LocationBean argument throws, is
                // logged and gives false.
                result = (id.equals(currentLocation.id));
            }catch(Exception e){
                Log.e(TAG, e.getMessage(), e);
            }            
        }
 
        return result;
    }
    
    public boolean isSame(LocationBean currentLocation) {
	//Compare label and time zone
	try{
	    if(label.equalsIgnoreCase(currentLocation.getLabel())){
		TimeZone tz1 = getTimeZone();
		TimeZone tz2 = currentLocation.getTimeZone();
		// Covers two null zones or the same cached object; a null label, argument or tz1 throws
		// and ends in false.
		if( tz1 == tz2 ){
		    return true;
		}
		return tz1.equals(tz2);
	    }
	}catch(Exception e){
	}
	return false;
    }
    
}

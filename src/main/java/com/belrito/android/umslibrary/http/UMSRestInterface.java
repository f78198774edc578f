package com.belrito.android.umslibrary.http;

import com.belrito.android.umslibrary.model.PresenceBean;
import com.belrito.android.umslibrary.request.DeviceRegistrationRequest;
import com.belrito.android.umslibrary.request.FreeTextRequest;
import com.belrito.android.umslibrary.request.LocationRequest;
import com.belrito.android.umslibrary.request.LocationTextRequest;
import com.belrito.android.umslibrary.request.MessageListRequest;
import com.belrito.android.umslibrary.request.PresenceInfoRequest;
import com.belrito.android.umslibrary.request.SendMessageRequest;
import com.belrito.android.umslibrary.request.SetContactStorageRequest;
import com.belrito.android.umslibrary.request.SetVCardRequest;
import com.belrito.android.umslibrary.request.ShowPresenceRequest;
import com.belrito.android.umslibrary.request.VCardsRequest;
import com.belrito.android.umslibrary.response.ContactStorageResponse;
import com.belrito.android.umslibrary.response.MessageResponse;
import com.belrito.android.umslibrary.response.PresenceInfoResponse;
import com.belrito.android.umslibrary.response.RegistrationResponse;
import com.belrito.android.umslibrary.response.SendMessageResponse;
import com.belrito.android.umslibrary.response.SetPresenceInfoResponse;
import com.belrito.android.umslibrary.response.SetVCardResponse;
import com.belrito.android.umslibrary.response.SuperPresenceResponse;
import com.belrito.android.umslibrary.response.UMSResponse;
import com.belrito.android.umslibrary.response.VCardResponse;
import com.belrito.android.umslibrary.response.VersionResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;

/**
 * This interface defines rest APIs
 */
public interface UMSRestInterface {

    /**
     * This method will sends user's JabberId and Token to the UMS Provider and collects the JSON based response and reports it to the UMS Manager
     * @param jid JabberId of the current user
     * @param udid token or UDID of the current device
     * @param requestBody which contains device related information
     * @return RegistrationResponse object which has JabberId and Token
     */
    @PUT("/gateway/v2/registration/{jid}/{udid}")
    Call<RegistrationResponse> register(@Path("jid") String jid, @Path("udid") String udid, @Body DeviceRegistrationRequest requestBody);

    /**
     * This method will sends user's JabberId and Token to the UMS Provider for un registering the device which the enables receiving push notifications and reports it to the UMS Manager
     *
     * @param jid   JabberId of the current user
     * @param udid token or UDID of the current device
     * @return UMSResponse object which has JabberId and Token
     */
    @DELETE("/gateway/v2/registration/{jid}/{udid}")
    @Headers({"Content-Type: application/json", "Content-Length: 0"})
    Call<UMSResponse> unregisterDevice(@Path("jid") String jid, @Path("udid") String udid);

    /**
     * This method will sends version request to the UMS Provider and collects the JSON based response and reports it to the UMS Manager
     *
     * @return VersionResponse object which has current server version
     */
    @Headers({"Content-Type: application/json"})
    @GET("/gateway/version")
    Call<VersionResponse> getVersion();

    /**
     * This method will sends user's JabberId and Token to the UMS Provider for getting the message history and reports it to the UMS Manager
     * @param udid UDID of the current device
     * @param timestamp Message last sync time
     * @return MessageResponse object which contains the history of the message from last sync.
     */
    @GET("/gateway/v2/msg/history/{udid}/{timestamp}")
    Call<MessageResponse> getMessageHistory(@Path("udid") String udid, @Path("timestamp") long timestamp);

    /**
     * This method will sends user's JabberId and Token to the UMS Provider for getting the change log history and reports it to the UMS Manager
     * @param udid UDID of the current device
     * @param timestamp Message last sync time
     * @return MessageResponse object which contains the changelog history of all the messages from last sync.
     */
    @GET("/gateway/v2/msg/changelog/{udid}/{timestamp}")
    Call<MessageResponse> getChangeLog(@Path("udid") String udid, @Path("timestamp") long timestamp);

    /**
     * This method will sends user's JabberId, Token and message status to the UMS Provider for marking the message as read and reports it to the UMS Manager
     * @param udid UDID of the current device
     * @param messageRequest MessageListRequest object which has queryType,JabberId and kindOfMessages
     * @return UMSResponse object which contains the processed status as message as read.
     */
    @POST("/gateway/v2/msg/read/{udid}")
    Call<UMSResponse> markMessagesAsRead(@Path("udid") String udid, @Body MessageListRequest messageRequest);

    /**
     * This method will sends sendMessageRequest request to the UMS Provider for sending the new message and reports it to the UMS Manager
     * @param udid UDID of the current device
     * @param sendMessageRequest - SendMessageRequest object which has token, tempMessageId, recipient, type,media and text
     * @return SendMessageResponse object which contains the processed status as message as sent or not.
     */
    @POST("/gateway/v2/msg/send/{udid}")
    Call<SendMessageResponse> sendNewMessage(@Path("udid") String udid, @Body SendMessageRequest sendMessageRequest);

    /**
     * This method will sends userVCardRequest request to the UMS Provider for getting user vCards and reports it to the UMS Manager
     *
     * @param userVCardRequest - VCardsRequest object which has token and JabberId
     *
     * @return VCardResponse object which contains user vCards.
     */
    @POST("/gateway/v2/userinfo/vcard")
    Call<VCardResponse> getVCards(@Body VCardsRequest userVCardRequest);

    /**
     * This method lets the user to get the own presence data from the server and reports it to the UMS Manager
     * @param presenceInfoRequest PresenceInfoRequest object of the request
     * @return PresenceInfoResponse object which has JID and PresenceBean
     */
    @POST("/gateway/presence/get")
    Call<PresenceInfoResponse> getPresenceInfo(@Body PresenceInfoRequest presenceInfoRequest);

    /**
     * This method lets the user to set his/her presence data on the server and reports it to the UMS Manager
     * @param jid JabberId of the current user
     * @return SetPresenceInfoResponse object which has JID and PresenceBean
     */
    @PUT("/gateway/presence/set/{jid}")
    Call<SetPresenceInfoResponse> setPresenceInfo(@Path("jid") String jid, @Body PresenceBean presenceBean);

    /**
     * This method lets the user to update the self vCard based on changes
     * @param jid JabberId of the current user
     * @return SetVCardResponse object which has status code as result
     */
    @PUT("/gateway/v2/userinfo/vcard/{jid}")
    Call<SetVCardResponse> setVCard(@Path("jid") String jid,  @Body SetVCardRequest setVCardRequest);

    /**
     * This method lets the user to get the contact group information from the server and reports it to the UMS Manager
     * @param timeStamp contact group last sync time
     * @return ContactStorageResponse object which has contactGroups
     */
    @GET("/gateway/userinfo/contactstorage/{timestamp}")
    Call<ContactStorageResponse> getContactStorage(@Path("timestamp") long timeStamp);

    /**
     * This method lets the user to update the contact storage to the server
     * @param jid JabberId of the current user
     * @param setContactStorageRequest SetContactStorageRequest object which has token and contactGroups as parameter
     * @return UMSResponse object which has default response
     */
    @PUT("/gateway/v2/userinfo/contactstorage/{jid}")
    Call<UMSResponse> setContactStorage(@Path("jid") String jid, @Body SetContactStorageRequest setContactStorageRequest);

    /**
     * This method lets the user to get the super presence
     * @param udid UDID of the current device
     * @return SuperPresenceResponse object which has super presence data of current user.
     */
    @GET("/gateway/superpresence/{udid}")
    Call<SuperPresenceResponse> getSuperPresence(@Path("udid") String udid);

    /**
     * This method lets the user to set the free text for super presence
     * @param udid UDID of the current device
     * @param requestBody FreeTextRequest object which has token and free text as parameters
     * @return Default UMS response
     */
    @POST("/gateway/superpresence/freetext/{udid}")
    Call<UMSResponse> setSuperPresenceFreeText(@Path("udid") String udid, @Body FreeTextRequest requestBody);

    /** This method lets the user to set the location for super presence
     *
     * @param udid UDID of the current device
     * @param requestBody LocationRequest object which has token and LocationBean as parameters
     * @return Default UMS response
     */
    @POST("/gateway/superpresence/location/{udid}")
    Call<UMSResponse> setSuperPresenceLocation(@Path("udid") String udid, @Body LocationRequest requestBody);

    /**
     * This method lets the user to set the location text for super presence
     * @param udid UDID of the current device
     * @param requestBody LocationTextRequest object which has token and location text as parameters
     * @return Default UMS response
     */
    @POST("/gateway/superpresence/locationtext/{udid}")
    Call<UMSResponse> setSuperPresenceLocationText(@Path("udid") String udid, @Body LocationTextRequest requestBody);

    /**
     * This method lets the user to add show element to super presence
     * @param udid UDID of the current device
     * @param requestBody ShowPresenceRequest object which has token and show element data as parameters
     * @return Default UMS response
     */
    @POST("/gateway/superpresence/show/{udid}")
    Call<UMSResponse> showSuperPresence(@Path("udid") String udid, @Body ShowPresenceRequest requestBody);

    /**
     * This method lets the user to delete the free text which was in super presence
     * @param udid UDID of the current device
     * @return Default UMS response
     */
    @DELETE("/gateway/superpresence/freetext/{udid}")
    Call<UMSResponse> deleteSuperPresenceFreeText(@Path("udid") String udid);

    /**
     * This method lets the user to delete the location which was in super presence
     * @param udid UDID of the current device
     * @return Default UMS response
     */
    @DELETE("/gateway/superpresence/location/{udid}")
    Call<UMSResponse> deleteSuperPresenceLocation(@Path("udid") String udid);

    /**
     * This method lets the user to delete the show element which was in super presence
     * @param udid UDID of the current device
     * @return Default UMS response
     */
    @DELETE("/gateway/superpresence/show/{udid}")
    Call<UMSResponse> deleteSuperPresence(@Path("udid") String udid);
}

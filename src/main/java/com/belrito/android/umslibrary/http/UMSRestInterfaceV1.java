package com.belrito.android.umslibrary.http;

import com.belrito.android.umslibrary.model.PresenceBean;
import com.belrito.android.umslibrary.request.DeviceRegistrationRequest;
import com.belrito.android.umslibrary.request.MessageListRequest;
import com.belrito.android.umslibrary.request.PresenceInfoRequest;
import com.belrito.android.umslibrary.request.SendMessageRequest;
import com.belrito.android.umslibrary.request.VCardRequest;
import com.belrito.android.umslibrary.response.ContactStorageResponse;
import com.belrito.android.umslibrary.response.MessageResponse;
import com.belrito.android.umslibrary.response.PresenceInfoResponse;
import com.belrito.android.umslibrary.response.RegistrationResponse;
import com.belrito.android.umslibrary.response.SendMessageResponse;
import com.belrito.android.umslibrary.response.SetPresenceInfoResponse;
import com.belrito.android.umslibrary.response.UMSResponse;
import com.belrito.android.umslibrary.response.VCardResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;

/**
 * This interface defines all the rest APIs that are supported in V1 protocol.
 */
public interface UMSRestInterfaceV1 {

    /**
     * This method will sends user's JabberId and Token to the UMS Provider and collects the JSON based response and reports it to the UMS Manager
     * @param jid JabberId of the current user
     * @param token token of the current user
     * @param requestBody which contains jid and token
     * @return RegistrationResponse object which has JabberId and Token
     */
    @PUT("/gateway/registration/{jid}/{token}")
    Call<RegistrationResponse> register(@Path("jid") String jid, @Path("token") String token, @Body DeviceRegistrationRequest requestBody);
    /**
     * This method will sends user's JabberId and Token to the UMS Provider and collects the JSON based response and reports it to the UMS Manager
     * @param timestamp Message last sync time
     */
    @GET("/gateway/msg/history/{timestamp}")
    void getMessageHistory(@Path("timestamp") long timestamp, Callback<MessageResponse> messageResponseCallback);

    /**
     * This method will sends user's JabberId and Token to the UMS Provider and collects the JSON based response and reports it to the UMS Manager
     * @param msgId message Identifier
     * @return MessageResponse object
     */
    @GET("/gateway/msg/{msgId}")
    Call<MessageResponse> getMessageByMessageId(@Path("msgId") String msgId);

    /**
     * This method will sends user's JabberId, Token and message status to the UMS Provider and collects the JSON based response and reports it to the UMS Manager
     * @param cid User's CID (which is available through JID)
     * @param messageListRequest MessageListRequest object which has queryType, JabberId and kindOfMessages
     * @return UMSResponse object which contains the response.
     */
    @POST("/gateway/msg/read/{cid}")
    Call<UMSResponse> markMessagesAsRead(@Path("cid") String cid, @Body MessageListRequest messageListRequest);

    /**
     * This method will sends user's JabberId and Token to the UMS Provider and collects the JSON based response and reports it to the UMS Manager
     * @param sendMessageRequest - SendMessageRequest object which has token, client message ID, jabberID of a recipient, body of a message, link of a message
     * @return SendMessageResponse object
     */
    @POST("/gateway/msg/send")
    Call<SendMessageResponse> sendNewMessage(@Body SendMessageRequest sendMessageRequest);

    /**
     * This method will sends userVCardRequest request to the UMS Provider and collects the JSON based response and reports it to the UMS Manager
     *
     * @param userVCardRequest - VCardRequest object which has token and jid
     *
     * @see VCardResponse object
     */
    @POST("/gateway/userinfo/vcard")
    Callback<VCardResponse> getVCards(@Body VCardRequest userVCardRequest);

    /**
     * This method lets the user to get his/her presence data from the server and reports it to the UMS Manager
     * @param presenceInfoRequest PresenceInfoRequest object of the request
     * @return PresenceInfoResponse object which has JID and PresenceBean
     */
    @POST("/gateway/presence/get")
    Call<PresenceInfoResponse> getPresenceInfo(@Body PresenceInfoRequest presenceInfoRequest);

    /**
     * This method lets the user to set his/her presence data to the server and reports it to the UMS Manager
     * @param jid JabberId of the current user
     * @return SetPresenceInfoResponse object which has JID and PresenceBean
     */
    @PUT("/gateway/presence/set/{jid}")
    Call<SetPresenceInfoResponse> setPresenceInfo(@Path("jid") String jid, @Body PresenceBean presenceBean);

    /**
     * This method lets the user to get the contact group information from the server and reports it to the UMS Manager
     * @param timeStamp contact group last sync time
     * @return ContactStorageResponse object which has contactGroups
     */
    @GET("/gateway/userinfo/contactstorage/{timestamp}")
    Call<ContactStorageResponse> getContactStorage(@Path("timestamp") long timeStamp);
}

package org.belrito.iris.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.RemoteInput;
import android.text.TextUtils;

import com.belrito.android.umslibrary.logger.Log;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.JID;
import com.belrito.android.umslibrary.request.MessageListRequest;
import com.belrito.android.umslibrary.request.SendMessageRequest;
import com.belrito.android.umslibrary.response.MessageResponse;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.belrito.iris.R;
import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.datamodel.db.GroupMsgMember;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.http.DNSResolver;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.push.IMHeadService;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.Utils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Handles a reply typed into a message notification. It sends the reply to the conversation of the
 * notified message, marks that message read, cancels the notification and refreshes the unread
 * counts.
 */
public class NotificationReplyService extends Service
{
  private static final String TAG = NotificationReplyService.class.getSimpleName();
  private List<GroupMsgMember> memberList;
  private String messageTo;
  private String type;
  private String conversationId;
  private String domain;
  private HttpManager httpManager;

  @Nullable
  @Override
  public IBinder onBind(Intent intent)
  {
    return null;
  }

  @Override
  public int onStartCommand(final Intent intent, int flags, int startId)
  {
    Log.d(TAG, "NotificationReplyService::onStartCommand");
    // A null intent carries no reply. This happens when the system restarts the sticky service, so
    // it is returned as not sticky.
    if (intent == null)
    {
      return Service.START_NOT_STICKY;
    }
    Log.d(TAG, "NotificationReplyService::onStartCommand 1");
    final CharSequence composedText;
    Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);
    if (remoteInput != null)
      composedText = remoteInput.getCharSequence("KEY_REPLY");
    else
      composedText = null;
    // An empty or missing reply has nothing to send, so the service stops at once.
    if(TextUtils.isEmpty(composedText))
    {
      Log.d(TAG, "NotificationReplyService::stopSelf");
      stopSelf();
      return Service.START_NOT_STICKY;
    }
    final String msgId  = intent.getStringExtra("msgId");
    final String threadId = intent.getStringExtra("threadId");
    final String finalComposedText = composedText.toString();
    // The database lookup and the network calls run off the main thread.
    Thread thread = new Thread(new Runnable()
    {
      @Override
      public void run()
      {
        final IrisApp app = (IrisApp) getApplication();
        MessageBean messageBean = app.getDatabaseManager().getMessage(msgId);
        // The notified message may not be stored locally yet. Messages since the last history sync
        // are fetched, and the reply is sent only if the message then appears. If the fetch fails
        // or the message is still missing, the reply is dropped.
        if(messageBean == null)
        {
          Log.d(TAG, "NotificationReplyService::messagebean is null");
          // Sync the message history first, then reply once the message is known
          Callback<MessageResponse> callback = new Callback<MessageResponse>()
          {
            @Override
            public void onResponse(Call<MessageResponse> call, Response<MessageResponse> response)
            {
              MessageBean messageBean = app.getDatabaseManager().getMessage(msgId);
              if(messageBean != null)
              {
                sendMessage(messageBean, finalComposedText, threadId);
              }
            }

            @Override
            public void onFailure(Call<MessageResponse> call, Throwable t)
            {
            }
          };
          HttpManager httpManager = getHttpManager();
          long lastSyncId = PreferenceUtil.getLastMessageHistorySync();
          httpManager.getAllMessages(lastSyncId, callback);
          return ;
        }
        sendMessage( messageBean, finalComposedText, threadId);
        Log.d(TAG, "NotificationReplyService::onStartCommand 2");
      }
    });
    thread.start();
    // Sticky means the system may restart the service after the process dies, with a null intent,
    // which the check above handles.
    return START_STICKY;
  }

  /**
   * Copies addressing fields from the notified message into the fields that the text-sending
   * overload reads, so this must run before that call.
   */
  private void sendMessage(MessageBean messageBean, String finalComposedText, String threadId)
  {
    conversationId = messageBean.getWindowId();
    domain = messageBean.getDomain();
    type = messageBean.getType();
    // The reply goes to the other party: the recipient of our own outbound message, otherwise its
    // sender.
    if (Utils.isOutboundMessage(messageBean))
    {
      messageTo = messageBean.getTo();
    }
    else
    {
      messageTo = messageBean.getFrom();
    }

    // Only group types set memberList. For other types the field keeps its previous value, which
    // is null on a fresh instance.
    if (!TextUtils.isEmpty(type)
        && ("groupalias".equalsIgnoreCase(type)
        || "groupalert".equalsIgnoreCase(type) || "groupbroadcast"
        .equalsIgnoreCase(type)))
    {
      memberList = messageBean.getMemberList();
    }
    // A null group id makes the new message get a random UUID as its id.
    sendMessage(finalComposedText, null);
    //Notification Cancel as User has seen message

    NotificationManagerCompat notificationManagerCompat=NotificationManagerCompat.from(getApplicationContext());
    // The tag is the thread id and the id is 0; both must match the values used when the
    // notification was posted.
    notificationManagerCompat.cancel(threadId ,0);
    MessageListRequest messageListReq = new MessageListRequest();
    ArrayList<MessageListRequest.MessageId> messageIdList = new ArrayList<MessageListRequest.MessageId>();
    MessageListRequest.MessageId messageId = new MessageListRequest.MessageId(messageBean.getMsgId());
    messageIdList.add(messageId);
    messageListReq.setMessages(messageIdList);
    HttpManager.getInstance().markMessagesAsRead(messageListReq);
    IrisApp irisApp = (IrisApp) getApplication();
    irisApp.getDatabaseManager().updateMsgStatus(messageBean.getMsgId());
    // The per-thread counter is lowered by one but never below zero. The global count is then read
    // fresh from the database rather than decremented.
    int cnt = PreferenceUtil.getUserAppInfo("notification_unread_count_" + threadId, 0);
    if(cnt > 0){
      --cnt;
      PreferenceUtil.setUserAppInfo("notification_unread_count_" + threadId, cnt);
    }
    cnt =   irisApp.getDatabaseManager().getUnreadMessageCount();
    PreferenceUtil.setUserAppInfo("notification_unread_count", cnt);
    irisApp.updateUnreadCount();
    updateIMHeadService();
    stopSelf();// Stop Service when work done
  }

  /**
   * Method for Updating Unread count
   */
  public void updateIMHeadService()
  {
    // The head service is told to refresh its unread count only when the home screen does not have
    // focus.
    boolean isForeground = ((IrisApp) getApplication()).isHomeScreenActivityFocussed();
      if (!isForeground)
      {
        Intent imHeadService = new Intent(this, IMHeadService.class);
        imHeadService.setAction(getString(R.string.imhead_update_unreadcount));
        imHeadService.putExtras(new Bundle());
        startService(imHeadService);
      }
  }


  /**
   * Builds and sends a new message from the fields set by the message-based overload. A non-null
   * groupUId becomes the message id.
   */
  private void sendMessage(String text, String groupUId)
  {
    MessageBean msgBean = new MessageBean();
    msgBean.setTo(messageTo);
    msgBean.setType(type);
    String locale = Utils.getLocaleLanguage();
    msgBean.setLang(locale);
    msgBean.setBody(text);
    if (groupUId != null)
    {
      msgBean.setMsgId(groupUId);
    }
    else
    {
      msgBean.setMsgId(UUID.randomUUID().toString());
    }

    msgBean.setWindowId(conversationId);

    // Group recipients are sent as one JID per member id.
    if (memberList != null)
    {
      ArrayList<JID> jids = new ArrayList<>();
      for (GroupMsgMember msgMember : memberList)
      {
        JID memberJID = new JID(msgMember.getMemberId());
        jids.add(memberJID);
      }
      msgBean.setMembers(jids);
    }
    msgBean.setDomain(domain);
    String loggedinUser = HttpManager.getInstance().getLoggedInUser();
    msgBean.setFrom(loggedinUser);
    msgBean.setContactId(messageTo);
    msgBean.setCreatedTs(System.currentTimeMillis());
    SendMessageRequest sendMsgReq = new SendMessageRequest();
    sendMsgReq.setMessage(msgBean);
    logSendMessageEvent(msgBean);
    HttpManager.getInstance().sendNewMessage(sendMsgReq);
  }


  private void logSendMessageEvent(MessageBean message)
  {
    // Log send message event
    String messageType = message.getType();
    // MIN_VALUE tells analytics there is no member list, as distinct from an empty group of 0.
    int membersCount = Integer.MIN_VALUE;
    if (message.getMembers() != null)
    {
      membersCount = message.getMembers().size();
    }
    Analytics.getInstance().sendMessage(messageType, membersCount);
  }

  /**
   * Builds the client once per service instance from the stored CONFIG_DATA JSON. Credentials and
   * DNS config are set before the UMS connection is reinitialized.
   */
  private HttpManager getHttpManager()
  {
    if (httpManager == null)
    {
      Gson gson = new Gson();
      httpManager = HttpManager.getInstance();
      String configData = PreferenceUtil.getUserAppInfo("CONFIG_DATA", null);
      ConfigDetailsBean config = gson.fromJson(configData, ConfigDetailsBean.class);
      httpManager.initializeUMSCredential(config);
      DNSResolver.setConfigDetailsBean(config);
      httpManager.reinitializeUMS();
    }
    return httpManager;
  }
}

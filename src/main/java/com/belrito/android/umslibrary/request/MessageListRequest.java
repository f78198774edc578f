package com.belrito.android.umslibrary.request;

import java.util.List;

/**
 * Body of the read marks: the ids of the messages to mark, or from "all" to mark every message.
 */
public class MessageListRequest {

    private String from;
    private List<MessageId> messages;

    public void setFrom(String from) {
        this.from = from;
    }

    public void setMessages(List<MessageId> messages) {
        this.messages = messages;
    }

    public static class MessageId {

        private String msgId;

        public MessageId(String msgId) {
            this.msgId = msgId;
        }
    }
}

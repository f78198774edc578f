package com.belrito.android.umslibrary.request;

import com.belrito.android.umslibrary.model.Message;

/**
 * Body of a new message. The message keeps the JSON names of Message.
 */
public class SendMessageRequest {

    private Message message;

    public Message getMessage() {
        return message;
    }

    public void setMessage(Message message) {
        this.message = message;
    }
}

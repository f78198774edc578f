package com.belrito.android.umslibrary.response;

import com.belrito.android.umslibrary.model.Message;

import java.util.List;

/**
 * Messages created or changed since the asked time; getStatus().getLatestTime() is the time to
 * ask from next.
 */
public class MessageResponse extends UMSResponse {

    private List<Message> messages;

    public List<Message> getMessages() {
        return messages;
    }
}

// Stand-in for Google Play Services gcm (not served by any registry): registration hands out a fresh random
// registration id; getMessageType reads the message_type extra of a received GCM intent.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";
    public static final String MESSAGE_TYPE_SEND_EVENT = "send_event";
    private static GoogleCloudMessaging instance;

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) instance = new GoogleCloudMessaging();
        return instance;
    }

    public String register(String... senderIds) throws IOException {
        if (senderIds != null) {
            for (String senderId : senderIds) {
                if (!TextUtils.isEmpty(senderId)) return "APA91b" + UUID.randomUUID().toString().replace("-", "");
            }
        }
        throw new IOException("INVALID_SENDER");
    }

    public String getMessageType(Intent intent) {
        // The library gives null unless the action is the GCM receive; this reads any intent.
        String type = intent.getStringExtra("message_type");
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }
}

// Stand-in for com.google.android.gms.gcm.GoogleCloudMessaging (the retired Google Cloud
// Messaging client, not served here). Used only by the other-version it.lannorio.gcm classes,
// which no screen starts: registration hands out a new id; incoming intents carry their type in
// the "message_type" extra.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

/**
 * Registers the device with GCM and reads the type of received messages.
 */
public class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging();
    }

    /** The "message_type" extra, or {@link #MESSAGE_TYPE_MESSAGE} when it has none. */
    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }

    public String register(String... senderIds) throws IOException {
        // Random id here; the library fetches a token from GCM servers.
        return UUID.randomUUID().toString();
    }
}

// Stand-in for com.google.android.gms.gcm.GoogleCloudMessaging (the retired Google Cloud
// Messaging client, not served here). Used only by the other-version it.lannorio.gcm classes,
// which no screen starts: registration hands out an id made once per sender and kept in
// SharedPreferences; incoming intents carry their type in the "message_type" extra.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

/**
 * Registers the device with GCM and reads the type of received messages.
 */
public class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

    private static final String PREFS = "com.google.android.gms.gcm";
    private static GoogleCloudMessaging instance;

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != app) {
            instance = new GoogleCloudMessaging(app);
        }
        return instance;
    }

    /**
     * The type of a message delivered to the app's receiver: the "message_type" extra, or
     * {@link #MESSAGE_TYPE_MESSAGE} when it has none. Null for an intent without extras.
     */
    public String getMessageType(Intent intent) {
        if (intent == null || intent.getExtras() == null) {
            return null;
        }
        String type = intent.getStringExtra("message_type");
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }

    /**
     * Returns the registration id for the senders, the same one on every call for this install.
     *
     * @throws IOException "INVALID_SENDER" when no sender id is given
     */
    public String register(String... senderIds) throws IOException {
        StringBuilder senders = new StringBuilder();
        if (senderIds != null) {
            for (String id : senderIds) {
                if (id != null && !id.trim().isEmpty()) {
                    if (senders.length() > 0) senders.append(',');
                    senders.append(id.trim());
                }
            }
        }
        if (senders.length() == 0) {
            throw new IOException("INVALID_SENDER");
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String key = "regid:" + senders;
        String regId = prefs.getString(key, null);
        if (regId == null) {
            regId = UUID.randomUUID().toString();
            prefs.edit().putString(key, regId).commit();
        }
        return regId;
    }
}

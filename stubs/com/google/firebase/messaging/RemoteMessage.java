// Stand-in for com.google.firebase.messaging.RemoteMessage (Firebase Cloud Messaging, not served
// here). Built from a Bundle, as the service builds it from the delivered intent's extras (tests
// build one the same way):
//   "from"                   the sender (String)
//   "google.sent_time"       the send time, epoch milliseconds (long or numeric String)
//   "gcm.notification.body"  the notification body; a message without it has no notification
//   any other String extra   a data pair (getData)
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A message received from Firebase Cloud Messaging.
 */
public final class RemoteMessage {
    private static final String KEY_FROM = "from";
    private static final String KEY_SENT_TIME = "google.sent_time";
    private static final String KEY_NOTIFICATION_BODY = "gcm.notification.body";

    private final String from;
    private final long sentTime;
    private final Map<String, String> data;
    private final Notification notification;

    public RemoteMessage(Bundle bundle) {
        Bundle b = bundle != null ? bundle : new Bundle();
        from = b.getString(KEY_FROM);
        sentTime = readLong(b.get(KEY_SENT_TIME));
        String body = b.getString(KEY_NOTIFICATION_BODY);
        // Only a body makes a notification here; Firebase also uses other gcm.notification keys.
        notification = body != null ? new Notification(body) : null;
        Map<String, String> map = new HashMap<String, String>();
        for (String key : b.keySet()) {
            Object value = b.get(key);
            // message_type and collapse_key stay as data here; Firebase leaves them out.
            if (value instanceof String && !key.equals(KEY_FROM) && !key.startsWith("google.")
                    && !key.startsWith("gcm.")) {
                map.put(key, (String) value);
            }
        }
        data = Collections.unmodifiableMap(map);
    }

    private static long readLong(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String) {
            try {
                return Long.parseLong(((String) value).trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }

    /** The data pairs, never null. */
    public Map<String, String> getData() {
        return data;
    }

    /** Epoch milliseconds when the message was sent, 0 when not known. */
    public long getSentTime() {
        return sentTime;
    }

    public String getFrom() {
        return from;
    }

    /** The notification part, or null for a data-only message. */
    public Notification getNotification() {
        return notification;
    }

    /**
     * The notification part of a message.
     */
    public static class Notification {
        private final String body;

        Notification(String body) {
            this.body = body;
        }

        public String getBody() {
            return body;
        }
    }
}

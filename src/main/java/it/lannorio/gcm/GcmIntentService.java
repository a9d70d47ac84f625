/*
 * Handles GCM intents handed over by GcmBroadcastReceiver on the IntentService worker thread, and
 * turns data messages into a notification. onHandleIntent sorts the intent by message type:
 * send-error and deleted types are only logged, while a regular message passes its "msgtitle",
 * "msg" and optional "url" extras to sendNotification. sendNotification reads the default shared
 * preferences, where "pref_allow_notif" gates everything and "pref_notif_sound" and
 * "pref_notif_vibrate" add default sound and vibration, each defaulting to true. Tapping the
 * notification opens LannorioRssReaderActivity with the title, the url and a "source" marker.
 */
package it.lannorio.gcm;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import androidx.core.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import it.lannorio.newsengine.LannorioRssReaderActivity;
import it.lannorio.newsengine.R;

public class GcmIntentService extends IntentService {
    public static final String TAG = "GCM";
    /**
     * Every notification is posted under this one id, so a new message replaces one still on
     * display instead of adding another.
     */
    public static final int NOTIFICATION_ID = 1;
    NotificationCompat.Builder builder;
    private NotificationManager mNotificationManager;

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        // Intents with empty extras skip all handling but still reach completeWakefulIntent below,
        // so the wake lock is released either way.
        if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                Log.d(TAG + " GCM", "Send Error: " + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                Log.d(TAG + " GCM", "Deleted messages on server: " + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                String url = null;
                // Without a "url" extra the url stays null; sendNotification then adds no url to
                // the launch intent.
                if (extras.containsKey("url")) url = extras.getString("url");
                // Post notification of received message.
                sendNotification(extras.getString("msgtitle"), extras.getString("msg"), url);
                Log.i(TAG, "Received: " + extras.toString());

            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    // Put the message into a notification and post it.
    private void sendNotification(String title, String msg, String url) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplication());

        if (settings.getBoolean("pref_allow_notif", true)) {

            mNotificationManager = (NotificationManager)
                    this.getSystemService(Context.NOTIFICATION_SERVICE);

            Intent intent = new Intent(this, LannorioRssReaderActivity.class);
            // Unique action string for intent, set otherwise it gets overridden
            intent.setAction("actionstring" + System.currentTimeMillis());
            // A null or empty url is not forwarded, so the activity sees no "url" extra in either
            // case.
            if (url != null && !"".equals(url)) intent.putExtra("url", url);
            // A missing or empty title falls back to the NotificationMessageTitle string, and the
            // chosen title is both shown and passed to the activity as "msgtitle".
            if (title == null || "".equals(title)) title = getString(R.string.NotificationMessageTitle);
            intent.putExtra("source", "notification");
            intent.putExtra("msgtitle", title);
            // Request code and flags are both 0; the unique action set above keeps each message's
            // PendingIntent separate, so one message's extras are not reused for the next.
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);

            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(this)
                            .setSmallIcon(R.drawable.ic_launcher)
                            .setContentTitle(title)
                            .setStyle(new NotificationCompat.BigTextStyle()
                                            .bigText(msg)
                            )
                            .setContentText(msg)
                            .setAutoCancel(true);

            mBuilder.setContentIntent(contentIntent);
            // Sound and vibration are added to the built Notification rather than the builder.
            Notification n = mBuilder.build();

            if (settings.getBoolean("pref_notif_sound", true)) {
                // defaults is a bit mask, so OR adds the sound flag without clearing the vibrate
                // flag or any other bit already set.
                n.defaults |= Notification.DEFAULT_SOUND;
                Log.i(TAG, "Adding sound");

            }
            if (settings.getBoolean("pref_notif_vibrate", true)) {
                Log.i(TAG, "Adding vibrate");
                n.defaults |= Notification.DEFAULT_VIBRATE;
            }
            mNotificationManager.notify(NOTIFICATION_ID, n);
        }
    }
}

package it.lannorio;

import androidx.work.Data;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import it.lannorio.jobs.CheckAndRegisterTokenWorker;
import it.lannorio.jobs.NotificationJob;
import it.lannorio.jobs.NotificationReceivedWorker;
import it.lannorio.utils.MyLog;

import java.util.Map;

import unnamed.gl2;
import unnamed.n91;

/**
 * Turns incoming messages and token refreshes into background work requests.
 */
public class FCMService extends FirebaseMessagingService {

    // [START receive_message]
    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // Uninstall tracking messages need no handling here
        if(remoteMessage.getData().containsKey("af-uinstall-tracking")) {
            return;
        }

        // Get the actual FCM message time
        long timestamp = remoteMessage.getSentTime();

        // Report the received message to a background worker
        n91 notificationReceivedWR =
                new n91.a(NotificationReceivedWorker.class)
                .k(
                    new Data.Builder()
                            .putString("TAG", TAG)
                            .putLong("TS", timestamp)
                            .build())
                .b();
        // Every message other than an uninstall-tracking one is reported, including messages whose
        // data is empty.
        gl2.d(getApplicationContext()).b(notificationReceivedWR);

        MyLog.d(LogTAG, "From: " + remoteMessage.getFrom() );
        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Map<String, String> data = remoteMessage.getData();
            MyLog.d(LogTAG, "Message data payload: " + data.toString());
            if(data.containsKey("action")) {
                // Any other action value starts no job.
                if("check_popular_art".equals(data.get("action"))) {

                    n91 notificationJobWR =
                            new n91.a(NotificationJob.class)
                                    .k(
                                            new Data.Builder()
                                                    .putString("TAG", TAG)
                                                    .putLong("TS", timestamp)
                                                    .build())
                                    .b();
                    gl2.d(getApplicationContext()).b(notificationJobWR);
                }
            } else {
                // Messages without an action also start the notification job
                n91 notificationJobWR =
                        new n91.a(NotificationJob.class)
                                .k(
                                        new Data.Builder()
                                                .putString("TAG", TAG)
                                                .putLong("TS", timestamp)
                                                .build())
                                .b();
                gl2.d(getApplicationContext()).b(notificationJobWR);
            }
        }

        // Check if message contains a notification payload.
        if (remoteMessage.t0() != null) {
            // The notification body is only logged here. It does not trigger any work.
            MyLog.d(LogTAG, "Message Notification Body: " + remoteMessage.t0().a());
        }
    }
    // [END receive_message]

    // [START on_new_token]
    /**
     * Called if the FCM registration token is updated.
     */
    @Override
    public void onNewToken(String token) {
        MyLog.d_always(LogTAG, "Refreshed token: " + token);

        // Register the new token in the background
        n91 checkTokenWR =
                new n91.a(CheckAndRegisterTokenWorker.class)
                        .k(
                                new Data.Builder()
                                        .putString("token", token)
                                        .build())
                        .b();
        // The worker receives the new token under the "token" key.
        gl2.d(getApplicationContext()).b(checkTokenWR);
    }

    /**
     * Used only as the log tag.
     */
    private static final String LogTAG = "FCMService";
    /**
     * Passed to the workers as their "TAG" input.
     */
    private static final String TAG = "FCM";
}

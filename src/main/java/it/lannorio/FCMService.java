package it.lannorio;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import it.lannorio.jobs.CheckAndRegisterTokenWorker;
import it.lannorio.jobs.NotificationJob;
import it.lannorio.jobs.NotificationReceivedWorker;
import it.lannorio.utils.MyLog;

import java.util.Map;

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
        OneTimeWorkRequest notificationReceivedWR =
                new OneTimeWorkRequest.Builder(NotificationReceivedWorker.class)
                .setInputData(
                    new Data.Builder()
                            .putString("TAG", TAG)
                            .putLong("TS", timestamp)
                            .build())
                .build();
        // Every message other than an uninstall-tracking one is reported, including messages whose
        // data is empty.
        WorkManager.getInstance(getApplicationContext()).enqueue(notificationReceivedWR);

        MyLog.d(LogTAG, "From: " + remoteMessage.getFrom() );
        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Map<String, String> data = remoteMessage.getData();
            MyLog.d(LogTAG, "Message data payload: " + data.toString());
            if(data.containsKey("action")) {
                // Any other action value starts no job.
                if("check_popular_art".equals(data.get("action"))) {

                    OneTimeWorkRequest notificationJobWR =
                            new OneTimeWorkRequest.Builder(NotificationJob.class)
                                    .setInputData(
                                            new Data.Builder()
                                                    .putString("TAG", TAG)
                                                    .putLong("TS", timestamp)
                                                    .build())
                                    .build();
                    WorkManager.getInstance(getApplicationContext()).enqueue(notificationJobWR);
                }
            } else {
                // Messages without an action also start the notification job
                OneTimeWorkRequest notificationJobWR =
                        new OneTimeWorkRequest.Builder(NotificationJob.class)
                                .setInputData(
                                        new Data.Builder()
                                                .putString("TAG", TAG)
                                                .putLong("TS", timestamp)
                                                .build())
                                .build();
                WorkManager.getInstance(getApplicationContext()).enqueue(notificationJobWR);
            }
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            // The notification body is only logged here. It does not trigger any work.
            MyLog.d(LogTAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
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
        OneTimeWorkRequest checkTokenWR =
                new OneTimeWorkRequest.Builder(CheckAndRegisterTokenWorker.class)
                        .setInputData(
                                new Data.Builder()
                                        .putString("token", token)
                                        .build())
                        .build();
        // The worker receives the new token under the "token" key.
        WorkManager.getInstance(getApplicationContext()).enqueue(checkTokenWR);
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

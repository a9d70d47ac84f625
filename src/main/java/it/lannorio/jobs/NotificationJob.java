/*
 * WorkManager job that hands notification work to Notifications.sendNotification, along with a
 * static helper that registers the notification channel under NOTIFICATION_CHANNEL_ID. doWork
 * reads a millisecond timestamp from the input key TS. If that value is missing or not positive,
 * it uses the current time instead. It then returns whatever Result sendNotification produces for
 * that time and for the HTTP client obtained from Globals.
 */
package it.lannorio.jobs;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import it.lannorio.globals.Globals;
import it.lannorio.newsengine.R;
import it.lannorio.notifications.Notifications;

import java.util.Date;

public class NotificationJob extends Worker {

    public final static String NOTIFICATION_CHANNEL_ID = "popular_article";
    public static final String TAG = "NotificationJob";
    public final static boolean ENABLE_FETCH_ARTICLE_FOR_NOTIFICATION = false;
    private boolean isError = false;

    public NotificationJob(@NonNull Context context,
                           @NonNull WorkerParameters params) {
        super(context, params);
    }

    /**
     * Creates a high-importance channel with cyan lights and vibration turned off.
     * NotificationChannel exists only from API 26, so this must only be called on such devices.
     * Creating the channel again with the same id does not change the importance of an existing
     * channel.
     */
    public static void createNotificationChannel(Context contex) {

        String name = contex.getString(R.string.notification_channel_name);
        String description = contex.getString(R.string.notification_channel_description);
        int importance = NotificationManager.IMPORTANCE_HIGH;
        NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance);
        channel.setDescription(description);
        channel.enableLights(true);
        channel.setLightColor(Color.CYAN);
        channel.enableVibration(false);
        NotificationManager notificationManager = (NotificationManager) contex
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // getSystemService can return null; in that case the channel is not created and nothing is
        // reported.
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(channel);
        }
    }


    @NonNull
    @Override
    public Result doWork() {

        Data data = getInputData();
        // A missing TS gives the default 0, and a value such as -5 is also not positive, so both
        // are replaced by the current time in milliseconds.
        long time = data.getLong("TS", 0);
        if (time <= 0)
            time = new Date().getTime();
        return Notifications.sendNotification(getApplicationContext(), Globals.getInstance().getHttpclient(getApplicationContext()), time);

    }


}

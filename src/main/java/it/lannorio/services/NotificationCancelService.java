/*
 * Copies the link, newsfeed and title extras of an incoming intent into WorkManager input data
 * under item_id, item_brand and item_name, then enqueues a one-time NotificationCancelWorker to
 * process them.
 */
package it.lannorio.services;

import android.app.IntentService;
import android.content.Intent;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import it.lannorio.jobs.NotificationCancelWorker;

public class NotificationCancelService extends IntentService {

    public NotificationCancelService() {
        super("NotificationCancelService");
    }

    public NotificationCancelService(String name) {
        super(name);
    }

    @Override
    public void onHandleIntent(Intent intent) {

        Data.Builder builder = new Data.Builder();
        // A null intent is not rejected: the worker is still enqueued, with empty input data.
        if(intent!=null)
            {

                if(intent.hasExtra("link"))
                    builder.putString("item_id", intent.getStringExtra("link"));

                if(intent.hasExtra("newsfeed"))
                    builder.putString("item_brand", intent.getStringExtra("newsfeed"));

                if(intent.hasExtra("title"))
                    builder.putString("item_name", intent.getStringExtra("title"));
            }
        OneTimeWorkRequest.Builder taskBuilder = new OneTimeWorkRequest.Builder(NotificationCancelWorker.class);
        OneTimeWorkRequest recurrLog = taskBuilder
                .setInputData(builder.build())
                .build();
        // The work runs on its own schedule, independent of this service, which IntentService
        // stops once onHandleIntent returns.
        WorkManager.getInstance(getApplicationContext()).enqueue(recurrLog);
        }
}

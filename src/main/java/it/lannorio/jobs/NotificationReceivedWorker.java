package it.lannorio.jobs;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import it.lannorio.MobileServices;
import it.lannorio.notifications.Tokens;

import org.json.JSONObject;

/**
 * Handles a received notification by forwarding the source held under the "TAG" key and logging an
 * event.
 */
public class NotificationReceivedWorker extends Worker {

    public NotificationReceivedWorker(@NonNull Context context,
                                      @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        Data data = getInputData();
        String source = data.getString("TAG");
        // The source is passed on even when the key is missing, in which case it is null.
        Tokens.notifyToken(getApplicationContext(), source);
        if(MobileServices.isAmplitudeEnabled()) {
            JSONObject amp = new JSONObject();
            try {
                MobileServices.sendAmplitudeEvent("pn_notif_received", amp, true);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }

        return Result.success();
    }
}

/*
 * WorkManager job that reports a dismissed notification to several analytics channels. It reads
 * item_id, item_brand and item_name from its input data and sends the raw values to
 * Utils.sendStats under "ncancel". It puts the non-null values into a Bundle for a
 * "My_Notif_Cancel" analytics event and, when Amplitude is enabled, builds a JSON payload for
 * "pn_notif_cancel". The job returns success whether or not any of the three fields were present.
 */
package it.lannorio.jobs;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import it.lannorio.MobileServices;
import it.lannorio.utils.MyLog;
import it.lannorio.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationCancelWorker extends Worker {

    public NotificationCancelWorker(@NonNull Context context,
                                    @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {

        Data data = getInputData();
        String link = data.getString("item_id");
        String newsfeed = data.getString("item_brand");
        String title = data.getString("item_name");
        // Only keys found in the input are copied, so a missing field is absent from the Bundle
        // instead of being stored as null.
        Bundle params = new Bundle();
        if (link != null)
            params.putString("item_id", link);
        if (newsfeed != null)
            params.putString("item_brand", newsfeed);
        if (title != null)
            params.putString("item_name", title);

        // Unlike the Bundle, sendStats receives the raw values, and any of them may be null.
        Utils.sendStats(getApplicationContext(), "ncancel", link, null, null, newsfeed, null, title, null);
        MobileServices.getInstance(getApplicationContext()).AnalyticsLogEvent(getApplicationContext(), "My_Notif_Cancel", params);
        if(MobileServices.isAmplitudeEnabled()) {
            JSONObject amp = new JSONObject();
            // The Amplitude payload uses different key names from the Bundle. JSON and
            // null-pointer failures here are only printed and do not fail the job.
            try {
                if (link != null)
                    amp.put("link", link);
                if (title != null)
                    amp.put("notificaiton", title);
                MobileServices.sendAmplitudeEvent("pn_notif_cancel", amp, true);
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        MyLog.d("LANNORIO", "Notif cancel"+params.toString());
        return Result.success();
    }
}

/*
 * WorkManager job that reads a "token" string from its input data and passes it to
 * Notifications.checkAndRegisterToken, together with the value returned by Notifications.getNot
 * for the application context.
 */
package it.lannorio.jobs;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import it.lannorio.notifications.Notifications;

public class CheckAndRegisterTokenWorker extends Worker {

    public CheckAndRegisterTokenWorker(@NonNull Context context,
                                       @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        Data data = getInputData();
        String token = data.getString("token");
        // When the token key is missing, registration is skipped, but the job still returns
        // success, so WorkManager does not schedule a retry.
        if(token!=null) {
            Notifications.checkAndRegisterToken(getApplicationContext(), token, Notifications.getNot(getApplicationContext()));
        }
        return Result.success();
    }
}

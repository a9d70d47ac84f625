package it.lannorio.gcm;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import androidx.legacy.content.WakefulBroadcastReceiver;

/**
 * Receives GCM messages and hands them to GcmIntentService while holding a wake lock, which
 * GcmIntentService releases with completeWakefulIntent once the message is handled.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The intent goes explicitly to GcmIntentService.
        ComponentName comp = new ComponentName(context.getPackageName(), GcmIntentService.class.getName());
        // The wake lock is held from here until GcmIntentService calls completeWakefulIntent, so
        // every path through that service must call it.
        startWakefulService(context, intent.setComponent(comp));
        // RESULT_OK is returned right away, before the service has handled the message.
        setResultCode(Activity.RESULT_OK);
    }
}

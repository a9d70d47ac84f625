/*
 * Turns the broadcast sent after a share-sheet choice into an analytics event. The event name
 * comes from the intent, and the parameters are built from chosen extras, the package of the
 * picked app and then every extra. Nothing is logged below API 22 or when eventName is absent.
 */
package it.lannorio.services;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import it.lannorio.MobileServices;

import org.json.JSONException;
import org.json.JSONObject;

public class ChooserReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("AMPL", "ChooserReceiver called");
        // EXTRA_CHOSEN_COMPONENT is only delivered from API 22 on, so older devices skip logging
        // entirely.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            JSONObject params = new JSONObject();
            String eventName;
            try {
                if (intent.hasExtra("eventName")) {
                    eventName = intent.getStringExtra("eventName");

                    if(intent.hasExtra("source"))
                        params.put("source", intent.getExtras().get("source"));
                    if(intent.hasExtra("browsed_from"))
                        params.put("browsed_from",intent.getExtras().get("browsed_from"));

                    ComponentName component = intent.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT);
                    if (component != null)
                    {
                        params.put("share_with", component.getPackageName());
                    }
                    // Copies every extra, including eventName and the chosen component itself, so
                    // keys already put above are overwritten with the same bundle values.
                    for (String key : intent.getExtras().keySet()) {
                        params.put(key, intent.getExtras().get(key));
                    }
                    MobileServices.logEventOpt(context, eventName,params);
                }
            } catch (JSONException | NullPointerException e) {
                // A null extras bundle lands here, and the event is dropped.
                e.printStackTrace();
            }
        }
    }
}

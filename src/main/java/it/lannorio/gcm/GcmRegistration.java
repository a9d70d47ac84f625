/*
 * Keeps this device's GCM registration in a private SharedPreferences file named after
 * LannorioRssReaderActivity, storing the registration id together with the app version code it was
 * saved under. setGcmPreference saves the user's on/off choice and, when needed, starts a
 * background task that registers with GCM and reports the id to the backend, or that unregisters
 * it. Only one task is tracked in regTask, and starting a new one from setGcmPreference cancels
 * the previous one. getRegistrationId treats an id saved under another version code as absent, so
 * after a version change setGcmPreference(true) registers again. sendRegistrationIdToBackend posts
 * the id, package name, platform and locale to the configured URL with "reg/" or "unreg/"
 * appended.
 */
package it.lannorio.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.SystemClock;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import it.lannorio.newsengine.LannorioRssReaderActivity;
import it.lannorio.newsengine.R;
import it.lannorio.utils.MyLog;
import it.lannorio.utils.Utils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;

public class GcmRegistration {

    public static final String TAG = "GCM";
    public static final String PROPERTY_REG_ID = "registration_id";
    public static final String GCM_ENABLE_PREFERENCE = "GCM_ENABLED";
    private static final String PROPERTY_APP_VERSION = "appVersion";
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    GoogleCloudMessaging gcm;
    String regid;
    /**
     * Holds the background task most recently started, or null once its onPostExecute clears it.
     */
    AsyncTask<Void, Void, String> regTask = null;
    Context context;

    public GcmRegistration(Context context) {
        this.context = context;
    }

    public boolean isGcmConfigured() {
        String backEnd = context.getString(R.string.C2D_reg_url);
        MyLog.d("CGM", "reg url" + backEnd);
        // An empty C2D_reg_url resource means no backend, and isGcmActive then returns false
        // whatever the saved choice is.
        return (backEnd != null && !"".equals(backEnd) && !backEnd.isEmpty());
    }

    public boolean isGcmActive() {
        SharedPreferences settings = getGcmPreferences();
        // The enabled flag defaults to true when it was never saved, so with a backend configured
        // GCM is active until the user turns it off.
        return (isGcmConfigured() && settings.getBoolean(GCM_ENABLE_PREFERENCE, true));
    }

    public void setGcmPreference(boolean active) {
        SharedPreferences prefs = getGcmPreferences();
        prefs.edit().putBoolean(GCM_ENABLE_PREFERENCE, active).commit();
        if (active) {
            String regid = getRegistrationId();
            MyLog.d("GCM Register", "preference set to true");
            // Registration starts only when no id is valid for the current version; an id already
            // saved for this version is kept and nothing is sent.
            if (regid.isEmpty()) {
                MyLog.d("GCM Register", "REGID empty");
                if (regTask != null) regTask.cancel(true);
                registerInBackground();
            }
        } else {            // make sure we remove from backend
            // Unregistering happens only for an id valid for the current version code; otherwise
            // no request is made.
            if (!getRegistrationId().isEmpty()) {
                if (regTask != null) regTask.cancel(true);
                deRegisterInBackground();
                // The stored id is cleared immediately, before the background unregister has run;
                // the task took the id when it was created.
                storeRegistrationId("");
            }
        }
    }

    public boolean checkPlayServices() {
        return true;
    }


    public String getRegistrationId() {
        final SharedPreferences prefs = getGcmPreferences();
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            MyLog.i(TAG, "Registration not found.");
            return "";
        }
        // An id stored without a version code reads as Integer.MIN_VALUE here and fails the
        // comparison, so it is reported as absent.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            MyLog.i(TAG, "App version changed.");
            return "";
        }
        return registrationId;
    }

    private SharedPreferences getGcmPreferences() {
        return context.getSharedPreferences(
                LannorioRssReaderActivity.class.getSimpleName(), Context.MODE_PRIVATE);
    }

    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    public void deRegisterInBackground() {
        // Sending Reg Id to Backend
        final String storedId = getRegistrationId();
        regTask = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg = "";
                boolean retry = true;
                int delay = 1000;
                // After each IOException the loop sleeps 1000, 2000, 4000, 8000 and then 16000 ms,
                // doubling delay each time; once delay reaches 32000 the next failure ends the
                // loop, so there are at most six attempts.
                while (retry && !isCancelled()) {

                    try {
                        // Taken before the task started, as setGcmPreference clears the stored id
                        // right after.
                        regid = storedId;
                        if (!isCancelled() && sendRegistrationIdToBackend(regid, false)) {
                            storeRegistrationId("");
                            retry = false;
                        } else {
                            // A false result, which comes only from a malformed backend URL, ends
                            // the loop without a retry; only an IOException leads to another
                            // attempt.
                            retry = false;
                        }
                    } catch (IOException ex) {
                        msg = "Error :" + ex.getMessage();
                        if (!isCancelled() && delay < 32000) {
                            // If there is an error, don't just keep trying to register.
                            // Require the user to click a button again, or perform
                            // exponential back-off.
                            SystemClock.sleep(delay);
                            delay *= 2;
                            retry = true;
                        } else {
                            retry = false;
                        }
                    }
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
                MyLog.i(TAG, "onPostExecute " + msg);
                if (!isCancelled()) regTask = null;
            }
        }.execute(null, null, null);
    }

    public void registerInBackground() {
        MyLog.d("GCM Register", "registerInBackground");
        regTask = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                boolean retry = true;
                String msg = "";
                // The active check is repeated on the background thread, so if GCM was turned off
                // before the task ran, nothing is registered and an empty message is returned.
                if (isGcmActive()) {
                    int delay = 1000;
                    while (retry && !isCancelled()) {
                        try {
                            // The GoogleCloudMessaging instance is created lazily and kept in gcm
                            // for later tasks.
                            if (gcm == null) gcm = GoogleCloudMessaging.getInstance(context);
                            // register is a blocking network call, which is why it runs in
                            // doInBackground; the id is held in regid before the backend has
                            // accepted it.
                            regid = gcm.register(context.getString(R.string.C2D_SENDER_ID));
                            msg = "Device registered, registration ID=" + regid;
                            // Send the registration ID and the app version code to the app server.
                            if (!isCancelled() && sendRegistrationIdToBackend(regid, true)) {
                                // Persist the registration ID - no need to register again.
                                storeRegistrationId(regid);
                                retry = false;
                            } else {
                                // When the backend returns false the id is not stored, so a later
                                // setGcmPreference(true) still finds no id and registers again.
                                retry = false;
                            }
                        } catch (IOException ex) {
                            msg = "Error :" + ex.getMessage();
                            // If there is an error, don't just keep trying to register.
                            // Require the user to click a button again, or perform
                            // exponential back-off.
                            if (!isCancelled() && delay < 32000) {
                                SystemClock.sleep(delay);
                                delay *= 2;
                                retry = true;
                            } else {
                                retry = false;
                            }
                        }
                    }
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
                MyLog.i(TAG, "onPostExecute " + msg);
                if (!isCancelled() || msg == null || msg.isEmpty()) regTask = null;
            }
        }.execute(null, null, null);
    }

    /**
     * Stores the registration ID and the app versionCode in the application's
     * {@code SharedPreferences}.
     *
     * @param regid registration ID
     */
    final void storeRegistrationId(String regid) {
        // The current version code is saved even with an empty id; getRegistrationId still reports
        // an empty id as absent.
        final SharedPreferences prefs = getGcmPreferences();
        int appVersion = getAppVersion(context);
        MyLog.i(TAG, "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regid);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        // commit writes synchronously, so a getRegistrationId call made right after this sees the
        // new value.
        editor.commit();
    }


    /**
     * Sends the registration ID to the backend, registering or unregistering it.
     */

    public boolean sendRegistrationIdToBackend(String regid, boolean register) throws IOException {
        // Only a MalformedURLException makes the result false; any other IOException from
        // Utils.post is passed up to the caller's retry loop.
        boolean regOK = true;
        String backEnd = context.getString(R.string.C2D_reg_url);
        String action;
        if (register) action = "reg/";
        else action = "unreg/";
        // The action is appended with no separator, so the path ends in "reg/" or "unreg/"
        // directly after whatever C2D_reg_url ends with.
        backEnd += action;
        MyLog.d(TAG, "Backend url: " + backEnd);

        try {
            // Language and country come from the current configuration locale; the country code
            // can be an empty string if the locale has none.
            String lang = context.getResources().getConfiguration().locale.getLanguage();
            String co = context.getResources().getConfiguration().locale.getCountry();
            HashMap<String, String> params = new HashMap<>();
            params.put("plat", "1");
            params.put("appID", context.getPackageName());
            params.put("regID", regid);
            params.put("lang", lang);
            params.put("co", co);
            Utils.post(backEnd, params);

        } catch (MalformedURLException e) {
            regOK = false;
            e.printStackTrace();
        }
        return regOK;
    }
}

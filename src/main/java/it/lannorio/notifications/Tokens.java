/*
 * Reports the device's push token to the push server by POSTing JSON to the push URL plus "/token"
 * through the shared OkHttp client. registerToken sends the full payload of settings and device
 * details. On any HTTP response it stores the token, interval and time of day under the keys that
 * checkAndRegisterToken compares. notifyToken sends a short "REC" action with a given or stored
 * token. Both do nothing when no push URL is configured.
 */
package it.lannorio.notifications;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import it.lannorio.globals.Globals;
import it.lannorio.utils.MyLog;
import it.lannorio.utils.Utils;

import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;
import java.util.TimeZone;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Tokens {
    public final static String PUSH_TOKEN = "PUSH_token";

    /**
     * Records whether POST_NOTIFICATIONS is granted. registerToken calls it only on API 33 or
     * later. A JSONException is rethrown unchecked.
     */
    public static void addNotificationPermission(final Context ctx, JSONObject pl) {
        try {
            boolean granted = PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS);
            pl.put( "postnotificationgranted", granted);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Uses the token stored under PUSH_TOKEN.
     */
    public static void notifyToken( final Context ctx, final String source ) {
        notifyToken(ctx, source, null);
    }


    /**
     * sp is where the registered values are saved, and it must be the same preferences that
     * checkAndRegisterToken reads.
     */
    public static void registerToken( final Context ctx, final String source, final String token, final int not, final String oldToken, final int timeOfDay, final SharedPreferences sp ) {

        final String pushUrl = Globals.getInstance().getPushUrl();

        MyLog.d_always(source, "Register Token");

        if (null != pushUrl ) {
            JSONObject pl = new JSONObject();
            try {
                pl.put("token", token);
                pl.put("not", not);
                pl.put("app", ctx.getPackageName());
                pl.put("src", source);
                pl.put("lang", Locale.getDefault().getLanguage());
                pl.put("tz", TimeZone.getDefault().getID() );
                // With no enabled feeds, "".split(",") yields one empty string, so the array holds
                // a single "" element.
                pl.put("feeds", new JSONArray( Arrays.asList(sp.getString( "EnabledFEEDS", "").split(",")) ) );
                pl.put("manu",  Build.MANUFACTURER);
                pl.put("model", Build.MODEL );
                pl.put("prod",  Build.PRODUCT );
                pl.put("android", Build.VERSION.SDK_INT);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    Tokens.addNotificationPermission(ctx, pl);
                pl.put("api", 3);
                // The previous token is sent only when one was stored, letting the server link the
                // two.
                if ( oldToken != null )
                    pl.put("oldtoken", oldToken );
            } catch (JSONException e1) {
                // The request is still sent, with whatever fields were added before the error.
                e1.printStackTrace();
            }

            final RequestBody body = RequestBody.create(Utils.JSON, pl.toString());

            final Request request = new Request.Builder()
                .url(pushUrl + "/token")
                    .post(body)
                    .build();

            final Globals globals = Globals.getInstance();
            final OkHttpClient client = globals.getHttpclient(ctx);

            FirebasePerfOkHttpClient.enqueue(client.newCall(request), new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    MyLog.e("RegisterToken", "Failed", e);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    MyLog.e("RegisterToken", "Success:" + response.isSuccessful());
                    sp.edit()
                            .putString(PUSH_TOKEN, token)
                            .putInt("PUSH_not", not)
                            .putInt("PUSH_time_of_day", timeOfDay )
                            .apply();
                }

            });
        }
    }


    /**
     * A null token falls back to the stored one. If there is still none, no request is made. The
     * response is only logged and nothing is stored.
     */
    public static void notifyToken( final Context ctx, final String source, String token ) {

        final String pushUrl = Globals.getInstance().getPushUrl();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);

        if ( null == token )
            token = sp.getString(Tokens.PUSH_TOKEN, null);
        if ( null == token )
            return;

        MyLog.d_always(source, "Tokens notify Token");

        if (null != pushUrl) {
            JSONObject pl = new JSONObject();
            try {
                pl.put("token", token);
                pl.put("app", ctx.getPackageName());
                pl.put("src", source);
                pl.put("action", "REC");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }

            final RequestBody body = RequestBody.create(Utils.JSON, pl.toString());

            final Request request = new Request.Builder()
                    .url(pushUrl + "/token")
                    .post(body)
                    .build();

            final Globals globals = Globals.getInstance();
            final OkHttpClient client = globals.getHttpclient(ctx);

            FirebasePerfOkHttpClient.enqueue(client.newCall(request), new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    MyLog.e("NotifyToken", "Failed", e);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    MyLog.e("NotifyToken", "Success:" + response.isSuccessful());
                }

            });
        }
    }

}

/*
 * Picks one news item to announce and posts it as a system notification, and schedules how often
 * that happens. ensureNotificationJob cancels any earlier job tagged "NotificationJob". It then
 * either asks for a push token and registers it through Tokens when something changed, or falls
 * back to a periodic WorkManager job. The worker-facing sendNotification fetches scored items
 * through getScoredPlaces and sorts them. It drops links that are read or already notified and
 * passes the first remaining item to the NewsItem overload, which builds and posts the
 * notification. The integer "not" read by getNot is the interval in hours for the job and is also
 * sent with the token.
 */
package it.lannorio.notifications;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.UrlQuerySanitizer;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.TypedValue;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.work.Configuration;
import androidx.work.Constraints;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import it.lannorio.DataBase.NotifiedItemManager;
import it.lannorio.DataBase.ReadItemManager;
import it.lannorio.MobileServices;
import it.lannorio.feedsettings.FeedSettings;
import it.lannorio.globals.Globals;
import it.lannorio.interfaces.GetTokenCallback;
import it.lannorio.jobs.NotificationJob;
import it.lannorio.models.NewsItem;
import it.lannorio.newsengine.LannorioRssReaderActivity;
import it.lannorio.newsengine.R;
import it.lannorio.services.NotificationCancelService;
import it.lannorio.utils.MyLog;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Notifications {

    /**
     * Registers again when the token differs from the stored one, when the stored interval
     * differs, or when the current minute of the day is more than 75 minutes from the stored one.
     * Example: stored 480 (08:00), now 09:20 = 560, difference 80 > 75, so it registers. The -200
     * default is at least 200 away from any minute 0..1439, so a first run always registers. The
     * difference does not wrap at midnight: 23:50 (1430) against 00:10 (10) counts as 1420. token
     * must not be null, since equals is called on it.
     */
    static public void checkAndRegisterToken(Context context, String token, int not ) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

        Calendar cal = Calendar.getInstance();
        int minute = cal.get(Calendar.MINUTE);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        // Minutes since midnight, 0..1439; for example 14:05 gives 5 + 60*14 = 845.
        minute += 60 * hour;
        String old_token = sp.getString(Tokens.PUSH_TOKEN, null);

        if (!token.equals(old_token) ||
            sp.getInt("PUSH_not", -2) != not ||
            Math.abs(sp.getInt("PUSH_time_of_day",-200) - minute) > 75 )
            Tokens.registerToken(context, "FCM", token, not, old_token, minute, sp);
    }

    // Helpers
    static public void ensureNotificationJob(Context mContext) {
        // Read once before the asynchronous token request, so both callbacks use the same
        // interval.
        final int not = Notifications.getNot(mContext);

        // Cancelling first means each call removes any earlier periodic job before a new one may
        // be enqueued, so jobs never pile up.
        try {
            WorkManager.getInstance(mContext).cancelAllWorkByTag("NotificationJob");
        } catch ( IllegalStateException e) {
            // WorkManager.getInstance throws IllegalStateException when WorkManager was never
            // initialized, so it is initialized here with a default Configuration and the cancel
            // is retried.
            WorkManager.initialize(mContext, new Configuration.Builder().build());
            WorkManager.getInstance(mContext).cancelAllWorkByTag("NotificationJob");
        }

        Globals globals = Globals.getInstance();
        MobileServices mobileServices = MobileServices.getInstance(mContext);

        // With a push URL, no periodic job is scheduled unless getting the token fails. If the
        // token comes back empty, neither registration nor a job happens.
        if ( null != globals.getPushUrl() ) {
            mobileServices.PushGetToken(mContext, new GetTokenCallback() {
                @Override
                public void onSuccess(String token) {
                    if (!"".equals(token)) {
                        Notifications.checkAndRegisterToken(mContext, token, not);
                    }
                }

                @Override
                public void onFailure() {
                    Notifications.setupWorkmanagerJob(mContext, not);
                }
            });
        } else {
            setupWorkmanagerJob(mContext, not);
        }
    }

    /**
     * Parses the string preference "NotificationSetting" into an int. A missing key uses "0", and
     * text that is not a number also yields 0.
     */
    static public int getNot(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        int not = 0;
        try {
            final String key = "NotificationSetting";
            final String defaultValue = "0";
            String strNot = sharedPreferences.getString(key, defaultValue);
            if (strNot != null) {
                not = Integer.parseInt(strNot);
            }
        } catch (NumberFormatException e) {
            ;
        }

        return not;
    }


    /**
     * Builds a stats query listing every enabled feed, runs it synchronously on the calling thread
     * and parses the reply as a JSON array. oldest_time is a one-element in/out array that is
     * lowered to the smallest "date" found. The list is empty on any null argument, on a bad stats
     * URL, or on an IOException. A JSONException partway through keeps the items added so far.
     */
    public static ArrayList<NewsItemScored> getScoredPlaces(Context context, OkHttpClient httpclient, FeedSettings feedSettings, String s_enabled_feeds, long[] oldest_time) {
        ArrayList<NewsItemScored> scored = new ArrayList<>();
        if ( httpclient == null
          || feedSettings == null
          || feedSettings.feedData == null
          || s_enabled_feeds == null )
            return scored;

        Globals globals = Globals.getInstance();
        // Refreshes remote config first, so the stats URL read next is current.
        globals.getVariablesFromRemoteConf( context );
        String statsUrl = globals.getStatsUrl();

        // startsWith("http") accepts both http and https.
        if ( statsUrl == null || !statsUrl.startsWith("http") ) {
            MyLog.d("getScoredPlaces","Wrong address received from config " + statsUrl);
            return scored;
        }

        // URL /pa?app=<package>&f=<feed url>&f=<feed url>
        StringBuilder url = new StringBuilder(statsUrl + "/pa?app=" + context.getPackageName());

        // s_enabled_feeds is a comma-separated list of ids. Ids with no entry in feedData are
        // skipped, and element 1 of an entry is the feed address.
        for(String  loop_id : s_enabled_feeds.split(",")) {

            String[] feed_data = feedSettings.feedData.get(loop_id);
            if ( feed_data != null) {
                String loop_feed = feed_data[1];
                if ( loop_feed == null || loop_feed.isEmpty() )
                    continue;

                // Unwraps a proxied feed address: the "url" query parameter wins. Otherwise
                // everything after "feedapp?url=" (12 characters) is taken, but only when that
                // text is not at position 0.
                if ( loop_feed.startsWith("http") || loop_feed.startsWith("/feedapp") ) {
                    UrlQuerySanitizer sanitizer = new UrlQuerySanitizer( loop_feed );
                    if (sanitizer.hasParameter("url") )
                        loop_feed = sanitizer.getValue("url");
                    else {
                        int pos = loop_feed.indexOf("feedapp?url=");
                        if (pos > 0)
                            loop_feed = loop_feed.substring(pos + 12);
                    }
                }

                try {
                    url.append("&f=").append( URLEncoder.encode(loop_feed, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    // UTF-8 is always supported, so this fallback to the platform default encoding
                    // is not expected to run.
                    url.append("&f=").append( URLEncoder.encode(loop_feed));
                }
            }
        }

        MyLog.d("NotificationJob","getScoredPlaces Url " + url.toString());
        try {
            Request request = new Request.Builder().url(url.toString()).build();

            // The body is read completely into a string and then closed before parsing.
            ResponseBody response = FirebasePerfOkHttpClient.execute(httpclient.newCall(request)).body();
            if (response != null) {
                String body_string = response.string();
                response.close();
                JSONArray jsonArray = new JSONArray(body_string);

                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject friend = jsonArray.getJSONObject(i);
                    // "date" is compared with oldest_time, which starts in epoch seconds, so both
                    // are in the same unit.
                    if ( friend.has("date")) {
                        long t = friend.getLong("date");
                        if ( t < oldest_time[0] )
                            oldest_time[0] = t;
                    }
                    // Only elements with a "score" become candidates, and each one carries the
                    // whole enabled-feeds string.
                    if ( friend.has("score")) {
                        final int score = friend.getInt("score");
                        scored.add(new NewsItemScored(s_enabled_feeds, score, friend));
                    }
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return scored;
    }

    @SuppressLint("UnspecifiedImmutableFlag")
    static public void sendNotification(final Context context, final NewsItem newsItem, long timestamp) {
        NotifiedItemManager.getInstance().saveNotifiedItem(newsItem);
        MyLog.d_always("NotificationJob","sendNotification " + newsItem.link);

        Intent resultIntent = new Intent(context, LannorioRssReaderActivity.class);

        // Using the link as action makes intents for different links differ under
        // Intent.filterEquals, so their PendingIntents are not merged.
        resultIntent.setAction( newsItem.link );
        resultIntent.putExtra("link", newsItem.link);
        resultIntent.putExtra("title", newsItem.title);
        resultIntent.putExtra("newsfeed", newsItem.newsfeed);
        resultIntent.putExtra("ts", timestamp );
        if (newsItem.nfname != null && !newsItem.nfname.isEmpty())
            resultIntent.putExtra("nfname", newsItem.nfname);
        if ( newsItem.mlink != null )
            resultIntent.putExtra("mlink", newsItem.mlink);
        resultIntent.putExtra("SOURCE", "notification");

        // FLAG_IMMUTABLE exists only from API 23. ONE_SHOT makes each PendingIntent usable once.
        int pending_intent_flag =
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        ? PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_ONE_SHOT
                        : PendingIntent.FLAG_ONE_SHOT;

        // The timestamp is truncated to int and serves as both notification id and request code.
        // Two calls with the same timestamp replace the same notification.
        int mNotificationId = (int)timestamp;

        PendingIntent contentIntent = PendingIntent.getActivity(context, mNotificationId, resultIntent, pending_intent_flag );

        Intent intent = new Intent(context, NotificationCancelService.class);
        // The request code below is always 0, so this timestamp-based action is what keeps dismiss
        // intents of different notifications apart.
        intent.setAction("Cancel: " + timestamp );
        intent.putExtra("title", newsItem.title);
        intent.putExtra("link", newsItem.link);
        intent.putExtra("newsfeed", newsItem.newsfeed);
        if (newsItem.nfname != null && !newsItem.nfname.isEmpty())
            intent.putExtra("nfname", newsItem.nfname);
        final PendingIntent deleteIntent = PendingIntent.getService(context, 0, intent, pending_intent_flag);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            NotificationJob.createNotificationChannel(context);

        // The value ends up passed to ContextCompat.getColor as a color resource id. The stored
        // preference is used unless it is -1 or lower, in which case the theme's colorPrimaryDark
        // resource is tried, then lightColorPrimary.
        int color;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        color = sp.getInt("ThemePrimaryDarkColor", -1);
        if ( color <= -1 ) {
            TypedValue typedValue_colorPrimaryDark = new TypedValue();
            if (context.getTheme().resolveAttribute(R.attr.colorPrimaryDark, typedValue_colorPrimaryDark, true)) {
                color = typedValue_colorPrimaryDark.resourceId;
            } else
                color = R.color.lightColorPrimary;
        }

        final String title;
        // The feed name is preferred as title, and the item title is always the content text.
        if (newsItem.nfname != null && !newsItem.nfname.isEmpty())
            title = newsItem.nfname;
        else
            title = newsItem.title.toString();

        final NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context, NotificationJob.NOTIFICATION_CHANNEL_ID)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentTitle(title)
                        .setContentText(newsItem.title)
                        .setAutoCancel(true)
                        .setContentIntent(contentIntent)
                        .setDeleteIntent(deleteIntent)
                        .setColor(ContextCompat.getColor(context, color));

        final NotificationManager mNotifyMgr =
                (NotificationManager) context.getSystemService(Activity.NOTIFICATION_SERVICE);
        // With no NotificationManager, nothing is posted, although the item was already saved as
        // notified.
        if (mNotifyMgr == null) {
            MyLog.d("Notification","Notify Manager is null");
        } else {

            // Only http and https images are downloaded. Any other value falls through to the
            // plain notification at the end.
            if (newsItem.img != null && (newsItem.img.startsWith("http://") || newsItem.img.startsWith("https://") ) ) {
                final String contentTitle = title;
                Request request = null;
                // Request.Builder.url throws on a malformed URL; request then stays null and the
                // plain path below is used.
                try {
                    request = new Request.Builder().url(newsItem.img).build();
                } catch (Exception e) {
                    MyLog.e("Notifications", "Img url error ", e);
                }
                if (request != null) {
                    // A copy of the shared client with a 3-second call timeout keeps a slow image
                    // from holding the notification back for long.
                    final OkHttpClient client = Globals.getInstance().getHttpclient( context)
                            .newBuilder()
                            .callTimeout(3, TimeUnit.SECONDS)
                            .build();

                    // The callbacks run on an OkHttp thread. Each of them posts the notification
                    // exactly once under the same id and logs "pn_notif_shown".
                    FirebasePerfOkHttpClient.enqueue(client.newCall(request), new Callback() {
                        @Override
                        public void onFailure(Call call, final IOException e) {
                            try {
                                mBuilder.setLargeIcon( BitmapFactory.decodeResource( context.getResources(), R.mipmap.ic_launcher));
                            } catch (Exception e1) {
                                MyLog.d_always("Catched excp", e1.toString() );
                            }
                            mBuilder.setStyle(new NotificationCompat.BigTextStyle().setBigContentTitle( contentTitle ).bigText(newsItem.title));
                            mNotifyMgr.notify(mNotificationId, mBuilder.build());

                            JSONObject properties = new JSONObject();
                            try {
                                properties.put("notification", newsItem.title);
                                MobileServices.logEvent(context, "pn_notif_shown", properties, true);
                            } catch (NullPointerException | JSONException e2) {
                                e2.printStackTrace();
                            }
                        }

                        @Override
                        public void onResponse(Call call, final Response response) throws IOException {
                            ResponseBody res_body = response.body();
                            // A non-2xx response or a missing body falls back to the launcher icon
                            // and the text style.
                            if (!response.isSuccessful() || res_body == null) {
                                try {
                                    mBuilder.setLargeIcon( BitmapFactory.decodeResource( context.getResources(), R.mipmap.ic_launcher));
                                } catch (Exception e) {
                                    MyLog.d_always("Catched excp", e.toString());
                                }
                                mBuilder.setStyle(new NotificationCompat.BigTextStyle().setBigContentTitle( contentTitle ).bigText(newsItem.title));
                            } else {
                                Bitmap img = null;
                                try {
                                    // decodeStream returns null for data it cannot decode. In that
                                    // case the big-picture style is still used, but with no
                                    // picture.
                                    img = BitmapFactory.decodeStream( res_body.byteStream() );
                                    mBuilder.setLargeIcon( img );
                                } catch (Exception e2) {
                                    MyLog.d_always("Catched excp", e2.toString());
                                }
                                NotificationCompat.BigPictureStyle bs = new NotificationCompat.BigPictureStyle();
                                if ( img != null ) bs.bigPicture( img );
                                // Clearing the large icon for the expanded view keeps the picture
                                // from appearing twice when the notification is opened.
                                bs.bigLargeIcon((Bitmap) null)
                                        .setBigContentTitle( contentTitle );

                                mBuilder.setStyle( bs );
                            }
                            mNotifyMgr.notify(mNotificationId, mBuilder.build());

                            JSONObject properties = new JSONObject();
                            try {
                                properties.put("notification", newsItem.title);
                                MobileServices.logEvent(context, "pn_notif_shown", properties, true);
                            } catch (NullPointerException | JSONException e1) {
                                e1.printStackTrace();
                            }
                        }
                    });
                    // Returning here keeps the synchronous path below from posting a second
                    // notification.
                    return;
                }
            }

            // Reached when there is no usable image URL or the request could not be built.
            mBuilder.setLargeIcon( BitmapFactory.decodeResource( context.getResources(), R.mipmap.ic_launcher))
                    .setStyle(new NotificationCompat.BigTextStyle().setBigContentTitle( title ).bigText(newsItem.title));
            // Builds the notification and issues it.
            mNotifyMgr.notify(mNotificationId, mBuilder.build());

            JSONObject properties = new JSONObject();
            try {
                properties.put("notification",  newsItem.title);
                MobileServices.logEvent( context, "pn_notif_shown", properties, true);
            } catch (NullPointerException | JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Schedules nothing if the enableNotifications resource is false or not is negative. 4, 8, 12,
     * 24 and 48 are used as the period in hours, and any other value runs every 24 hours, so not=6
     * or the default 0 gives 24. The 1-hour flex lets each run happen in the last hour of its
     * period, and a connected network is required. Existing jobs are not cancelled here;
     * ensureNotificationJob does that first.
     */
    public static void setupWorkmanagerJob(Context context, int not ) {
        Constraints myConstraints = new Constraints.Builder() // Create the Constraints object
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        Resources resources = context.getResources();
        if ( resources.getBoolean(R.bool.enableNotifications ) && not >= 0 ) {
            if ( not == 4 || not == 8 || not == 12 || not == 24 || not == 48) {
                WorkManager.getInstance(context)
                        .enqueue(
                                new PeriodicWorkRequest.Builder(NotificationJob.class, not, TimeUnit.HOURS, 1, TimeUnit.HOURS)
                                        .setConstraints(myConstraints)
                                        .addTag("NotificationJob")
                                        .build());
            } else {
                WorkManager.getInstance(context)
                        .enqueue(
                                new PeriodicWorkRequest.Builder(NotificationJob.class, 24, TimeUnit.HOURS, 1, TimeUnit.HOURS)
                                        .setConstraints(myConstraints)
                                        .addTag("NotificationJob")
                                        .build());
            }
        }
    }



    // notification send
    public static ListenableWorker.Result sendNotification(Context baseContext_in, OkHttpClient httpclient, long timestamp) {

        // Dates in the item JSON are epoch seconds, turned into milliseconds. CharSequence fields
        // get a String adapter because Gson cannot create an interface.
        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(Date.class, new JsonDeserializer<Date>() {
            public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
                return new Date(json.getAsJsonPrimitive().getAsLong() * 1000L );
            }
        });
        builder.registerTypeAdapter(CharSequence.class, new JsonDeserializer<CharSequence>() {
            public CharSequence deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
                return json.getAsJsonPrimitive().getAsString();
            }
        });
        final Gson g = builder
                .create();

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(baseContext_in);
        // A null feed list makes getScoredPlaces return an empty list, and this method then
        // returns failure.
        String s_enabled_feeds = sharedPreferences.getString("EnabledFEEDS",null);
        FeedSettings feedSettings = new FeedSettings(baseContext_in);

        // Starts at the current time in seconds, so only older item dates can lower it.
        long[] oldest_time = { new Date().getTime() / 1000L };
        ArrayList<NewsItemScored> scored = Notifications.getScoredPlaces( baseContext_in, httpclient, feedSettings, s_enabled_feeds, oldest_time);
        if ( scored.size() > 0) {
            final ReadItemManager readManager = ReadItemManager.getInstance();
            // Converted back to milliseconds for the Date.
            readManager.updateOldestTime(new Date(oldest_time[0] * 1000L));
            final NotifiedItemManager notifiedManager = NotifiedItemManager.getInstance();

            // Sorted by NewsItemScored's natural order before candidates are checked.
            Collections.sort(scored);
            // The first candidate with a link that is neither read nor notified is sent, and
            // success is returned, so at most one notification is posted per run. Candidates
            // without "link" are skipped. If none qualifies, the result is failure.
            for (int i = 0; i < scored.size(); i++) {
                final JSONObject friendJsonObj = scored.get(i).newsItemJson;
                if (friendJsonObj.has("link")) {
                    try {
                        String link = friendJsonObj.getString("link");
                        if (!readManager.isRead(link) && !notifiedManager.isNotified(link)) {
                            final NewsItem newsItem = g.fromJson(friendJsonObj.toString(), NewsItem.class);

                            MyLog.d_always("NotificationJob", "Send Notification" + " score " + scored.get(i).score + " url " + link);
                            Notifications.sendNotification(baseContext_in, newsItem, timestamp);
                            return ListenableWorker.Result.success(); // Success
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // An error on one candidate ends the run with failure, without trying the
                        // rest.
                        return ListenableWorker.Result.failure();
                    }
                }
            }
        }
        return ListenableWorker.Result.failure();
    }

}

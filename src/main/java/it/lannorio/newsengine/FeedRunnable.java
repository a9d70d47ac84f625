/*
 * Loads one feed off the UI thread and delivers it as a FeedData message. run fetches the JSON
 * text through Utils.getURLFromMirrors and parses returnCode, returnMessage and the feed array
 * into FeedItems. It records the oldest publication date and posts the result to the handler,
 * tagged with the feed's index and refresh layout. A failed fetch, an out-of-memory error, an
 * empty reply or a parse error each end in a FeedData whose single item carries the error message
 * as its title, so the handler still gets a result.
 */
package it.lannorio.newsengine;

import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import it.lannorio.models.FeedData;
import it.lannorio.models.FeedItem;
import it.lannorio.utils.Utils;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class FeedRunnable  implements Runnable {

        /**
         * The caller activity is used for the fetch and supplies pt, the formatter passed to every
         * FeedItem.
         */
        private LannorioRssReaderActivity activity;
        private final int idx;
        private final String errorMessage;
        private final SwipeRefreshLayout rl;
        private final Handler handler;
        /**
         * Set when the fetch throws and cleared after a successful parse.
         */
        private Exception lastException = null;
        private final String url;

        public FeedRunnable(String url, LannorioRssReaderActivity caller, int idx,String err_msg, SwipeRefreshLayout rl, Handler mHandler) {
            this.activity = caller;
            this.idx = idx;
            this.errorMessage = err_msg;
            this.rl = rl;
            this.handler = mHandler;
            this.url = url;
        }
        /**
         * Runs on a worker thread and hands its result to the handler as MESSAGE_FEED_DATA, so the
         * UI is updated only on the handler's thread.
         */
        @Override
        public void run() {
            FeedData feedData;
            String str_result = "";
            try {
                str_result = Utils.getURLFromMirrors(activity, url);
            } catch (Exception e) {
                e.printStackTrace();
                this.lastException = e;
                // The error message is inserted into the fallback JSON as is; text that is not
                // valid inside a JSON string makes the parse fail, which still ends in the same
                // single error item through the catch below.
                str_result = "{ \"feed\": [{\"link\": \"\", \"title\": \"" + errorMessage + "\"}], \"returnMessage\": \"\", \"returnCode\": 0}";
            } catch (OutOfMemoryError oom) {
                System.gc();
                // Unlike the exception path, this fallback and the empty-reply one below also put
                // the error message in returnMessage.
                str_result = "{ \"feed\": [{\"link\": \"\", \"title\": \"" + errorMessage + "\"}], \"returnMessage\": \"" + errorMessage + "\", \"returnCode\": 0}";
            };
            if (str_result == null || str_result.isEmpty()) {
                str_result = "{ \"feed\": [{\"link\": \"\", \"title\": \"" + errorMessage + "\"}], \"returnMessage\": \"" + errorMessage + "\", \"returnCode\": 0}";
            }
            try {
                // A top-level value that is not an object, or a missing returnCode, returnMessage
                // or feed key, throws and is handled by the catch that replaces the whole feed.
                JSONObject result = (JSONObject) new JSONTokener(str_result).nextValue();
                //TODO: se questo va in errore ad es. risp. troncata, ma parzialmente leggibile non si riesce a visualizzare niente!
                feedData = new FeedData(result.getInt("returnCode"), result.getString("returnMessage"));
                feedData.idx = idx;
                JSONArray feedArray = result.getJSONArray("feed");
                feedData.feed = new ArrayList<FeedItem>();
                for (int i = 0; i < feedArray.length(); i++) {
                    JSONObject feedItemJson = feedArray.getJSONObject(i);
                    // Leggo pubDate
                    Date pubDate = null;
                    // pubdate holds Unix seconds as text, with 0 meaning no date; for example 90
                    // becomes 90000 ms after the epoch. A non-numeric value throws and, like any
                    // bad item, discards the whole feed.
                    if ((feedItemJson.has("pubdate")) && ((!feedItemJson.getString("pubdate").equals("0")))) {
                        //Convert the unix epoch to date!
                        pubDate = new Date(Long.parseLong(feedItemJson.getString("pubdate")) * 1000L);
                    }

                    // title and link are required in every item; the fields read below are
                    // optional.
                    FeedItem feedItem = new FeedItem(
                            feedItemJson.getString("title"),
                            feedItemJson.getString("link"),
                            pubDate,
                            activity.pt);
                    // Leggo img
                    if (feedItemJson.has("img")) {
                        feedItem.setImg(feedItemJson.getString("img"));
                    }
                    // Leggo content
                    if (feedItemJson.has("content")) {
                        feedItem.setContent(feedItemJson.getString("content"));
                    }
                    // Leggo ampcontent
                    if (feedItemJson.has("ampcontent")) {
                        feedItem.setAmpContent(feedItemJson.getString("ampcontent"));
                    }
                    // Leggo summary
                    if (feedItemJson.has("summary")) {
                        feedItem.setSummary(feedItemJson.getString("summary"));
                    }
                    // Leggo feedname
                    if (feedItemJson.has("feedname")) {
                        feedItem.setCategory(feedItemJson.getString("feedname"));
                        // A single item with feedname marks the whole feed as multisite, and tag
                        // is used only when feedname is absent.
                        feedData.multisite = true;
                    } else if (feedItemJson.has("tag")) {
                        feedItem.setCategory(feedItemJson.getString("tag"));
                    }
                    // Leggo mlink se c'è
                    if (feedItemJson.has("mlink")) {
                        feedItem.mLink = feedItemJson.getString("mlink");
                    }
                    feedData.feed.add(feedItem);
                }
                this.lastException = null;
            } catch (Exception ex) {
                // The error feed has return code 0, an empty message and one undated item, so the
                // oldest date falls back to a day ago below.
                feedData = new FeedData(0, "");
                feedData.idx = idx;
                feedData.feed = new ArrayList<FeedItem>();
                feedData.feed.add(new FeedItem(errorMessage, "", null, activity.pt));
            }
            Date oDate = null;
            // Example: items dated 08:00, undated and 10:00 give 08:00 as the oldest date.
            for (FeedItem item : feedData.feed) {
                // Keeps the oldest PubDate; undated items are skipped.
                if (item.PubDate != null && (oDate == null || oDate.after(item.PubDate))) {
                    oDate = item.PubDate;
                }
            }
            if (oDate == null) {
                // With no dated items, the oldest date falls back to 24 hours ago.
                oDate = new Date(new Date().getTime() - DateUtils.DAY_IN_MILLIS);
            }
            feedData.oldestDate = oDate;
            feedData.rl = this.rl;
            Message message = new Message();
            message.what = LannorioRssReaderActivity.MESSAGE_FEED_DATA;
            message.obj = feedData;
            this.handler.sendMessage(message);
        }

}

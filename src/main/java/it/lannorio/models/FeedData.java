package it.lannorio.models;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.Date;

/**
 * One fetched feed as FeedRunnable/FeedTask hand it to the activity: the server's return code and
 * message, the items, the feed's index, whether items come from several sites, the oldest item
 * date, and the pull-to-refresh layout to stop (null for a plain load).
 */
public class FeedData {
    public int returnCode;
    public String returnMessage;
    public ArrayList<FeedItem> feed;
    public int idx;
    public boolean multisite;
    public Date oldestDate;
    public SwipeRefreshLayout rl;

    /**
     * Only the return code and message are set here. feed, returnMessage's companions oldestDate
     * and rl stay null, idx 0 and multisite false until the caller fills them.
     */
    public FeedData(int returnCode, String returnMessage) {
        this.returnCode = returnCode;
        this.returnMessage = returnMessage;
    }
}

/*
 * Holds one feed's title, URL, description and last-update date, along with its loaded data,
 * adapter, activity and download task. Boolean options are stored together in the flags int as bit
 * values 1, 2, 4, 8 and 16, and are set and tested with bitwise operations. startTask creates a
 * FeedTask on the activity field and runs it for the feed URL only while feedTask is null. The
 * constructor leaves activity unset, so it must be assigned before startTask is called.
 */
package it.lannorio.models;

import android.app.Activity;

import it.lannorio.Adapters.FeedBaseAdapter;
import it.lannorio.newsengine.FeedTask;
import it.lannorio.newsengine.LannorioRssReaderActivity;

import java.util.Date;

public class FeedInfo {

    public static final int FLAG_FAKE_AGENT = 1;
    public static final int FLAG_IGNORE_CONTENT = 2;
    public static final int FLAG_HW_ACCEL = 4;
    public static final int FLAG_OVERVIEW_MODE = 8;
    public static final int FLAG_ADS_NOT_ALLOWED = 16;

    public String FeedTitle;
    public String FeedURL;
    public Date LastUpdated;
    public String FeedDesc;
    public FeedData feedData;
    public FeedTask feedTask;
    public FeedBaseAdapter singleFeedAdapter;
    public Activity activity;
    public int flags;

    /**
     * Flags start at zero, and only the fake-agent bit is set from the argument. The activity,
     * data and task fields are left null.
     */
    public FeedInfo(LannorioRssReaderActivity main, String feedTitle,
                    String description, String url, boolean fakeAgent) {
        super();
        FeedTitle = feedTitle;
        FeedURL = url;
        feedTask = null;
        FeedDesc = description;

        LastUpdated = null;
        feedData = null;
        setFakeAgent(fakeAgent);

    }

    public void startTask(int mode) {
        // An existing task prevents a new one from starting, even after that task has finished,
        // because this class never sets feedTask back to null.
        if (feedTask == null) {
            // Instantiate the separate thread class and pass it the activity
            feedTask = new FeedTask(activity, mode);

            // Start download
            feedTask.execute(new String[]{FeedURL});
        }
    }

    public void addFlag(int flag) {
        // Bitwise OR leaves all other bits untouched, and adding a flag that is already set
        // changes nothing.
        flags = (flags | flag);
    }

    public String getFeedDesc() {
        return FeedDesc;
    }

    public String getFeedTitle() {
        return FeedTitle;
    }

    public String getFeedURL() {
        return FeedURL;
    }

    public int getFlags() {
        return flags;
    }

    public Date getLastUpdated() {
        return LastUpdated;
    }


    /**
     * With several bits, for example FLAG_HW_ACCEL | FLAG_OVERVIEW_MODE (12), this returns true
     * only if all of them are set. Passing 0 always returns true.
     */
    public boolean hasFlag(int flag) {
        return (flags & flag) == flag;
    }

    /**
     * Gives the same answer as hasFlag(FLAG_FAKE_AGENT), because the mask is a single bit.
     */
    public boolean isFakeAgent() {
        return (flags & FLAG_FAKE_AGENT) > 0;
    }

    public boolean isIgnoreContent() {
        return (flags & FLAG_IGNORE_CONTENT) > 0;
    }

    public void setFakeAgent(boolean fakeAgent) {
        // Clearing uses AND with the inverted mask. For example, flags 3 with the fake agent
        // turned off becomes 2, and the other bits are kept.
        if (fakeAgent)
            flags = flags | FLAG_FAKE_AGENT;
        else
            flags = flags & ~FLAG_FAKE_AGENT;

    }

    public void setFeedDesc(String feedDesc) {
        FeedDesc = feedDesc;
    }

    public void setFeedTitle(String feedTitle) {
        FeedTitle = feedTitle;
    }

    public void setFeedURL(String feedURL) {
        FeedURL = feedURL;
    }

    /**
     * Replaces every bit at once, including the fake-agent and ignore-content bits set by the
     * other setters.
     */
    public void setFlags(int flags) {
        this.flags = flags;
    }

    public void setIgnoreContent(boolean ignoreContent) {
        if (ignoreContent)
            flags = flags | FLAG_IGNORE_CONTENT;
        else
            flags = flags & ~FLAG_IGNORE_CONTENT;
    }

    public void setLastUpdated(Date lastUpdated) {
        LastUpdated = lastUpdated;
    }


}

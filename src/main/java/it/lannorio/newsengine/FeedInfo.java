/*
 * Holds one feed's display and fetch state: title, description, URL, extra parameters, last update
 * time, loaded FeedData, its adapter, and a bit set of option flags. startTask creates and runs a
 * FeedTask for the URL only while no task is stored. The flag helpers set, clear and test bits in
 * flags.
 */
package it.lannorio.newsengine;

import android.app.Activity;
import android.view.View;

import java.util.Date;

public class FeedInfo {
	public String FeedTitle;
	public String FeedDesc;
	public Date LastUpdated;
	public FeedTask feedTask;
	public Activity activity;
	public String FeedURL;
	public String ExtraParams;
	public SingleFeedAdapter singleFeedAdapter;
	public int ProgressBarVisibility = View.VISIBLE;
	public FeedData feedData;
	public int flags;
	/**
	 * Each flag is a separate bit, so flags combine with OR: FLAG_FAKE_AGENT | FLAG_HW_ACCEL is
	 * 0x5.
	 */
	public final static int FLAG_FAKE_AGENT = 0x1, FLAG_IGNORE_CONTENT = 0x2, FLAG_HW_ACCEL=0x4, FLAG_OVERVIEW_MODE=0x8;
	

	FeedInfo(Activity context, String title, String url) {
		FeedTitle = title;
		FeedURL = url;
		feedTask = null;
		LastUpdated = null;
		ExtraParams = null;
		feedData = null;
	}

	FeedInfo(Activity context, String title, String url, String params) {
		FeedTitle = title;
		FeedURL = url;
		feedTask = null;
		LastUpdated = null;
		ExtraParams = params;
		feedData = null;
	}
	
	public FeedInfo(LannorioRssReaderActivity activity, String title, String desc, String url, boolean fakeAgent) {
		FeedTitle = title;
		FeedURL = url;
		feedTask = null;
		FeedDesc = desc;
		LastUpdated = null;
		ExtraParams = null;
		feedData = null;
		this.setFakeAgent(fakeAgent);
	}
	public String getFeedTitle() {
		return this.FeedTitle;
	}
	public void setFeedTitle(String title) {
		this.FeedTitle = title;
	}
	public String getFeedURL() {
		return this.FeedURL;
	}
	public void setFeedURL(String url) {
		this.FeedURL = url;
	}	
	public Date getLastUpdated() {
		return this.LastUpdated;
	}
	public void setLastUpdated(Date date) {
		this.LastUpdated = date;
	}
	public void startTask(int itemsLimitPerFeed) {
		// While feedTask is set, further calls do nothing; the field must be set back to null
		// before another fetch.
		if (feedTask == null) {
			feedTask = new FeedTask(this.activity, itemsLimitPerFeed);
			feedTask.execute(this.FeedURL);
		}
	}
	public String getFeedDesc() {
		return this.FeedDesc;
	}
	public void setFeedDesc(String desc) {
		this.FeedDesc = desc;
	}
	public boolean isFakeAgent() {
		return (this.flags & FLAG_FAKE_AGENT) > 0;
	}
	public void setFakeAgent(boolean fakeAgent) {
		if (fakeAgent) {
			this.flags |= FLAG_FAKE_AGENT;
		} else {
			// Clearing the bit with AND NOT leaves the other flags as they were.
			this.flags &= ~FLAG_FAKE_AGENT;
		}
	}

	public boolean isIgnoreContent() {
		return (this.flags & FLAG_IGNORE_CONTENT) > 0;
	}
	public void setIgnoreContent(boolean ignoreContent) {
		if (ignoreContent) {
			this.flags |= FLAG_IGNORE_CONTENT;
		} else {
			this.flags &= ~FLAG_IGNORE_CONTENT;
		}
	}
   public String getExtraParams() {
		return ExtraParams;
	}
	public void setExtraParams(String extraParams) {
		this.ExtraParams = extraParams;
	}
	public int getFlags() {
		return flags;
	}
	public void setFlags(int flags) {
		this.flags = flags;
	}
	public void addFlag(int flag) {
		this.flags |= flag;
	}
	public boolean hasFlag(int flag) {
		// The whole mask must be set: hasFlag(0x3) is true only when both fake-agent and
		// ignore-content are on, and hasFlag(0) is always true.
		return (this.flags & flag) == flag;
	
	}
}

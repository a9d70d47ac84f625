/*
 * News entry read from a JSONObject or through Gson. fromJson copies each known key only when it
 * is present, so absent keys leave their fields null. The date is read as epoch milliseconds and
 * wrapped in a Date.
 */
package it.lannorio.models;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import com.google.gson.annotations.SerializedName;

/**
 * News entry exchanged as JSON; the SerializedName names match the keys read in fromJson.
 */
public class NewsItem {

    @SerializedName("title")
    public CharSequence title;
    @SerializedName("link")
    public String link;
    @SerializedName("mlink")
    public String mlink;
    @SerializedName("date")
    public Date date;
    @SerializedName("img")
    public String img;
    @SerializedName("content")
    public String content;
    @SerializedName("ampcontent")
    public String ampcontent;
    @SerializedName("newsfeed")
    public String newsfeed;
    @SerializedName("nfname")
    public String nfname;
    /**
     * Being transient, isRead is skipped by Gson in both directions and keeps its default of
     * false.
     */
    public transient boolean isRead = false;

    public NewsItem() {
    }

    public static NewsItem fromJson(JSONObject json) throws JSONException {
        NewsItem ret = new NewsItem();
        // getString converts values that are not strings, so a numeric title such as 5 is stored
        // as "5".
        if (json.has("title"))
            ret.title = json.getString("title");
        if (json.has("link"))
            ret.link = json.getString("link");
        if (json.has("newsfeed"))
            ret.newsfeed = json.getString("newsfeed");
        if (json.has("nfname"))
            ret.nfname = json.getString("nfname");
        if (json.has("mlink"))
            ret.mlink = json.getString("mlink");
        if (json.has("content"))
            ret.content = json.getString("content");
        if (json.has("ampcontent"))
            ret.ampcontent = json.getString("ampcontent");
        if (json.has("img"))
            ret.img = json.getString("img");
        // A date of 0 gives the start of the epoch. A value that cannot be read as a number makes
        // getLong throw JSONException, which reaches the caller.
        if (json.has("date"))
            ret.date = new Date(json.getLong("date"));
        return ret;
    }

}

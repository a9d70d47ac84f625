/*
 * Display model for one feed entry. The constructor converts the title with getCharSeqFromString,
 * which parses the text as HTML only when it contains '<' or '&'. It also precomputes a relative
 * date string with the given PrettyTime. fromReadItem rebuilds an entry from a stored
 * ReadItemModel, copying its title, url, date, category, murl and image.
 */
package it.lannorio.models;

import android.text.Html;

import it.lannorio.RealmModels.ReadItemModel;

import java.util.Date;

import org.ocpsoft.prettytime.PrettyTime;

public class FeedItem {
    public CharSequence Title;
    public String Link;
    public Date PubDate;
    public CharSequence Category;
    public String Summary;
    public String Content;
    public String AmpContent;
    public String Img;
    public String PrettyPubDate;
    public String mLink;

    public FeedItem(String title, String link, Date pubDate, PrettyTime dateFormatter) {
        // A null title becomes empty text, and a null pubDate gives an empty PrettyPubDate, so the
        // formatter is only called when a date exists.
        if(title==null)
            Title = "";
        else
            Title = getCharSeqFromString(title);
        Link = link;
        PubDate = pubDate;
        if (pubDate != null)
            PrettyPubDate = dateFormatter.format(pubDate);
        else
            PrettyPubDate = "";

        Content = null;
        Img = null;
        Category = null;
        AmpContent = null;
    }
    public static CharSequence getCharSeqFromString(String title)
    {
        CharSequence res = title;
        if(title==null)
            return "";
        int len = title.length();
        // The scan stops at the first '<' or '&' and parses the text once. For example, "Tom &amp;
        // Jerry" becomes "Tom & Jerry", while plain text such as "News" is returned as the same
        // String.
        for(int i=0;i<len;i++) {
            if (title.charAt(i) == '<' || title.charAt(i) == '&') {
                res = Html.fromHtml(title);
                break;
            }
        }
        return res;
    }

    public void setCategory(String category) {
        Category = getCharSeqFromString(category);
    }

    public String getAmpContent() {
        return AmpContent;
    }

    public String getContent() {
        return Content;
    }
    public String getImg() {
        return Img;
    }

    public String getSummary() {
        return Summary;
    }

    public void setAmpContent(String ampContent) {
        AmpContent = ampContent;
    }

    public void setContent(String content) {
        Content = content;
    }

    public void setImg(String img) {
        Img = img;
    }

    public void setSummary(String summary) {
        Summary = summary;
    }

    public static FeedItem fromReadItem(ReadItemModel model, PrettyTime dateFormatter) {
        FeedItem feedItem = new FeedItem(model.realmGet$Title(), model.realmGet$url(), model.realmGet$PubDate(), dateFormatter);
        // Category is assigned directly instead of through setCategory, so the stored value skips
        // the HTML check that the title gets in the constructor.
        feedItem.Category = model.realmGet$Category();
        feedItem.mLink = model.realmGet$murl();
        feedItem.setImg(model.realmGet$Img());
        return feedItem;
    }
}

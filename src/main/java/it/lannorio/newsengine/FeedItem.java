/*
 * Holds one parsed article: its title rendered from HTML, its link, its publication date with a
 * relative-time text, and content, image URL, summary and category, which are set afterwards.
 */
package it.lannorio.newsengine;

import android.text.Html;
import android.text.Spanned;

import java.util.Date;

import org.ocpsoft.prettytime.PrettyTime;

public class FeedItem {
	String Link = null;
	String Content;
	String Img;
	String Summary;
	String PrettyPubDate;
	Spanned Title;
	Date PubDate;
	String Category;
	public FeedItem(String title, String link, Date pubDate,PrettyTime prettyTime) {
		// A null title becomes an empty Spanned, so Title is never null.
		if (title == null) {
			this.Title = Html.fromHtml("");
		} else {
			this.Title = Html.fromHtml(title);
		}
		this.Link = link;
		this.PubDate = pubDate;
		// Without a date the relative text is empty; otherwise PrettyTime formats the date
		// relative to now, such as a few hours ago.
		if (this.PubDate!= null){		
      	this.PrettyPubDate = prettyTime.format(this.PubDate);
		}else{
		this.PrettyPubDate = "";
		}
		this.Content = null;
		this.Img =null;
		this.Category = null;
	}
	
	public String getContent() {
		return this.Content;
	}
	public void setContent(String content) {
		this.Content = content;
	}
	public String getImg() {
		return this.Img;
	}
	public void setImg(String imgUrl){
		this.Img = imgUrl;
	}
	public String getSummary() {
		return this.Summary;
	}
	public void setSummary(String summary) {
		this.Summary = summary;
	}
	public void setCategory(String category) {
		this.Category = category;
	}

	
}

/*
 * Pairs a JSON news item with a place name and a score, and sorts by descending score.
 */
package it.lannorio.notifications;

import org.json.JSONObject;

public class NewsItemScored implements Comparable<NewsItemScored>{
	public int score;
	public JSONObject newsItemJson;
	public String placeName;

	public NewsItemScored(String placeName, int score, JSONObject newsItem) {
		this.score = score;
		this.newsItemJson = newsItem;
		this.placeName = placeName;
	}

	@Override
	public int compareTo(NewsItemScored another) {
		// The negated difference puts higher scores first: 5 against 3 gives -2.
		return -(score-another.score);
	}		
}

/*
 * Holds the feed list, null until assigned, and shared screen metrics.
 */
package it.lannorio.newsengine;

import it.lannorio.models.FeedInfo;

import java.util.ArrayList;

public class InstanceState {

	//Feed List
	public ArrayList<FeedInfo> feeds = null;

	public int maxImageSize;

	public int screenWidth;

}

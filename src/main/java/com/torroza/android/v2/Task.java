/*
 * Carries one ad tag request's state between the fetcher, its provider and handler messages.
 */
package com.torroza.android.v2;

import android.app.Activity;
import android.os.Handler;
import android.view.ViewGroup;

import com.torroza.android.internal.Ad;
import com.torroza.android.reports2.AdService2;
import com.torroza.android.v2.provider.BranchingProvider;
import com.torroza.android.v2.provider.interstitial.InterstitialProvider;

public class Task extends TagInfo {

	/**
	 * Negative codes are failure outcomes and AD_RECEIVED is the success code, passed as the
	 * status when a request is reported.
	 */
	public final static int AD_FAILED = -1;
	public final static int AD_TIMEOUT = -2;
	public final static int AD_ERROR = -3;
	public final static int AD_CLICKED = -4;
	public final static int AD_COMPLETED = -5;

	public final static int AD_RECEIVED = 1;

	public AdService2 adService;
	public boolean displayed;

	public ViewGroup m_View;
	public InterstitialType m_Type;
	public Activity appActivity;
	public Ad ad;

	/**
	 * Set by handleReceive. display refuses to show a task until it is set.
	 */
	public boolean isReceived;

	public InterstitialProvider interstitialProvider;
	public BranchingProvider provider;

	public String source;

	public Handler handler;

	static public enum InterstitialType {
		BANNER, VIDEO;
	}
}

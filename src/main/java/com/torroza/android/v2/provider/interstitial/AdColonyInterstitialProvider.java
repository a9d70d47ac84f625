/*
 * Bridges AdColony into the interstitial provider contract by reflection, so the SDK is only
 * needed on the classpath at run time. The constructor resolves the SDK classes and methods up
 * front. getAd stores the context and task, then on the UI thread configures AdColony once,
 * registers a proxy that routes availability changes to its handler, and checks the zone status.
 * display builds a video ad for the zone, attaches the ad listener proxy and shows it, so it
 * relies on the context and proxy set by an earlier getAd. Both handlers read task and shown from
 * this instance.
 */
package com.torroza.android.v2.provider.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import com.torroza.android.internal.TorrozaLog;
import com.torroza.android.v2.Task;
import com.torroza.android.v2.provider.BaseProvider;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public final class AdColonyInterstitialProvider extends BaseProvider implements InterstitialProvider {
	private static final String TAG = "AdColonyProvider";
	/**
	 * Set after the first configure call that returns normally. It stays false when configure
	 * throws, so the next getAd retries the whole setup.
	 */
	boolean isConfigured = false;

	Context context;
	Task task;
	
	Class<?> AdColonyAdAvailabilityListenerClass;
	Class<?> AdColonyAdListenerClass; 
	Class<?> AdColonyClass;
	Method configure;
	Method addAdAvailabilityListener;
	Method statusForZone;
	Class<?> AdColonyAdClass;
	Method shown;
	Class<?> AdColonyVideoAdClass;
	Constructor<?> AdColonyVideoAdConstructor;
	Method show;
	Method isReady;
	Method withListener;

	Object acAdAvailableListenerProxy;
	Object acAdListenerProxy;
	Object adColonyAd;
	
	public AdColonyInterstitialProvider() {
		TorrozaLog.d(TAG, "entering constructor");
		try {
			AdColonyAdAvailabilityListenerClass = Class.forName("com.jirbo.adcolony.AdColonyAdAvailabilityListener");
			AdColonyAdListenerClass = Class.forName("com.jirbo.adcolony.AdColonyAdListener");
			AdColonyClass = Class.forName("com.jirbo.adcolony.AdColony");

			configure = AdColonyClass.getDeclaredMethod("configure", Activity.class, String.class, String.class, String[].class);
			addAdAvailabilityListener = AdColonyClass.getDeclaredMethod("addAdAvailabilityListener", AdColonyAdAvailabilityListenerClass);
			statusForZone = AdColonyClass.getDeclaredMethod("statusForZone", String.class);
			AdColonyAdClass = Class.forName("com.jirbo.adcolony.AdColonyAd");
			shown = AdColonyAdClass.getMethod("shown");
			AdColonyVideoAdClass = Class.forName("com.jirbo.adcolony.AdColonyVideoAd");
			AdColonyVideoAdConstructor = AdColonyVideoAdClass.getConstructor(String.class);
			show = AdColonyVideoAdClass.getMethod("show");
			isReady = AdColonyVideoAdClass.getMethod("isReady");
			withListener = AdColonyVideoAdClass.getMethod("withListener", AdColonyAdListenerClass);
			
			// Reached only when every lookup above succeeded. Any missing class or method lands in
			// the catch instead, and getAd then fails each request.
			isSdkInitialized = true;
			isConfigured = false;
		} catch (Exception e) {
			TorrozaLog.e(TAG, "Failed to initialize AdColony SDK.");
			TorrozaLog.e(TAG, "Make sure that the AdColony SDK JAR is in your classpath.");
			TorrozaLog.e(TAG, "Failed here:", e);
			isSdkInitialized = false;
		}
	}

	// nothing to cancel for AdColony
	public void cancel() {}

	// called to get the ad for displaying later
	public synchronized void getAd(final Context context, final Task task) {
		TorrozaLog.d(TAG, "entering getAd");
		this.context = context;
		this.task = task;
		// Requests fail at once when the SDK is missing, the context or task is null, or the
		// device runs below API level 10. Context and task are stored before this check, and the
		// context must be an Activity for the cast below.
		if (!isSdkInitialized || context == null || task == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1) {
			// SDK not available or invalid request
			fireAdFailed(task);
			return;
		}

		// all the Android code for AdColony has to run on the UI thread
		((Activity) context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Only the three reflection exceptions below are caught, and each becomes a failed
				// event for the task. Errors thrown inside AdColony arrive wrapped as
				// InvocationTargetException.
				try {
					// init on a per site and zone basis (multiple zones can be configured for a given site)
					if (!isConfigured) {
						acAdAvailableListenerProxy = Proxy.newProxyInstance(AdColonyAdAvailabilityListenerClass.getClassLoader(), new Class[]{AdColonyAdAvailabilityListenerClass}, new AdColonyAdAvailablilityListenerHandler(AdColonyInterstitialProvider.this));
						acAdListenerProxy = Proxy.newProxyInstance(AdColonyAdListenerClass.getClassLoader(), new Class[]{AdColonyAdListenerClass}, new AdColonyAdListenerHandler(AdColonyInterstitialProvider.this));
							
						// Configuration uses the first task's site id and its single zone. Later
						// tasks for other zones reuse this setup, because isConfigured is kept per
						// instance.
						configure.invoke(null, (Activity) context, "version:1.0,store:google", task.adTag.siteId, new String[]{task.adTag.adSpaceId});
						addAdAvailabilityListener.invoke(null, acAdAvailableListenerProxy);

						isConfigured = true;
					}

					// A zone reporting active counts as received right away. For any other status
					// nothing fires here, which leaves the registered availability listener as the
					// path that can report the outcome.
					if (((String) statusForZone.invoke(null, task.adTag.adSpaceId)).equals("active")) {
						fireAdReceived(task);
					}
				} catch (IllegalAccessException e) {
					fireAdFailed(task);
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					fireAdFailed(task);
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					fireAdFailed(task);
					e.printStackTrace();
				}
			}
		});
}

	
	// shows the loaded interstitial
	public void display(final Task task) {
		// all external code needs to run on the UI tread based on the Android API
		((Activity) this.context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// show the AdColony interstititial
				TorrozaLog.d(TAG, "displaying ad");
				try {
					// A fresh video ad is built on each display for the task's zone. The listener
					// proxy is attached before show so that its started and finished callbacks
					// reach the handler.
					adColonyAd = AdColonyVideoAdConstructor.newInstance(task.adTag.adSpaceId);
					withListener.invoke(adColonyAd, acAdListenerProxy);
					show.invoke(adColonyAd);
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				} catch (InstantiationException e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	public String getProviderId() {
		return ADCOLONY_PROVIDER_ID;
	}
}

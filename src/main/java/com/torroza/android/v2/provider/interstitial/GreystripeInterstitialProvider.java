/*
 * Drives Greystripe fullscreen ads through reflection, so the SDK is only needed at run time. The
 * constructor resolves the SDK classes and methods, then calls the SDK version method before
 * marking the provider initialized. getAd stores the context and task. On the UI thread it builds
 * a listener proxy backed by GreystripeAdListenerInvocationHandler with this provider and the
 * task, creates a fullscreen ad for the site, attaches the proxy and starts fetching. display
 * shows the ad only when it reports ready, and cancel detaches the proxy from the current ad.
 */
package com.torroza.android.v2.provider.interstitial;

import android.app.Activity;
import android.content.Context;
import android.location.Location;

import com.torroza.android.internal.TorrozaLog;
import com.torroza.android.v2.Task;
import com.torroza.android.v2.provider.BaseProvider;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class GreystripeInterstitialProvider extends BaseProvider implements
		InterstitialProvider {
	public static final String TAG = "GreystripeIntProvider";
	private Context context;

	private Class<?> GSSdkInfoClass;
	private Method getVersionMethod;
	Method updateLocationMethod;

	Class<?> GSAdListenerClass;
	private Class<?> GSFullscreenAdClass;
	Constructor<?> GSFullscreenAdConstructor;
	Method addListenerMethod;
	Method displayMethod;
	Method fetchMethod;
	Method isAdReadyMethod;
	private Method removeListenerMethod;

	Object gsAdListenerProxy;
	Object gsFullscreenAd;
	
	Task task;

	public GreystripeInterstitialProvider() {
		TorrozaLog.d(TAG, "entering constructor");
		try {
			GSSdkInfoClass = Class.forName("com.greystripe.sdk.GSSdkInfo");
			getVersionMethod = GSSdkInfoClass.getDeclaredMethod("getVersion");
			updateLocationMethod = GSSdkInfoClass
					.getDeclaredMethod("updateLocation", Location.class);

			GSAdListenerClass = Class.forName("com.greystripe.sdk.GSAdListener");
			GSFullscreenAdClass = Class.forName("com.greystripe.sdk.GSFullscreenAd");
			GSFullscreenAdConstructor = GSFullscreenAdClass.getConstructor(Context.class, String.class);
			addListenerMethod = GSFullscreenAdClass.getDeclaredMethod("addListener", GSAdListenerClass);
			displayMethod = GSFullscreenAdClass.getDeclaredMethod("display");
			fetchMethod = GSFullscreenAdClass.getDeclaredMethod("fetch");
			isAdReadyMethod = GSFullscreenAdClass.getDeclaredMethod("isAdReady");
			removeListenerMethod = GSFullscreenAdClass.getDeclaredMethod("removeListener", GSAdListenerClass);

			// check if we are OK to init
			String version = (String) getVersionMethod.invoke(null);
			// This line is skipped when any lookup or the version call throws, and the catch then
			// only logs.
			isSdkInitialized = true;
			
			TorrozaLog.d(TAG, "SDK is initialized using Greystripe version " + version);
		} catch (Exception e) {
			TorrozaLog.e(TAG, "Failed to initialize Greystripe SDK.");
			TorrozaLog.e(TAG, "Make sure that the Greystripe SDK JAR is in your classpath.");
			TorrozaLog.e(TAG, "Failed here:", e);
		}
	}

	// / Init interstititial and ad request
	// / Invoke load interstitial request
	@Override
	public void getAd(final Context context, final Task task) {
		TorrozaLog.d(TAG, "entering getAd");
		// Rejected requests return before the context and task are stored, so display keeps using
		// the previous context.
		if (!isSdkInitialized || context == null || task == null) {
			fireAdFailed(task);
			return;
		}

		this.context = context;
     	this.task = task;

     	((Activity) context).runOnUiThread(new Runnable() {
			@SuppressWarnings("unchecked")
			@Override
			public void run() {
				try {
					// A new proxy and ad replace the previous ones on every request, and cancel
					// detaches only the latest pair.
					gsAdListenerProxy = Proxy.newProxyInstance(
							GSAdListenerClass.getClassLoader(),
							new Class[] { GSAdListenerClass },
							new GreystripeAdListenerInvocationHandler(GreystripeInterstitialProvider.this, task));
					
					// Create an interstitial ad object that can be displayed later.
					gsFullscreenAd = GSFullscreenAdConstructor.newInstance(context, task.adTag.siteId);
					addListenerMethod.invoke(gsFullscreenAd, gsAdListenerProxy);

					// Begin loading the interstital.
					fetchMethod.invoke(gsFullscreenAd);
				} catch (Exception e) {
					// if it fails here, we need to call fireAdFailed
					fireAdFailed(task);
					// Any failure while creating, wiring or fetching becomes a failed event for
					// the task, so this path does not end silently.
					e.printStackTrace();
				} 
			}
    	 });
	}

	@Override
	public void cancel() {
		TorrozaLog.d(TAG, "entering cancel");
		if (!isSdkInitialized) {
			// SDK is not initialized
			return;
		}

		try {
			// There is nothing to detach until a getAd run on the UI thread has set both fields.
			if (gsFullscreenAd != null && gsAdListenerProxy != null) {
				removeListenerMethod.invoke(gsFullscreenAd, gsAdListenerProxy);
			}
		} catch (Exception e) {
			TorrozaLog.w(TAG, "cancel failed " + e.getLocalizedMessage());
		}
	}

	@Override
	public synchronized String getProviderId() {
		return GREYSTRIPE_PROVIDER_ID;
	}

	@Override
	public void display(final Task task) {
		if (!isSdkInitialized || context == null) {
			TorrozaLog.e(TAG, "display failed");
			return;
		}

		((Activity) context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					// Boolean.TRUE.equals treats a null or false readiness result as not ready.
					if (isAdReadyMethod != null && Boolean.TRUE.equals(isAdReadyMethod.invoke(gsFullscreenAd))) {
						displayMethod.invoke(gsFullscreenAd);
					} else {
						// When the ad is not ready, or display throws, the task is reported as
						// dismissed instead of shown.
						fireAdDismissed(task);
					}
				} catch (Exception e) {
					TorrozaLog.e(TAG, "greystripe display failed");
					
					fireAdDismissed(task);
				}
			}
		});
	}
}

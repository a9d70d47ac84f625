/*
 * Reacts to AdColony ad callbacks delivered through a dynamic proxy. A started ad is reported as a
 * display and pauses global ad serving. A finished attempt whose ad was shown re-enables serving
 * and reports dismissal. Each call holds the provider's monitor and reads its current task.
 */
package com.torroza.android.v2.provider.interstitial;

import com.torroza.android.internal.TorrozaGlobalHandler;
import com.torroza.android.internal.TorrozaLog;
import com.torroza.android.reports2.ReportManager;
import com.torroza.android.v2.provider.BaseProvider;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

class AdColonyAdListenerHandler implements InvocationHandler {
	final AdColonyInterstitialProvider provider;
	
	AdColonyAdListenerHandler(AdColonyInterstitialProvider provider) {
		this.provider = provider;
	}
	
	public Object invoke(Object o, Method method, Object[] args) {
		if (provider.isSdkInitialized) {
			try {
				synchronized (provider) {
					if (method.getName().equals("onAdColonyAdStarted")) {
						TorrozaLog.d("AdColonyProvider", "proxy --> onAdColonyAdStarted");
						ReportManager.addDisplayEvent(provider.task.adService, provider.task);
						TorrozaGlobalHandler.setGlobalAdServingEnabled(false);
					} else if (method.getName().equals("onAdColonyAdAttemptFinished")) {
						TorrozaLog.d("AdColonyProvider", "proxy --> onAdColonyAdAttemptFinished");
						// The callback's ad object is queried through the reflected shown method.
						// An attempt that ended without showing fires nothing here, and serving
						// stays paused.
						if (args.length > 0 && args[0] != null && (Boolean) provider.shown.invoke(args[0])) {
							TorrozaGlobalHandler.setGlobalAdServingEnabled(true);
							BaseProvider.fireAdDismissed(provider.task);
						}
					}
				}
			} catch(Exception e){
				TorrozaLog.w("InterstitialListener invoke Exception: " + e);
			}
		}
		
		return null;
	}
}

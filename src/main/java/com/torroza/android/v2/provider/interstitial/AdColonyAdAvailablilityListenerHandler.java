/*
 * Turns AdColony availability callbacks, received through a dynamic proxy, into received or failed
 * events for the provider's current task. Nothing runs unless the provider's SDK classes loaded.
 * The work holds the provider's monitor, the same lock its synchronized getAd takes.
 */
package com.torroza.android.v2.provider.interstitial;

import com.torroza.android.internal.TorrozaLog;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

class AdColonyAdAvailablilityListenerHandler implements InvocationHandler {
	
	final AdColonyInterstitialProvider provider;
	
	AdColonyAdAvailablilityListenerHandler(AdColonyInterstitialProvider provider) {
		this.provider = provider;
	}
	
	@Override
	public Object invoke(Object o, Method method, Object[] args) {
		if (provider.isSdkInitialized) {
			try {
				synchronized (provider) {
					if (method.getName().equals("onAdColonyAdAvailabilityChange")) {
						if (args.length > 0) {
							Boolean available = (Boolean) args[0];
							// A null flag fails on unboxing, and the catch below only logs it, so
							// no event fires for that call.
							if (available) {
								provider.fireAdReceived(provider.task);
							} else {
								provider.fireAdFailed(provider.task);
							}
						} else {
							provider.fireAdFailed(provider.task); // the availability flag is needed to tell success from failure
						}

						TorrozaLog.d("AdColonyProvider", "proxy --> onAdColonyAdAvailabilityChange");
					}
				}
			} catch(Exception e){
				TorrozaLog.w("InterstitialListener invoke Exception: " + e);
			}
		}
		
		return null;
	}
}

/*
 * Puts the InMobi interstitial SDK behind the InterstitialProvider contract. The constructor
 * starts the SDK through the inherited initInMobi. getAd saves the context and task, then on the
 * UI thread builds a new IMInterstitial and attaches the shared imListener. The listener reports
 * the load result for mTask and uses the locked flag so only the first load or failure callback of
 * a request gets through. display must come after getAd, because it uses the saved activity and
 * interstitial. Show and dismiss callbacks turn the global ad-serving flag off and back on.
 */
package com.torroza.android.v2.provider.interstitial;

import android.app.Activity;
import android.content.Context;

import com.inmobi.monetization.IMErrorCode;
import com.inmobi.monetization.IMInterstitial;
import com.inmobi.monetization.IMInterstitialListener;
import com.torroza.android.internal.TorrozaGlobalHandler;
import com.torroza.android.internal.TorrozaLog;
import com.torroza.android.reports2.ReportManager;
import com.torroza.android.v2.Task;
import com.torroza.android.v2.provider.InMobiBaseProvider;

import java.util.Map;

public class InMobiInterstitialProvider extends InMobiBaseProvider implements
		InterstitialProvider {
	private static final String TAG = "InMobiIntProvider";
	/**
	 * mContext and mTask hold the arguments of the latest getAd; display and every listener
	 * callback read them, so a new getAd changes the task the callbacks report to.
	 */
	Context mContext;
	IMInterstitial mInterstitial;
	Task mTask;
	/**
	 * Reset to false on the UI thread at the start of each request and set true by the first load
	 * or failure callback.
	 */
	boolean locked = false;

	public InMobiInterstitialProvider(Activity context, String siteId) {
		TorrozaLog.d(TAG, "entering constructor");
		// isSdkInitialized is set only if initInMobi returns without throwing; otherwise the error
		// is logged and construction still completes.
		try {
			initInMobi(context, siteId);
			isSdkInitialized = true;
		} catch (Exception e) {
			TorrozaLog.e(TAG, "Failed to initialize InMobi SDK.");
			TorrozaLog.e(TAG, "Failed here:", e);
		}
	}

	@Override
	public synchronized void getAd(final Context context, final Task task) {
		TorrozaLog.d(TAG, "entering getAd");
		// A null context, a null task or an uninitialized SDK fails the request at once on the
		// caller's thread; context must be an Activity because of the casts below.
		if (isSdkInitialized && context != null && task != null) {
			mContext = context;
			mTask = task;

			((Activity) context).runOnUiThread(new Runnable() {
				public void run() {
					try {
						TorrozaLog.d(TAG, "starting getAd thread");
						// Cleared before the new interstitial exists, so the coming request's
						// first callback is not blocked by the previous request.
						locked = false;
						// The placement comes from the task's ad tag, not from the siteId given to
						// the constructor.
						String plid = task.adTag.siteId;
						mInterstitial = new IMInterstitial((Activity) mContext,
								plid);
						mInterstitial.setIMInterstitialListener(imListener);

						// An interstitial that is already READY is reported straight away without
						// loading; locked stays false on this path.
						if (mInterstitial.getState() == IMInterstitial.State.READY) {
							TorrozaLog.d(TAG, "ad is already available");
							fireAdReceived(task);
						} else {
							mInterstitial.loadInterstitial();
							TorrozaLog.d(TAG, "loading ad...");
						}
						TorrozaLog.d(TAG, "exiting getAd");
					} catch (Exception e) {
						TorrozaLog.e(TAG, "getAd failed", e);
						fireAdFailed(task);
					}
				}
			});
		} else {
			fireAdFailed(task);
		}

	}

	@Override
	public void display(final Task task) {
		TorrozaLog.d(TAG, "entering display");
		if (isSdkInitialized && mContext != null) {

			((Activity) mContext).runOnUiThread(new Runnable() {

				@Override
				public void run() {
					try {
						// A non-READY ad is only logged: no failure is fired and task.displayed
						// stays unchanged.
						if (mInterstitial.getState() == IMInterstitial.State.READY) {
							TorrozaLog
									.d(TAG, "ad is available at display time");
							mInterstitial.show();
							// The display event and task.displayed are recorded only after show()
							// returns without throwing.
							ReportManager.addDisplayEvent(task.adService, task);
							task.displayed = true;
							TorrozaLog.d(TAG, "displaying...");

						} else {
							TorrozaLog
									.e(TAG,
											"display() is called but ad is not ready to display");
						}
					} catch (Exception e) {
						TorrozaLog.e(TAG, "display failed", e);
					}
				}
			});
		} else {
			TorrozaLog.e(TAG, "display failed");
		}
	}

	@Override
	public void cancel() {
		TorrozaLog.d(TAG, "entering cancel");
		if (isSdkInitialized) {
			try {
				// swap in a no-op listener so later SDK callbacks are ignored
				mInterstitial.setIMInterstitialListener(new IMInterstitialListener() {

					@Override
					public void onShowInterstitialScreen(IMInterstitial interstitial) {

					}

					@Override
					public void onLeaveApplication(IMInterstitial interstitial) {

					}

					@Override
					public void onInterstitialLoaded(IMInterstitial interstitial) {

					}

					@Override
					public void onInterstitialInteraction(IMInterstitial interstitial,
							Map<String, String> params) {
					}

					@Override
					public void onInterstitialFailed(IMInterstitial interstitial,
							IMErrorCode errorCode) {
					}

					@Override
					public void onDismissInterstitialScreen(IMInterstitial interstitial) {
					}
				});
			} catch (Exception e) {
				TorrozaLog.e(TAG, "cancel failed", e);
			}
		}
	}

	@Override
	public String getProviderId() {
		return INMOBI_PROVIDER_ID;
	}

	/**
	 * One listener shared by every request; it always reports against the current mTask.
	 */
	IMInterstitialListener imListener = new IMInterstitialListener() {

		@Override
		public void onShowInterstitialScreen(IMInterstitial interstitial) {
			TorrozaLog.d(TAG, "proxy --> onShowInterstitialScreen");
			// Global ad serving stays off while the interstitial is on screen and is turned on
			// again in onDismissInterstitialScreen.
			TorrozaGlobalHandler.setGlobalAdServingEnabled(false);
		}

		@Override
		public void onLeaveApplication(IMInterstitial interstitial) {
			TorrozaLog.d(TAG, "proxy --> onLeaveApplication");
		}

		@Override
		public void onInterstitialLoaded(IMInterstitial interstitial) {
			TorrozaLog.d(TAG, "proxy --> onInterstitialLoaded");

			// The lock lets only the first load or failure callback reach the task; the listener
			// stays attached so the shown ad's dismiss callback reaches it.
			if (!locked) {
				locked = true;
				fireAdReceived(mTask);
			}

		}

		@Override
		public void onInterstitialInteraction(IMInterstitial interstitial,
				Map<String, String> params) {
			TorrozaLog.d(TAG, "proxy --> onInterstitialInteraction");
		}

		@Override
		public void onInterstitialFailed(IMInterstitial interstitial, IMErrorCode errorCode) {
			TorrozaLog.d(TAG, "proxy --> onInterstitialFailed with code: "
					+ errorCode);

			if (!locked) {
				locked = true;
				fireAdFailed(mTask);
				// After reporting the failure, cancel swaps in the no-op listener so later
				// callbacks for this interstitial do nothing.
				cancel();
			}
		}

		@Override
		public void onDismissInterstitialScreen(IMInterstitial interstitial) {
			TorrozaLog.d(TAG, "proxy --> onDismissInterstitialScreen");
			// Dismissal is not gated by locked, since it arrives after the load callback has
			// already set it.
			TorrozaGlobalHandler.setGlobalAdServingEnabled(true);
			fireAdDismissed(mTask);
		}
	};

}

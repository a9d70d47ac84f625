/*
 * Wraps the Millennial Media interstitial SDK and acts as its RequestListener. getAd saves the
 * context and task and requires API level GINGERBREAD_MR1 or higher. On the UI thread it then
 * builds an MMInterstitial for the task's siteId and attaches a request carrying targeting values
 * from createMetaData. It either reports a cached ad at once or starts a fetch. The SDK callbacks
 * then report received, failed and dismissed, and log display and click events against the saved
 * task, while overlay launch and close turn global ad serving off and back on.
 */
package com.torroza.android.v2.provider.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import com.millennialmedia.android.MMAd;
import com.millennialmedia.android.MMException;
import com.millennialmedia.android.MMInterstitial;
import com.millennialmedia.android.MMRequest;
import com.millennialmedia.android.RequestListener;
import com.torroza.android.TorrozaAdManager;
import com.torroza.android.TorrozaAdManager.Ethnicity;
import com.torroza.android.TorrozaAdManager.Gender;
import com.torroza.android.TorrozaAdManager.MaritalStatus;
import com.torroza.android.internal.TorrozaGlobalHandler;
import com.torroza.android.internal.TorrozaLog;
import com.torroza.android.reports2.ReportManager;
import com.torroza.android.v2.Task;
import com.torroza.android.v2.provider.BaseProvider;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

public final class MillenialMediaInterstitialProvider extends BaseProvider
		implements RequestListener, InterstitialProvider {

	private static final String TAG = "MillenialMediaInterstitialProvider";
	/**
	 * Built by the latest getAd; display reads it, so display needs a prior getAd on this
	 * instance.
	 */
	MMInterstitial fetchAvailableDisplayInterstitial;
	Context context;
	Task task;

	public MillenialMediaInterstitialProvider() {
		super();
		TorrozaLog.d(TAG, "entering constructor");
		isSdkInitialized = true;
	}

	@Override
	public synchronized void getAd(final Context context, final Task task) {
		TorrozaLog.d(TAG, "entering getAd");
		// Saved before the checks below, so even a call that fails replaces the task the callbacks
		// report to.
		this.context = context;
		this.task = task;

		// Below API level GINGERBREAD_MR1, as with a null argument, the request fails at once.
		if (isSdkInitialized && context != null && task != null
				&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {

			((Activity) context).runOnUiThread(new Runnable() {
				public void run() {

					fetchAvailableDisplayInterstitial = new MMInterstitial(
							context);

					fetchAvailableDisplayInterstitial
							.setApid(task.adTag.siteId);

					// Targeting is rebuilt for each request, so profile changes in
					// TorrozaAdManager apply to the next fetch.
					Map<String, String> metaData = createMetaData();

					MMRequest request = new MMRequest();
					request.setMetaValues(metaData);

					fetchAvailableDisplayInterstitial.setMMRequest(request);

					fetchAvailableDisplayInterstitial
							.setListener(MillenialMediaInterstitialProvider.this);

					// An ad already available is reported without fetching; otherwise
					// requestCompleted or requestFailed follows the fetch.
					if (fetchAvailableDisplayInterstitial.isAdAvailable()) {
						fireAdReceived(task);
					} else {
						fetchAvailableDisplayInterstitial.fetch();
					}
				}
			});
		} else {
			fireAdFailed(task);
		}
	}

	@Override
	public void display(Task task) {

		((Activity) context).runOnUiThread(new Runnable() {
			public void run() {
				// Shows only when an ad is available; otherwise nothing happens and no callback
				// fires.
				if (fetchAvailableDisplayInterstitial.isAdAvailable()) {
					fetchAvailableDisplayInterstitial.display();
				}
			}
		});
	}

	@Override
	public void cancel() {

	}

	@Override
	public String getProviderId() {
		return MILLENNIAL_PROVIDER_ID;
	}

	@Override
	public void MMAdOverlayClosed(MMAd ad) {
		TorrozaLog.d(TAG, ">>>> MMAdOverlayClosed <<<<");
		TorrozaGlobalHandler.setGlobalAdServingEnabled(true);
		fireAdDismissed(task);
	}

	@Override
	public void MMAdOverlayLaunched(MMAd ad) {
		TorrozaLog.d(TAG, ">>>> MMAdOverlayLaunched <<<<");
		TorrozaGlobalHandler.setGlobalAdServingEnabled(false);
		ReportManager.addDisplayEvent(task.adService, task);
	}

	@Override
	public void MMAdRequestIsCaching(MMAd ad) {
		TorrozaLog.d(TAG, ">>>> MMAdRequestIsCaching <<<<");
	}

	@Override
	public void onSingleTap(MMAd ad) {
		TorrozaLog.d(TAG, ">>>> onSingleTap <<<<");
		ReportManager.addClickEvent(task.adService, task);
	}

	@Override
	public void requestCompleted(MMAd ad) {
		TorrozaLog.d(TAG, ">>>> requestCompleted <<<<");
		// A null ad reports nothing, neither received nor failed.
		if(ad!=null){
			fireAdReceived(task);
		}
	}

	@Override
	public void requestFailed(MMAd ad, MMException exception) {
		TorrozaLog.d(TAG, ">>>> requestFailed <<<<");
		TorrozaLog.e(TAG, exception.getLocalizedMessage());
		fireAdFailed(task);
	}

	/**
	 * Builds targeting values for the request from the profile held by TorrozaAdManager; unset
	 * enums leave their key out.
	 */
	protected Map<String, String> createMetaData() {
		Map<String, String> metaData = new HashMap<String, String>();

		// -1 marks age as unset; the birthday is then used, and with neither set no "age" key is
		// written.
		if (TorrozaAdManager.getAge() == -1) {
			// we don't have the user's age so check for a birthday to
			// calculate this.
			GregorianCalendar birthday = TorrozaAdManager.getBirthday();
			if (birthday != null) {
				final Calendar now = Calendar.getInstance();
				// Whole years: one less while this year's birthday is still to come.
				int age = now.get(Calendar.YEAR) - birthday.get(Calendar.YEAR);
				// For example, with a year difference of 24, birth month index 5 and current month
				// index 2, the age becomes 23.
				if (now.get(Calendar.MONTH) < birthday.get(Calendar.MONTH) || (now.get(Calendar.MONTH) == birthday.get(Calendar.MONTH) && now.get(Calendar.DAY_OF_MONTH) < birthday.get(Calendar.DAY_OF_MONTH))) {
					age--;
				}
				metaData.put("age", Integer.toString(age));
			}
		} else {
			// age is set
			metaData.put("age", Integer.toString(TorrozaAdManager.getAge()));
		}

		if (TorrozaAdManager.getGender() == Gender.Male) {
			metaData.put("gender", "male");
		} else if (TorrozaAdManager.getGender() == Gender.Female) {
			metaData.put("gender", "female");
		} else if (TorrozaAdManager.getGender() == Gender.Other) {
			metaData.put("gender", "other");
		}

		// Added whatever the postal code is; HashMap allows a null value.
		metaData.put("zip", TorrozaAdManager.getPostalCode());

		// Only these four statuses add a "marital" key; any other value leaves it out.
		if (TorrozaAdManager.getMarital() == MaritalStatus.Married) {
			metaData.put("marital", "married");
		} else if (TorrozaAdManager.getMarital() == MaritalStatus.Single) {
			metaData.put("marital", "single");
		} else if (TorrozaAdManager.getMarital() == MaritalStatus.Other) {
			metaData.put("marital", "other");
		} else if (TorrozaAdManager.getMarital() == MaritalStatus.Divorced) {
			metaData.put("marital", "divorced");
		}

		// African_American is sent as "black"; values not listed leave "ethnicity" out.
		if (TorrozaAdManager.getEthnicity() == Ethnicity.African_American) {
			metaData.put("ethnicity", "black");
		} else if (TorrozaAdManager.getEthnicity() == Ethnicity.Asian) {
			metaData.put("ethnicity", "asian");
		} else if (TorrozaAdManager.getEthnicity() == Ethnicity.Hispanic) {
			metaData.put("ethnicity", "hispanic");
		} else if (TorrozaAdManager.getEthnicity() == Ethnicity.Other) {
			metaData.put("ethnicity", "other");
		} else if (TorrozaAdManager.getEthnicity() == Ethnicity.White) {
			metaData.put("ethnicity", "white");
		}

		// Income is always sent as a decimal string and children as "true" or "false".
		metaData.put("income",
				Integer.toString((TorrozaAdManager.getHouseholdIncome())));
		metaData.put("children", Boolean.toString(TorrozaAdManager.hasKids()));
		metaData.put("keywords", TorrozaAdManager.getKeywords());
		metaData.put("vendor", "torroza");

		return metaData;
	}

}

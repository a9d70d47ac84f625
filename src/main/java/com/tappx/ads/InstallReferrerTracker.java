/*
 * Fetches an install referrer through ReferrerRequester, decodes and validates it, and keeps
 * status, retry count and an unvalidated referrer in SharedPreferences so they survive restarts.
 * start runs a normal attempt, while the broadcast receiver or onIntent runs a verbose test-mode
 * attempt that an "f" extra makes forced. Server responses and stored-referrer validation are
 * posted to the main thread. requestInProgress blocks overlapping attempts and is cleared by the
 * failure callback, by the test-mode and no-referrer branches, and in validateReferrer's finally
 * block. While the current options are forced, no retry is scheduled and no status is written.
 */
package com.tappx.ads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import unnamed.ReferrerOptions;

public class InstallReferrerTracker implements ReferrerListener {
    /**
     * Backoff base of 30 seconds and ceiling of one hour, both in milliseconds.
     */
    private static final long BASE_RETRY_DELAY_MS = TimeUnit.SECONDS.toMillis(30);
    private static final long MAX_RETRY_DELAY_MS = TimeUnit.HOURS.toMillis(1);
    /**
     * -1 when nothing is stored; unless forced, tryRequest proceeds only on -1 or 3, so status 1
     * or 2 ends normal attempts.
     */
    private int status;
    private int retryCount;
    private boolean requestInProgress;
    /**
     * Kept only in memory and starting at 0, so after a restart the first attempt is not held back
     * by backoff.
     */
    private long nextRetryTime;
    private ReferrerOptions options = new ReferrerOptions();
    private ReferrerRequester.RequestCallback requestCallback = new ReferrerRequester.RequestCallback() {
        @Override
        public void onResponse(ServerResponse serverResponse) {
            InstallReferrerTracker.this.postResponse(serverResponse);
        }

        @Override
        public void onFailure(ReferrerRequester.RequestCallback.RequestFailure requestFailure) {
            if (!InstallReferrerTracker.this.options.forced) {
                InstallReferrerTracker.this.scheduleRetry();
            }
            InstallReferrerTracker.this.setRequestInProgress(false);
        }
    };
    private final BroadcastReceiver referrerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            InstallReferrerTracker.this.handleIntent(intent);
        }
    };
    private final Context context;
    private final ConnectivityChecker connectivityChecker;
    private final ReferrerRequester referrerRequester;
    private final SharedPreferences preferences;
    private final ReferrerParser referrerParser;
    private final ReferrerValidator referrerValidator;
    private final Clock clock;
    private final ReferrerDecoder referrerDecoder;

    public InstallReferrerTracker(Context context, ConnectivityChecker connectivityChecker, ReferrerRequester referrerRequester, SharedPreferences sharedPreferences, ReferrerParser referrerParser, ReferrerValidator referrerValidator, Clock clock, ReferrerDecoder referrerDecoder) {
        // Only the application context is kept, so the tracker does not hold on to an Activity.
        this.context = context.getApplicationContext();
        this.connectivityChecker = connectivityChecker;
        this.referrerRequester = referrerRequester;
        this.preferences = sharedPreferences;
        this.referrerParser = referrerParser;
        this.referrerValidator = referrerValidator;
        this.clock = clock;
        this.referrerDecoder = referrerDecoder;
        // Persisted state is loaded before the receiver is registered, so a broadcast that arrives
        // right away sees the stored status and retry count.
        loadStatus();
        loadRetryCount();
        registerReceiver(context);
    }

    // Exponential backoff: retryCount * 2^retryCount * base delay, capped at the maximum
    private long getRetryDelay() {
        // Example: retryCount 1 gives 30 s * 1 * 2 = 60 s, 3 gives 30 s * 3 * 8 = 12 min, and 5
        // gives 30 s * 5 * 32 = 80 min, which is capped to 60 min.
        return Math.min(BASE_RETRY_DELAY_MS * this.retryCount * ((long) Math.pow(2.0d, this.retryCount)), MAX_RETRY_DELAY_MS);
    }

    private String getStoredReferrer() {
        return this.preferences.getString("tappx_ircrs_M9WaBS95oJeIBEPuVXGo", null);
    }

    private void loadRetryCount() {
        this.retryCount = this.preferences.getInt("tappx_ircrs_R0fodKLq5fc9QRuoRQ2A", 0);
    }

    private void loadStatus() {
        this.status = this.preferences.getInt("tappx_ircrs_6JWOwImDjcHdgisDZRu6", -1);
    }

    private void scheduleRetry() {
        // The count is raised before the delay is computed, so a stored count of 0 yields a first
        // delay of 60 s rather than 0.
        setRetryCount(this.retryCount + 1);
        this.nextRetryTime = this.clock.now() + getRetryDelay();
    }

    public void setRequestInProgress(boolean inProgress) {
        this.requestInProgress = inProgress;
    }

    private String statusName(int status) {
        switch (status) {
            case 1:
                return StringDecoder.decode("x/13GtLnR2rGdcPLSIvzdQ");
            case 2:
                return StringDecoder.decode("PaOr5fIJY6GfJTZPpOTvPA");
            case 3:
                return StringDecoder.decode("mbbKOpkCuwnL+WWOhMxYZQ");
            default:
                return StringDecoder.decode("h09caT7xP+c0jPEpDLxb3Q");
        }
    }

    private void requestReferrer(ReferrerOptions newOptions) {
        // A second attempt while one is running is dropped, not queued.
        if (this.requestInProgress) {
            if (newOptions.verbose) {
                log(StringDecoder.decode("YZZwHqPzK+iXOZdPmstFuKdACjUycywvmZgbZoLTMKXSBOsvwTWkbsOEsgNWJ/CHmxWca6QOdHjjxLzZf0FrBA"), new Object[0]);
            }
            return;
        }
        // An earlier referrer still stored is revalidated instead of asking the server again;
        // forced attempts skip this and request anew.
        if (!newOptions.forced && validateStoredReferrer()) {
            return;
        }
        // Backoff gate: a normal attempt waits until nextRetryTime, and a forced one bypasses it.
        if (this.nextRetryTime <= this.clock.now() || newOptions.forced) {
            if (newOptions.verbose) {
                log(StringDecoder.decode("pbvRRAWIkE2ZQhgyx14rGevod4pc6oj936XUTnVUJiZOGWOWonnwEJo6ZHkVx/gj"), new Object[0]);
            }
            // Options are replaced only when a request actually goes out, so the callbacks read
            // the options of the attempt that sent it.
            this.options = newOptions;
            setRequestInProgress(true);
            this.referrerRequester.request(this.requestCallback);
        }
    }

    private void registerReceiver(Context context) {
        // From Android 13 a runtime receiver must declare whether it is exported; it is registered
        // as not exported here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.getApplicationContext().registerReceiver(this.referrerReceiver, new IntentFilter("com.tappx.INSTALL_REFERRER"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.getApplicationContext().registerReceiver(this.referrerReceiver, new IntentFilter("com.tappx.INSTALL_REFERRER"));
        }
    }

    @Override
    public void start() {
        tryRequest(new ReferrerOptions());
    }

    private void tryRequest(final ReferrerOptions referrerOptions) {
        // Without connectivity nothing happens, and no retry is scheduled either.
        if (!this.connectivityChecker.isConnected()) {
            if (referrerOptions.verbose) {
                log(StringDecoder.decode("osxZBo0+72mDtxL8Km08Kczn14GlT5MjY4EpN798huNF1x3z3PB4kcXYzS3AGG59"), new Object[0]);
            }
        } else if (referrerOptions.forced || this.status == -1 || this.status == 3) {
            requestReferrer(referrerOptions);
        } else {
            if (referrerOptions.verbose) {
                log(StringDecoder.decode("7jL2tEMvXww3RysMqk/MgmEgnZBtn/UbD6GJoKr3R22JpAGF1Cyr5zyQQSCDM8BE"), statusName(this.status));
            }
        }
    }

    private boolean validateStoredReferrer() {
        final String referrer = getStoredReferrer();
        if (referrer != null) {
            // The flag is set before posting, so no other attempt can start before the posted
            // validation runs.
            setRequestInProgress(true);
            MainThreadExecutor.post(new Runnable() {
                @Override
                public void run() {
                    InstallReferrerTracker.this.validateReferrer(referrer);
                }
            });
            return true;
        }
        return false;
    }

    public void setStatus(int status) {
        // Forced attempts leave the persisted status untouched.
        if (this.options.forced) {
            return;
        }
        this.status = status;
        this.preferences.edit().putInt("tappx_ircrs_6JWOwImDjcHdgisDZRu6", status).apply();
    }

    private void postResponse(final ServerResponse serverResponse) {
        MainThreadExecutor.post(new Runnable() {
            @Override
            public void run() {
                InstallReferrerTracker.this.handleResponse(serverResponse);
            }
        });
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
        this.preferences.edit().putInt("tappx_ircrs_R0fodKLq5fc9QRuoRQ2A", retryCount).apply();
        // The eleventh retry sets status 2, after which tryRequest refuses normal attempts.
        if (retryCount > 10) {
            setStatus(2);
        }
    }

    private void validateReferrer(String referrer) {
        try {
            if (this.options.verbose) {
                log(StringDecoder.decode("gWEH5FIh2K7Pn+qOKOAQ4a4ga69QD2nWtgNQRMIT2ak"), referrer);
            }
            if (this.referrerValidator.isValid(referrer)) {
                // A valid referrer is removed from storage so validateStoredReferrer will not pick
                // it up again, and status 1 stops further normal requests.
                storeReferrer(null);
                if (this.options.verbose) {
                    log(StringDecoder.decode("kIALIU87H8md0wl4Dysn24+/SRsbia9On1o8rKr/ZIo"), new Object[0]);
                }
                setStatus(1);
            } else {
                if (this.options.verbose) {
                    log(StringDecoder.decode("kIALIU87H8md0wl4Dysn22Qe8t0bfiR0AtU8PIYh/F8"), new Object[0]);
                }
                // An invalid referrer stays stored, so the next normal attempt revalidates it;
                // that check comes before the backoff gate in requestReferrer.
                if (!this.options.forced) {
                    scheduleRetry();
                }
            }
        } catch (Exception e) {
            if (this.options.verbose) {
                log(StringDecoder.decode("PNnwozv4VgkEwm4o29CzKHjyGCuvz/B4DIeKPU38ay84WQChU/DuBxq3SMtCtD5i"), new Object[0]);
            }
            if (this.options.verbose) {
                e.printStackTrace();
            }
            if (!this.options.forced) {
                scheduleRetry();
            }
        } finally {
            // Runs on every outcome, including exceptions, so the tracker never stays stuck in
            // progress.
            setRequestInProgress(false);
        }
    }

    private void handleResponse(final ServerResponse serverResponse) {
        // A referrer given in the broadcast extras overrides the one returned by the server.
        if (this.options.referrer != null) {
            if (this.options.verbose) {
                log(StringDecoder.decode("EZLZ4UKD0TMpdf9tP/FRCSQ/ECepU+fmbXImxyJWCVk"), serverResponse.getReferrer());
            }
            serverResponse.setReferrer(this.options.referrer);
        }
        if (this.options.verbose) {
            log(StringDecoder.decode("EZLZ4UKD0TMpdf9tP/FRCSQ/ECepU+fmbXImxyJWCVk"), serverResponse.getReferrer());
        }
        String referrer = this.referrerParser.parse(serverResponse, !this.options.testMode);
        if (referrer != null) {
            String decoded = this.referrerDecoder.decode(referrer);
            if (this.options.verbose) {
                log("TI= %s", referrer);
            }
            if (this.options.verbose) {
                log(StringDecoder.decode("66Ojf8vZhSe32KOIGBnpPg"), decoded);
            }
            // Test mode only logs the validator's description; nothing is stored and status is
            // unchanged.
            if (this.options.testMode) {
                log("%s", this.referrerValidator.describe(decoded));
                setRequestInProgress(false);
            } else {
                // The referrer is stored and status set to 3 before validation, so if validation
                // fails or throws, later normal attempts are still allowed and revalidate it.
                storeReferrer(decoded);
                setStatus(3);
                validateReferrer(decoded);
            }
        } else {
            if (this.options.verbose) {
                log(StringDecoder.decode("IovS9pnQQHZKiKjE1j/4djsofx8XTeWYuY1gzVfwMkftuIcfvRX4w9vVlmxVJ4fe"), new Object[0]);
            }
            // No referrer in the response sets status 2, which ends normal attempts.
            setStatus(2);
            setRequestInProgress(false);
        }
    }

    private void handleIntent(Intent intent) {
        if (intent.hasExtra("ilp")) {
            // The "ilp" extra reconfigures AdLogger before anything else is logged.
            AdLogger.configure(intent.getStringExtra("ilp"));
        }
        log(StringDecoder.decode("ZHwm/p55eKyr6hgCQiqByA"), intent.getAction());
        handleExtras(intent.getExtras());
    }

    private void storeReferrer(String referrer) {
        this.preferences.edit().putString("tappx_ircrs_M9WaBS95oJeIBEPuVXGo", referrer).apply();
    }

    private void handleExtras(Bundle bundle) {
        ReferrerOptions referrerOptions = new ReferrerOptions();
        log(StringDecoder.decode("KfpAMXqgMZQvjBkO+O35Y/pOL13yT9Hg1IHmnRX7hBXG8TEU97ObwLOTdV2qxr8R"), statusName(this.status), String.valueOf(this.retryCount));
        // Broadcast-triggered attempts always run in test mode with logging; the mere presence of
        // the "f" key makes them forced, whatever its value.
        referrerOptions.testMode = true;
        referrerOptions.verbose = true;
        // With no extras the attempt runs unforced, with the server's referrer.
        if (bundle != null) {
            referrerOptions.forced = bundle.containsKey("f");
            if (bundle.containsKey("referrer")) {
                referrerOptions.referrer = bundle.getString("referrer");
            }
        }
        tryRequest(referrerOptions);
    }

    @Override
    public void onIntent(Intent intent) {
        handleIntent(intent);
    }

    private void log(String format, Object... args) {
        try {
            // Locale.US keeps number formatting stable, and the catch stops a bad format or
            // argument list from breaking the caller.
            AdLogger.log("[" + this.context.getPackageName() + "] TI: " + String.format(Locale.US, format, args), new Object[0]);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

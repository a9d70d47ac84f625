/*
 * Fetches one interstitial ad per request by working through an ordered list of ad tasks for a
 * position until one network delivers. getAd polls RuleMgr for that list on a background thread,
 * then starts a FetchThread that takes tasks one at a time, asks a provider for an ad on a
 * separate thread, arms a 7.5-second timer and waits. Results arrive as messages on
 * FetcherHandler. Its handle methods either wake the fetch thread to try the next task or null the
 * list so the loop ends. A received ad stays as _currentTask until display shows it.
 */
package com.torroza.android.v2;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.torroza.android.internal.TorrozaAdFetcher;
import com.torroza.android.internal.TorrozaLog;
import com.torroza.android.internal.SessionDepthManager;
import com.torroza.android.reports2.AdService2;
import com.torroza.android.reports2.ReportManager;
import com.torroza.android.rules.AdMaxPosition;
import com.torroza.android.rules.RuleMgr;
import com.torroza.android.v2.provider.interstitial.InterstitialProvider;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * _taskList, _currentTask and _fetchThread are read and written by the caller's thread, the rules
 * thread, the fetch thread and the handler's thread.
 */
public class InterstitialFetcher extends BaseFetcher {

    public static final String TAG = "IntFetcher";

    /**
     * With 5 attempts and 2000 ms between them, the rules thread sleeps at most four times, about
     * 8 seconds, before reporting failure.
     */
    public static final int GET_RULES_ATTEMPT_INTERVAL = 2000;
    public static final int MAX_GET_RULES_ATTEMPTS = 5;

    /**
     * Guards creation and cancellation of _timeoutTimer, which the fetch thread and the handler's
     * thread both touch.
     */
    private Object _timeoutLock = new Object();

    /**
     * Pending tasks in order, taken from the front by FetchThread. Setting it to null is how the
     * fetch loop is told to stop.
     */
    List<Task> _taskList;
    AdUpdateListener _adUpdateListener;

    final String _position;
    final Activity _activity;
    AdService2 _service;
    final Handler _handler;
    final InterstitialProvider.Factory _interstitialProviderFactory;
    FetchThread _fetchThread;
    /**
     * The task being fetched, or the last one received. Handle methods compare incoming tasks to
     * it by identity to drop stale results.
     */
    Task _currentTask;
    /**
     * Held while the rules thread creates and starts the fetch thread.
     */
    Object _lock = new Object();


    private Timer _timeoutTimer;

    public InterstitialFetcher(Activity activity, String adPosition) {
        super();

        _activity = activity;
        _position = adPosition;
        _interstitialProviderFactory = InterstitialProvider.Factory
                .getInstance();
        // A Handler built with no arguments is bound to the constructing thread's Looper, so every
        // handle method runs on that thread.
        _handler = new FetcherHandler(this);
    }

    public void setAdUpdateListener(AdUpdateListener listener) {
        _adUpdateListener = listener;
    }

    public void display(Activity appActivity) {
        TorrozaLog.i(TAG, "calling InterstitialFetcher.display");

        // An ad can be shown only after handleReceive has marked it received, and only while its
        // displayed flag is false.
        if (_currentTask != null && !_currentTask.isReceived) {
            TorrozaLog.i(TAG, "ignored: current ad isn't received yet");

        } else if(_currentTask != null && !_currentTask.displayed) {

            // Stores the activity to show on before handing the task to its provider.
            _currentTask.appActivity = appActivity;
            _currentTask.interstitialProvider.display(_currentTask);

            SessionDepthManager.incrementSessionDepth();

            if(_adUpdateListener != null) {
                _adUpdateListener.onDisplayScreen();
            }
        } else if(_currentTask  == null){
            TorrozaLog.i(TAG, "current ad null");

        }else  {
            TorrozaLog.i(TAG, "current ad already displayed");
        }
    }


    public void getAd() {
        TorrozaLog.i(TAG, "calling InterstitialFetcher.getAd");

        // A non-empty list means a fetch thread is still working through tasks, so an overlapping
        // request is refused.
        if (!isTaskListEmpty()) {
            TorrozaLog.i(TAG, "fetch in progress, return");
        } else {

            // Cancels whatever provider handled the previous ad before a new fetch starts; a task
            // that got no provider (no ad tag, or none for its network) has none to cancel.
            if (_currentTask != null && _currentTask.interstitialProvider != null) {
                InterstitialProvider interstitialProvider = _interstitialProviderFactory
                        .getInterstitialProvider(
                                _currentTask.adTag.networkId, _activity,
                                _currentTask.adTag.useSDK);
                interstitialProvider.cancel();
            }

            // When offline, failure is reported with the previous task, which is null if there was
            // none.
            if (AdMaxPosition.isOffline(_activity)) {
                TorrozaLog.i(TAG, "device offline, skip interstitial fetch");
                _adUpdateListener.onFailedToReceiveAd(_currentTask);
            } else {
                // Clearing both makes isTaskListEmpty true and leaves display nothing to show
                // until the new fetch receives an ad.
                _taskList = null;
                _currentTask = null;

                new Thread() {
                    @Override
                    public void run() {
                        int attempt = 0;
                        do {
                            _taskList = RuleMgr.getTaskListByPosition(_position);
                            attempt++;
                            // Sleeps only between attempts, so the last failed attempt exits at
                            // once.
                            if( isTaskListEmpty() && attempt < MAX_GET_RULES_ATTEMPTS) {
                                try {
                                    sleep(GET_RULES_ATTEMPT_INTERVAL);
                                } catch (InterruptedException ignored) {}
                            }
                        } while( isTaskListEmpty() && attempt < MAX_GET_RULES_ATTEMPTS);

                        if (isTaskListEmpty()) {
                            TorrozaLog.w(TAG, "failed to find rules for position "
                                    + _position);
                            // Null is passed because no task was ever started.
                            _adUpdateListener.onFailedToReceiveAd(null);
                        } else {
                            // The service is fetched before the thread starts because FetchThread
                            // copies it onto every task.
                            _service = ReportManager.getService(_position);
                            // start the thread to process the task list
                            synchronized(_lock) {
                                try {
                                    _fetchThread = new FetchThread(InterstitialFetcher.this);
                                    TorrozaLog.i(TAG, "about to start _fetchThread");
                                    _fetchThread.start();
                                } catch(Exception e) {
                                    TorrozaLog.e(_position, "Error starting thread", e);
                                }
                            }
                        }
                    }
                }.start();
            }
        }
    }

    /**
     * Synchronized on this instance, so the null check and size read see one consistent list
     * reference.
     */
    final synchronized boolean isTaskListEmpty() {
        return _taskList == null || _taskList.size() == 0;
    }

    final void handleReceive(Task task) {
        TorrozaLog.i(TAG, "handleReceive " + task.adTag.name);
        // set the process complete flag, stop the timeout, and notify the client

        if (_currentTask == null || task != _currentTask) {

            TorrozaLog.i(TAG, "ignored, currentTask is "
                    + ((_currentTask == null) ? "null" : _currentTask.adTag
                    .name));
        } else {
            cancelTimeout();
            // Ends the fetch loop while leaving this task as _currentTask, so display can use it.
            stopFetchThread();
            task.isReceived = true;
            // Elapsed time is measured from the timestamp FetchThread set when it took the task.
            task.setResponseTime(System.currentTimeMillis() - task.timestamp);
            ReportManager.addAdNetRequest(_service, task,
                    Task.AD_RECEIVED);
            ReportManager.requestCompleted(_service);
            _adUpdateListener.onReceivedAd(task);
        }
    }

    final void handleFail(Task task) {
        TorrozaLog.i(TAG,
                "handleFail:" + task.adTag.name + ":"
                        + (task.timestamp % 10000L));
        if (_currentTask == null || task != _currentTask) {

            TorrozaLog.i(TAG, "ignored, currentTask is "
                    + ((_currentTask == null) ? "null" : _currentTask.adTag
                    .name));
        } else {
            cancelTimeout();
            task.setResponseTime(System.currentTimeMillis() - task.timestamp);
            ReportManager.addAdNetRequest(_service, task,
                    task.status);

            // An empty list means this was the last task, so the whole request fails and the fetch
            // thread is stopped.
            if (isTaskListEmpty()) {
                TorrozaLog.i(TAG, "taskList is null/empty");
                task = _currentTask;
                _adUpdateListener.onFailedToReceiveAd(task);
                ReportManager.requestCompleted(_service);
                _currentTask = null;
                stopFetchThread();
            } else {
                TorrozaLog.i(TAG, "taskList size " + _taskList.size()
                        + ", trying next task");
                // Wakes the wait in FetchThread.run so it takes the next task. The monitor is the
                // fetch thread itself, which it releases while waiting.
                synchronized (_fetchThread) {
                    _fetchThread.notify();
                }
            }
        }
    }

    final void handleClick(Task task) {
        TorrozaLog.w("warning: handleClick does nothing");
        _adUpdateListener.onClickAd();
    }

    final void handleComplete(Task task) {
        TorrozaLog.w("warning: handleComplete does nothing");
        _adUpdateListener.onAdComplete();
    }

    /**
     * Alert which provider failed to respond.
     */
    final void handleTimeout(Task task) {
        // The timer posts an empty message, so on that path task is null and the method acts on
        // _currentTask instead.
        if (task != null) {
            TorrozaLog.i(TAG,
                    "handleTimeout:" + task.adTag.name + ":"
                            + (task.timestamp % 10000L));
        } else {
            TorrozaLog.i(TAG, "handleTimeout: null task");
        }

        if (_currentTask == null) {
            TorrozaLog.w(TAG, "current task should not be null!");
        } else {
            cancelTimeout();
            _currentTask.interstitialProvider.cancel();
            // A fixed 7500 ms, the same as the timer's delay, is recorded as the response time for
            // a timeout.
            _currentTask.setResponseTime(7500L);
            ReportManager.addAdNetRequest(_service, _currentTask,
                    Task.AD_TIMEOUT);

            // As in handleFail, the request either ends here or the fetch thread is woken to try
            // the next task.
            if (isTaskListEmpty()) {
                TorrozaLog.i(TAG, "taskList is null/empty");
                _adUpdateListener.onFailedToReceiveAd(_currentTask);
                ReportManager.requestCompleted(_service);
                _currentTask = null;
                stopFetchThread();

            } else {
                TorrozaLog.i(TAG, "taskList size " + _taskList.size()
                        + ", trying next task");
                synchronized (_fetchThread) {
                    _fetchThread.notify();
                }
            }
        }
    }

    final void handleDismiss(Task task) {

        // call public API method
        _adUpdateListener.onDismissScreen();

        // After a dismissal, other fetchers are nudged through TorrozaAdFetcher.
        TorrozaAdFetcher.nudgeAllFetchers();

    }

    final void startTimeoutTimer(final InterstitialProvider interstitialProvider) {

        // Any earlier timer is cancelled first, so at most one timeout is armed per task.
        cancelTimeout();
        TorrozaLog.i(TAG, "startTimeoutTimer");

        synchronized(_timeoutLock) {
            try {
                _timeoutTimer = new Timer();
                // After 7500 ms, a message with code 100004 is posted, which FetcherHandler routes
                // to handleTimeout.
                _timeoutTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // report the timeout on the handler's thread
                        _handler.sendEmptyMessage(100004);
                    }
                }, 7500L);
            } catch (Exception e) {
                TorrozaLog.e(_position, "Error schedulting timer", e);
            }
        }
    }

    private void cancelTimeout() {
        TorrozaLog.i(TAG, "cancelTimeout");
        // The null check sits outside the lock. The cancel, the nulling and the removal of queued
        // timeout messages happen inside it.
        if (_timeoutTimer != null) {
            synchronized(_timeoutLock) {
                try {
                    _timeoutTimer.cancel();
                    _timeoutTimer = null;
                    // A timeout message already queued by the fired timer is dropped too.
                    _handler.removeMessages(100004);
                } catch (Exception e) {
                    TorrozaLog.e(_position, "Error schedulting timer", e);
                }
            }
        }
    }

    final void stopFetchThread() {
        // Nulling the list makes the fetch loop's condition false, and the notify wakes its wait
        // so it can exit. _fetchThread must already exist.
        _taskList = null;
        synchronized (_fetchThread) {
            _fetchThread.notify();
        }
    }

    /**
     * Runs the task list in order on its own thread, blocking after each provider request until a
     * handler method wakes it.
     */
    static class FetchThread extends Thread {
        final InterstitialFetcher fetcher;

        FetchThread(
                InterstitialFetcher fetcher)
        {
            super();
            this.fetcher = fetcher;
            this.setName("FetchThread");
        }

        @Override
        public void run()
        {
            int i = 0;
            TorrozaLog.i(InterstitialFetcher.TAG, "starting fetch thread");
            while(!fetcher.isTaskListEmpty()) {
                TorrozaLog.i(InterstitialFetcher.TAG, "entering while loop " + i++ );
                try {
                    // Takes the front task and fills in the service, start time, handler and
                    // position that reporting and message routing rely on.
                    fetcher._currentTask = fetcher._taskList.remove(0);
                    fetcher._currentTask.adService = fetcher._service;
                    fetcher._currentTask.timestamp = ReportManager.getTimestamp();
                    fetcher._currentTask.handler = fetcher._handler;
                    fetcher._currentTask.positionName = fetcher._position;

                    if (fetcher._currentTask.adTag== null) {
                        TorrozaLog.w("task adTag is null, moving to next task");
                        // Moves straight to the next task without waiting or starting a timer; if it
                        // was the last one, failure is reported as for a missing provider.
                        if (fetcher.isTaskListEmpty()) {
                            fetcher._adUpdateListener.onFailedToReceiveAd(fetcher._currentTask);
                            fetcher._currentTask = null;
                        }
                        continue;
                    }

                    TorrozaLog.i(InterstitialFetcher.TAG, "currentTask "
                            + fetcher._currentTask.adTag.name + " " +
                            (fetcher._currentTask.timestamp % 10000L));
                    final InterstitialProvider interstitialProvider = fetcher._interstitialProviderFactory
                        .getInterstitialProvider(
                                fetcher._currentTask.adTag.networkId,
                                fetcher._activity,
                                fetcher._currentTask.adTag.useSDK
                        );

                    // With no provider but tasks left, the loop moves straight on to the next task
                    // without a timer or a wait.
                    if (interstitialProvider == null)
                    {
                        if (fetcher.isTaskListEmpty())
                        {
                            TorrozaLog.i(InterstitialFetcher.TAG, "taskList is null/empty");
                            fetcher._adUpdateListener.onFailedToReceiveAd( fetcher._currentTask );
                            fetcher._currentTask = null;
                            fetcher.stopFetchThread();
                        }
                    }
                    else
                    {
                        TorrozaLog.i(InterstitialFetcher.TAG, "interstitialProvider is class " +
                            interstitialProvider.getClass().getSimpleName());
                        fetcher._currentTask.interstitialProvider = interstitialProvider;

                        Thread providerThread = null;
                        Runnable getAdRunnable = new Runnable() {
                            public void run()
                            {
                                // The provider runs on a new thread that is given a Looper first,
                                // so code on it can create handlers.
                                Looper.prepare();
                                interstitialProvider.getAd( fetcher._activity, fetcher._currentTask );
                            }
                        };

                        providerThread = new Thread(getAdRunnable);
                        providerThread.setName("ProviderThread");
                        // The timer and provider thread start while this monitor is held. A notify
                        // from the handler needs the same monitor, so it cannot arrive before wait
                        // releases it.
                        synchronized (this) {
                            fetcher.startTimeoutTimer(interstitialProvider);
                            providerThread.start(); // do the request on another thread
                            TorrozaLog.i(InterstitialFetcher.TAG, "calling wait...");
                            // Released by handleFail or handleTimeout to try the next task, or by
                            // stopFetchThread to end the loop.
                            this.wait();
                            TorrozaLog.i(InterstitialFetcher.TAG,
                                "waking up; task list is empty: " + fetcher.isTaskListEmpty());
                        }

                    }
                } catch(InterruptedException ie)
                {
                    TorrozaLog.i(InterstitialFetcher.TAG, "got InterruptedException");
                }
            }
            TorrozaLog.i(InterstitialFetcher.TAG, "ending fetch thread");
        }
    }

    /**
     * Routes provider and timer messages to the fetcher's handle methods by message code. Unknown
     * codes fall through to the base handler only.
     */
    static class FetcherHandler extends Handler {
        final InterstitialFetcher fetcher;

        FetcherHandler(
                InterstitialFetcher fetcher)
        {
            super();
            this.fetcher = fetcher;
        }

        @Override
        public void handleMessage(Message msg)
        {
            // 100001 received, 100002 failed, 100003 clicked, 100007 completed, 100004 timed out,
            // 100006 dismissed.
            switch( msg.what )
            {
                case 100001:
                {
                    fetcher.handleReceive( (Task) msg.obj );
                    break;
                }
                case 100002:
                {
                    fetcher.handleFail( (Task) msg.obj );
                    break;
                }
                case 100003:
                {
                    fetcher.handleClick( (Task) msg.obj );
                    break;
                }
                case 100007:
                {
                    fetcher. handleComplete( (Task) msg.obj );
                    break;
                }
                case 100004:
                {
                    fetcher.handleTimeout( (Task) msg.obj );
                    break;
                }
                case 100006:
                {
                    fetcher.handleDismiss( (Task) msg.obj );
                    break;
                }
            }
            super.handleMessage(msg);
        }
    }
}

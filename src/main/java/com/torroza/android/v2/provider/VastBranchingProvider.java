/*
 * Provides VAST video ads. prepare starts loading the video on a separate thread and blocks on
 * this provider's monitor until the player listener reports vastReady, which gives 1, or
 * vastError, which gives -1. display records a display event and starts playback. The listener
 * forwards click, completion and dismissal to the task's handler as messages. A click is added to
 * the report at most once per provider instance.
 */
package com.torroza.android.v2.provider;

import android.os.Message;

import com.torroza.android.internal.TorrozaLog;
import com.torroza.android.reports2.ReportManager;
import com.torroza.android.v2.Task;

import org.torroza.sourcekit.vast.VASTPlayer;
import org.torroza.sourcekit.vast.VASTPlayer.VASTPlayerListener;

public class VastBranchingProvider extends BranchingProvider {
    private static final String TAG = "VastBranchProv";

    private VASTPlayerListener vastPlayerListener;
    VASTPlayer vastPlayer;
    int prepareRetval;
    Task task;
    boolean hasBeenClicked = false;

    @Override
    public synchronized int prepare(Task task, String data) {
        TorrozaLog.d(TAG, "prepare");
        
        initVASTPlayerListener();
        this.task = task;
        // The player and its listener must exist before the loader thread starts, because that
        // thread reads vastPlayer through the provider.
        vastPlayer = new VASTPlayer(task.appActivity, vastPlayerListener);
        
        // wait() releases the monitor, which lets the listener enter its synchronized blocks, set
        // prepareRetval and call notifyAll.
        new Thread(new LoadVideoRunnable(this, data), "LoadVideoThread").start();
        TorrozaLog.d(TAG, "waiting...");
        try {
            // A spurious wakeup returns prepareRetval unchanged, which is 0 on the first call or
            // the previous result on a later one. An interrupt reports failure and keeps the flag.
            wait();
        } catch (InterruptedException e) {
            prepareRetval = -1;
            Thread.currentThread().interrupt();
        }
        TorrozaLog.d(TAG, "waking...");
        // Returns 1 when the player reported ready, or -1 on a VAST error or an interrupt.
        return prepareRetval;
    }

    @Override
    public synchronized boolean display(Task task) {
        TorrozaLog.d(TAG, "display");
        // Nothing is played and no display event is recorded when the task, its activity or the
        // player is missing.
        if ((task != null) && (task.appActivity != null) && (vastPlayer != null)) {
            ReportManager.addDisplayEvent(task.adService, task);
            vastPlayer.play();
        }
        // Returns false in every case, including when playback was started.
        return false;
    }

    private void initVASTPlayerListener() {
        vastPlayerListener = new VASTPlayerListener() {
            @Override
            public void vastReady() {
                TorrozaLog.d(TAG, "vastPlayerListener vastReady");
                synchronized (VastBranchingProvider.this) {
                    prepareRetval = 1;
                    VastBranchingProvider.this.notifyAll();
                }
            }

            @Override
            public void vastError(int i) {
                TorrozaLog.d(TAG, "vastPlayerListener vastError " + i);
                synchronized (VastBranchingProvider.this) {
                    prepareRetval = -1;
                    VastBranchingProvider.this.notifyAll();
                }
            }

            @Override
            public void vastClick() {
                TorrozaLog.d(TAG, "vastPlayerListener vastClick");
                // The report counts only the first click, but message 100003 is posted for every
                // click.
                addClickToReport();
                if (task != null) {
                    Message message = new Message();
                    message.what = 100003;
                    message.obj = task;
                    task.handler.sendMessage(message);
                }
            }

            @Override
            public void vastComplete() {
                TorrozaLog.d(TAG, "vastPlayerListener vastComplete");
                if (task != null) {
                    Message message = new Message();
                    // The code 100007 marks playback completion. Dismissal uses 100006, the same
                    // code as BaseProvider.fireAdDismissed.
                    message.what = 100007;
                    message.obj = task;
                    task.handler.sendMessage(message);
                }
            }

            @Override
            public void vastDismiss() {
                TorrozaLog.d(TAG, "vastPlayerListener vastDismiss");
                if (task != null) {
                    Message message = new Message();
                    message.what = 100006;
                    message.obj = task;
                    task.handler.sendMessage(message);
                }
            }
        };
    }

    /**
     * Synchronized so that two clicks arriving together cannot both pass the hasBeenClicked check
     * and report twice.
     */
    final synchronized void addClickToReport() {
        if ((task != null) && (!hasBeenClicked)) {
            hasBeenClicked = true;
            ReportManager.addClickEvent(task.adService, task);
        }
    }

    class LoadVideoRunnable implements Runnable {
        final VastBranchingProvider provider;
        private final String data;

        public LoadVideoRunnable(VastBranchingProvider loadvideoprovider, String data) {
            provider = loadvideoprovider;
            this.data = data;
        }

        @Override
        public void run() {
            TorrozaLog.d(TAG, "LoadVideoRunnable run");
            // Runs off the thread that called prepare, which is meanwhile blocked in wait().
            provider.vastPlayer.loadVideoWithData(data);
        }
    }
}

// Stand-in for com.google.android.gms.tasks.TaskCompletionSource (Google Play services tasks, not
// served here): the producer side of a Task, used by the Firebase stand-ins in stubs/.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Creates a {@link Task} and completes it once, with a result or an exception.
 */
public class TaskCompletionSource<TResult> {
    /**
     * Unlike the library, this stub has no trySetResult, trySetException or cancellation, so any
     * second completion throws.
     */
    private final TaskImpl<TResult> task = new TaskImpl<TResult>();

    public TaskCompletionSource() {
    }

    public Task<TResult> getTask() {
        return task;
    }

    /**
     * @throws IllegalStateException when the task has already completed
     */
    public void setResult(TResult result) {
        task.complete(result, null);
    }

    /**
     * @throws IllegalStateException when the task has already completed
     */
    public void setException(Exception e) {
        if (e == null) {
            throw new NullPointerException("exception is null");
        }
        task.complete(null, e);
    }

    /**
     * The task: keeps the listeners until completion, then posts each one to the main looper.
     */
    private static final class TaskImpl<TResult> extends Task<TResult> {
        private final Object lock = new Object();
        private final List<OnCompleteListener<TResult>> listeners = new ArrayList<OnCompleteListener<TResult>>();
        private boolean complete;
        private TResult result;
        private Exception exception;

        void complete(TResult value, Exception e) {
            List<OnCompleteListener<TResult>> waiting;
            synchronized (lock) {
                if (complete) {
                    throw new IllegalStateException("Task is already complete");
                }
                complete = true;
                result = value;
                exception = e;
                waiting = new ArrayList<OnCompleteListener<TResult>>(listeners);
                listeners.clear();
            }
            for (OnCompleteListener<TResult> listener : waiting) {
                post(listener);
            }
        }

        private void post(final OnCompleteListener<TResult> listener) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onComplete(TaskImpl.this);
                }
            });
        }

        @Override
        public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
            synchronized (lock) {
                if (!complete) {
                    listeners.add(listener);
                    return this;
                }
            }
            post(listener);
            return this;
        }

        @Override
        public boolean isSuccessful() {
            synchronized (lock) {
                return complete && exception == null;
            }
        }

        @Override
        public TResult getResult() {
            synchronized (lock) {
                if (!complete) {
                    throw new IllegalStateException("Task is not yet complete");
                }
                if (exception != null) {
                    // A failed task throws IllegalStateException here, with the failure as its
                    // cause; the library throws RuntimeExecutionException instead, so code that
                    // catches only that type will miss this failure.
                    throw new IllegalStateException("Task failed", exception);
                }
                return result;
            }
        }

        @Override
        public Exception getException() {
            synchronized (lock) {
                return exception;
            }
        }

        @Override
        public String toString() {
            synchronized (lock) {
                return "Task{complete=" + complete + ", successful=" + (complete && exception == null)
                        + (exception != null ? ", exception=" + exception : "") + "}";
            }
        }
    }
}

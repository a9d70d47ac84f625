// Stand-in for com.google.android.gms.tasks.Task (Google Play services tasks, not served here).
// The stand-ins in stubs/ hand them out through TaskCompletionSource; listeners run on the main
// looper, also when they are added after the task completed.
package com.google.android.gms.tasks;

/**
 * The result of an asynchronous operation.
 */
public abstract class Task<TResult> {

    /**
     * Adds a listener that is called on the main thread once the task completes. A listener added
     * after completion is called too (posted, never from inside this call).
     */
    public abstract Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener);

    /** True when the task completed with a result. */
    public abstract boolean isSuccessful();

    /**
     * The result of a successful task.
     *
     * @throws IllegalStateException when the task has not completed or has failed
     */
    public abstract TResult getResult();

    /** The exception of a failed task, or null. */
    public abstract Exception getException();
}

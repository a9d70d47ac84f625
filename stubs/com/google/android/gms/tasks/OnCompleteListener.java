// Stand-in for com.google.android.gms.tasks.OnCompleteListener (Google Play services tasks, not
// served here).
package com.google.android.gms.tasks;

/**
 * Called when a {@link Task} completes, successfully or not.
 */
public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}

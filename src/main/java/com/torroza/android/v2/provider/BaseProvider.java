/*
 * Base class for ad providers. It reports ad events by posting a Message to the task's handler,
 * with the Task as obj and a numeric what code for each kind of event: 100001 received, 100002
 * failed, 100006 dismissed. It also holds a public flag for whether the SDK is initialized.
 */
package com.torroza.android.v2.provider;

import android.os.Message;

import com.torroza.android.v2.Task;

abstract public class BaseProvider {
    public boolean isSdkInitialized = false;

    /**
     * Posts an ad-dismissed message to the task's handler.
     */
    public static void fireAdDismissed(Task task) {
        // A null task is ignored and no message is sent.
        if (task != null) {
            Message message = new Message();
            message.what = 100006;
            message.obj = task;
            task.handler.sendMessage(message);
        }
    }

    public void fireAdReceived(Task task) {
        if (task != null) {
            Message message = new Message();
            message.what = 100001;
            message.obj = task;
            task.handler.sendMessage(message);
        }
    }

    public void fireAdFailed(Task task) {
        if (task != null) {
            Message message = new Message();
            message.what = 100002;
            // A status already in the AD_ERROR..AD_FAILED range keeps its more specific value. Any
            // other status is overwritten with AD_FAILED before the message goes out.
            if ((Task.AD_ERROR <= task.status) && (task.status <= Task.AD_FAILED)) {
                // leave task.status alone
            } else {
                task.status = Task.AD_FAILED;
            }
            message.obj = task;
            task.handler.sendMessage(message);
         }
    }
}

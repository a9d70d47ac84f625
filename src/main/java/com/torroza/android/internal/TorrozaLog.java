/*
 * Static front end over android.util.Log that writes under one tag. v, d and i print only when
 * s_LogOff has been set to false (null counts as off), and v and d also need DEBUG_LOG. w and e
 * always print, and they also pass the text to Diagnostics at level 2 or 3. Messages that carry a
 * class name get a class prefix and a per-thread label built by constructMsg.
 */
package com.torroza.android.internal;

import android.os.Environment;
import android.util.Log;

import java.io.File;

public class TorrozaLog {
    /**
     * Boxed so that the initial null also keeps v, d and i silent; only an explicit false enables
     * them.
     */
    public static Boolean s_LogOff = null;
    public static final String c_Tag = "TorrozaSDK";
    public static boolean DEBUG_LOG = true;
    public static boolean VERBOSE_LOG = true;
    public static boolean PRINT_THREAD_NAME = false;

    /**
     * The first constructMsg call on a thread assigns a label, which is kept until it is replaced
     * or cleared.
     */
    static private ThreadLocal<String> threadLabel = new ThreadLocal<String>();

    /**
     * This form skips constructMsg, so it adds no prefix and no thread label.
     */
    public static void v(String message) {
        if (s_LogOff != null && !s_LogOff && DEBUG_LOG) {
            Log.v(c_Tag, message);
        }
    }

    public static void d(String message) {
        if (s_LogOff != null && !s_LogOff && DEBUG_LOG) {
            // A null class name makes constructMsg return the message unchanged, though it still
            // assigns the thread label as a side effect.
            Log.d(c_Tag, constructMsg(null, message));
        }
    }

    public static void i(String message) {
        if (s_LogOff != null && !s_LogOff) {
            Log.i(c_Tag, constructMsg(null, message));
        }
    }

    public static void w(String message) {
        Log.w(c_Tag, message);

        // Level 2 is used for warnings and level 3 for errors, matching the e methods.
        Diagnostics.addDiagnosticMessage(2, message);
    }

    public static void e(String message) {
        Log.e(c_Tag, message);

        Diagnostics.addDiagnosticMessage(3, message);
    }

    /**
     * Builds its own class prefix and adds no thread label.
     */
    public static void v(String className, String message) {
        if (s_LogOff != null && !s_LogOff && DEBUG_LOG) {
            Log.v(c_Tag, "[" + className + "] " + message);
        }
    }

    /**
     * Turns logging on when a file named TorrozaSDKLog exists in external storage. The check runs
     * on a new thread because it touches the filesystem, so logging can stay off for a short time
     * after this returns.
     */
    public static void logPriv() {
        try {
            new Thread() {
                @Override
                public void run() {
                    File test = new File(Environment.getExternalStorageDirectory(), "TorrozaSDKLog");
                    if (test.exists()) {
                        // This only switches logging on; when the file is absent the current flag
                        // values are left as they are.
                        s_LogOff = false;
                        DEBUG_LOG = true;
                    }
                }
            }.start();
        }
        catch (Exception e) {
        }
    }

    public static void d(String className, String message) {
        if (s_LogOff != null && !s_LogOff && DEBUG_LOG) {
            Log.d(c_Tag, constructMsg(className, message));
        }
    }

    public static void i(String className, String message) {
        if (s_LogOff != null && !s_LogOff) {
            Log.i(c_Tag, constructMsg(className, message));
        }
    }

    public static void w(String className, String message) {
        String tmsg = constructMsg(className, message);
        Log.w(c_Tag, tmsg);

        // Diagnostics receives the prefixed text, not the raw message.
        Diagnostics.addDiagnosticMessage(2, tmsg);
    }

    public static void w(String className, String message, Throwable throwable) {
        String tmsg = constructMsg(className, message);
        Log.w(c_Tag, tmsg, throwable);

        Diagnostics.addDiagnosticMessage(2, tmsg);
    }

    public static void e(String className, String message) {
        String tmsg = constructMsg(className, message);
        Log.e(c_Tag, tmsg);

        Diagnostics.addDiagnosticMessage(3, tmsg);
    }

    public static void e(String className, String message, Throwable throwable) {
        String tmsg = constructMsg(className, message);
        Log.e(c_Tag, tmsg, throwable);

        Diagnostics.addDiagnosticMessage(3, tmsg);
    }

    private static String constructMsg(String classname, String message) {
        String threadId = threadLabel.get();
        if (threadId  == null) {
            // Label the thread with the last four digits of the current time in millis.
            threadId  = (System.currentTimeMillis() % 10000L) + "";
            threadLabel.set(threadId);
        }

        // With no class name the message is returned bare, with no thread label.
        if (classname != null) {
            StringBuilder sb = new StringBuilder();
            if (classname != null) {
                sb.append("[").append(classname);
                // This produces "[Foo] [2345] text", or "[Foo:main] [2345] text" when
                // PRINT_THREAD_NAME is set.
                if (PRINT_THREAD_NAME) {
                    sb.append(":").append(Thread.currentThread().getName());
                }
                sb.append("] ");
            }

            if (threadId != null) {
                sb.append("[").append(threadId).append("] ");
            }
            sb.append(message);

            return sb.toString();
        } else {
            return message;
        }
    }

    /**
     * Throws and catches NotAnException to capture the current stack, then logs it through w. It
     * is gated only by VERBOSE_LOG, not by s_LogOff.
     */
    public static void printTrace(String message) {
        if (VERBOSE_LOG) {
            try{
                throw new NotAnException("printing trace: "  + message);
            }
            catch(Exception e)  {
                TorrozaLog.w("", "printing trace", e);
            }
        }
    }

    /**
     * Overrides the automatic label for the current thread only.
     */
    public static void setThreadLabel(String threadLabel) {
        TorrozaLog.threadLabel.set(threadLabel);
    }

    public static void clearThreadLabel() {
        // After this, the next constructMsg call on this thread assigns a fresh time-based label.
        TorrozaLog.threadLabel.set(null);
    }
}

/*
 * Obtains an ID from the TRUSTe SDK, which is loaded through reflection, and reports the result to
 * registered listeners. On the first getTRUSTeTPID call, initMetadata reads three manifest strings
 * and initReflection resolves the SDK classes and constants. initTRUSTeSDK then runs on the UI
 * thread: it builds the SDK, attaches a proxy ReceiverHandler and starts TPIDService, with a 5000
 * ms timeout. Either ReceiverHandler or the timer ends that request through broadcast, which
 * clears isProcessing. Later calls ask the SDK directly once gotFirstTPID is set, and the stored
 * context must be an Activity because of the runOnUiThread casts.
 */
package com.torroza.android.internal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.text.TextUtils;

import java.io.File;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class TRUSTeManager {
	
	/**
	 * <b><code>Listener</code></b> provides the mechanism to notify the caller of whether the attempt
	 * to get the TRUSTe TPID was a success or failure.
	 */
	public interface Listener {
		public void onReceiveTPID(String id);
		/**
		 * Called on every failure path: bad metadata, a reflection or SDK setup exception, an SDK
		 * error message, the timeout, or a null or throwing getTPID.
		 */
		public void onFailedToReceiveTPID();
	}
	
	private static final String TAG = "TRUSTeManager";
	
	/** Milliseconds delay to timeout the broadcast
	 */
	private static final long TIMEOUT_DELAY = 5000;
	
	/**
	 * Created lazily by getInstance, so the context passed on the first call is kept and contexts
	 * passed later are ignored.
	 */
	private static TRUSTeManager instance = null;
	private Context context;
	
	private String accessToken;
	private String refreshToken;
	private String appID;
	
	private Object teSDK;
	
	/**
	 * isInitialized becomes true only after the service has been started, isProcessing stays true
	 * from the first request until its broadcast, and gotFirstTPID is set by ReceiverHandler.
	 */
	private boolean isInitialized;
	private boolean isProcessing;
	boolean gotFirstTPID;
	private Timer timeoutTimer;

	
	/**
	 * Static copies of SDK constants, filled in by initReflection and read by ReceiverHandler;
	 * they stay zero or null until reflection succeeds.
	 */
	static int CONSTANT_STATUS_FINISHED;
	static String CONSTANT_TPID;
	static String CONSTANT_ERROR_MESSAGE;
	
	private Class<?> ReceiverClass;
	private Class<?> ServiceResultReceiverClass;
	private Constructor<?> ServiceResultReceiverConstructor;
	private Method setReceiverMethod;
	private Class<?> TPIDServiceClass;
	private Class<?> AppInfoClass;
	private Constructor<?> AppInfoConstructor;
	private Class<?> TRUSTeSDKClass;
	private Constructor<?> TRUSTeSDKConstructor;
	private Method getTPIDMethod;
	private Class<?> TRUSTeSDKConstantsClass;
	private static String CONSTANT_APP_INFO;
	private static String CONSTANT_RECEIVER_KEY;
	private static String CONSTANT_PROD_ENV;
	
	private List<Listener> listeners = new ArrayList<Listener>();
	
	private TRUSTeManager(Context context) {
		this.context = context;
	}
	
	public static TRUSTeManager getInstance(Context context) {
		if (instance == null) {
			instance = new TRUSTeManager(context);
		}
		
		return instance;
	}
	
	/**
	 * Duplicates are found by reference (==), not equals, so registering the same object twice
	 * adds it once.
	 */
	public synchronized void addListener(Listener listener) {
		TorrozaLog.d(TAG, "addListener");
		for (int i = 0, size = listeners.size(); i < size; i++) { 
			if (listeners.get(i) == listener) { 
				return; 
			}
		}
		TorrozaLog.d(TAG, "adding...");
		listeners.add(listener);
	}
	
	/**
	 * Removes only the first entry identical to the listener; an unknown listener is a no-op.
	 */
	public synchronized void removeListener(Listener listener) {
		TorrozaLog.d(TAG, "removeListener");
		for (int i = 0, size = listeners.size(); i < size; i++) { 
			if (listeners.get(i) == listener) { 
				TorrozaLog.d(TAG, "removing...");
				listeners.remove(i);
				break;
			} 
		}
	}
	
	/**
	 * Notifies listeners in registration order, each getting either the ID or a failure.
	 */
	final void broadcast(boolean success, String id) {
		TorrozaLog.d(TAG, "broadcast " + success + " " + id);
		for (int i = 0; i < listeners.size(); i++) {
			Listener l = listeners.get(i);

			if (success) {
				l.onReceiveTPID(id);
			} else {
				l.onFailedToReceiveTPID();
			}
		}
		
		// Cleared only after every listener has run, so during the first request's broadcast a
		// listener calling getTRUSTeTPID returns early.
		isProcessing = false;
	}
	
	private synchronized void startTimeoutTimer() {
		// Any earlier timer is cancelled first, so at most one timeout is pending.
		stopTimeoutTimer();
		
		TorrozaLog.d(TAG, "startTimeoutTimer");
		timeoutTimer = new Timer();
		timeoutTimer.schedule(new TimerTask() {
			public void run() {
				// Clears the field so the stopTimeoutTimer call that follows a late result finds
				// nothing to cancel.
				stopTimeoutTimer();
				
				((Activity)context).runOnUiThread(new Runnable() {
					public void run() {
						broadcast(false, null);
					}
				});
			}
		}, TIMEOUT_DELAY);
	}
	
	/**
	 * Idempotent; ReceiverHandler calls it before handling a result so that the timeout cannot
	 * also report a failure.
	 */
	final synchronized void stopTimeoutTimer() {
		TorrozaLog.d(TAG, "stopTimeoutTimer");
		if (timeoutTimer != null) {
			timeoutTimer.cancel();		
			timeoutTimer = null;
		}
	}
	
	/**
	 * Has three outcomes: ignore the call, start asynchronous initialization whose result arrives
	 * later, or answer synchronously through broadcast.
	 */
	public synchronized void getTRUSTeTPID() {
		TorrozaLog.d(TAG, "getTRUSTeTPID");
		
		String id = null;
		
		if (isProcessing) {
			TorrozaLog.d(TAG, "currently processing request, leaving getTRUSTeTPID ");
			return;
		}
		if (listeners.size() == 0) {
			TorrozaLog.d(TAG, "no listeners registered, leaving getTRUSTeTPID ");
			return;
		}
		
		if (!isInitialized) {
			// Set before the asynchronous setup, so a second call made while the SDK starts
			// returns at the isProcessing check.
			isProcessing = true;
			
			// if metadata not valid, fail
			if (!initMetadata()) {
				broadcast(false, null);
			}
			// if reflection not valid, fail
			else if (!initReflection()) {
				broadcast(false, null);
			} 
			// Initialize the SDK.
			else {
				((Activity)context).runOnUiThread(new Runnable() {
					public void run() {
						initTRUSTeSDK();
					}
				});
			}
		} else {
			// Once initialized without a first ID, for example after a timeout, each later call
			// fails at once and the service is not started again.
			if (gotFirstTPID) {				
				// if initialized, get the ID and broadcast the result
				try {
					// A synchronous getTPID call on the SDK instance; an exception leaves id null,
					// which broadcasts a failure.
					id = (String)getTPIDMethod.invoke(teSDK); 					
				} catch (Exception e) {
					TorrozaLog.d(TAG, "getTPID failed " + e.getLocalizedMessage());
				}
				
				broadcast(id != null, id);
			} else {
				// didn't get first TPID, can't send. fail
				broadcast(false, null);
			}
		}
	}
	
	//Get the access token, refresh token, and app id from the manifest.
	private boolean initMetadata() {
		// Returns true only when all three keys are non-empty; a missing package also lands in the
		// catch and returns false.
		TorrozaLog.d(TAG, "initMetadata");
		boolean success = false;
		
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), 
														  PackageManager.GET_META_DATA);
			if (ai != null && ai.metaData != null) {
				accessToken = ai.metaData.getString("TRUSTE_ACCESS_TOKEN");
				refreshToken = ai.metaData.getString("TRUSTE_REFRESH_TOKEN");
				appID = ai.metaData.getString("TRUSTE_APP_ID");
				
				// If none of the keys is present, the method returns false without logging. For
				// example, if only TRUSTE_ACCESS_TOKEN is set, it logs that the refresh token and
				// the app ID are missing and returns false.
				if (TextUtils.isEmpty(accessToken) && TextUtils.isEmpty(refreshToken) && TextUtils.isEmpty(appID)) {
					// Nothing available
				} else {
					success = true;
					if(TextUtils.isEmpty(accessToken)){
						TorrozaLog.d(TAG, "access token is unavailable");
						success = false;
					}
					if(TextUtils.isEmpty(refreshToken)){
						TorrozaLog.d(TAG, "refresh token is unavailable");
						success = false;
					}
					if(TextUtils.isEmpty(appID)){
						TorrozaLog.d(TAG, "app ID is unavailable");
						success = false;
					}
				}
			}
		} catch (Exception e) {
			TorrozaLog.d(TAG, "initMetadata failed " + e.getLocalizedMessage());
		}
		
		return success;
	}
	
	private boolean initReflection() {
		TorrozaLog.d(TAG, "initReflection");
		// Every lookup must succeed for a true result; the first missing class, method or field
		// jumps to the catch, and fields assigned before that point keep their values.
		boolean success = false;
		
		try {
			this.ReceiverClass = Class.forName("com.truste.mobile.sdk.ServiceResultReceiver$Receiver");
			this.ServiceResultReceiverClass = Class.forName("com.truste.mobile.sdk.ServiceResultReceiver");
    		// ServiceResultReceiver is built with a Handler, and setReceiver takes the Receiver
    		// interface that ReceiverHandler proxies.
    		this.ServiceResultReceiverConstructor = ServiceResultReceiverClass.getConstructor(new Class[] { Handler.class });
    		this.setReceiverMethod = ServiceResultReceiverClass.getMethod("setReceiver", new Class[] { ReceiverClass });
    		this.TPIDServiceClass = Class.forName("com.truste.mobile.sdk.TPIDService");
    		this.AppInfoClass = Class.forName("com.truste.mobile.sdk.AppInfo");
    		// Six-argument AppInfo constructor, matched by the values passed in initTRUSTeSDK.
    		this.AppInfoConstructor = AppInfoClass.getConstructor(new Class[] { String.class, String.class, String.class, 
    																			String.class, Map.class, String.class});
    		this.TRUSTeSDKClass = Class.forName("com.truste.mobile.sdk.TRUSTeSDK");
    		this.TRUSTeSDKConstructor = TRUSTeSDKClass.getConstructor(new Class[] { Context.class, AppInfoClass });
    		this.getTPIDMethod = TRUSTeSDKClass.getMethod("getTPID");
    		this.TRUSTeSDKConstantsClass = Class.forName("com.truste.mobile.sdk.TRUSTeSDKConstants");
    		CONSTANT_APP_INFO = (String)TRUSTeSDKConstantsClass.getField("APP_INFO").get(null);
    		CONSTANT_ERROR_MESSAGE = (String)TRUSTeSDKConstantsClass.getField("ERROR_MESSAGE").get(null);
    		CONSTANT_PROD_ENV = (String)TRUSTeSDKConstantsClass.getField("PROD_ENV").get(null);
    		CONSTANT_RECEIVER_KEY = (String)TRUSTeSDKConstantsClass.getField("RECEIVER_KEY").get(null);
    		CONSTANT_STATUS_FINISHED = TRUSTeSDKConstantsClass.getField("STATUS_FINISHED").getInt(null);
    		CONSTANT_TPID = (String)TRUSTeSDKConstantsClass.getField("TPID").get(null);
    		
    		success = true;
    	} catch (Exception e) {
    		TorrozaLog.d(TAG, "initReflection failed " + e.getLocalizedMessage());
    	}
		
		return success;
	}
	
	//Initialize the SDK.
	final void initTRUSTeSDK(){
		// Must run on the UI thread because new Handler() binds to the calling thread's Looper, so
		// the receiver's callbacks arrive on the main thread.
		TorrozaLog.d(TAG, "initTRUSTeSDK");
		
		try {
            //Create the app info.
			Object appInfo = AppInfoConstructor.newInstance(new Object[] { accessToken,
					refreshToken,
					appID,
					"", 
					null, 
					CONSTANT_PROD_ENV });
			//Instantiate SDK.
			teSDK = TRUSTeSDKConstructor.newInstance(new Object[] { context.getApplicationContext(), appInfo });
			//Get the result receiver.
			ResultReceiver resultReceiver = (ResultReceiver)ServiceResultReceiverConstructor.newInstance(new Object[] { new Handler() });
            //Set the receiver. Create a proxy for this interface.
			Object handler = Proxy.newProxyInstance(this.ReceiverClass.getClassLoader(), new Class[] { this.ReceiverClass }, 
					new ReceiverHandler(this));
			// Every call the SDK makes on the Receiver interface goes to ReceiverHandler.invoke.
			setReceiverMethod.invoke(resultReceiver, new Object[] { handler });
			//Start the TPIDService class.
			Intent serviceIntent = new Intent(context, TPIDServiceClass);
			// The AppInfo is cast to Serializable for the intent extra; if the cast fails, the
			// catch block reports a failure.
			serviceIntent.putExtra(CONSTANT_APP_INFO, (Serializable)appInfo);
			serviceIntent.putExtra(CONSTANT_RECEIVER_KEY, resultReceiver);
			context.startService(serviceIntent);
            
			// Set only after startService succeeds; on an exception it stays false, so the next
			// request repeats the whole setup.
			isInitialized = true;
				
			startTimeoutTimer();
        } catch (Exception e) {
        	TorrozaLog.d(TAG, "initTRUSTeSDK failed " + e.getLocalizedMessage());
        	// Also clears isProcessing, which lets a later request retry.
        	broadcast(false, null);
        }
	}


	//The handler for the SDK.
	final class ReceiverHandler implements InvocationHandler{
		
		/**
		 * Resolved from the outer context when the handler is created.
		 */
		private File tpidFileDir = context.getCacheDir();
		
		private TRUSTeManager trusteManager;
		
		ReceiverHandler(TRUSTeManager trusteManager) {
			this.trusteManager = trusteManager;
		}
		public Object invoke(Object obj, Method method, Object[] parameters) throws Throwable
		{
			TorrozaLog.d(TAG, "ReceiverHandler.invoke");
			
			// Stops the timer before any checks, so no timeout failure follows once the SDK has
			// called back.
			trusteManager.stopTimeoutTimer();
			
            // The first argument is the boxed result code; a call without one has no result.
            if (parameters[0] == null){
                return null;
            } 
            Bundle extras = (parameters[1] instanceof Bundle) ? (Bundle)parameters[1] : null;
            
            if (extras != null){            	
                // The status comes from the Intent.EXTRA_TEXT key and reads 0 when absent. Any
                // status other than finished, or a missing Bundle, returns without a broadcast.
                int status = extras.getInt(Intent.EXTRA_TEXT);
                
                if (status == CONSTANT_STATUS_FINISHED) {
                	
                	//It's the first valid TPID of this install if the data file doesn't exist yet.
                	String tpidFilePath = tpidFileDir.getPath() + "/" + "1.trusteData";
                	File tpidFile = new File(tpidFilePath);
                	
                	// Both branches below do the same thing, so the file's existence changes only
                	// which branch runs.
                	boolean isFirstTPID = !tpidFile.exists();
                	
                	if (extras.containsKey(CONSTANT_ERROR_MESSAGE)){
                        //Handle errors here.
                    	TorrozaLog.d(TAG, "ReceiverHandler.invoke - error during TPID command");
                        // The timer is already stopped, so the failure is broadcast here.
                        trusteManager.broadcast(false, null);
                        return null;
                    } 
                	
                	// May be null if the key is absent, in which case listeners still receive
                	// onReceiveTPID with null.
                	String tpid = extras.getString(CONSTANT_TPID);
                	if (isFirstTPID) {
                		// Enables the direct getTPID path in later getTRUSTeTPID calls.
                		gotFirstTPID = true;
                		trusteManager.broadcast(true, tpid);
                	} else {
                		//Use the newly received TPID; the data file shows a valid TPID was had before,
                		//also in an earlier run of the app.
                		gotFirstTPID = true;
                		trusteManager.broadcast(true, tpid);
                	}
                }
            }

            return null;
        }
    }
}

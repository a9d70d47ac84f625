/*
 * Holds two background tasks for one activity. fetchConfig downloads a JSON configuration and
 * picks an ad strategy name by weighted percentage. updateCheck runs at most once every two days
 * and starts a thread that compares a remotely served version code with the installed one; if the
 * remote one is newer, the thread posts an update dialog through mHandler. lastUpdateTime is
 * shared by updateCheck and the thread and saved in the activity's private preferences. onPause
 * clears mHandler so no dialog is posted, and onResume recreates it.
 */
package it.lannorio.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.format.DateUtils;

import it.lannorio.newsengine.LannorioRssReaderActivity;
import it.lannorio.newsengine.R;

import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class AppConfig {
    LannorioRssReaderActivity mActivity;
    /**
     * Runs on the thread that created mHandler. The positive button opens this package's store
     * page through a market URI, and the negative one only dismisses.
     */
    private Runnable showUpdate = new Runnable() {
        public void run() {
            new AlertDialog.Builder(mActivity)
            .setIcon(R.mipmap.ic_launcher)
            .setTitle(mActivity.getString(R.string.UpdateCheckTitle))
            .setMessage(mActivity.getString(R.string.UpdateCheckText,mActivity.getString(R.string.app_name)))
            .setPositiveButton(mActivity.getString(R.string.UpdateCheckYes),new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+mActivity.getPackageName()));
                    mActivity.startActivity(i); 
                }
            }).setNegativeButton(mActivity.getString(R.string.UpdateCheckNo),new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    
                }
            }).show();
            
        }
    };

    private Thread checkUpdate;
    private long lastUpdateTime;
    
    /**
     * Compared against the running sum of the p weights in parseConfig; nothing in this class
     * assigns it.
     */
    public int percentage;
    public String adStrategy;

    public AppConfig(LannorioRssReaderActivity activity){
        mActivity=activity;
        mHandler = new Handler();
    }

    private Handler mHandler;

    /**
     * Walks the a array adding up p weights and takes the n of the first entry whose running sum
     * exceeds percentage. Example: percentage 30 with weights 20 and 50 gives sums of 20 then 70,
     * so the second entry wins. If percentage reaches the total, adStrategy keeps its earlier
     * value. A missing f or a array throws, and the exception is only printed. The return value is
     * always null.
     */
    private Object parseConfig(String configJson) {
        try {
            JSONObject json = (JSONObject) new JSONTokener(configJson).nextValue();
            JSONArray formats = json.getJSONArray("f");
            JSONArray ads = json.getJSONArray("a");
            int pSum = 0;
            for (int i = 0; i < ads.length(); i++) {
                JSONObject item = ads.getJSONObject(i);
                pSum = pSum + item.getInt("p");
                if (percentage<pSum){
                    adStrategy=item.getString("n");
                    return null;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public void fetchConfig() {
        String source=null;
        try {
            source = Utils.getURL(mActivity.getApplicationContext(),
                    "http://config.example/getconfig/"+mActivity.getPackageName(), 2000L);
            parseConfig(source);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    public void onResume() {
        if(mHandler==null) {
            mHandler = new Handler();
        }
    }

    /**
     * The stored time is read only while the in-memory value is 0, but the two-day test below runs
     * either way. Example: with a last check at 10:00 Monday, a new launch needs a time after
     * 10:00 Wednesday.
     */
    public void updateCheck(){
        SharedPreferences mPrefs = mActivity.getPreferences(Activity.MODE_PRIVATE);
        if(lastUpdateTime==0)
            lastUpdateTime=mPrefs.getLong("lastUpdateTime", 0);
            if(lastUpdateTime+2*DateUtils.DAY_IN_MILLIS<System.currentTimeMillis()){
                if(    (checkUpdate==null) || (!checkUpdate.isAlive())){
                    MyLog.d("UPDATE", "LAUNCH UPDATE");
                    // The time is saved before the thread starts, so a check that fails or is
                    // still running does not trigger another launch within two days.
                    lastUpdateTime=System.currentTimeMillis();
                    SharedPreferences prefs = mActivity.getPreferences(Activity.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putLong("lastUpdateTime", lastUpdateTime);
                    editor.commit();
                    checkUpdate=new CheckUpdateThread();
                    checkUpdate.start();
                    return;
                }
            }
            MyLog.d("UPDATE", "LAUNCH UPDATE non necessario");
    }
    
    public class CheckUpdateThread extends Thread{
        private CheckUpdateThread() {}

        /**
         * Any failure is swallowed here, such as a network error or a reply that is not a number,
         * and the timestamp written by updateCheck still holds.
         */
        public void run() {
            try
            {
                MyLog.d("UPDATE", "LAUNCH UPDATE fetching version");
                //WS VERSION CHECK: returns the latest app version code for the specified application package
                String appVer= Utils.getURL(mActivity.getApplicationContext(),
                        mActivity.getString(R.string.appver_url)+"?appname="+mActivity.getPackageName()
                                +"&api="+String.valueOf(Build.VERSION.SDK_INT));
                int currentVerCode= mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0).versionCode;
                // Posts the dialog only if onPause has not cleared mHandler.
                if(Integer.valueOf(appVer)>currentVerCode)
                    if(mHandler!=null)
                        mHandler.post(showUpdate);

                //in ogni caso riprogrammo il prossimo controllo a 2 giorni
                lastUpdateTime=System.currentTimeMillis();
                SharedPreferences prefs = mActivity.getPreferences(Activity.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putLong("lastUpdateTime", lastUpdateTime);
                editor.commit();
            }
            catch(Exception e){}
        }       
    }

    public void onPause() {
        mHandler=null;
    }
    
}

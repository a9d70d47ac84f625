// Stand-in for com.google.firebase.remoteconfig.FirebaseRemoteConfig (Firebase Remote Config, not
// served here). Fetching reads the remote values from a local JSON file named by the system
// property "remoteconfig.file" (e.g. -Dremoteconfig.file=/path/rc.json), one object of key:value
// pairs (a nested object or array is kept as its JSON text). With no property set, the fetch
// succeeds with no values, so every key reports VALUE_SOURCE_DEFAULT (from setDefaultsAsync) or
// VALUE_SOURCE_STATIC, and the app falls back to its own defaults. A property naming a file that
// cannot be read or parsed makes the fetch fail. Tasks complete on the main looper.
package com.google.firebase.remoteconfig;

import android.content.res.XmlResourceParser;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseApp;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Remote Config of the default Firebase app: in-app defaults and activated remote values.
 */
public class FirebaseRemoteConfig {
    public static final int VALUE_SOURCE_STATIC = 0;
    public static final int VALUE_SOURCE_DEFAULT = 1;
    public static final int VALUE_SOURCE_REMOTE = 2;

    private static final String TAG = "FirebaseRemoteConfig";
    private static final String FILE_PROPERTY = "remoteconfig.file";
    private static FirebaseRemoteConfig instance;

    private final FirebaseApp app;
    private final Object lock = new Object();
    private Map<String, String> defaults = new HashMap<String, String>();
    private Map<String, String> active = new HashMap<String, String>();

    private FirebaseRemoteConfig(FirebaseApp app) {
        this.app = app;
    }

    /**
     * @throws IllegalStateException when FirebaseApp.initializeApp has not run
     */
    public static synchronized FirebaseRemoteConfig getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (instance == null || instance.app != app) {
            instance = new FirebaseRemoteConfig(app);
        }
        return instance;
    }

    /**
     * The activated remote value of key, else its default, else the static value ("" / 0).
     */
    public FirebaseRemoteConfigValue getValue(String key) {
        synchronized (lock) {
            if (active.containsKey(key)) {
                return new Value(active.get(key), VALUE_SOURCE_REMOTE);
            }
            if (defaults.containsKey(key)) {
                return new Value(defaults.get(key), VALUE_SOURCE_DEFAULT);
            }
        }
        return new Value("", VALUE_SOURCE_STATIC);
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        Log.d(TAG, "Config settings: " + settings);
        TaskCompletionSource<Void> source = new TaskCompletionSource<Void>();
        // Settings are only logged, so the fetch timeout and minimum fetch interval have no effect
        // here, unlike in Firebase.
        source.setResult(null);
        return source.getTask();
    }

    /**
     * Replaces the defaults with the entries of an XML resource
     * ({@code <defaultsMap><entry><key>k</key><value>v</value></entry>...</defaultsMap>}).
     */
    public Task<Void> setDefaultsAsync(int resourceId) {
        TaskCompletionSource<Void> source = new TaskCompletionSource<Void>();
        try {
            Map<String, String> map = readDefaults(resourceId);
            synchronized (lock) {
                defaults = map;
            }
            source.setResult(null);
        } catch (Exception e) {
            Log.w(TAG, "Could not read the defaults resource " + resourceId, e);
            source.setException(e);
        }
        return source.getTask();
    }

    /**
     * Reads the remote values without activating them: they take effect at the next
     * fetchAndActivate, which reads the file again.
     */
    public Task<Void> fetch() {
        TaskCompletionSource<Void> source = new TaskCompletionSource<Void>();
        try {
            // The values are read and then dropped; Firebase keeps them for a later activate.
            Map<String, String> values = readRemoteValues();
            Log.d(TAG, "Fetched " + values.size() + " remote value(s)");
            source.setResult(null);
        } catch (Exception e) {
            Log.w(TAG, "Fetch failed", e);
            source.setException(e);
        }
        return source.getTask();
    }

    /**
     * Fetches and activates the values; the result tells whether the activated values changed.
     */
    public Task<Boolean> fetchAndActivate() {
        TaskCompletionSource<Boolean> source = new TaskCompletionSource<Boolean>();
        try {
            Map<String, String> values = readRemoteValues();
            boolean changed;
            synchronized (lock) {
                changed = !values.equals(active);
                active = new HashMap<String, String>(values);
            }
            Log.d(TAG, "Activated " + values.size() + " remote value(s), changed: " + changed);
            source.setResult(changed);
        } catch (Exception e) {
            Log.w(TAG, "Fetch failed", e);
            source.setException(e);
        }
        return source.getTask();
    }

    private static Map<String, String> readRemoteValues() throws IOException, JSONException {
        Map<String, String> values = new HashMap<String, String>();
        String path = System.getProperty(FILE_PROPERTY);
        if (path == null || path.trim().isEmpty()) {
            return values;
        }
        // Every fetch reads the file again; Firebase throttles fetches by the minimum fetch
        // interval.
        String text = new String(Files.readAllBytes(new File(path.trim()).toPath()), StandardCharsets.UTF_8);
        JSONObject json = new JSONObject(text);
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = json.get(key);
            if (value != JSONObject.NULL) {
                values.put(key, String.valueOf(value));
            }
        }
        return values;
    }

    private Map<String, String> readDefaults(int resourceId) throws IOException, XmlPullParserException {
        Map<String, String> map = new HashMap<String, String>();
        XmlResourceParser parser = app.getApplicationContext().getResources().getXml(resourceId);
        try {
            String tag = null;
            String key = null;
            StringBuilder value = null;
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                    if ("key".equals(tag)) {
                        key = "";
                    } else if ("value".equals(tag)) {
                        value = new StringBuilder();
                    }
                } else if (event == XmlPullParser.TEXT) {
                    if ("key".equals(tag)) {
                        key = key + parser.getText();
                    } else if ("value".equals(tag) && value != null) {
                        value.append(parser.getText());
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    if ("entry".equals(parser.getName())) {
                        if (key != null && value != null) {
                            map.put(key.trim(), value.toString());
                        }
                        key = null;
                        value = null;
                    }
                    tag = null;
                }
                event = parser.next();
            }
        } finally {
            parser.close();
        }
        return map;
    }

    /**
     * A value with its source.
     */
    private static final class Value implements FirebaseRemoteConfigValue {
        private final String value;
        private final int source;

        Value(String value, int source) {
            this.value = value;
            this.source = source;
        }

        @Override
        public long asLong() {
            if (source == VALUE_SOURCE_STATIC) {
                return 0L;
            }
            try {
                return Long.valueOf(value.trim());
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("[Value: " + value + "] cannot be converted to a long.", e);
            }
        }

        @Override
        public String asString() {
            return source == VALUE_SOURCE_STATIC ? "" : value;
        }

        @Override
        public int getSource() {
            return source;
        }
    }
}

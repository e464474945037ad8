// Stand-in for Firebase Crashlytics: nothing is sent; keys, user id and logs are kept in memory and written to the Android log.
package com.google.firebase.crashlytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FirebaseCrashlytics {

    private static final String TAG = "Crashlytics";
    private static final int MAX_LOGS = 64;
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    private final Map<String, String> keys = new LinkedHashMap<>();
    private final List<String> logs = new ArrayList<>();
    private String userId;
    private boolean collectionEnabled = true;

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public synchronized void setUserId(String id) {
        userId = id;
    }

    public synchronized void setCustomKey(String key, String value) {
        keys.put(key, value);
    }

    /**
     * Only the latest messages are kept, as they would go out with the next report.
     */
    public synchronized void log(String message) {
        if (logs.size() == MAX_LOGS)
            logs.remove(0);
        logs.add(message);
        Log.d(TAG, message);
    }

    public synchronized void recordException(Throwable throwable) {
        if (collectionEnabled)
            Log.e(TAG, "Non-fatal (user " + userId + ", keys " + keys + ")", throwable);
    }

    public synchronized void setCrashlyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }

    public synchronized String getUserId() {
        return userId;
    }

    public synchronized Map<String, String> getCustomKeys() {
        return new LinkedHashMap<>(keys);
    }

    public synchronized List<String> getLogs() {
        return new ArrayList<>(logs);
    }
}

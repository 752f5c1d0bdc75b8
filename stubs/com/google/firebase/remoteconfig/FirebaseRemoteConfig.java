/* Stand-in for Firebase Remote Config's FirebaseRemoteConfig: serves the JSON object file named by the system property "remoteconfig.file" (not the real SDK). */
package com.google.firebase.remoteconfig;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();

    private final Map<String, String> active = new HashMap<String, String>();
    private Map<String, String> fetched;

    private FirebaseRemoteConfig() {
    }

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    /**
     * The settings are ignored and the task always succeeds.
     */
    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        return new DoneTask<Void>(true);
    }

    /**
     * Unlike the real SDK, values come from the local JSON file named by remoteconfig.file instead
     * of the server, cacheExpirationSeconds is ignored, and a missing or unreadable file gives a
     * failed task.
     */
    public Task<Void> fetch(long cacheExpirationSeconds) {
        String path = System.getProperty("remoteconfig.file");
        if (path == null) {
            return new DoneTask<Void>(false);
        }
        Map<String, String> values = new HashMap<String, String>();
        try {
            String text = new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
            JSONObject json = new JSONObject(text);
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                values.put(key, json.optString(key));
            }
        } catch (Exception e) {
            return new DoneTask<Void>(false);
        }
        synchronized (this) {
            fetched = values;
        }
        return new DoneTask<Void>(true);
    }

    public synchronized boolean activateFetched() {
        if (fetched == null) {
            return false;
        }
        active.clear();
        active.putAll(fetched);
        fetched = null;
        return true;
    }

    public synchronized String getString(String key) {
        String value = active.get(key);
        return value != null ? value : "";
    }

    public synchronized long getLong(String key) {
        String value = active.get(key);
        if (value == null) {
            return 0L;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /** An already completed task; listeners are posted to the main looper. */
    private static class DoneTask<T> extends Task<T> {
        private final boolean successful;

        DoneTask(boolean successful) {
            this.successful = successful;
        }

        @Override
        public boolean isSuccessful() {
            return successful;
        }

        @Override
        public Task<T> addOnCompleteListener(final OnCompleteListener<T> listener) {
            if (listener == null) {
                return this;
            }
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onComplete(DoneTask.this);
                }
            });
            return this;
        }
    }
}

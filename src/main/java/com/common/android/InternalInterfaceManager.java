/*
 * Holds process-wide SDK state behind a lazily created singleton: flags, cached user data, a
 * single-thread executor and the message listeners. Static helpers read and write strings in the
 * private preferences file mk_local_json_config through the application context from
 * CustomActivityManager. userDataSync and saveAppIcon both run on the executor, so they execute
 * one at a time in submission order. userDataSync hands its completion back to the main thread.
 * destroy shuts the executor down and drops the singleton, so the next getInstance starts with all
 * flags false and no listeners.
 */
package com.common.android;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import com.common.android.ads.tools.TLog;
import com.common.android.analyticscenter.listener.UnityMessageListener;
import com.common.android.datasync.DataSyncListener;
import com.common.android.utils.CustomActivityManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Internal state shared by the SDK's parts: local configs, user data, flags, the thread pool and
 * the messages to the game engine.
 */
public class InternalInterfaceManager {

    private static final String TAG = "InternalInterfaceManager";

    /** The Unity game object that receives the SDK's messages. */
    public static final String UNITY_GAME_OBJECT = "MkSDKManager";

    private static final String PREFS_LOCAL_JSON_CONFIG = "mk_local_json_config";
    private static final String PREFS_USER_DATA = "mk_user_data";
    private static final String KEY_USER_DATA = "user_data";

    private static InternalInterfaceManager instance;

    private boolean allowedToCheckNetwork;
    private boolean allowedUserDataSync;
    private boolean networkIsReady;
    private boolean userDataSynced;
    /**
     * Stays null until userDataSync has run, and also when nothing was ever saved under user_data.
     */
    private String userData;

    /**
     * Created on first use by getThreadPool rather than in the constructor.
     */
    private ExecutorService threadPool;
    private UnityMessageListener unityMessageListener;
    private AndroidDataSyncListener dataSyncListener;
    private DataSyncListener dataBackupSyncListener;

    /** A network state listener (a type only). */
    public interface NetworkStateListener {
    }

    /** Told the user data on a native Android app. */
    public interface AndroidDataSyncListener {
        void onDataSyncFinished(String data);
    }

    public static InternalInterfaceManager getInstance() {
        if (instance == null) {
            instance = new InternalInterfaceManager();
        }
        return instance;
    }

    /**
     * shutdown lets tasks already queued finish but takes no new ones; a later getInstance builds
     * a fresh manager with a new executor.
     */
    public static void destroy() {
        if (instance != null && instance.threadPool != null) {
            instance.threadPool.shutdown();
        }
        instance = null;
    }

    /**
     * Both config helpers and both background tasks need CustomActivityManager to hold the
     * application context already.
     */
    private static Context appContext() {
        return CustomActivityManager.getInstance().getApplicationContext();
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk later, so an immediate
     * getLocalJsonConfig already sees the new value.
     */
    public static void updateLocalJsonConfig(String key, String value) {
        appContext().getSharedPreferences(PREFS_LOCAL_JSON_CONFIG, Context.MODE_PRIVATE)
                .edit().putString(key, value).apply();
    }

    /**
     * The stored value, null when absent.
     */
    public static String getLocalJsonConfig(String key) {
        return appContext().getSharedPreferences(PREFS_LOCAL_JSON_CONFIG, Context.MODE_PRIVATE)
                .getString(key, null);
    }

    public boolean isAllowedToCheckNetwork() {
        return allowedToCheckNetwork;
    }

    public void setAllowedToCheckNetwork(boolean allowed) {
        this.allowedToCheckNetwork = allowed;
    }

    public boolean isAllowedUserDataSync() {
        return allowedUserDataSync;
    }

    public void setAllowedUserDataSync(boolean allowed) {
        this.allowedUserDataSync = allowed;
    }

    public boolean isNetworkIsReady() {
        return networkIsReady;
    }

    public void setNetworkIsReady(boolean ready) {
        this.networkIsReady = ready;
    }

    public boolean isUserDataSynced() {
        return userDataSynced;
    }

    /**
     * Synchronized so that two threads calling at once cannot create two executors; with one
     * worker thread, tasks never overlap.
     */
    public synchronized ExecutorService getThreadPool() {
        if (threadPool == null) {
            threadPool = Executors.newSingleThreadExecutor();
        }
        return threadPool;
    }

    public void setUnityMessageListener(UnityMessageListener listener) {
        this.unityMessageListener = listener;
    }

    public void setDataSyncListener(AndroidDataSyncListener listener) {
        this.dataSyncListener = listener;
    }

    public void setDataBackupSyncListener(DataSyncListener listener) {
        this.dataBackupSyncListener = listener;
    }

    public void notifyNetworkStatus(boolean ok) {
        if (unityMessageListener != null) {
            // The status goes to the engine as the string "1" or "0"; without a Unity listener the
            // call does nothing.
            unityMessageListener.sendMessage(UNITY_GAME_OBJECT, "OnNetworkStatus", ok ? "1" : "0");
        }
    }

    public void notifyDataSync(String data) {
        // The Unity listener takes precedence: the native listener is told only when no Unity
        // listener is set, and with neither the data is dropped.
        if (unityMessageListener != null) {
            unityMessageListener.sendMessage(UNITY_GAME_OBJECT, "OnDataSync", data);
        } else if (dataSyncListener != null) {
            dataSyncListener.onDataSyncFinished(data);
        }
    }

    /**
     * Reads the user's saved data on the thread pool, then calls onSyncFinished on the main thread.
     */
    public void userDataSync() {
        final Context context = appContext();
        getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                // Runs on the pool thread, so getUserData returns null until this task has
                // finished.
                userData = context.getSharedPreferences(PREFS_USER_DATA, Context.MODE_PRIVATE)
                        .getString(KEY_USER_DATA, null);
                // userDataSynced is set only here and never cleared except by destroy.
                userDataSynced = true;
                TLog.d(TAG, "user data synced");
                // onSyncFinished is posted to the main looper, so the backup listener is always
                // called on the main thread even though the read ran on the worker.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (dataBackupSyncListener != null) {
                            dataBackupSyncListener.onSyncFinished();
                        }
                    }
                });
            }
        });
    }

    public String getUserData() {
        return userData;
    }

    /**
     * Writes the app icon as app_icon.png in the files dir.
     */
    public void saveAppIcon() {
        final Context context = appContext();
        getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                Drawable icon = context.getPackageManager().getApplicationIcon(context.getApplicationInfo());
                // Drawables with no intrinsic size report -1; clamping turns that into a 1×1
                // bitmap, because createBitmap rejects sizes of zero or less.
                int w = Math.max(1, icon.getIntrinsicWidth());
                int h = Math.max(1, icon.getIntrinsicHeight());
                Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                icon.setBounds(0, 0, w, h);
                icon.draw(canvas);
                File file = new File(context.getFilesDir(), "app_icon.png");
                // try-with-resources closes the stream on every path, and an existing app_icon.png
                // is overwritten. PNG is lossless, so the quality value 100 has no effect. An I/O
                // failure is only logged.
                try (FileOutputStream out = new FileOutputStream(file)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                } catch (IOException e) {
                    TLog.e(TAG, "saveAppIcon failed: " + e.getMessage());
                }
            }
        });
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Nothing in the project starts an activity for result.
    }
}

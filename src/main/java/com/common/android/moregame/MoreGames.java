/*
 * Downloads the icons of the games listed in the locally stored "more_games" JSON config into the
 * app's files directory, then stores that JSON as "LastMoreGameJson" and passes it to Unity.
 * getInstance creates one shared instance holding a context and a store code; download runs its
 * whole job on InternalInterfaceManager's thread pool, so the Unity message is sent from a worker
 * thread. Icons already on disk are not fetched again, and a failing icon is logged and skipped
 * without stopping the rest.
 */
package com.common.android.moregame;

import android.content.Context;
import android.text.TextUtils;

import com.common.android.InternalInterfaceManager;
import com.common.android.ads.tools.TLog;
import com.common.android.analyticscenter.listener.UnityMessageListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Fetches the icons of the games listed in the stored more_games JSON
 * ({"games":[{"name":"...","package":"...","icon":"<url>"}, ...]}) into the files dir.
 */
public class MoreGames {

    private static final String TAG = "MoreGames";

    /**
     * Protected so a subclass can fill it; the first creator wins and the context and store code
     * of later getInstance calls are ignored.
     */
    protected static MoreGames instance;

    protected Context context;
    protected int storeCode;
    private UnityMessageListener unityMessageListener;

    protected MoreGames(Context context, int storeCode) {
        this.context = context;
        this.storeCode = storeCode;
    }

    /**
     * Creates the instance with store code 32 (Google Play, the SDK's default) when none exists.
     */
    public static MoreGames getInstance(Context context) {
        return getInstance(context, 32);
    }

    /**
     * A later call with another store code returns the existing instance unchanged.
     */
    public static MoreGames getInstance(Context context, int storeCode) {
        if (instance == null) {
            instance = new MoreGames(context, storeCode);
        }
        return instance;
    }

    public void setUnityMessageListener(UnityMessageListener listener) {
        this.unityMessageListener = listener;
    }

    /**
     * On the thread pool: fetches each listed icon not yet present, stores the JSON as
     * LastMoreGameJson, then tells Unity when a listener is set.
     */
    public void download(final int fromCMD) {
        InternalInterfaceManager.getInstance().getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                String json = InternalInterfaceManager.getLocalJsonConfig("more_games");
                // A missing or empty config ends the run at once: nothing is downloaded,
                // LastMoreGameJson is not updated and Unity is not told.
                if (TextUtils.isEmpty(json)) {
                    TLog.e(TAG, "no more games json, fromCMD = " + fromCMD);
                    return;
                }
                JSONArray games;
                try {
                    // Unparsable JSON, or JSON without a "games" array, also ends the whole run.
                    games = new JSONObject(json).getJSONArray("games");
                } catch (JSONException e) {
                    TLog.e(TAG, "more games json unparsable, fromCMD = " + fromCMD + ": " + e.getMessage());
                    return;
                }
                TLog.d(TAG, "downloading " + games.length() + " more games icons, fromCMD = " + fromCMD);
                File dir = new File(context.getFilesDir(), "moregames");
                // Creates the folder and any missing parent on the first run; when it already
                // exists nothing changes.
                dir.mkdirs();
                for (int i = 0; i < games.length(); i++) {
                    JSONObject game = games.optJSONObject(i);
                    // Entries that are not objects become null, and a missing "icon" gives "" from
                    // optString; both are skipped.
                    String icon = game == null ? null : game.optString("icon");
                    if (TextUtils.isEmpty(icon)) {
                        continue;
                    }
                    try {
                        // A malformed URL throws MalformedURLException, a subclass of IOException,
                        // so it is caught below like a failed download.
                        URL url = new URL(icon);
                        String path = url.getPath();
                        File file = new File(dir, path.substring(path.lastIndexOf('/') + 1));
                        // Only the file's existence is checked, so a file already there is kept as
                        // it is.
                        if (!file.exists()) {
                            copy(url.openStream(), file);
                        }
                    } catch (IOException e) {
                        TLog.e(TAG, "icon download failed: " + icon + ": " + e.getMessage());
                    }
                }
                // Stored after the loop even when some icons failed.
                InternalInterfaceManager.updateLocalJsonConfig("LastMoreGameJson", json);
                if (unityMessageListener != null) {
                    // The message is the raw config JSON, sent from the pool thread.
                    unityMessageListener.sendMessage(InternalInterfaceManager.UNITY_GAME_OBJECT, "OnMoreGamesReady", json);
                }
            }
        });
    }

    /**
     * Copies in 8 KB chunks until read returns -1; try-with-resources closes both streams even
     * when a read or write throws.
     */
    private static void copy(InputStream in, File file) throws IOException {
        try (InputStream is = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = is.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }
    }
}

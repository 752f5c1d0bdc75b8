package com.common.android.config;

/**
 * Told when a config download ends.
 */
public interface ConfigLoadListener {

    /**
     * Receives the path of the loaded config; a failed download goes to onConfigLoadFailed with
     * its cause.
     */
    void onConfigLoaded(String path);

    void onConfigLoadFailed(Exception e);
}

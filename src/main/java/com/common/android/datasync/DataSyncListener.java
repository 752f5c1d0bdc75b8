package com.common.android.datasync;

/**
 * Told on the main thread when the user data sync has finished.
 */
public interface DataSyncListener {

    /**
     * No arguments: the listener learns only that the sync ended.
     */
    void onSyncFinished();
}

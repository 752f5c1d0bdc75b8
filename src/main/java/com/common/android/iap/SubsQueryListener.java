package com.common.android.iap;

/**
 * Told when a subscription query cannot run.
 */
public interface SubsQueryListener {

    /**
     * No argument: the listener learns only that the query could not run.
     */
    void onUnkownException();
}

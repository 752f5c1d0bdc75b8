package com.common.android.config;

import com.common.android.utils.NetworkUtil;

/**
 * Told before and after each network check of NetworkUtil.
 */
public interface NetworkCheckListener {

    /**
     * NetworkUtil calls both on one thread, onPreCheck before onPostCheck.
     */
    void onPreCheck(NetworkUtil util);

    void onPostCheck(NetworkUtil util, boolean hasNetwork);
}

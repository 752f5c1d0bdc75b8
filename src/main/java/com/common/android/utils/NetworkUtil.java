/*
 * Runs network checks for one listener: setNetworkListener checks at once and, while a listener is
 * set, a receiver on the application context repeats the check on each connectivity broadcast.
 * Each check calls onPreCheck, may show the loading view over the top activity, reads the
 * connection state through Utils.checkNetwork, dismisses the view and reports the result in
 * onPostCheck. Setting null unregisters the receiver. The context comes from
 * CustomActivityManager, so its setApplication must have run first.
 */
package com.common.android.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.common.android.InternalInterfaceManager;
import com.common.android.config.NetworkCheckListener;
import com.common.android.view.LoadingView;

/**
 * Checks the network for a listener at once and on every connectivity change while it is set.
 */
public class NetworkUtil {

    private static NetworkUtil instance;

    private boolean allowedToShowLoadingView = false;
    private NetworkCheckListener networkListener;
    /**
     * Non-null only while registered on the application context.
     */
    private BroadcastReceiver receiver;

    public static NetworkUtil getInstance() {
        if (instance == null) {
            instance = new NetworkUtil();
        }
        return instance;
    }

    public boolean isAllowedToCheckNetwork() {
        return InternalInterfaceManager.getInstance().isAllowedToCheckNetwork();
    }

    public void setAllowedToShowLoadingView(boolean allowed) {
        this.allowedToShowLoadingView = allowed;
    }

    public void setNetworkListener(NetworkCheckListener listener) {
        networkListener = listener;
        Context context = CustomActivityManager.getInstance().getApplicationContext();
        if (listener == null) {
            if (receiver != null && context != null) {
                context.unregisterReceiver(receiver);
            }
            receiver = null;
            return;
        }
        // The receiver is made once; replacing one listener with another keeps it, and it calls
        // check, which reads whichever listener is current.
        if (receiver == null && context != null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context ctx, Intent intent) {
                    check();
                }
            };
            context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
        check();
    }

    private void check() {
        // A local copy, so a listener cleared during onPreCheck still gets its onPostCheck.
        NetworkCheckListener listener = networkListener;
        Context context = CustomActivityManager.getInstance().getApplicationContext();
        if (listener == null || context == null) {
            return;
        }
        listener.onPreCheck(this);
        if (allowedToShowLoadingView) {
            // A timeout of -1 keeps the view until the dismiss below; 0x99 is an alpha of 153 of
            // 255. LoadingView ignores a null top activity and keeps a view that is already shown.
            LoadingView.getInstance().show(CustomActivityManager.getInstance().getTopActivity(), -1, 0x99);
        }
        boolean connected = Utils.checkNetwork(context);
        if (allowedToShowLoadingView) {
            // dismiss removes whatever view LoadingView is showing, also one shown by another
            // caller.
            LoadingView.getInstance().dismiss();
        }
        listener.onPostCheck(this, connected);
    }
}

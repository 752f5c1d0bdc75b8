package com.common.android.auth;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.common.android.utils.CustomActivityManager;
import com.common.android.utils.Utils;

/**
 * Stand-in for the outside sign-in service, not the real service: a plain anonymous sign-in that
 * succeeds with a network and fails without one, answered on the main thread.
 */
public class signin {

    private static signin instance;

    public interface SignInListener {
        void onSignInSuccess();

        void onSignInFailed();
    }

    public static signin getInstance() {
        if (instance == null) {
            instance = new signin();
        }
        return instance;
    }

    public void signInAnonymously(final SignInListener listener) {
        // Null until CustomActivityManager.setApplication has been called.
        Context appContext = CustomActivityManager.getInstance().getApplicationContext();
        // The network is checked once, on the calling thread at call time; the answer is fixed
        // before posting.
        final boolean ok = Utils.checkNetwork(appContext);
        // Posted even when called on the main thread, so the listener always runs after this
        // returns, exactly once.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // A null listener fails here, when the posted task runs, not at the call.
                if (ok) {
                    listener.onSignInSuccess();
                } else {
                    listener.onSignInFailed();
                }
            }
        });
    }
}

/* Stand-in for Google Mobile Ads' RewardedVideoAd: a rewarded video that is always watched to the end (not the real SDK). */
package com.google.android.gms.ads.reward;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;

public class RewardedVideoAd {
    private static final int OPENED = 0;
    private static final int STARTED = 1;
    private static final int REWARDED = 2;
    private static final int COMPLETED = 3;
    private static final int CLOSED = 4;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Context context;
    private RewardedVideoAdListener listener;
    private boolean loaded;

    /** Stand-in internal: created by MobileAds.getRewardedVideoAdInstance. */
    public RewardedVideoAd(Context context) {
        this.context = context;
    }

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    public void loadAd(String adUnitId, AdRequest request) {
        final int code = MobileAds.loadErrorCode(context, adUnitId);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (code < 0) {
                    loaded = true;
                    if (listener != null) {
                        listener.onRewardedVideoAdLoaded();
                    }
                } else if (listener != null) {
                    listener.onRewardedVideoAdFailedToLoad(code);
                }
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        // Unlike the real SDK, nothing is played and the user cannot skip: all five events are
        // posted in order, so onRewarded always arrives, and onRewardedVideoAdLeftApplication is
        // never called.
        for (int step = OPENED; step <= CLOSED; step++) {
            final int event = step;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    deliver(event);
                }
            });
        }
    }

    public void destroy(Context context) {
        listener = null;
        handler.removeCallbacksAndMessages(null);
    }

    private void deliver(int event) {
        RewardedVideoAdListener l = listener;
        if (l == null) {
            return;
        }
        switch (event) {
            case OPENED:
                l.onRewardedVideoAdOpened();
                break;
            case STARTED:
                l.onRewardedVideoStarted();
                break;
            case REWARDED:
                // The reward is fixed here, whereas the real SDK reports the reward set for the ad
                // unit.
                l.onRewarded(new RewardItem() {
                    @Override
                    public String getType() {
                        return "coins";
                    }

                    @Override
                    public int getAmount() {
                        return 1;
                    }
                });
                break;
            case COMPLETED:
                l.onRewardedVideoCompleted();
                break;
            default:
                l.onRewardedVideoAdClosed();
                break;
        }
    }
}

/* Stand-in for Google Mobile Ads' RewardItem: the reward granted by a rewarded video (not the real SDK). */
package com.google.android.gms.ads.reward;

public interface RewardItem {
    String getType();

    int getAmount();
}

/*
 * Extends the rewarded callbacks with an expansion event that carries extra data.
 */
package com.common.android.ads.h;

import com.common.android.ads.AdType;

public interface ExpandedListener extends RewardedListener {
    void onAdsExpandedWithInfo(AdType type,Object data);
}

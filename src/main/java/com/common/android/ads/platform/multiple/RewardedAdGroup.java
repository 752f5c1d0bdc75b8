/*
 * Holds the ad units of one type for a SingleRewardedAd. The first unit added fixes the group's
 * type, and later units of any other type are ignored. Each accepted unit string is resolved once
 * and stored as an AdUnit. Removal goes through removeEntry, but only for strings whose type
 * parses as valid.
 */
package com.common.android.ads.platform.multiple;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class RewardedAdGroup extends AdUnit {
    private List<AdUnit> adUnits;
    private int type;

    @Override
    public int getType() {
        return type;
    }

    public RewardedAdGroup() {
        // -1 marks a group that has accepted no unit yet; SingleRewardedAd reports it as its own
        // type.
        type = -1;
        adUnits = new ArrayList<>();
    }

    public List<AdUnit> getAdUnits() {
        return adUnits;
    }

    private boolean containsAdUnit(String id) {
        boolean found = false;
        for (AdUnit unit : adUnits) {
            if (unit.getAdUnitId() != null && unit.getAdUnitId().equals(id)) {
                found = true;
                break;
            }
        }
        return found;
    }


    public void addAdUnit(String id) {

        int rewardedType = findId(id);

        // Once the type is fixed, other types return here: with type 1 set, a unit of type 2
        // changes nothing.
        if (getType() != -1 && getType() != rewardedType) {
            return;
        }

        if (getType() == -1) {
            setType(rewardedType);
        }

        String adUnitId = resolveAdUnitId(id);
        if (!TextUtils.isEmpty(adUnitId) && !containsAdUnit(adUnitId)) { // new
            AdUnit unit = new AdUnit();
            unit.setType(getType());
            unit.setAdUnitId(adUnitId);
            // Ids start at 1 and follow insertion order.
            unit.setId(adUnits.size() + 1);
            adUnits.add(unit);
        }
    }

    public void removeAdUnit(String id) {
        if (TextUtils.isEmpty(id)) {
            return;
        }
        int rewardedType = findId(id);
        if (rewardedType == -1) {
            return;
        } else {
            removeEntry(id);
        }
    }

    @Override
    public void setType(int type) {
        this.type = type;
    }
}

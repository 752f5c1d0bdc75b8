package com.common.android.ads.platform.multiple;

import android.text.TextUtils;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * One configured ad unit. A config entry is "unitId" or "N:unitId", N being the network type
 * (1 = the Google network, the only one the project loads).
 */
public class AdUnit {
    private int type = 1;
    private String adUnitId;
    private int id;

    public AdUnit() {
    }

    public AdUnit(String entry) {
        int n = parseId(entry);
        // A missing or non-numeric prefix falls back to type 1. "2:abc" gives type 2 and id abc,
        // while "abc" gives type 1.
        type = n == -1 ? 1 : n;
        adUnitId = resolveAdUnitId(entry);
    }

    /**
     * The N of "N:unitId", or -1 when the entry has no such prefix.
     */
    public static int parseId(String entry) {
        // A null or empty entry, or one without a colon, has no prefix.
        if (TextUtils.isEmpty(entry) || entry.indexOf(':') < 0) {
            return -1;
        }
        try {
            // The text before the first colon, trimmed. " 3 :x" gives 3, and "a:x" gives -1.
            return Integer.parseInt(entry.substring(0, entry.indexOf(':')).trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public static int findId(String entry) {
        return parseId(entry);
    }

    /**
     * The unitId of "N:unitId", or the entry itself when it has no prefix.
     */
    public static String resolveAdUnitId(String entry) {
        if (parseId(entry) == -1) {
            // Without a numeric prefix the whole trimmed entry is kept, colon included, so "a:x"
            // stays "a:x".
            return entry == null ? null : entry.trim();
        }
        return entry.substring(entry.indexOf(':') + 1).trim();
    }

    public static String typeLabel(int type) {
        return type == 1 ? "[Google]" : "[Type " + type + "]";
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getAdVendor() {
        return getType();
    }

    /**
     * The unit's 1-based rank in its group; 0 for a unit outside a group.
     */
    public int getAdPriority() {
        return id;
    }

    public List<AdUnit> getAdUnits() {
        // Empty, so removeEntry does nothing on a single unit.
        return Collections.emptyList();
    }

    /**
     * Removes the unit of the entry's id from this group.
     */
    public void removeEntry(String entry) {
        String unitId = resolveAdUnitId(entry);
        Iterator<AdUnit> it = getAdUnits().iterator();
        while (it.hasNext()) {
            // Removes every unit with that id, not only the first one found.
            if (TextUtils.equals(unitId, it.next().getAdUnitId())) {
                it.remove();
            }
        }
    }
}

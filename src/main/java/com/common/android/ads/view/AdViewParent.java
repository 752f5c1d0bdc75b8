package com.common.android.ads.view;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Container of a banner's ad view; a detached one is not put back into an activity.
 */
public class AdViewParent extends FrameLayout {
    /**
     * Starts false and is protected, so only subclasses or this package change it.
     */
    protected boolean detached = false;

    public AdViewParent(Context context) {
        super(context);
    }

    public boolean isDetached() {
        return detached;
    }
}

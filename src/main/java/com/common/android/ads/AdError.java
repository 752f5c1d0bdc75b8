/*
 * Failure reasons given to onAdsFailed; AdInstance maps load error 3 to NETWORK_NO_FILL.
 */
package com.common.android.ads;

public enum AdError {
    NETWORK_INVALID_STATE,
    NETWORK_NO_FILL,
    UNSPECIFIED,
    VIDEO_PLAYBACK_ERROR
}

package com.common.android.ads.platform.multiple.admobnative;

/**
 * Describes a native ad held by a NativeAdHolder.
 */
public class AdInfo {
}

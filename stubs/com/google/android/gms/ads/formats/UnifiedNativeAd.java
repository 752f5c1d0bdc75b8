/* Stand-in for Google Mobile Ads' UnifiedNativeAd: only its type is used (not the real SDK). */
package com.google.android.gms.ads.formats;

public abstract class UnifiedNativeAd {
}

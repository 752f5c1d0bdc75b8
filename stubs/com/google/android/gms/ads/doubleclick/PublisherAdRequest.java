/* Stand-in for Google Mobile Ads' PublisherAdRequest: an empty ad request (not the real SDK). */
package com.google.android.gms.ads.doubleclick;

public class PublisherAdRequest {
    private PublisherAdRequest() {
    }

    public static class Builder {
        public PublisherAdRequest build() {
            return new PublisherAdRequest();
        }
    }
}

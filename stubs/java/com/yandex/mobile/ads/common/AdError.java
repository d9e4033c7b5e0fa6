// Stand-in for the Yandex Mobile Ads SDK (not served here): it serves no ads.
package com.yandex.mobile.ads.common;

/** Why an ad was not shown. */
public class AdError {
    public final String description;

    public AdError(String description) {
        this.description = description;
    }
}

// Stand-in for the Google Mobile Ads SDK (not served here): it serves no ads.
package com.google.android.gms.ads;

/** An ad request. */
public class AdRequest {
    /** Its builder. */
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}

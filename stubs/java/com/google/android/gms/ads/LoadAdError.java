// Stand-in for the Google Mobile Ads SDK (not served here): it serves no ads.
package com.google.android.gms.ads;

/** The error of an ad load. */
public class LoadAdError extends AdError {
    public LoadAdError(int code, String message) {
        super(code, message);
    }
}

// Stand-in for the Google Mobile Ads SDK (not served here): it serves no ads.
package com.google.android.gms.ads;

/** Callbacks of a full-screen ad. */
public abstract class FullScreenContentCallback {
    public void onAdDismissedFullScreenContent() {}

    public void onAdFailedToShowFullScreenContent(AdError error) {}

    public void onAdShowedFullScreenContent() {}
}

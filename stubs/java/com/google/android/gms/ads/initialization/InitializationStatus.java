// Stand-in for the Google Mobile Ads SDK (not served here): it serves no ads.
package com.google.android.gms.ads.initialization;

/** The status handed over when initialisation completes. */
public class InitializationStatus {}

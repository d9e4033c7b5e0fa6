// Stand-in for the Google Mobile Ads SDK (not served here), under the names the app uses: it serves no ads.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import G0.b_2;
import G0.c_2;

public class MobileAds {
    /** Initialises the SDK: it completes on the main thread. */
    public static void a(Context context, c_2 listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.a(new b_2()));
    }
}

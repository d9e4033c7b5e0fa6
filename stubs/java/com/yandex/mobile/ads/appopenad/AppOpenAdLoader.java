// Stand-in for the Yandex Mobile Ads SDK (not served here): it serves no ads.
package com.yandex.mobile.ads.appopenad;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.yandex.mobile.ads.common.AdRequestConfiguration;
import com.yandex.mobile.ads.common.AdRequestError;

/** Loads app-open ads: with none to serve, every load fails on the main thread. */
public class AppOpenAdLoader {
    private AppOpenAdLoadListener listener;

    public AppOpenAdLoader(Context context) {}

    public void setAdLoadListener(AppOpenAdLoadListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequestConfiguration configuration) {
        AppOpenAdLoadListener target = listener;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (target != null) target.onAdFailedToLoad(new AdRequestError(4, "No fill for " + configuration.adUnitId));
        });
    }
}

// Stand-in for the Yandex Mobile Ads SDK (not served here): it serves no ads.
package com.yandex.mobile.ads.appopenad;

import android.app.Activity;

/** A loaded app-open ad; the stand-in never loads one. */
public interface AppOpenAd {
    void setAdEventListener(AppOpenAdEventListener listener);

    void show(Activity activity);
}

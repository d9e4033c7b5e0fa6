// Stand-in for the Yandex Mobile Ads SDK (not served here): it serves no ads.
package com.yandex.mobile.ads.common;

/** What an ad impression reports. */
public interface ImpressionData {}

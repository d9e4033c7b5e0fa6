package mag.com.smart.plug;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.yandex.mobile.ads.appopenad.AppOpenAd;
import com.yandex.mobile.ads.appopenad.AppOpenAdLoadListener;
import com.yandex.mobile.ads.appopenad.AppOpenAdLoader;
import com.yandex.mobile.ads.common.AdRequestConfiguration;
import com.yandex.mobile.ads.common.AdRequestError;

import java.util.Locale;

/**
 * Splash: shows the app-open ad of the locale's ad network, then hands over to MainActivity.
 */
public class SpActivity extends AppCompatActivity {
    /** The running splash, which the ad callbacks in App finish. */
    public static SpActivity instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        App app = App.getInstance();
        app.initDisplayMetrics(this);
        if (!Locale.getDefault().getLanguage().equals("ru")) {
            app.showAppOpenAd(this, () -> {
                App.startMainActivity(this);
                finish();
            });
            return;
        }
        AppOpenAdLoader loader = new AppOpenAdLoader(this);
        loader.setAdLoadListener(new AppOpenAdLoadListener() {
            @Override
            public void onAdLoaded(AppOpenAd ad) {
                App.appOpenAd = ad;
                // On ru, App shows the ad and its listener moves on to MainActivity.
                app.showAppOpenAd(SpActivity.this, null);
            }

            @Override
            public void onAdFailedToLoad(AdRequestError error) {
                App.startMainActivity(SpActivity.this);
                finish();
            }
        });
        loader.loadAd(new AdRequestConfiguration.Builder("R-M-XXXXXX-Y").build());
    }
}

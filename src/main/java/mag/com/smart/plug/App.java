/*
 * Holds process-wide state: a static handle to the running Application, screen scaling values
 * taken from one activity, and the app-open ad flow shown from the splash screen. onCreate picks
 * the ad SDK by device language and creates the AdManager, so showAppOpenAd must run only after
 * it. The static flags adShown and splashSkipped record each ad attempt's outcome for other
 * screens. When a shown ad ends or fails to show, the callbacks start MainActivity and finish the
 * splash activity held in SpActivity.instance.
 */
package mag.com.smart.plug;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.util.DisplayMetrics;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import com.yandex.mobile.ads.appopenad.AppOpenAd;
import com.yandex.mobile.ads.appopenad.AppOpenAdEventListener;
import com.yandex.mobile.ads.common.AdError;
import com.yandex.mobile.ads.common.ImpressionData;
import com.yandex.mobile.ads.common.InitializationListener;
import com.yandex.mobile.ads.common.MobileAds;

import java.util.Date;
import java.util.Locale;

public class App extends Application {
    /**
     * Set by the constructor, so it refers to the most recently created App; getContext returns it
     * unchecked and gives null before any App exists.
     */
    private static App instance;

    /**
     * Scale factor from the 640-unit design width to screen pixels; this and the other metrics
     * stay 0 until initDisplayMetrics runs.
     */
    public float density = 0;
    public int designWidth = 0, designHeight = 0;
    public int screenWidth = 0, screenHeight = 0;
    public int centerY = 0;
    public int topInset = 0;
    public AdManager adManager;
    /**
     * initialized becomes true at the end of onCreate; adShown and splashSkipped are rewritten as
     * ads are shown, dismissed or fail, by both the Yandex and the Google paths.
     */
    public static boolean initialized = false;
    /**
     * Yandex ad used on the Russian path; cleared after dismissal so a spent ad is not shown
     * twice.
     */
    public static com.yandex.mobile.ads.appopenad.AppOpenAd appOpenAd;
    public static boolean adShown = false;
    public static boolean splashSkipped = false;
    public static String language="en";
    /** Cleared when the about page opens. */
    public static boolean mainScreenActive = true;
    public App() {
        instance = this;
    }
    public static App getInstance() {
        // The null test is repeated inside the lock so two threads cannot both construct;
        // constructing is enough because the constructor assigns instance.
        if (instance == null) {
            synchronized (App.class) {
                if (instance == null) {
                    new App();
                }
            }
        }
        return instance;
    }
    public static Context getContext() {
        return instance;
    }
    public static void startMainActivity(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        // NEW_TASK is needed because the callers in this class pass the application context, not
        // an activity; CLEAR_TOP reuses an existing MainActivity and drops activities above it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    // The layout is designed for a 640x960 canvas scaled to the screen width.
    public void initDisplayMetrics(Activity activity) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;
        // With a 1080-pixel-wide screen, density is 1080 / 640 = 1.6875 and designHeight is (int)
        // (1.6875 * 960) = 1620, whatever the real screen height.
        density = screenWidth / 640.0f;
        designWidth = screenWidth;
        designHeight = (int) (density * 960.0f);
        topInset = 0;
        centerY = 0;
    }
    public void showAppOpenAd(Activity activity, AdCompleteCallback callback) {
        // The language is read again on each call. On the Russian path the callback is not used
        // and nothing happens if no Yandex ad is held; results arrive through adEventListener
        // instead.
        language=Locale.getDefault().getLanguage();
        if(language.equals("ru")) {
            if(appOpenAd!=null) {
                // The listener is attached before show so every event reaches it; the flags reset
                // after show are then set from the real outcome.
                appOpenAd.setAdEventListener(adEventListener);
                appOpenAd.show(activity);
                splashSkipped = false;
                adShown = false;
            }
        }else{
            adManager.showAdIfAvailable(activity, callback);
        }
    }
    AppOpenAdEventListener adEventListener=new AppOpenAdEventListener() {

        @Override
        public void onAdShown() {
            adShown = true;
            splashSkipped = false;
        }

        @Override
        public void onAdClicked() {}
        @Override
        public void onAdDismissed() {
            adShown = true;
            splashSkipped = true;
            if(appOpenAd!=null) {
                appOpenAd.setAdEventListener(null);
                appOpenAd=null;
            }
            if(!MainActivity.isForeground) startMainActivity(App.getInstance());
            SpActivity.instance.finish();

        }

        @Override
        public void onAdFailedToShow(AdError adError) {
            adShown = false;
            splashSkipped = false;
            startMainActivity(App.getInstance());
            SpActivity.instance.finish();
        }

        @Override
        public void onAdImpression(ImpressionData impressionData) {}
    };

    /**
     * Google app-open ad cache: loadAd fills it, showAdIfAvailable consumes it and starts the next
     * load, and isLoading and isShowing stop a second load or display from starting while one is
     * running.
     */
    public static class AdManager {
        private com.google.android.gms.ads.appopen.AppOpenAd appOpenAd;
        private boolean isLoading;
        private boolean isShowing;
        private long lastLoadTime;
        public AdManager() {
            this.appOpenAd = null;
            this.isLoading = false;
            this.isShowing = false;
            this.lastLoadTime = 0;
        }
        // A loaded ad is considered usable for four hours.
        private boolean isAdAvailable() {
            return appOpenAd != null && isLoadedWithin(4);
        }
        private boolean isLoadedWithin(long hours) {
            // Compares wall-clock milliseconds since the last load: an ad loaded 3 hours ago gives
            // 10,800,000 < 4 * 3,600,000 = 14,400,000, so it is still usable.
            long elapsedMillis = new Date().getTime() - lastLoadTime;
            return elapsedMillis < hours * 3600000L;
        }
        private void loadAd(Context context) {
            // Returns without a request while one is in flight or a fresh ad is held, so repeated
            // calls do not stack loads.
            if (!isLoading && !isAdAvailable()) {
                isLoading = true;
                com.google.android.gms.ads.appopen.AppOpenAd.load(context, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", new AdRequest.Builder().build(), 1, new com.google.android.gms.ads.appopen.AppOpenAd.AppOpenAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        // Clearing isLoading lets the next loadAd call retry.
                        isLoading = false;
                        App.adShown=false;
                    }
                    @Override
                    public void onAdLoaded(com.google.android.gms.ads.appopen.AppOpenAd ad) {
                        appOpenAd = ad;
                        App.adShown=false;
                        isLoading = false;
                        // The timestamp starts the freshness window that isAdAvailable checks.
                        lastLoadTime = new Date().getTime();
                    }
                });
            }
        }

        public void showAdIfAvailable(Activity activity, AdCompleteCallback callback) {
            // A call while an ad is on screen only marks it as shown; the callback is not called.
            if (isShowing) {
                App.splashSkipped = false;
                App.adShown = true;
                return;
            }
            // With no fresh ad the caller proceeds at once through the callback, and a load starts
            // so a later call may find one.
            if (!isAdAvailable()) {
                callback.onAdFlowComplete();
                loadAd(activity);
                App.splashSkipped = false;
                App.adShown = false;
                return;
            }
            // Both ending callbacks drop the spent ad, clear isShowing and reload, then open
            // MainActivity and finish the splash screen; only the failure path also calls
            // callback.
            appOpenAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    appOpenAd = null;
                    isShowing = false;
                    App.splashSkipped = true;
                    App.adShown = true;
                    loadAd(activity);
                    App.startMainActivity(App.getInstance());
                    SpActivity.instance.finish();
                }
                @Override
                public void onAdFailedToShowFullScreenContent(com.google.android.gms.ads.AdError adError) {
                    appOpenAd = null;
                    isShowing = false;
                    callback.onAdFlowComplete();
                    loadAd(activity);
                    App.splashSkipped = false;
                    App.adShown = false;
                    App.startMainActivity(App.getInstance());
                    SpActivity.instance.finish();
                }
                @Override
                public void onAdShowedFullScreenContent() {
                    App.splashSkipped = false;
                    App.adShown = true;
                }
            });
            // Uses the static language from the last read: for Russian the content callback is
            // attached but nothing is shown and isShowing stays false.
            if(!App.language.equals("ru")) {
                isShowing = true;
                appOpenAd.show(activity);
            }
        }
    }

    public interface AdCompleteCallback {
        void onAdFlowComplete();
    }
    @Override
    public void onCreate() {
        super.onCreate();
        // Raises the priority of the thread running onCreate, which is the main thread.
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
        language=Locale.getDefault().getLanguage();
        // Russian locale uses Yandex ads, all others use Google ads.
        if(language.equals("ru")) {
            MobileAds.initialize(this,new InitializationListener() {
                @Override
                public void onInitializationCompleted() {}
            });
        }else{
            com.google.android.gms.ads.MobileAds.initialize(this, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {}
            });
        }
        // Created after the SDK initialize call; showAppOpenAd uses adManager on the non-Russian
        // path, so it must not run before onCreate.
        adManager = new AdManager();
        initialized = true;
        // Flags start false in each new process.
        adShown = false;
        splashSkipped = false;
    }
}

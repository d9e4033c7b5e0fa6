// Stand-in for the Google Mobile Ads SDK (not served here), under the names the app uses: it serves no ads.
package D0;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import B0.g_2;
import B0.m_2;
import B0.n_2;

/** An app-open ad. */
public abstract class a_2 {
    /** Loads an ad: with no ads to serve, the callback hears of a failure on the main thread. */
    public static void c(Context context, String adUnitId, g_2 request, int orientation, a_3 callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.a(new n_2(3, "No fill")));
    }

    public abstract void d(m_2 callback);

    public abstract void e(Activity activity);

    /** Load callbacks: a failed, b loaded. */
    public abstract static class a_3 {
        public void a(n_2 error) {}

        public void b(Object ad) {}
    }
}

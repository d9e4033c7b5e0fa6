// Stand-in for the Google Mobile Ads SDK (not served here), under the names the app uses: it serves no ads.
package B0;

/** An ad request. */
public class g_2 {
    /** Its builder. */
    public static class a_2 {
        public g_2 g() {
            return new g_2();
        }
    }
}

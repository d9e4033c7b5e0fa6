// Stand-in for the Google Mobile Ads SDK (not served here), under the names the app uses: it serves no ads.
package B0;

/** The error of an ad load. */
public class n_2 extends b_2 {
    public n_2(int code, String message) {
        super(code, message);
    }
}

// Stand-in for the Google Mobile Ads SDK (not served here), under the names the app uses: it serves no ads.
package B0;

/** An ad error: a code and a message. */
public class b_2 {
    public final int code;
    public final String message;

    public b_2(int code, String message) {
        this.code = code;
        this.message = message;
    }
}

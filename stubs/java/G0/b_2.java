// Stand-in for the Google Mobile Ads SDK (not served here), under the names the app uses: it serves no ads.
package G0;

/** The status handed over when initialisation completes. */
public class b_2 {}

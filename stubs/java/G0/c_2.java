// Stand-in for the Google Mobile Ads SDK (not served here), under the names the app uses: it serves no ads.
package G0;

/** Hears that initialisation completed. */
public interface c_2 {
    void a(b_2 status);
}

// Stand-in for the Google Mobile Ads SDK (not served here), under the names the app uses: it serves no ads.
package B0;

/** Callbacks of a full-screen ad: b dismissed, c failed to show, e shown. */
public abstract class m_2 {
    public void b() {}

    public void c(b_2 error) {}

    public void e() {}
}

/*
 * Passes hostname checks to the platform's default HTTPS hostname verifier, which is read once
 * when the class loads, so each verify call returns that verifier's answer.
 */
package app.ralberen;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class AcceptAllHostnameVerifier implements HostnameVerifier {
    private static final HostnameVerifier PLATFORM_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

    @Override
    public boolean verify(String name, SSLSession session) {
        return PLATFORM_VERIFIER.verify(name, session);
    }
}

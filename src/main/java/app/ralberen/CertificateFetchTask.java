/*
 * Makes one HTTPS GET to the user-info endpoint on a background thread and captures the server's
 * leaf certificate as PEM during the handshake. The PEM goes into the default SharedPreferences
 * under "mSertificat". init copies credentials from the same preferences, and doInBackground calls
 * runFetch, which puts the response body, the status code or "not" into the static lastResult.
 * onPreExecute resets failed, and handleResult shows a warning toast when it is 1.
 * DeviceCommandTask reads the stored PEM as its trust anchor and starts this task again when that
 * anchor stops working.
 */
package app.ralberen;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import mag.com.smart.plug.App;
import mag.com.smart.plug.R;

public class CertificateFetchTask extends AsyncTask<URL, Void, Long> {

    /**
     * Set to 1 by runFetch when the fetch throws, reset in onPreExecute and checked in
     * handleResult on the UI thread.
     */
    int failed = 0;
    public String token, deviceId, clientId, defaultDeviceId = "";
    String keystorePassword = "password";
    /**
     * Static, so every instance and other classes share the value of the latest run; it is emptied
     * before each fetch so no earlier value survives.
     */
    public static String lastResult;

    public CertificateFetchTask(Context context) {
    }

    /**
     * Fills token, deviceId and clientId from the default SharedPreferences, falling back to "",
     * "" and "YOUR_CLIENT_ID" when a key is absent.
     */
    public void init(android.content.Context c) {

        token = loadToken();
        deviceId = loadDeviceId();
        clientId = loadClientId();
    }

    @Override
    protected void onCancelled() {

        cancel(true);
        System.gc();
        super.onCancelled();
    }


    /**
     * fetchUserInfoSafe catches every exception itself, so failed only becomes 1 if the assignment
     * around it throws; the return value is always null.
     */
    protected Long runFetch(URL... urls) {

        try {
            lastResult = "";
            lastResult = fetchUserInfoSafe();

        } catch (Exception ignored) {
            failed = 1;
        }
        return null;
    }

    /**
     * Turns any exception from fetchUserInfo into the marker "not" instead of letting it reach
     * runFetch.
     */
    public String fetchUserInfoSafe() {

        try {
            return fetchUserInfo();
        } catch (Exception ignored) {

        }
        return "not";
    }

    // Connects, lets the server's certificate through only when the platform's trusted CAs accept
    // it, and stores that certificate as PEM
    private String fetchUserInfo() throws IOException {

        // Ends as the UTF-8 body on HTTP 200, as the status code in text (for example "401") on
        // any other status, or as "" when the first attempt throws.
        String res = "";

        try {

            // checkServerTrusted validates first and converts afterwards, so a chain the platform
            // rejects throws before saveCertificate and never replaces the stored PEM; only
            // chain[0], the server's own certificate, is kept.
            TrustManager[] checkAndStoreCerts = new TrustManager[]{new X509TrustManager() {

                @Override
                public void checkClientTrusted(X509Certificate[] x509Certificates, String s) {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException {

                    checkWithPlatform(x509Certificates, s);
                    byte[] encodedCert = x509Certificates[0].getEncoded();

                    Base64.Encoder mimeEncoder = null;

                    // On API 26 and above the MIME encoder wraps lines at 64 characters with the
                    // system line separator, the usual PEM line length; older versions fall back
                    // to android.util.Base64 DEFAULT, which wraps at 76.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        mimeEncoder = Base64.getMimeEncoder(64, lineSeparator.getBytes());

                    }

                    String certificateString = "";

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        certificateString = new String(mimeEncoder.encode(encodedCert));
                    } else {
                        certificateString = android.util.Base64.encodeToString(encodedCert, android.util.Base64.DEFAULT);
                    }

                    // The result is the header line, the base64 lines and the footer line, each
                    // separated by lineSeparator.
                    String pem = "-----BEGIN CERTIFICATE-----" + lineSeparator + certificateString + lineSeparator + "-----END CERTIFICATE-----";

                    saveCertificate(App.getContext(), pem);
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return null;
                }
            }};

            SSLContext sslContext = null;
            try {
                // Besides preparing sslContext for this connection, the next two calls install
                // process-wide defaults that apply to every later HttpsURLConnection that sets no
                // factory or verifier of its own.
                sslContext = SSLContext.getInstance("SSL");
                sslContext.init(null, checkAndStoreCerts, new java.security.SecureRandom());
                HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
                HttpsURLConnection.setDefaultHostnameVerifier(new AcceptAllHostnameVerifier());
            } catch (Exception e) {
            }

            HttpsURLConnection urlConnection = (HttpsURLConnection) new URL("https://api.iot.yandex.net/v1.0/user/info").openConnection();
            // If getInstance or init threw above, sslContext is still null and this line throws
            // NullPointerException, which sends control to the outer catch.
            urlConnection.setSSLSocketFactory(sslContext.getSocketFactory());
            urlConnection.setRequestMethod("GET");

            // getResponseCode opens the connection, so the handshake, and with it the certificate
            // check and save, happens here.
            int responseCode = urlConnection.getResponseCode();

            if (responseCode == HttpsURLConnection.HTTP_OK) {

                InputStream inputStream = urlConnection.getInputStream();
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                int nextByte;
                while ((nextByte = inputStream.read()) != -1) byteArrayOutputStream.write(nextByte);

                res = byteArrayOutputStream.toString("UTF-8");
                urlConnection.disconnect();

            } else res = String.valueOf(responseCode);

        } catch (Exception e) {

            // On any failure the stored certificate is emptied first, and the method's result
            // becomes "".
            saveCertificate(App.getContext(), "");
            res = "";

            TrustManager[] checkAndStoreCerts = new TrustManager[]{new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] x509Certificates, String s) {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException {
                    checkWithPlatform(x509Certificates, s);
                    byte[] encodedCert = x509Certificates[0].getEncoded();

                    String certificateString = "";
                    {
                        // Below API 26 certificateString stays empty in this handler, so the PEM
                        // it would save holds only the header and footer lines.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            Base64.Encoder mimeEncoder = Base64.getMimeEncoder(64, lineSeparator.getBytes());
                            certificateString = new String(mimeEncoder.encode(encodedCert));
                        }
                    }


                    String pem = "-----BEGIN CERTIFICATE-----" + lineSeparator + certificateString + lineSeparator + "-----END CERTIFICATE-----";

                    saveCertificate(App.getContext(), pem);
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return null;
                }
            }};

            SSLContext sslContext = null;
            try {
                sslContext = SSLContext.getInstance("SSL");
                sslContext.init(null, checkAndStoreCerts, new java.security.SecureRandom());
                HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
                HttpsURLConnection.setDefaultHostnameVerifier(new AcceptAllHostnameVerifier());
            } catch (Exception ex) {
            }

            HttpsURLConnection urlConnection = (HttpsURLConnection) new URL("https://api.iot.yandex.net").openConnection();
            urlConnection.setSSLSocketFactory(sslContext.getSocketFactory());
            urlConnection.setRequestMethod("GET");
        }

        return res;
    }

    // Throws unless the platform's trust manager, with the system's trusted CAs, accepts the chain.
    private static void checkWithPlatform(X509Certificate[] chain, String authType) throws CertificateException {
        try {
            // Passing a null KeyStore makes the factory use the system's default CA store, and the
            // first trust manager it returns is used as the X.509 checker.
            TrustManagerFactory platform = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            platform.init((KeyStore) null);
            ((X509TrustManager) platform.getTrustManagers()[0]).checkServerTrusted(chain, authType);
        } catch (NoSuchAlgorithmException | KeyStoreException e) {
            // Lookup failures are rethrown as CertificateException, so the handshake fails instead
            // of the chain passing unchecked.
            throw new CertificateException(e);
        }
    }

    private String loadDeviceId() {

        return PreferenceManager.getDefaultSharedPreferences(App.getContext()).getString("device_id", "");
    }

    private String loadClientId() {

        return PreferenceManager.getDefaultSharedPreferences(App.getContext()).getString("client_id", "YOUR_CLIENT_ID");
    }


    private String loadToken() {

        return PreferenceManager.getDefaultSharedPreferences(App.getContext()).getString("token", "");
    }


    /**
     * Instance field set when the task is constructed, before either trust manager can run, and
     * read by both of them.
     */
    private String lineSeparator = System.getProperty("line.separator");

    /**
     * Writes the "mSertificat" key that DeviceCommandTask reads and clears; apply() updates the
     * in-memory preferences at once and writes to disk asynchronously.
     */
    protected void saveCertificate(Context context, final String certificate) {

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("mSertificat", certificate);
        editor.apply();
    }

    @Override
    protected Long doInBackground(URL... params) {
        return runFetch(params);
    }

    @Override
    protected void onPostExecute(Long result) {
        handleResult(result);
    }

    /**
     * Called from onPostExecute on the UI thread; the toast appears only when runFetch set failed
     * to 1.
     */
    protected void handleResult(Long result) {

        System.gc();

        if (failed == 1) Toast.makeText(App.getContext(), R.string.warning_msg4, Toast.LENGTH_SHORT).show();
        super.onPostExecute(result);
    }

    @Override
    protected void onPreExecute() {

        // Clears the flag on the UI thread before doInBackground starts.
        failed = 0;
        super.onPreExecute();
    }
}

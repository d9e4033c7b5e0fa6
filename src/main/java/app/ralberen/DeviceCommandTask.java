/*
 * Sends one numbered command to the IoT APIs over HTTPS from a background thread, trusting exactly
 * one CA certificate. Commands 5 and 8 take that certificate from a bundled asset, and every other
 * command takes the PEM that CertificateFetchTask stored. init must run before execute to set the
 * command, the Handler and the credentials from the default SharedPreferences. runCommand puts the
 * response body, the status code or "" into the static lastResult and then posts a Message whose
 * arg1 identifies the command. When the certificate cannot be parsed or the handshake fails, the
 * stored PEM is cleared and a CertificateFetchTask is started to capture a new one.
 */
package app.ralberen;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManagerFactory;

import mag.com.smart.plug.App;
import mag.com.smart.plug.R;

public class DeviceCommandTask extends AsyncTask<URL, Void, Long> {

    /**
     * Receives the completion Message posted from the worker thread; the message is sent before
     * onPostExecute runs.
     */
    public Handler handler;
    public String token, deviceId, clientId;
    int failed = 0;
    /**
     * Command code set by init; the codes are listed above executeCommand.
     */
    int command = 0;
    public static String lastResult;
    String keystorePassword = "password";

    /**
     * Must be called before execute, because doInBackground reads command, handler and the
     * credentials set here.
     */
    public void init(Context c, int commandId, Handler h) {

        command = commandId;
        handler = h;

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

    protected Long runCommand(URL... urls) {

        try {
            lastResult = "";
            lastResult = executeCommandSafe(command);

            Message completeMessage = new Message();

            // code reported to the handler for the executed command
            int id = 1055;
            // Example: command 2 gives 1234, command 3 keeps 1055 and command 5 gives 1724; the
            // non-short-circuit | on booleans gives the same result as || here.
            if (command == 1 | command == 2) id = 1234;
            if (command == 8) id = 1536;
            if (command == 4) id = 1282;
            if (command == 5) id = 1724;


            completeMessage.arg1 = id;

            // If init was never called, handler is null, the NullPointerException is caught,
            // failed becomes 1 and no message is sent, though lastResult is already set.
            handler.sendMessage(completeMessage);

        } catch (Exception ignored) {
            failed = 1;
        }
        return null;
    }

    /**
     * Any exception from executeCommand becomes the marker "not".
     */
    public String executeCommandSafe(int c) {

        try {
            return executeCommand( c);
        } catch (Exception ignored) {

        }
        return "not";
    }

    // Command codes: 1 plug off, 2 plug on, 3 user info, 4 device info, 5 authorization, 8 publish
    private String executeCommand( int m_command) {

        // Ends as the UTF-8 body on HTTP 200, as the status code in text on any other status, or
        // as "" on any exception.
        String res = "";

        try {

            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            InputStream caInput;

            // Picks the trust anchor: command 8 reads asset date3.png, command 5 reads asset
            // date2.png, and every other command parses the PEM stored under "mSertificat".
            if(m_command ==  8){
                caInput = new BufferedInputStream(openAssetDate3());
            }else if(m_command ==  5){
                caInput = new BufferedInputStream(openAssetDate2());
            }else {
                caInput = new BufferedInputStream( openStoredCertificate());
            }

            Certificate ca;
            try {
                // A stored value that cannot be parsed, such as the empty string left after a
                // reset, throws CertificateException here, which leads to the refetch handled
                // below.
                ca = cf.generateCertificate(caInput);
                System.out.println("ca=" + ((X509Certificate) ca).getSubjectDN());
            } finally {
                caInput.close();
            }

            // The key store holds only this one certificate, so the trust managers built from it
            // accept only chains that lead to it, not to the system CAs.
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(null, keystorePassword.toCharArray());
            keyStore.setCertificateEntry("ca", ca);

            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keyStore);

            SSLContext sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, tmf.getTrustManagers(), null);

            // commandName is used only in the log line below; codes 3 and 5 log their names or an
            // empty string.
            String commandName = "";
            switch (m_command) {
                case 1:
                    commandName = "PLUG_OFF";
                    break;
                case 2:
                    commandName = "PLUG_ON";
                    break;
                case 3:
                    commandName = "HOME_ALL";
                    break;
                case 4:
                    commandName = "DEVICE_INFO";
                    break;
                case 8:
                    commandName = "SEND_PARAMETRS";
                    break;

            }
            HttpsURLConnection urlConnection = null;

            Log.e("tyuio", "getSSl m_command =" +  commandName);

            switch (m_command) {
                case 1:
                    // POST to the actions endpoint with a JSON body that sets the on_off
                    // capability of deviceId to false; command 2 is the same with true.
                    urlConnection = (HttpsURLConnection) new URL("https://api.iot.yandex.net/v1.0/devices/actions").openConnection();
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setDoOutput(true);
                    urlConnection.setSSLSocketFactory(sslContext.getSocketFactory());
                    urlConnection.setRequestProperty("Authorization", "Bearer " + token);
                    urlConnection.setRequestProperty("Content-Type", "application/json");

                   byte[] offBody = ("{ \"devices\": [ {\"id\": \"" + deviceId + "\",\"actions\": [{\"type\": \"devices.capabilities.on_off\",\"state\": {\"instance\": \"on\",\"value\": false}}]}]}").trim().getBytes(StandardCharsets.UTF_8);

                    urlConnection.getOutputStream().write(offBody);
                    // getResponseCode sends the request and reads the status here; the shared call
                    // after the switch returns the stored status without sending the request
                    // again.
                    urlConnection.getResponseCode();
                    urlConnection.getResponseMessage();

                    break;
                case 2:
                    urlConnection = (HttpsURLConnection) new URL("https://api.iot.yandex.net/v1.0/devices/actions").openConnection();
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setDoOutput(true);
                    urlConnection.setSSLSocketFactory(sslContext.getSocketFactory());
                    urlConnection.setRequestProperty("Authorization", "Bearer " + token);
                    urlConnection.setRequestProperty("Content-Type", "application/json");

                    Log.d("iotTesr", deviceId);

                     byte[] onBody = ("{ \"devices\": [ {\"id\": \"" + deviceId + "\",\"actions\": [{\"type\": \"devices.capabilities.on_off\",\"state\": {\"instance\": \"on\",\"value\": true}}]}]}").trim().getBytes(StandardCharsets.UTF_8);

                    urlConnection.getOutputStream().write(onBody);
                    urlConnection.getResponseCode();
                    urlConnection.getResponseMessage();
                    break;

                case 3:
                    urlConnection = (HttpsURLConnection) new URL("https://api.iot.yandex.net/v1.0/user/info").openConnection();
                    urlConnection.setSSLSocketFactory(sslContext.getSocketFactory());
                    urlConnection.setRequestMethod("GET");
                    urlConnection.setRequestProperty("Authorization", "Bearer " + token);

                    break;
                case 5:

                    // This request carries only clientId in the query and has no Authorization
                    // header.
                    urlConnection = (HttpsURLConnection) new URL("https://oauth.yandex.ru/authorize?response_type=token&client_id=" + clientId).openConnection();
                    urlConnection.setSSLSocketFactory(sslContext.getSocketFactory());
                    urlConnection.setRequestMethod("GET");

                    break;
                case 8:

                    String publishUrl = "https://iot-data.api.cloud.yandex.net/iot-devices/v1/devices/" + deviceId + "/publish";
                    urlConnection = (HttpsURLConnection) new URL(publishUrl).openConnection();
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setSSLSocketFactory(sslContext.getSocketFactory());
                    urlConnection.setDoOutput(true);
                    urlConnection.setRequestProperty("Authorization", "Bearer " + token);
                    urlConnection.setRequestProperty("Content-Type", "application/json");

                    // The body is fixed: topic "Name" with a constant string payload, whatever the
                    // device.
                    String body = "{ \"topic\": \"Name\", \"data\": \"Розетка2\" }";

                    byte[] bodyBytes = body.getBytes(StandardCharsets.UTF_8);

                    urlConnection.getOutputStream().write(bodyBytes);
                    urlConnection.getResponseCode();

                    urlConnection.getResponseMessage();


                    break;
                case 4:

                    // With an empty stored deviceId the path becomes "/v1.0/devices/".
                    urlConnection = (HttpsURLConnection) new URL("https://api.iot.yandex.net/v1.0/devices/" + deviceId).openConnection();
                    urlConnection.setSSLSocketFactory(sslContext.getSocketFactory());
                    urlConnection.setRequestMethod("GET");
                    urlConnection.setRequestProperty("Authorization", "Bearer " + token);

                    break;
            }

            // For a code outside the switch (for example 6), urlConnection is still null, and the
            // NullPointerException is caught by the last handler, giving "".
            int responseCode = urlConnection.getResponseCode();
            String responseMessage = urlConnection.getResponseMessage();

            Log.d("RepCode", responseMessage);

            // Any other status is returned as its number in text, for example "403".
            if (responseCode == HttpsURLConnection.HTTP_OK) {

                InputStream inputStream = urlConnection.getInputStream();
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                int nextByte;
                while ((nextByte = inputStream.read()) != -1) byteArrayOutputStream.write(nextByte);

                res = byteArrayOutputStream.toString("UTF-8");
                urlConnection.disconnect();

            } else res = String.valueOf(responseCode);

        } catch (SSLException e) {

            // The handshake rejected the server's chain against the single trusted certificate, so
            // the stored PEM is emptied and a new CertificateFetchTask is started to capture the
            // server's current certificate.
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(App.getContext());
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("mSertificat", "");
            editor.apply();

            CertificateFetchTask ft = new CertificateFetchTask(App.getContext());
            ft.init(App.getContext());

            ft.execute();

            res = "";
        } catch (CertificateException e) {

            // The certificate could not be parsed, so the same reset and refetch happen as for a
            // failed handshake.
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(App.getContext());
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("mSertificat", "");
            editor.apply();

            CertificateFetchTask ft = new CertificateFetchTask(App.getContext());
            ft.init(App.getContext());
            ft.execute();

            res = "";
        } catch (Exception ignored) {
            // Every other failure only yields "" and leaves the stored certificate as it is.
            res = "";
        }

        return res;
    }

    private String loadDeviceId() {

      return PreferenceManager.getDefaultSharedPreferences(App.getContext()).getString("device_id", "");
    }
    private String loadClientId() {
        return PreferenceManager.getDefaultSharedPreferences(App.getContext()).getString("client_id", "YOUR_CLIENT_ID");
    }


    /**
     * Reads the key that CertificateFetchTask.saveCertificate writes; "" when nothing has been
     * stored.
     */
    protected String loadStoredCertificate() {
        return PreferenceManager.getDefaultSharedPreferences(App.getContext()).getString("mSertificat", "");
    }


    private String loadToken() {
        return PreferenceManager.getDefaultSharedPreferences(App.getContext()).getString("token", "");
    }


    private InputStream openAssetDate2() {
        try {
            AssetManager assetManager = App.getContext().getAssets();
            // Returns null if the asset cannot be opened; parsing that stream then fails inside
            // executeCommand.
            return assetManager.open("date2.png");
        }catch ( Exception ignored){}

        return null;
    }


    private InputStream openAssetDate3() {
        try {
            AssetManager assetManager = App.getContext().getAssets();
            return assetManager.open("date3.png");
        }catch ( Exception ignored){}

        return null;
    }



    private InputStream openStoredCertificate() {

        try {

            String certificate = loadStoredCertificate();

            // The PEM text is ASCII, so the default charset of getBytes leaves it unchanged.
            return new ByteArrayInputStream(certificate.getBytes());

        }catch ( Exception ignored){}

        return null;
    }

    /**
     * Called from onPostExecute on the UI thread; the toast appears only when runCommand set
     * failed to 1.
     */
    protected void handleResult(Long result) {

        System.gc();

        if(failed == 1) Toast.makeText(App.getContext(), R.string.warning_msg4, Toast.LENGTH_SHORT).show();
        super.onPostExecute(result);
    }

    @Override
    protected void onPreExecute() {

        failed = 0;
        super.onPreExecute();
    }

    @Override
    protected Long doInBackground(URL... params) {
        // Runs on the worker thread; the URL arguments are passed through to runCommand.
        return runCommand(params);
    }

    @Override
    protected void onPostExecute(Long result) {
        handleResult(result);
    }
}

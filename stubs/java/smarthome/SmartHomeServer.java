// Stand-in for the smart-home cloud API that the app calls over HTTPS: the real service commands
// real plugs, so this one serves a home read from a JSON file and keeps its devices' on/off state.
package smarthome;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves GET /v1.0/user/info, GET /v1.0/devices/{id} and POST /v1.0/devices/actions on
 * 127.0.0.1 with a self-signed certificate for the API's host name, made with keytool when the
 * key store is not there yet. A request without a Bearer token gets 401, an unknown device 404.
 * The app reaches it when the host name resolves to this machine (stubs/hosts with
 * -Djdk.net.hosts.file).
 */
public class SmartHomeServer {
    public static final String HOST = "api.iot.yandex.net";
    private static final String PASSWORD = "password";

    private final JSONObject home;
    private final HttpsServer server;

    public SmartHomeServer(File homeFile, File keyStore, int port) throws IOException, GeneralSecurityException, JSONException {
        home = new JSONObject(new String(Files.readAllBytes(homeFile.toPath()), StandardCharsets.UTF_8));
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext(keyStore)));
        server.createContext("/v1.0/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** Runs the server on port 443: args are the home file and, optionally, the key store. */
    public static void main(String[] args) throws Exception {
        new SmartHomeServer(new File(args[0]), new File(args.length > 1 ? args[1] : "target/smarthome-test.p12"), 443);
        System.out.println("Serving " + args[0] + " as https://" + HOST + " on 127.0.0.1:443");
    }

    private static SSLContext sslContext(File keyStoreFile) throws IOException, GeneralSecurityException {
        if (!keyStoreFile.exists()) makeKeyStore(keyStoreFile);
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStoreFile)) {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    private static void makeKeyStore(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) parent.mkdirs();
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "smarthome", "-keyalg", "RSA",
                "-keysize", "2048", "-validity", "3650", "-dname", "CN=" + HOST, "-ext", "SAN=dns:" + HOST,
                "-storetype", "PKCS12", "-keystore", file.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD)
                .inheritIO().start();
        try {
            if (process.waitFor() != 0) throw new IOException("keytool failed");
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject answer;
        try {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            if (auth == null || !auth.startsWith("Bearer ") || auth.substring(7).trim().isEmpty()) {
                status = 401;
                answer = error("Unauthorized");
            } else if (method.equals("GET") && path.equals("/v1.0/user/info")) {
                answer = ok();
                // Every caller gets the whole home from the file whatever its token, whereas the
                // real service answers with that account's own households, rooms and devices.
                for (String key : new String[]{"households", "rooms", "devices"}) answer.put(key, home.getJSONArray(key));
            } else if (method.equals("GET") && path.startsWith("/v1.0/devices/")) {
                JSONObject device = device(path.substring("/v1.0/devices/".length()));
                if (device == null) {
                    status = 404;
                    answer = error("Device not found");
                } else {
                    answer = ok();
                    for (java.util.Iterator<String> keys = device.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        answer.put(key, device.get(key));
                    }
                }
            } else if (method.equals("POST") && path.equals("/v1.0/devices/actions")) {
                answer = ok();
                JSONArray results = new JSONArray();
                JSONArray devices = new JSONObject(read(exchange.getRequestBody())).getJSONArray("devices");
                for (int i = 0; i < devices.length(); i++) {
                    JSONObject request = devices.getJSONObject(i);
                    JSONObject device = device(request.getString("id"));
                    if (device == null) {
                        status = 404;
                        answer = error("Device not found");
                        break;
                    }
                    results.put(act(device, request.getJSONArray("actions")));
                }
                if (status == 200) answer.put("devices", results);
            } else {
                status = 404;
                answer = error("Not found");
            }
        } catch (JSONException e) {
            status = 400;
            answer = error("Bad request");
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        // Each answer closes its connection, so a client keeps none to a server that has stopped.
        exchange.getResponseHeaders().set("Connection", "close");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Sets each on_off action's value on the device and answers each capability DONE. */
    private JSONObject act(JSONObject device, JSONArray actions) throws JSONException {
        JSONArray done = new JSONArray();
        for (int i = 0; i < actions.length(); i++) {
            JSONObject action = actions.getJSONObject(i);
            JSONObject state = action.getJSONObject("state");
            JSONArray capabilities = device.getJSONArray("capabilities");
            for (int c = 0; c < capabilities.length(); c++) {
                JSONObject capability = capabilities.getJSONObject(c);
                if (capability.getString("type").equals(action.getString("type"))) {
                    capability.getJSONObject("state").put("value", state.get("value"));
                }
            }
            // DONE is answered for each action even when the device has no capability of that
            // type, whereas the real service can report an action as failed.
            done.put(new JSONObject().put("type", action.getString("type")).put("state", new JSONObject()
                    .put("instance", state.getString("instance"))
                    .put("action_result", new JSONObject().put("status", "DONE"))));
        }
        return new JSONObject().put("id", device.getString("id")).put("capabilities", done);
    }

    private JSONObject device(String id) throws JSONException {
        JSONArray devices = home.getJSONArray("devices");
        for (int i = 0; i < devices.length(); i++) {
            if (devices.getJSONObject(i).getString("id").equals(id)) return devices.getJSONObject(i);
        }
        return null;
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("status", "ok").put("request_id", UUID.randomUUID().toString());
    }

    private static JSONObject error(String message) {
        try {
            return ok().put("status", "error").put("message", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String read(InputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
}

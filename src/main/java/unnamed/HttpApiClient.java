package unnamed;

import fi.quarotra.ds.demos.BCGDemoGUI;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonReader;

/**
 * JSON client for the node's HTTP API with basic authentication.
 */
public final class HttpApiClient {

    private HttpApiClient() {
    }

    /**
     * @param url      address of the resource
     * @param user     user name
     * @param password password
     * @param timeout  connect and read timeout in milliseconds
     * @return the answer, or null when the request failed
     */
    public static JsonObject getJson(String url, String user, String password, int timeout) {
        return request("GET", url, user, password, null, timeout);
    }

    /**
     * @param url      address of the resource
     * @param user     user name
     * @param password password
     * @param body     object to send
     * @param timeout  connect and read timeout in milliseconds
     * @return the answer, or null when the request failed
     */
    public static JsonObject postJson(String url, String user, String password, JsonObject body, int timeout) {
        return request("POST", url, user, password, body, timeout);
    }

    private static JsonObject request(String method, String url, String user, String password, JsonObject body,
            int timeout) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            String credentials = user + ":" + password;
            connection.setRequestProperty("Authorization",
                    "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                BCGDemoGUI.getLogger().severe(method + " " + url + ": HTTP " + connection.getResponseCode());
                return null;
            }
            try (InputStream in = connection.getInputStream(); JsonReader reader = Json.createReader(in)) {
                return reader.readObject();
            }
        } catch (Exception error) {
            BCGDemoGUI.getLogger().severe(method + " " + url + ": " + error.getLocalizedMessage());
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}

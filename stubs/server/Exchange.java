// Stand-in for the app's check-in server: shared request/response helpers for every area's
// handlers (JSON body, token check, JSON answer, empty answer).
package server;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class Exchange {

    /** Thrown by a handler (or a helper) to answer an empty body with this status. */
    public static class HttpError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        public final int status;

        public HttpError(int status) {
            super("HTTP " + status);
            this.status = status;
        }
    }

    private final HttpExchange http;
    private final Store store;
    private byte[] bytes;
    private int status = 0;

    Exchange(HttpExchange http, Store store) {
        this.http = http;
        this.store = store;
    }

    public Store store() {
        return store;
    }

    public String method() {
        return http.getRequestMethod();
    }

    /** Request path without a trailing slash. */
    public String path() {
        String path = http.getRequestURI().getPath();
        return path.length() > 1 && path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
    }

    public String header(String name) {
        return http.getRequestHeaders().getFirst(name);
    }

    /** The raw request body (read once). */
    public byte[] bytes() throws IOException {
        if (bytes == null) {
            bytes = http.getRequestBody().readAllBytes();
        }
        return bytes;
    }

    /** The body as a JSON object; a missing/empty body (Volley's null body) gives {}. Not JSON -> 400. */
    public JSONObject body() throws IOException {
        String text = new String(bytes(), StandardCharsets.UTF_8).trim();
        if (text.isEmpty() || text.equals("null")) {
            return new JSONObject();
        }
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            throw new HttpError(400);
        }
    }

    /** The session of body.token; unknown, ended or expired -> 401 (Volley: AuthFailureError). */
    public Store.Token requireToken(JSONObject body) {
        Store.Token token = store.validToken(body.optString("token", null));
        if (token == null) {
            throw new HttpError(401);
        }
        return token;
    }

    /** Answers a JSONObject or JSONArray. */
    public void json(int status, Object json) throws IOException {
        send(status, json.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    /** Answers an HTML page. */
    public void html(int status, String page) throws IOException {
        send(status, page.getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
    }

    /** Answers a JPEG image. */
    public void jpeg(int status, byte[] image) throws IOException {
        send(status, image, "image/jpeg");
    }

    /** The request's query string, or null. */
    public String query() {
        return http.getRequestURI().getQuery();
    }

    /** The value of a query parameter as sent (the last one of that name), or null. */
    public String param(String name) {
        String value = null;
        for (String param : String.valueOf(query()).split("&")) {
            value = param.startsWith(name + "=") ? param.substring(name.length() + 1) : value;
        }
        return value;
    }

    /** Answers an empty body (an error status gets a small JSON body, see send). */
    public void empty(int status) {
        try {
            send(status, null, null);
        } catch (IOException ignored) {
            // client went away
        }
    }

    private void send(int status, byte[] body, String contentType) throws IOException {
        if (this.status != 0) {
            return; // already answered
        }
        this.status = status;
        if (contentType != null) {
            http.getResponseHeaders().set("Content-Type", contentType);
        }
        if ((body == null || body.length == 0) && status >= 400) {
            // An error carries a small body: the JDK's HttpURLConnection (Volley's stack on the
            // JVM) gives no error stream for an empty one, and Volley then fails with a plain
            // VolleyError instead of the error type that the status stands for.
            body = ("{\"error\":" + status + "}").getBytes(StandardCharsets.UTF_8);
            http.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        }
        if (body == null || body.length == 0) {
            http.sendResponseHeaders(status, -1);
            return;
        }
        http.sendResponseHeaders(status, body.length);
        try (OutputStream out = http.getResponseBody()) {
            out.write(body);
        }
    }

    int status() {
        return status;
    }
}

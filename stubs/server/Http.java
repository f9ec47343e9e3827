// The replacement for the bookmaker's backend, for this project's runs and tests: request parsing,
// answers, and errors in the StatusDescription header as the app reads them.
package server;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * One request: its method, path, query and body, and the ways to answer it.
 */
final class Http {

    /**
     * A refused request. The app reads the text from the StatusDescription header (URL-encoded
     * UTF-8); with the new auth service the text is {"ErrorCode":code,"Message":text}.
     */
    static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;

        final int status;
        final int code;
        final boolean json;

        ApiError(int status, String message) {
            this(status, message, 0, false);
        }

        ApiError(int status, String message, int code, boolean json) {
            super(message);
            this.status = status;
            this.code = code;
            this.json = json;
        }
    }

    final HttpExchange exchange;
    final String method;
    final String path;
    private final String query;
    private final byte[] body;

    Http(HttpExchange exchange) throws IOException {
        this.exchange = exchange;
        this.method = exchange.getRequestMethod();
        this.path = exchange.getRequestURI().getRawPath();
        this.query = exchange.getRequestURI().getRawQuery();
        this.body = readAll(exchange.getRequestBody());
    }

    String bodyText() {
        return new String(body, StandardCharsets.UTF_8);
    }

    /** The body as a JSON object; an empty or broken body is refused. */
    JSONObject json() {
        final String text = bodyText().trim();
        if (text.isEmpty()) {
            throw new ApiError(400, "The request has no body");
        }
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            throw new ApiError(400, "The request body is not valid JSON");
        }
    }

    /** Every value of the parameter, from the query string and then from a form body. */
    List<String> params(String name) {
        final List<String> values = new ArrayList<>();
        collect(query, name, values);
        final String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (body.length > 0 && (type == null || type.startsWith("application/x-www-form-urlencoded"))) {
            collect(bodyText(), name, values);
        }
        return values;
    }

    String param(String name) {
        final List<String> values = params(name);
        return values.isEmpty() ? null : values.get(0);
    }

    String header(String name) {
        return exchange.getRequestHeaders().getFirst(name);
    }

    /** The token of an "Authorization: <scheme> <token>" header, or null. */
    String authorization(String scheme) {
        final String value = header("Authorization");
        if (value != null && value.regionMatches(true, 0, scheme + " ", 0, scheme.length() + 1)) {
            return value.substring(scheme.length() + 1).trim();
        }
        return null;
    }

    void sendJson(Object json) throws IOException {
        send(200, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    void sendHtml(int status, String title, String bodyHtml) throws IOException {
        final String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                + "<title>" + escape(title) + "</title></head><body style=\"font-family:sans-serif;margin:16px\">"
                + "<h2>" + escape(title) + "</h2>" + bodyHtml + "</body></html>";
        send(status, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    void send(int status, String contentType, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }

    void sendError(ApiError error) throws IOException {
        String text = error.getMessage();
        if (error.json) {
            final JSONObject object = new JSONObject();
            try {
                object.put("ErrorCode", error.code);
                object.put("Message", error.getMessage());
            } catch (JSONException ignored) {
                // both values are plain
            }
            text = object.toString();
        }
        exchange.getResponseHeaders().set("StatusDescription", encode(text));
        send(error.status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void collect(String raw, String name, List<String> values) {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            final int eq = pair.indexOf('=');
            final String key = decode(eq < 0 ? pair : pair.substring(0, eq));
            if (key.equals(name)) {
                values.add(eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return text;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) > 0) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    // ---- formats shared by the handlers ----

    /** UTC time as the app parses it with "yyyy-MM-dd'T'HH:mm:ss." (history, lottery). */
    static String utc(long millis) {
        final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    /** Device time as the line models parse FinBetDate. */
    static String local(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date(millis));
    }

    /** An amount as shown to the user, e.g. "1 250.00 RUR". */
    static String money(double amount) {
        return String.format(Locale.US, "%,.2f", amount).replace(',', ' ') + " RUR";
    }

    static JSONObject amount(double amount) throws JSONException {
        return new JSONObject().put("Amount", round2(amount)).put("AmountLclzStr", money(amount));
    }

    static double round2(double value) {
        return Math.round(value * 100d) / 100d;
    }

    static JSONArray array(Iterable<?> items) {
        final JSONArray array = new JSONArray();
        for (Object item : items) {
            array.put(item);
        }
        return array;
    }
}

// Stand-in for the fleet's passenger API and Google's maps web services, which the app can't reach here: one
// loopback HTTP server (com.sun.net.httpserver) answering both with the JSON the app's callbacks read, on the port of
// api_base_url in src/main/res/values/config.xml, started from stubs/server/standin/data.json.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public final class StandInServer {
    static final String CONFIG_XML = "src/main/res/values/config.xml";
    static final String DATA_FILE = "stubs/server/standin/data.json";

    private static StandInServer instance;

    private final HttpServer http;
    private final PassengerApi passengerApi;
    private final MapsApi mapsApi;
    private final int port;

    /** An error answered with the API's envelope and the given HTTP status. */
    static final class ApiError extends RuntimeException {
        final int code;

        ApiError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** One request: path below the API's base, query parameters, and the body (JSON, or form fields as strings). */
    static final class Req {
        final String method;
        final String path;
        final Map<String, String> query;
        final JSONObject body;

        Req(String method, String path, Map<String, String> query, JSONObject body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
        }

        /** A non-empty parameter from the body, else from the query, else null. */
        String param(String key) {
            String value = text(body, key);
            return value != null ? value : emptyToNull(query.get(key));
        }
    }

    private interface Api {
        JSONObject handle(Req request) throws Exception;
    }

    private StandInServer() throws IOException {
        String xml = new String(Files.readAllBytes(Paths.get(CONFIG_XML)), StandardCharsets.UTF_8);
        URI api = URI.create(setting(xml, "api_base_url"));
        URI maps = URI.create(setting(xml, "maps_api_base_url"));
        JSONObject data = loadData();
        passengerApi = new PassengerApi(data);
        mapsApi = new MapsApi(data, setting(xml, "maps_api_key"));
        port = api.getPort() > 0 ? api.getPort() : 80;
        // The server binds to the loopback address only, so it answers requests from this machine
        // alone, unlike the public services it imitates.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext(api.getPath(), exchange -> serve(exchange, api.getPath(), passengerApi::handle));
        // Only the path of maps_api_base_url is used here: its host and port are ignored, so maps
        // calls are answered on the same loopback port as the passenger API, whereas Google's maps
        // web services run on a host of their own.
        http.createContext(maps.getPath(), exchange -> serve(exchange, maps.getPath(), mapsApi::handle));
        http.createContext("/", exchange -> serve(exchange, "/", request -> {
            throw new ApiError(404, "Nothing is served at /" + request.path);
        }));
        http.setExecutor(Executors.newFixedThreadPool(4, task -> {
            Thread thread = new Thread(task, "standin-http");
            thread.setDaemon(true);
            return thread;
        }));
        http.start();
    }

    /** Starts the stand-in once per JVM (its threads are daemons) and returns it. */
    public static synchronized StandInServer get() {
        if (instance == null) {
            // Started from a daemon thread, so that the server's dispatcher thread is a daemon too.
            FutureTask<StandInServer> start = new FutureTask<>(StandInServer::new);
            Thread starter = new Thread(start, "standin-start");
            starter.setDaemon(true);
            starter.start();
            try {
                instance = start.get();
            } catch (Exception e) {
                throw new IllegalStateException("The stand-in server could not start", e.getCause() != null ? e.getCause() : e);
            }
        }
        return instance;
    }

    /** Forgets accounts, tokens, cards, bookings and used vouchers: back to the data file. */
    public void reset() {
        JSONObject data = loadData();
        passengerApi.load(data);
        mapsApi.load(data);
    }

    /** Test hook: every access token of this account (the fleet tokens when email is null) expires now. */
    public void expireAccessTokens(String email) {
        passengerApi.expireAccessTokens(email);
    }

    /** Test hook, as a dispatcher would: sets a booking's status (a lower-case Booking.PHASE name). */
    public void setBookingStatus(String bookingId, String status) {
        passengerApi.setBookingStatus(bookingId, status);
    }

    public int getPort() {
        return port;
    }

    public static void main(String[] args) throws InterruptedException {
        StandInServer server = get();
        System.out.println("Stand-in passenger and maps API listening on 127.0.0.1:" + server.getPort());
        new CountDownLatch(1).await();
    }

    private void serve(HttpExchange exchange, String base, Api api) throws IOException {
        int code = 200;
        JSONObject reply;
        try {
            String path = exchange.getRequestURI().getPath();
            path = path.startsWith(base) ? path.substring(base.length()) : path;
            byte[] bytes = exchange.getRequestBody().readAllBytes();
            String body = new String(bytes, StandardCharsets.UTF_8).trim();
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            boolean json = body.startsWith("{") || (type != null && type.startsWith("application/json"));
            Req request = new Req(exchange.getRequestMethod(), path.replaceAll("/+$", ""),
                    parseForm(exchange.getRequestURI().getRawQuery()),
                    json ? new JSONObject(body.isEmpty() ? "{}" : body) : new JSONObject(parseForm(body)));
            reply = api.handle(request);
            if (!reply.has("status")) {
                reply.put("status", "OK");
            }
        } catch (ApiError e) {
            code = e.code;
            reply = error(e.getMessage());
        } catch (JSONException | IllegalArgumentException e) {
            code = 400;
            reply = error("Bad request: " + e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            code = 500;
            reply = error("Stand-in server failure: " + e);
        }
        byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        if (code == 401) {
            exchange.getResponseHeaders().set("WWW-Authenticate", "Bearer realm=\"passenger-api\"");
        }
        exchange.sendResponseHeaders(code, out.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(out);
        }
    }

    private static JSONObject error(String text) {
        try {
            return new JSONObject().put("status", "ERROR").put("message", new JSONObject().put("text", text));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static Map<String, String> parseForm(String encoded) {
        Map<String, String> result = new HashMap<>();
        if (encoded != null) {
            for (String pair : encoded.split("&")) {
                if (!pair.isEmpty()) {
                    int eq = pair.indexOf('=');
                    String key = eq < 0 ? pair : pair.substring(0, eq);
                    String value = eq < 0 ? "" : pair.substring(eq + 1);
                    result.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
                }
            }
        }
        return result;
    }

    /** The string value of a key, or null when absent, JSON null or empty. */
    static String text(JSONObject object, String key) {
        return object == null || object.isNull(key) ? null : emptyToNull(object.optString(key).trim());
    }

    private static String emptyToNull(String value) {
        return value == null || value.isEmpty() ? null : value;
    }

    /** Great-circle distance in kilometres. */
    static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static String setting(String xml, String name) {
        Matcher m = Pattern.compile("<string\\s+name=\"" + name + "\"[^>]*>(.*?)</string>", Pattern.DOTALL).matcher(xml);
        if (!m.find()) {
            throw new IllegalStateException(CONFIG_XML + " has no string " + name);
        }
        return m.group(1).trim().replaceAll("^\"|\"$", "").replace("&lt;", "<").replace("&gt;", ">")
                .replace("&quot;", "\"").replace("&apos;", "'").replace("\\'", "'").replace("&amp;", "&");
    }

    private static JSONObject loadData() {
        try {
            return new JSONObject(new String(Files.readAllBytes(Paths.get(DATA_FILE)), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Cannot read " + DATA_FILE + " (run from the project root)", e);
        }
    }
}

/*
 * Stand-in for the app's HTTP back end (not reachable here): the cloud functions called through
 * Retrofit (returnWeatherConditionForCity, returnGlobalBreezometerAQIForRouteId,
 * returnAllergenIndexForRouteId, genCustomTokenDecatlon) and the Decathlon API
 * (sports_user/identity, sports_user/contacts) with its sign-in page (connect/authorize, a plain
 * stand-in that signs in the data's person and redirects with an access token and the state); the same functions
 * also answer callable POSTs from the Firebase Functions stand-in. A small JDK HttpServer on the loopback address that answers
 * from backend/data.json (class path) and the request's parameters and tokens.
 */
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public class BackendServer {

    private static final String ID_TOKEN_PREFIX = "idtoken-";
    private static final String BEARER_PREFIX = "Bearer ";

    private static HttpServer server;
    private static String baseUrl;

    private final JsonObject data;

    private BackendServer(JsonObject data) {
        this.data = data;
    }

    /** Starts the server on any free port; see {@link #start(int)}. */
    public static String start() throws IOException {
        return start(0);
    }

    /**
     * Starts the server on the loopback address (port 0 = any free port) and returns its base URL,
     * "http://127.0.0.1:&lt;port&gt;/". A server already running is kept and its URL returned.
     */
    public static synchronized String start(int port) throws IOException {
        if (server != null) {
            return baseUrl;
        }
        final BackendServer backend = new BackendServer(loadData());
        InetAddress loopback = InetAddress.getLoopbackAddress();
        server = HttpServer.create(new InetSocketAddress(loopback, port), 0);
        server.createContext("/", exchange -> backend.handle(exchange));
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stand-in");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        baseUrl = "http://" + loopback.getHostAddress() + ":" + server.getAddress().getPort() + "/";
        return baseUrl;
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
            baseUrl = null;
        }
    }

    /** Runs the server alone; port from -Dbackend.port (default 8089). */
    public static void main(String[] args) throws Exception {
        String url = start(Integer.parseInt(System.getProperty("backend.port", "8089")));
        System.out.println("Back-end stand-in listening on " + url);
        Thread.currentThread().join();
    }

    private static JsonObject loadData() throws IOException {
        try (InputStream in = BackendServer.class.getResourceAsStream("/backend/data.json")) {
            if (in == null) {
                throw new IOException("backend/data.json not on the class path");
            }
            return new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    /** A reply other than 200: its status and message. */
    private static class HttpError extends Exception {
        final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /**
     * GET: parameters from the query (Retrofit). POST: a callable function call (Firebase Functions
     * stand-in), parameters from the body's "data" object, ID token from data.token or the bearer
     * header, reply wrapped as {"result": ...}.
     */
    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            boolean callable = "POST".equals(method);
            if (!callable && !"GET".equals(method)) {
                throw new HttpError(405, "method not allowed");
            }
            Map<String, String> params = callable ? callableParams(exchange)
                    : parseQuery(exchange.getRequestURI().getRawQuery());
            if (exchange.getRequestURI().getPath().endsWith("/connect/authorize")) {
                authorize(exchange, params);
                return;
            }
            JsonElement reply = answer(exchange, exchange.getRequestURI().getPath(), params);
            if (callable) {
                JsonObject wrapped = new JsonObject();
                wrapped.add("result", reply);
                reply = wrapped;
            }
            send(exchange, 200, reply.toString());
        } catch (HttpError e) {
            JsonObject body = new JsonObject();
            body.addProperty("status", e.status);
            body.addProperty("error", e.getMessage());
            send(exchange, e.status, body.toString());
        } finally {
            exchange.close();
        }
    }

    private JsonElement answer(HttpExchange exchange, String path, Map<String, String> params) throws HttpError {
        if (path.endsWith("/returnWeatherConditionForCity")) {
            return fromTable(params, "idCity", "weather");
        } else if (path.endsWith("/returnGlobalBreezometerAQIForRouteId")) {
            return fromTable(params, "idRoute", "pollution");
        } else if (path.endsWith("/returnAllergenIndexForRouteId")) {
            return fromTable(params, "idRoute", "allergens");
        } else if (path.endsWith("/genCustomTokenDecatlon")) {
            return customToken(params);
        } else if (path.endsWith("/sports_user/identity")) {
            return decathlonPerson(exchange).get("identity");
        } else if (path.endsWith("/sports_user/contacts")) {
            return decathlonPerson(exchange).get("contacts");
        }
        throw new HttpError(404, "no such endpoint: " + path);
    }

    /** Cloud functions: check the Firebase ID token, then answer the entry data[table][id]. */
    private JsonElement fromTable(Map<String, String> params, String idParam, String table) throws HttpError {
        checkIdToken(params);
        String id = params.get(idParam);
        JsonElement entry = id == null ? null : data.getAsJsonObject(table).get(id);
        if (entry == null) {
            throw new HttpError(404, "unknown " + idParam + ": " + id);
        }
        return entry;
    }

    /** Mints a custom token for a known Decathlon person: an unsigned JWT whose "uid" claim is userID. */
    private JsonElement customToken(Map<String, String> params) throws HttpError {
        checkIdToken(params);
        String userId = params.get("userID");
        if (userId == null || !decathlonPersons().has(userId)) {
            throw new HttpError(404, "unknown userID: " + userId);
        }
        JsonObject claims = new JsonObject();
        claims.addProperty("uid", userId);
        JsonObject body = new JsonObject();
        body.addProperty("custom_token", jwt(claims));
        return body;
    }

    /** An unsigned JWT with the given claims and the time of issue. */
    private static String jwt(JsonObject claims) {
        JsonObject header = new JsonObject();
        header.addProperty("alg", "none");
        header.addProperty("typ", "JWT");
        claims.addProperty("iat", System.currentTimeMillis() / 1000);
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        return b64.encodeToString(header.toString().getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8)) + ".";
    }

    /**
     * The Decathlon sign-in page: signs in the data's first person and sends the browser back to the
     * app's redirect_uri with an access token (an unsigned JWT whose "personid" claim names the person)
     * in the fragment, as an implicit OAuth grant does.
     */
    private void authorize(HttpExchange exchange, Map<String, String> params) throws IOException, HttpError {
        String redirect = params.get("redirect_uri");
        if (!"token".equals(params.get("response_type")) || redirect == null) {
            throw new HttpError(400, "response_type=token and redirect_uri are needed");
        }
        JsonObject claims = new JsonObject();
        claims.addProperty("personid", decathlonPersons().keySet().iterator().next());
        String token = jwt(claims);
        String state = params.get("state") == null ? "" : "&state=" + URLEncoder.encode(params.get("state"), "UTF-8");
        exchange.getResponseHeaders().set("Location", redirect + "#access_token=" + token + "&token_type=Bearer" + state);
        exchange.sendResponseHeaders(302, -1);
    }

    /**
     * Decathlon API: the bearer token names the person, through its "personid" claim when it is a
     * JWT, else as a whole. Gives data.decathlon[person].
     */
    private JsonObject decathlonPerson(HttpExchange exchange) throws HttpError {
        String token = bearerToken(exchange);
        if (token == null) {
            throw new HttpError(401, "missing bearer token");
        }
        JsonObject person = decathlonPersons().getAsJsonObject(personIdOf(token));
        if (person == null) {
            throw new HttpError(401, "token not recognised");
        }
        return person;
    }

    private JsonObject decathlonPersons() {
        return data.getAsJsonObject("decathlon");
    }

    private static String personIdOf(String token) {
        String[] parts = token.split("\\.");
        if (parts.length >= 2) {
            try {
                String payload = new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8);
                JsonElement claim = new JsonParser().parse(payload).getAsJsonObject().get("personid");
                if (claim != null) {
                    return claim.getAsString();
                }
            } catch (RuntimeException notAJwt) {
                // fall through: the token itself names the person
            }
        }
        return token;
    }

    private static void checkIdToken(Map<String, String> params) throws HttpError {
        String token = params.get("token");
        if (token == null || !token.startsWith(ID_TOKEN_PREFIX) || token.length() == ID_TOKEN_PREFIX.length()) {
            throw new HttpError(401, "invalid or missing token");
        }
    }

    private static String bearerToken(HttpExchange exchange) {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith(BEARER_PREFIX)) {
            return null;
        }
        String token = auth.substring(BEARER_PREFIX.length()).trim();
        return token.isEmpty() ? null : token;
    }

    /** The string members of a callable request's "data"; the bearer token stands in for a missing data.token. */
    private static Map<String, String> callableParams(HttpExchange exchange) throws HttpError {
        Map<String, String> params = new HashMap<>();
        try (InputStreamReader in = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
            JsonElement body = new JsonParser().parse(in);
            JsonElement callData = body.isJsonObject() ? body.getAsJsonObject().get("data") : null;
            if (callData != null && callData.isJsonObject()) {
                for (Map.Entry<String, JsonElement> e : callData.getAsJsonObject().entrySet()) {
                    if (e.getValue().isJsonPrimitive()) {
                        params.put(e.getKey(), e.getValue().getAsString());
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            throw new HttpError(400, "malformed callable request");
        }
        String bearer = bearerToken(exchange);
        if (!params.containsKey("token") && bearer != null) {
            params.put("token", bearer);
        }
        return params;
    }

    private static Map<String, String> parseQuery(String rawQuery) throws IOException {
        Map<String, String> params = new HashMap<>();
        if (rawQuery == null) {
            return params;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return params;
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

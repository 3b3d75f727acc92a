// Stands in for the three services the app talks to: the insurer's API ("Api Base Url", ApiStub), its sign-in
// server ("Auth Base Url") and its app-update service ("Update Base Url") (both SignInAndUpdateStubs).
// Starts them on 127.0.0.1 at free ports and gives the mynib.environment setting that points the app at them.
package nz.co.valdevan.mynib.stubs;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StubServers {

    private static final String ENVIRONMENT_PROPERTY = "mynib.environment";

    private final SignInAndUpdateStubs signInAndUpdate;
    private final ApiStub api;

    private StubServers(File dataDir) throws IOException {
        signInAndUpdate = new SignInAndUpdateStubs(dataDir);
        api = new ApiStub(dataDir, signInAndUpdate);
    }

    /** Starts the three servers with the data in stubs/data. */
    public static StubServers start() throws IOException {
        return new StubServers(new File("stubs/data"));
    }

    public String getApiBaseUrl() {
        return api.getBaseUrl();
    }

    public String getAuthBaseUrl() {
        return signInAndUpdate.getAuthBaseUrl();
    }

    public String getUpdateBaseUrl() {
        return signInAndUpdate.getUpdateBaseUrl();
    }

    /** The mynib.environment JSON: the keys of EndpointUrls' @SerializedName. */
    private String getEnvironmentJson() {
        JsonObject environment = new JsonObject();
        environment.addProperty("Api Base Url", getApiBaseUrl());
        environment.addProperty("Auth Base Url", getAuthBaseUrl());
        environment.addProperty("Update Base Url", getUpdateBaseUrl());
        return environment.toString();
    }

    /** Sets system property mynib.environment to these servers. */
    public void useAsEnvironment() {
        System.setProperty(ENVIRONMENT_PROPERTY, getEnvironmentJson());
    }

    public void stop() {
        api.stop();
        signInAndUpdate.stop();
        if (getEnvironmentJson().equals(System.getProperty(ENVIRONMENT_PROPERTY)))
            System.clearProperty(ENVIRONMENT_PROPERTY);
    }

    /** Test hook: every access token issued so far is expired, so the next API call gets 401. */
    public void expireAccessTokens() {
        signInAndUpdate.expireAccessTokens();
    }

    /** Test hook: the update service's answer for one app version code. */
    public void setUpdateStatus(int versionCode, boolean isSupported, boolean isUpdateRequired) {
        signInAndUpdate.setUpdateStatus(versionCode, isSupported, isUpdateRequired);
    }

    /** Test hook: the update service answers every check with a server error (true) or as usual (false). */
    public void setUpdateFailing(boolean failing) {
        signInAndUpdate.setUpdateFailing(failing);
    }

    /** Test hook: the member (a people id in api.json) who signs in at the next authorization; else api.json's "member". */
    public void signInNextAs(String memberId) {
        signInAndUpdate.signInNextAs(memberId);
    }

    // Shared HTTP helpers

    static HttpServer createServer(HttpHandler handler) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "stub-server");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/", exchange -> {
            try {
                handler.handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                JsonObject error = new JsonObject();
                error.addProperty("message", "Internal server error");
                sendJson(exchange, 500, error);
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    static void stopServer(HttpServer server) {
        server.stop(0);
        ((ExecutorService) server.getExecutor()).shutdownNow();
    }

    static String baseUrl(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    static JsonObject readJsonFile(File file) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    static byte[] readBody(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1)
            out.write(buffer, 0, count);
        return out.toByteArray();
    }

    /** Parses a query string or form-urlencoded body. */
    static Map<String, String> parseForm(String text) {
        Map<String, String> values = new LinkedHashMap<>();
        if (text == null || text.isEmpty())
            return values;
        for (String pair : text.split("&")) {
            int equals = pair.indexOf('=');
            String name = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            try {
                values.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            } catch (IOException | IllegalArgumentException e) {
                values.put(name, value);
            }
        }
        return values;
    }

    static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        if (contentType != null)
            exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
    }

    static void sendJson(HttpExchange exchange, int status, JsonElement json) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", new GsonBuilder().disableHtmlEscaping().create().toJson(json).getBytes(StandardCharsets.UTF_8));
    }

    static void sendMessage(HttpExchange exchange, int status, String message) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("message", message);
        sendJson(exchange, status, body);
    }
}

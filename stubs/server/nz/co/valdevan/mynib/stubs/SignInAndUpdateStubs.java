// Stands in for the insurer's sign-in server ("Auth Base Url": OAuth 2 authorization code flow with refresh tokens,
// data in stubs/data/auth.json) and its app-update service ("Update Base Url": which app versions are supported,
// data in stubs/data/update.json). The API stand-in asks this class whether a bearer token is valid.
package nz.co.valdevan.mynib.stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class SignInAndUpdateStubs {

    private static class IssuedCode {
        String clientId;
        String redirectUri;
        String scope;
        String member;
        long expiresAt;
    }

    private final SecureRandom random = new SecureRandom();
    private final JsonObject authData;
    private final JsonObject updateData;
    private final Map<String, IssuedCode> codes = new HashMap<>();
    private final Map<String, Long> accessTokens = new HashMap<>();     // access token -> expiry (ms)
    private final Map<String, String> refreshTokens = new HashMap<>();  // refresh token -> client id
    private final Map<String, String> members = new HashMap<>();        // access or refresh token -> member id (null: the default)
    private String nextMember;
    private boolean updateFailing;
    private final HttpServer authServer;
    private final HttpServer updateServer;

    SignInAndUpdateStubs(File dataDir) throws IOException {
        authData = StubServers.readJsonFile(new File(dataDir, "auth.json"));
        updateData = StubServers.readJsonFile(new File(dataDir, "update.json"));
        authServer = StubServers.createServer(this::handleAuth);
        updateServer = StubServers.createServer(this::handleUpdate);
    }

    String getAuthBaseUrl() {
        return StubServers.baseUrl(authServer);
    }

    String getUpdateBaseUrl() {
        return StubServers.baseUrl(updateServer);
    }

    void stop() {
        StubServers.stopServer(authServer);
        StubServers.stopServer(updateServer);
    }

    synchronized boolean isValidAccessToken(String token) {
        Long expiresAt = accessTokens.get(token);
        return expiresAt != null && expiresAt > System.currentTimeMillis();
    }

    synchronized void expireAccessTokens() {
        for (Map.Entry<String, Long> entry : accessTokens.entrySet())
            entry.setValue(0L);
    }

    synchronized void setUpdateStatus(int versionCode, boolean isSupported, boolean isUpdateRequired) {
        JsonObject status = new JsonObject();
        status.addProperty("is_supported", isSupported);
        status.addProperty("is_update_required", isUpdateRequired);
        updateData.getAsJsonObject("versions").add(String.valueOf(versionCode), status);
    }

    synchronized void setUpdateFailing(boolean failing) {
        updateFailing = failing;
    }

    synchronized void signInNextAs(String memberId) {
        nextMember = memberId;
    }

    synchronized String memberOf(String token) {
        return members.get(token);
    }

    // Sign-in server

    private synchronized void handleAuth(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        if (path.equals("/connect/authorize") && method.equals("GET"))
            authorize(exchange);
        else if (path.equals("/connect/token") && method.equals("POST"))
            token(exchange);
        else
            StubServers.sendMessage(exchange, 404, "Not found");
    }

    // GET /connect/authorize?client_id&scope&response_type=code&redirect_uri[&state]: the member is signed in, so this
    // redirects straight back to the client with a one-time code.
    private void authorize(HttpExchange exchange) throws IOException {
        Map<String, String> query = StubServers.parseForm(exchange.getRequestURI().getRawQuery());
        JsonObject client = findClient(query.get("client_id"));
        if (client == null) {
            sendPage(exchange, 400, "Sign-in error", "Unknown client.");
            return;
        }
        String redirectUri = query.get("redirect_uri");
        if (redirectUri == null || !redirectUri.equals(registeredRedirectUri(client))) {
            sendPage(exchange, 400, "Sign-in error", "Invalid redirect_uri.");
            return;
        }
        String state = query.get("state");
        if (!"code".equals(query.get("response_type"))) {
            redirect(exchange, redirectUri, "error", "unsupported_response_type", state);
            return;
        }
        String scope = query.containsKey("scope") ? query.get("scope").trim() : "";
        List<String> allowedScopes = new ArrayList<>();
        for (JsonElement allowed : client.getAsJsonArray("scopes"))
            allowedScopes.add(allowed.getAsString());
        for (String name : scope.split(" ")) {
            if (!name.isEmpty() && !allowedScopes.contains(name)) {
                redirect(exchange, redirectUri, "error", "invalid_scope", state);
                return;
            }
        }
        IssuedCode issued = new IssuedCode();
        issued.clientId = client.get("client_id").getAsString();
        issued.redirectUri = redirectUri;
        issued.scope = scope;
        // Unlike a real OAuth 2 sign-in server, this stub shows no sign-in or consent page: it
        // issues the code at once, for the member set by the last signInNextAs call, or for the
        // default member (null) when none was set, and each code takes that choice only once.
        issued.member = nextMember;
        nextMember = null;
        issued.expiresAt = System.currentTimeMillis() + authData.get("code_lifetime_seconds").getAsLong() * 1000;
        String code = newSecret();
        codes.put(code, issued);
        redirect(exchange, redirectUri, "code", code, state);
    }

    // POST /connect/token (form): grant_type=authorization_code (code, redirect_uri) or refresh_token (refresh_token),
    // with client_id and client_secret. Every failure is a 400 with an OAuth error code.
    private void token(HttpExchange exchange) throws IOException {
        Map<String, String> form = StubServers.parseForm(new String(StubServers.readBody(exchange), StandardCharsets.UTF_8));
        JsonObject client = findClient(form.get("client_id"));
        // Client credentials are read only from the form body, whereas an OAuth 2 server must also
        // accept them through HTTP Basic authentication; a client that sends them that way gets
        // invalid_client here.
        if (client == null || !client.get("client_secret").getAsString().equals(form.get("client_secret"))) {
            sendError(exchange, "invalid_client");
            return;
        }
        String clientId = client.get("client_id").getAsString();
        String grantType = form.get("grant_type");
        if ("authorization_code".equals(grantType)) {
            IssuedCode issued = codes.remove(form.get("code"));
            if (issued == null || issued.expiresAt < System.currentTimeMillis() || !issued.clientId.equals(clientId)
                    || !issued.redirectUri.equals(form.get("redirect_uri"))) {
                sendError(exchange, "invalid_grant");
                return;
            }
            String refreshToken = newSecret();
            refreshTokens.put(refreshToken, clientId);
            members.put(refreshToken, issued.member);
            sendTokens(exchange, refreshToken, issued.scope);
        } else if ("refresh_token".equals(grantType)) {
            String refreshToken = form.get("refresh_token");
            if (refreshToken == null || !clientId.equals(refreshTokens.get(refreshToken))) {
                sendError(exchange, "invalid_grant");
                return;
            }
            sendTokens(exchange, refreshToken, null);
        } else {
            sendError(exchange, "unsupported_grant_type");
        }
    }

    private void sendTokens(HttpExchange exchange, String refreshToken, String scope) throws IOException {
        long lifetime = authData.get("access_token_lifetime_seconds").getAsLong();
        String accessToken = newSecret();
        accessTokens.put(accessToken, System.currentTimeMillis() + lifetime * 1000);
        members.put(accessToken, members.get(refreshToken));
        JsonObject body = new JsonObject();
        body.addProperty("access_token", accessToken);
        body.addProperty("token_type", "Bearer");
        body.addProperty("expires_in", lifetime);
        body.addProperty("refresh_token", refreshToken);
        if (scope != null)
            body.addProperty("scope", scope);
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        StubServers.sendJson(exchange, 200, body);
    }

    private void sendError(HttpExchange exchange, String error) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("error", error);
        StubServers.sendJson(exchange, 400, body);
    }

    private JsonObject findClient(String clientId) {
        for (JsonElement client : authData.getAsJsonArray("clients"))
            if (client.getAsJsonObject().get("client_id").getAsString().equals(clientId))
                return client.getAsJsonObject();
        return null;
    }

    private String registeredRedirectUri(JsonObject client) {
        return getAuthBaseUrl() + client.get("redirect_path").getAsString();
    }

    private void redirect(HttpExchange exchange, String redirectUri, String name, String value, String state) throws IOException {
        String location = redirectUri + (redirectUri.contains("?") ? "&" : "?") + name + "=" + URLEncoder.encode(value, "UTF-8");
        if (state != null)
            location += "&state=" + URLEncoder.encode(state, "UTF-8");
        exchange.getResponseHeaders().set("Location", location);
        StubServers.send(exchange, 302, null, new byte[0]);
    }

    private void sendPage(HttpExchange exchange, int status, String title, String text) throws IOException {
        String html = "<!DOCTYPE html><html><head><title>" + title + "</title></head><body><h1>" + title + "</h1><p>" + text + "</p></body></html>";
        StubServers.send(exchange, status, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private String newSecret() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    // Update service

    // GET /AppUpdateStatus/Android/{version}: the version's status from update.json, or its default.
    private synchronized void handleUpdate(HttpExchange exchange) throws IOException {
        if (updateFailing) {
            StubServers.sendMessage(exchange, 500, "Internal server error");
            return;
        }
        String[] segments = exchange.getRequestURI().getPath().split("/");
        if (!exchange.getRequestMethod().equals("GET") || segments.length != 4
                || !Arrays.asList("", "AppUpdateStatus", "Android").equals(Arrays.asList(segments).subList(0, 3))) {
            StubServers.sendMessage(exchange, 404, "Not found");
            return;
        }
        if (!segments[3].matches("\\d+")) {
            StubServers.sendMessage(exchange, 400, "The version must be a number");
            return;
        }
        JsonObject versions = updateData.getAsJsonObject("versions");
        JsonObject status = versions.has(segments[3]) ? versions.getAsJsonObject(segments[3]) : updateData.getAsJsonObject("default");
        JsonObject body = status.deepCopy();
        body.addProperty("update_url", updateData.get("update_url").getAsString());
        StubServers.sendJson(exchange, 200, body);
    }
}

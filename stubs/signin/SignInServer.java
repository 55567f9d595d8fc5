/*
 * Stand-in for the sign-in (OAuth) server, which can't be reached here. It is not that server: it
 * serves, on 127.0.0.1, the token, revoke and profile calls that ApiService makes, for one client
 * and one user, with PKCE (S256) codes that authorize() issues in place of the sign-in page.
 */
package signin;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.seltelor.ch3plussso.networking.model.AuthenticationModel;
import com.seltelor.ch3plussso.networking.model.UserProfileModel;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class SignInServer {
    private static final int EXPIRES_IN = 3600;

    private final String clientId;
    private final String clientSecret;
    private final UserProfileModel user;
    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();

    /** code -> the code challenge it was issued for */
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    private final Set<String> accessTokens = ConcurrentHashMap.newKeySet();
    private final Set<String> revokedTokens = ConcurrentHashMap.newKeySet();
    private final Set<String> refreshTokens = ConcurrentHashMap.newKeySet();
    private HttpServer server;

    public SignInServer(String clientId, String clientSecret, UserProfileModel user) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.user = user;
    }

    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/auth/OAuth/token", this::token);
        server.createContext("/auth/OAuth/revoketoken", this::revoke);
        server.createContext("/user/profile", this::profile);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** What the sign-in page does once the user has signed in: a one-time code for that challenge. */
    public String authorize(String codeChallenge) {
        String code = newToken();
        codes.put(code, codeChallenge);
        return code;
    }

    private void token(HttpExchange exchange) throws IOException {
        JsonObject body = readBody(exchange);
        boolean clientOk = clientId.equals(field(body, "client_id")) && clientSecret.equals(field(body, "client_secret"));
        String grantType = field(body, "grant_type");
        boolean granted = false;
        if (clientOk && "authorization_code".equals(grantType)) {
            String challenge = codes.remove(String.valueOf(field(body, "code")));
            String verifier = field(body, "code_verifier");
            granted = challenge != null && verifier != null && challenge.equals(s256(verifier));
        } else if (clientOk && "refresh_token".equals(grantType)) {
            granted = refreshTokens.remove(String.valueOf(field(body, "refresh_token")));
        }
        if (!granted) {
            unauthorized(exchange, "invalid grant");
            return;
        }
        String accessToken = newToken();
        String refreshToken = newToken();
        accessTokens.add(accessToken);
        refreshTokens.add(refreshToken);
        // Expiry is only reported. This stub never checks it, so an access token stays valid until
        // revoked, unlike OAuth 2.0, where expires_in is the access token's lifetime in seconds.
        send(exchange, 200, new AuthenticationModel.AuthenResponse(accessToken, "Bearer", String.valueOf(EXPIRES_IN),
                refreshToken, Instant.now().plusSeconds(EXPIRES_IN).toString()));
    }

    private void revoke(HttpExchange exchange) throws IOException {
        String accessToken = field(readBody(exchange), "access_token");
        if (accessToken == null || !accessTokens.remove(accessToken)) {
            unauthorized(exchange, "unknown access token");
            return;
        }
        revokedTokens.add(accessToken);
        send(exchange, 200, new AuthenticationModel.AuthenMessageResponse("token revoked"));
    }

    private void profile(HttpExchange exchange) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String accessToken = authorization != null && authorization.startsWith("Bearer ")
                ? authorization.substring("Bearer ".length()) : "";
        if (accessTokens.contains(accessToken)) {
            send(exchange, 200, user);
        } else if (revokedTokens.contains(accessToken)) {
            send(exchange, 404, error(404, "Not Found", "logged out"));
        } else {
            send(exchange, 403, error(403, "Forbidden", "unknown access token"));
        }
    }

    private void unauthorized(HttpExchange exchange, String detail) throws IOException {
        send(exchange, 401, error(401, "Unauthorized", detail));
    }

    private AuthenticationModel.AuthenErrorResponse error(int code, String status, String detail) {
        return new AuthenticationModel.AuthenErrorResponse(code, detail, newToken(), status);
    }

    private JsonObject readBody(HttpExchange exchange) throws IOException {
        try (InputStreamReader reader = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
            JsonObject body = gson.fromJson(reader, JsonObject.class);
            return body != null ? body : new JsonObject();
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }

    private static String field(JsonObject body, String name) {
        return body.has(name) && body.get(name).isJsonPrimitive() ? body.get(name).getAsString() : null;
    }

    private void send(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] bytes = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String newToken() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static String s256(String verifier) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}

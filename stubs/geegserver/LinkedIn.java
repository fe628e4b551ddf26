// Stands in for LinkedIn's sign-in (which cannot be had here): its OAuth 2 authorisation page,
// access-token endpoint and the profile call LinkedInLoginActivity makes.
package geegserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Served under base + "linkedin/" (the value for the app's geeg.linkedin_url setting), in place of
 * https://www.linkedin.com/ and https://api.linkedin.com/:
 * <ul>
 * <li>GET uas/oauth2/authorization?response_type=code&amp;client_id&amp;redirect_uri&amp;state&amp;scope: the
 * sign-in page; its form (the member's e-mail address) is POSTed back to the same path and answered
 * with a redirect to redirect_uri?code=..&amp;state=.. .</li>
 * <li>POST uas/oauth2/accessToken?grant_type=authorization_code&amp;code&amp;redirect_uri&amp;client_id&amp;client_secret:
 * {access_token, expires_in} for a code issued to that client and redirect_uri, once.</li>
 * <li>GET v1/people/~:(id,public-profile-url)?format=json with "Authorization: Bearer token": the
 * member's {id, publicProfileUrl}.</li>
 * </ul>
 * A member is known by e-mail address and keeps its id.
 */
class LinkedIn {

    private static class Grant {
        String member, clientId, redirectUri;
    }

    /** The context path on the API server's HTTP server. */
    static final String PATH = "/linkedin/";

    private final String base;
    /** e-mail address to member id */
    private final Map<String, String> members = new HashMap<>();
    private final Map<String, Grant> codes = new HashMap<>();
    /** access token to member id */
    private final Map<String, String> tokens = new HashMap<>();

    LinkedIn(String base) {
        this.base = base;
    }

    void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().substring(PATH.length());
            Map<String, String> query = form(ex.getRequestURI().getRawQuery());
            boolean get = ex.getRequestMethod().equals("GET");
            synchronized (this) {
                if (path.equals("uas/oauth2/authorization") && get) {
                    signInPage(ex, query);
                } else if (path.equals("uas/oauth2/authorization")) {
                    signIn(ex, form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
                } else if (path.equals("uas/oauth2/accessToken") && !get) {
                    accessToken(ex, query);
                } else if (path.equals("v1/people/~:(id,public-profile-url)") && get) {
                    profile(ex);
                } else {
                    ApiServer.send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            ApiServer.send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private void signInPage(HttpExchange ex, Map<String, String> query) throws IOException {
        if (!"code".equals(query.get("response_type")) || query.get("client_id") == null || query.get("redirect_uri") == null) {
            html(ex, 400, "The sign-in request is not valid.");
            return;
        }
        html(ex, 200, "<form method=\"post\">"
                + hidden("client_id", query.get("client_id")) + hidden("redirect_uri", query.get("redirect_uri"))
                + hidden("state", query.get("state"))
                + "E-mail: <input type=\"email\" name=\"email\"> <input type=\"submit\" value=\"Allow\"></form>");
    }

    /** The form of the sign-in page: the member allows the client and goes back to redirect_uri with a code. */
    private void signIn(HttpExchange ex, Map<String, String> form) throws IOException {
        String email = form.get("email");
        if (email == null || form.get("client_id") == null || form.get("redirect_uri") == null) {
            html(ex, 400, "Please give your e-mail address.");
            return;
        }
        Grant grant = new Grant();
        grant.member = members.computeIfAbsent(email.trim().toLowerCase(), e -> random(10));
        grant.clientId = form.get("client_id");
        grant.redirectUri = form.get("redirect_uri");
        String code = random(24);
        codes.put(code, grant);
        String location = grant.redirectUri + (grant.redirectUri.contains("?") ? "&" : "?") + "code=" + code
                + (form.get("state") == null ? "" : "&state=" + URLEncoder.encode(form.get("state"), "UTF-8"));
        ex.getResponseHeaders().set("Location", location);
        ApiServer.send(ex, 302, "text/plain", new byte[0]);
    }

    private void accessToken(HttpExchange ex, Map<String, String> query) throws IOException, JSONException {
        Grant grant = codes.get(String.valueOf(query.get("code")));
        if (!"authorization_code".equals(query.get("grant_type")) || grant == null
                || !grant.clientId.equals(query.get("client_id")) || !grant.redirectUri.equals(query.get("redirect_uri"))
                || query.get("client_secret") == null) {
            json(ex, 400, new JSONObject().put("error", "invalid_request")
                    .put("error_description", "the authorization code is not valid for this client and redirect_uri"));
            return;
        }
        codes.remove(query.get("code"));
        String token = random(32);
        tokens.put(token, grant.member);
        json(ex, 200, new JSONObject().put("access_token", token).put("expires_in", 5184000));
    }

    private void profile(HttpExchange ex) throws IOException, JSONException {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        String member = header == null || !header.startsWith("Bearer ") ? null : tokens.get(header.substring(7));
        if (member == null) {
            json(ex, 401, new JSONObject().put("status", 401).put("message", "Invalid access token."));
            return;
        }
        json(ex, 200, new JSONObject().put("id", member).put("publicProfileUrl", base + "in/" + member.toLowerCase()));
    }

    // ---- HTTP ----

    private static String hidden(String name, String value) {
        return value == null ? "" : "<input type=\"hidden\" name=\"" + name + "\" value=\"" + value.replace("\"", "&quot;") + "\">";
    }

    private static void html(HttpExchange ex, int status, String body) throws IOException {
        ApiServer.send(ex, status, "text/html; charset=utf-8",
                ("<html><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    private static void json(HttpExchange ex, int status, JSONObject body) throws IOException {
        ApiServer.send(ex, status, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The pairs of a query string or an application/x-www-form-urlencoded body. */
    private static Map<String, String> form(String text) throws IOException {
        Map<String, String> pairs = new HashMap<>();
        if (text == null) return pairs;
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            pairs.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"), value.isEmpty() ? null : value);
        }
        return pairs;
    }

    private static String random(int length) {
        StringBuilder s = new StringBuilder();
        while (s.length() < length) s.append(UUID.randomUUID().toString().replace("-", ""));
        return s.substring(0, length);
    }
}

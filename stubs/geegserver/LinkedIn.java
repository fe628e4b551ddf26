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

import org.json.JSONObject;

/**
 * Served under base + "linkedin/" (the value for the app's geeg.linkedin_url setting), in place of
 * https://www.linkedin.com/ and https://api.linkedin.com/:
 * <ul>
 * <li>GET uas/oauth2/authorization?redirect_uri&amp;state: the sign-in page; its form (the member's
 * e-mail address) is POSTed back to the same path and answered with a redirect to
 * redirect_uri?code=..&amp;state=.. .</li>
 * <li>POST uas/oauth2/accessToken?code: {access_token} for a code issued by the sign-in, once.</li>
 * <li>GET v1/people/~:(id,public-profile-url)?format=json with "Authorization: Bearer token": the
 * member's {id, publicProfileUrl}.</li>
 * </ul>
 * A member is known by e-mail address and keeps its id.
 */
class LinkedIn {

    private static class Grant {
        String member, clientId, redirectUri;
    }

    /** The context path on the API server's HTTP server. class LinkedIn {

    /** The context path on the API server's HTTP server. */
    static final String PATH = "/linkedin/";

    private final String base;
    /** e-mail address to member id */
    private final Map<String, String> members = new HashMap<>();
    /** authorization code, and access token, to member id */
    private final Map<String, String> codes = new HashMap<>(), tokens = new HashMap<>();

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
                    ApiServer.send(ex, 200, "text/html; charset=utf-8", ("<html><body><form method=\"post\">"
                            + hidden("redirect_uri", query.get("redirect_uri")) + hidden("state", query.get("state"))
                            + "E-mail: <input type=\"email\" name=\"email\"> <input type=\"submit\" value=\"Allow\">"
                            + "</form></body></html>").getBytes(StandardCharsets.UTF_8));
                } else if (path.equals("uas/oauth2/authorization")) {
                    signIn(ex, form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
                } else if (path.equals("uas/oauth2/accessToken") && !get) {
                    String member = codes.remove(query.get("code"));
                    if (member == null) {
                        ApiServer.send(ex, 400, "text/plain", new byte[0]);
                    } else {
                        String token = random(32);
                        tokens.put(token, member);
                        json(ex, new JSONObject().put("access_token", token));
                    }
                } else if (path.equals("v1/people/~:(id,public-profile-url)") && get) {
                    String header = ex.getRequestHeaders().getFirst("Authorization");
                    String member = header == null ? null : tokens.get(header.replaceFirst("^Bearer ", ""));
                    if (member == null) {
                        ApiServer.send(ex, 401, "text/plain", new byte[0]);
                    } else {
                        json(ex, new JSONObject().put("id", member).put("publicProfileUrl", base + "in/" + member.toLowerCase()));
                    }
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

    /** The form of the sign-in page: the member allows the app and goes back to redirect_uri with a code. */
    private void signIn(HttpExchange ex, Map<String, String> form) throws IOException {
        String code = random(24);
        codes.put(code, members.computeIfAbsent(form.get("email").trim().toLowerCase(), e -> random(10)));
        String redirectUri = form.get("redirect_uri");
        String location = redirectUri + (redirectUri.contains("?") ? "&" : "?") + "code=" + code
                + (form.get("state") == null ? "" : "&state=" + URLEncoder.encode(form.get("state"), "UTF-8"));
        ex.getResponseHeaders().set("Location", location);
        ApiServer.send(ex, 302, "text/plain", new byte[0]);
    }

    // ---- HTTP ----

    private static String hidden(String name, String value) {
        return value == null ? "" : "<input type=\"hidden\" name=\"" + name + "\" value=\"" + value.replace("\"", "&quot;") + "\">";
    }

    private static void json(HttpExchange ex, JSONObject body) throws IOException {
        ApiServer.send(ex, 200, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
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

/** Stand-in for Hyves's OAuth sign-in and its wwws.create / tips.create calls, served beside ApiServer under /hyves/. */
package apiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * {@code /hyves/?ha_method=auth.requesttoken} gives a request token for the OAuth callback;
 * {@code /hyves/mini/api/authorize/} (the browser page) lets the one member in and redirects to
 * the callback with a verifier; {@code auth.accesstoken} trades token and verifier for an access
 * token; {@code wwws.create} and {@code tips.create} take a post for an access token, and answer
 * error 25 (token expired) for any other token. Signatures are not checked.
 */
public class HyvesStandIn {
    /** Posts received, oldest first: the ha_method followed by its values (emotion, where or title, body, category, rating). */
    public static final List<List<String>> posts = new CopyOnWriteArrayList<>();
    /** Request token to {callback, verifier}; issued access tokens. */
    static final Map<String, String[]> requests = new HashMap<>();
    static final Map<String, String> access = new HashMap<>();
    static int sCount;

    static synchronized void serve(HttpServer server) {
        posts.clear(); requests.clear(); access.clear();
        server.createContext("/hyves/", HyvesStandIn::handle);
    }

    static synchronized void handle(HttpExchange x) throws IOException {
        x.getRequestBody().readAllBytes();
        Map<String, String> a = TwitterServer.form(x.getRequestURI().getRawQuery(), "&");
        a.putAll(TwitterServer.form(x.getRequestHeaders().getFirst("Authorization"), ","));
        String method = a.getOrDefault("ha_method", ""), token = a.get("oauth_token"), out = null;
        String[] request = requests.get(token);
        int status = 200;
        if (x.getRequestURI().getPath().equals("/hyves/mini/api/authorize/") && request != null) {
            x.getResponseHeaders().set("Location", request[0] + "?oauth_token=" + token + "&oauth_verifier=" + request[1]);
            x.sendResponseHeaders(302, -1);
            x.close();
            return;
        } else if (method.equals("auth.requesttoken") && a.containsKey("oauth_callback")) {
            requests.put("hrt" + ++sCount, new String[] { a.get("oauth_callback"), "hv" + sCount });
            out = "oauth_token=hrt" + sCount + "&oauth_token_secret=hrs" + sCount + "&oauth_callback_confirmed=true";
        } else if (method.equals("auth.accesstoken") && request != null && request[1].equals(a.get("oauth_verifier"))) {
            requests.remove(token);
            access.put("hat" + ++sCount, token);
            out = "oauth_token=hat" + sCount + "&oauth_token_secret=has" + sCount;
        } else if (method.equals("wwws.create") || method.equals("tips.create")) {
            if (access.containsKey(token)) {
                posts.add(method.equals("wwws.create") ? List.of(method, a.get("emotion"), a.get("where"))
                        : List.of(method, a.get("title"), a.get("body"), a.get("tipcategoryid"), a.get("rating")));
                out = "{\"info\":{\"method\":\"" + method + "\"}}";
            } else {
                status = 401;
                out = "{\"error_code\":25,\"error_message\":\"Token expired\"}";
            }
        }
        byte[] body = out == null ? new byte[0] : out.getBytes(StandardCharsets.UTF_8);
        x.sendResponseHeaders(out == null ? 400 : status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            x.getResponseBody().write(body);
        }
        x.close();
    }
}

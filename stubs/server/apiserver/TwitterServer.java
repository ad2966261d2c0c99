/** Stand-in for Twitter's OAuth 1.0a sign-in (request token, authorize, access token) and status update endpoints, served beside ApiServer. */
package apiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * POST /oauth/request_token gives a request token for the consumer's callback; GET /oauth/authorize
 * (the browser page) signs the one test user in and redirects to the callback with a verifier;
 * POST /oauth/access_token trades token and verifier for an access token; POST
 * /1.1/statuses/update.json (or update_with_media.json) posts a tweet for an access token.
 * Signatures are not checked.
 */
public class TwitterServer {
    static final String USER = "weerfan";
    /** Tweets received, oldest first: {screen name, text}. */
    public static final List<String[]> tweets = new CopyOnWriteArrayList<>();
    /** Request token to {callback, verifier}; access token to the user. */
    static final Map<String, String[]> requests = new HashMap<>();
    static final Map<String, String> access = new HashMap<>();
    static int sCount;

    static synchronized void serve(HttpServer server) {
        tweets.clear(); requests.clear(); access.clear();
        server.createContext("/oauth/", TwitterServer::handle);
        server.createContext("/1.1/", TwitterServer::handle);
    }

    static synchronized void handle(HttpExchange x) throws IOException {
        byte[] body = x.getRequestBody().readAllBytes();
        Map<String, String> a = form(x.getRequestURI().getRawQuery(), "&");
        a.putAll(form(x.getRequestHeaders().getFirst("Authorization"), ","));
        String path = x.getRequestURI().getPath(), type = "application/x-www-form-urlencoded", out = null;
        String[] request = requests.get(a.get("oauth_token"));
        if (path.equals("/oauth/request_token") && a.containsKey("oauth_callback")) {
            String token = "rt" + ++sCount;
            requests.put(token, new String[] { a.get("oauth_callback"), "v" + sCount });
            out = "oauth_token=" + token + "&oauth_token_secret=rs" + sCount + "&oauth_callback_confirmed=true";
        } else if (path.equals("/oauth/authorize") && request != null) {
            x.getResponseHeaders().set("Location", request[0] + "?oauth_token=" + a.get("oauth_token") + "&oauth_verifier=" + request[1]);
            x.sendResponseHeaders(302, -1);
            x.close();
            return;
        } else if (path.equals("/oauth/access_token") && request != null && request[1].equals(a.get("oauth_verifier"))) {
            requests.remove(a.get("oauth_token"));
            access.put("at" + ++sCount, USER);
            out = "oauth_token=at" + sCount + "&oauth_token_secret=as" + sCount + "&user_id=1&screen_name=" + USER;
        } else if (path.startsWith("/1.1/statuses/update") && access.containsKey(a.get("oauth_token"))) {
            String contentType = x.getRequestHeaders().getFirst("Content-Type");
            String text = contentType != null && contentType.startsWith("multipart/")
                    ? new String(ApiServer.multipart(body, contentType).get("status"), StandardCharsets.UTF_8)
                    : form(new String(body, StandardCharsets.UTF_8), "&").get("status");
            tweets.add(new String[] { access.get(a.get("oauth_token")), text });
            type = "application/json; charset=utf-8";
            out = ApiServer.json(ApiServer.map("id", tweets.size(), "text", text));
        }
        byte[] bytes = out == null ? new byte[0] : out.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(out == null ? 401 : 200, out == null ? -1 : bytes.length);
        if (out != null) {
            x.getResponseBody().write(bytes);
        }
        x.close();
    }

    /** Name-value pairs of a query, form body or OAuth header (values quoted or not), decoded. */
    static Map<String, String> form(String text, String separator) {
        Map<String, String> values = new HashMap<>();
        Matcher m = Pattern.compile("([\\w.]+)=\"?([^\"" + separator + "]*)\"?").matcher(text == null ? "" : text);
        while (m.find()) {
            values.put(m.group(1), URLDecoder.decode(m.group(2), StandardCharsets.UTF_8));
        }
        return values;
    }
}

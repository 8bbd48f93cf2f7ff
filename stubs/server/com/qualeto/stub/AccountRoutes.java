/*
 * Part of the Qualeto API server stand-in (see QualetoServer): accounts. Registration, sign-in with a Weibo account
 * (the Sina app's token, or the code / verifier the Sina or QQ web page hands back; the accounts are in the seed's
 * "weiboAccounts") and the account settings (avatar, profile text, screen name). Users live in the seed's "users".
 * It also stands in for the static host's avatars (profile_images/), served from the pictures uploaded here.
 */
package com.qualeto.stub;

import static com.qualeto.stub.QualetoServer.map;

import com.qualeto.stub.QualetoServer.Request;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;

class AccountRoutes {
    private static final String CALLBACK = "http://www.redirect.example/?app=";
    private final QualetoServer server;
    private final Map<String, String> requestTokens = new HashMap<>();

    private AccountRoutes(QualetoServer server) {
        this.server = server;
    }

    static void install(QualetoServer server) {
        AccountRoutes routes = new AccountRoutes(server);
        server.route("user/register", routes::register);
        server.route("user/login/sso", r -> routes.signInWith(routes.account(r, "accessToken", r.param("accessToken")), r));
        server.route("user/login/oauth/url", routes::authorizeUrl);
        server.route("user/login/oauth", routes::loginByOAuth);
        server.route("setting/pic", routes::avatar);
        server.route("setting/profile", routes::profile);
        server.route("setting/screenname", routes::screenName);
        server.context("/profile_images/", routes::picture);
    }

    private Object register(Request request) {
        String email = request.param("email");
        for (JsonNode user : server.seed().get("users")) {
            if (email.equals(user.path("email").getTextValue())) {
                return map("error", "This e-mail is already registered");
            }
        }
        // until the user picks a screen name, the one given starts with "_"
        newUser("_" + email.substring(0, email.indexOf('@')), email, request.param("password"));
        return map("success", true);
    }

    private synchronized Object authorizeUrl(Request request) throws UnsupportedEncodingException {
        String app = request.param("app");
        String callback = URLEncoder.encode(CALLBACK + app, "UTF-8");
        if (!app.equals("QQ")) {
            return map("authUrl", "https://api.weibo.com/oauth2/authorize?client_id=qualeto&response_type=code"
                    + "&redirect_uri=" + callback);
        }
        String token = "rt" + requestTokens.size(), secret = UUID.randomUUID().toString();
        requestTokens.put(token, secret);
        Map<String, Object> answer = map("authUrl",
                "https://open.t.qq.com/cgi-bin/authorize?oauth_token=" + token + "&oauth_callback=" + callback);
        answer.put("ts", secret);
        return answer;
    }

    private synchronized Object loginByOAuth(Request request) {
        if (request.param("code") != null) {
            return signInWith(account(request, "code", request.param("code")), request);
        }
        boolean issued = request.param("ts") != null
                && request.param("ts").equals(requestTokens.remove(request.param("oauth_token")));
        return signInWith(issued ? account(request, "code", request.param("oauth_verifier")) : null, request);
    }

    private JsonNode account(Request request, String field, String value) {
        for (JsonNode account : server.seed().path("weiboAccounts")) {
            if (account.get("app").asText().equals(request.param("app")) && account.path(field).asText().equals(value)) {
                return account;
            }
        }
        return null;
    }

    /** Signs in the user of the Weibo account; an account of no user yet makes one, without e-mail. */
    private synchronized Object signInWith(JsonNode account, Request request) {
        if (account == null) {
            return map("error", "Weibo sign-in failed");
        }
        if (!account.has("user")) {
            ObjectNode user = newUser("_" + account.get("name").asText(), null, UUID.randomUUID().toString());
            ((ObjectNode) account).put("user", user.get("name").asText());
        }
        JsonNode user = server.user(account.get("user").asText());
        request.setCookie(server.signIn(user.get("name").asText()));
        Map<String, Object> answer = map("user", QualetoServer.mobileUser(user));
        answer.put("email", user.path("email").getTextValue());
        return answer;
    }

    private synchronized ObjectNode newUser(String screenName, String email, String password) {
        ArrayNode users = (ArrayNode) server.seed().get("users");
        ObjectNode user = users.addObject();
        user.put("id", "u" + users.size());
        user.put("name", "user" + users.size());
        user.put("screenName", screenName);
        user.put("email", email);
        user.put("password", password);
        return user;
    }

    private Object avatar(Request request) {
        ObjectNode user = (ObjectNode) server.user(request);
        if (user == null) {
            return expired(request);
        }
        // the body holds one file part: its headers end at the first empty line, its data at the closing boundary
        byte[] body = request.body;
        int start = indexOf(body, "\r\n\r\n".getBytes(), 0) + 4;
        int end = indexOf(body, ("\r\n" + new String(body, 0, indexOf(body, "\r\n".getBytes(), 0))).getBytes(), start);
        user.put("picture", Arrays.copyOfRange(body, start, end));
        user.put("imageName", user.get("name").asText() + "-" + System.nanoTime() + ".png");
        return map("success", true);
    }

    /** profile_images/, then b (big) or m, then the user's image name. */
    private void picture(HttpExchange exchange) throws IOException {
        String imageName = exchange.getRequestURI().getPath().substring("/profile_images/".length() + 1);
        for (JsonNode user : server.seed().get("users")) {
            if (imageName.equals(user.path("imageName").getTextValue()) && user.has("picture")) {
                byte[] picture = user.get("picture").getBinaryValue();
                exchange.sendResponseHeaders(200, picture.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(picture);
                }
                return;
            }
        }
        exchange.sendResponseHeaders(404, -1);
        exchange.close();
    }

    private Object profile(Request request) {
        ObjectNode user = (ObjectNode) server.user(request);
        if (user == null) {
            return expired(request);
        }
        user.put("description", request.param("description"));
        return map("success", true);
    }

    private synchronized Object screenName(Request request) {
        ObjectNode user = (ObjectNode) server.user(request);
        if (user == null) {
            return expired(request);
        }
        String name = request.param("screenName");
        for (JsonNode other : server.seed().get("users")) {
            if (other != user && other.get("screenName").asText().equals(name)) {
                return map("error", "This screen name is taken");
            }
        }
        user.put("screenName", name);
        return map("success", true);
    }

    /** The answer to a session the server no longer knows: an emptied uid cookie. */
    private static Object expired(Request request) {
        request.setCookie("uid=\"\"; Path=/");
        return new HashMap<String, Object>();
    }

    private static int indexOf(byte[] data, byte[] part, int from) {
        for (int i = from; i <= data.length - part.length; i++) {
            if (Arrays.equals(Arrays.copyOfRange(data, i, i + part.length), part)) {
                return i;
            }
        }
        return -1;
    }
}

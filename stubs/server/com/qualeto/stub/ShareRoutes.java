/*
 * Part of the Qualeto API server stand-in (see QualetoServer): sharing and Weibo. Article bodies, the share text
 * and the shares, binding a Weibo account (after the Sina app's sign-in or the web authorization, whose pages are
 * hosts played by the tests), the Weibo sync settings, and the bound apps and seen prompts of a user's profile.
 * Accounts bound from the start come from the seed's "appAccounts" (user name -> app -> Weibo name).
 */
package com.qualeto.stub;

import static com.qualeto.stub.QualetoServer.map;

import com.qualeto.stub.QualetoServer.Request;

import java.net.URLEncoder;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.codehaus.jackson.JsonNode;

public class ShareRoutes {
    /** Where the providers send the browser back after an authorization (the app watches for it). */
    public static final String CALLBACK = "http://www.redirect.example/callback";

    private final QualetoServer server;
    /** Bound Weibo accounts: user name -> app -> Weibo name. */
    public final Map<String, Map<String, String>> accounts = new ConcurrentHashMap<>();
    /** Sync settings by "user/app". */
    public final Map<String, Map<String, Object>> settings = new ConcurrentHashMap<>();
    public final Map<String, Set<String>> prompts = new ConcurrentHashMap<>();
    /** Each share: user, app, content, img. */
    public final List<Map<String, String>> shares = new CopyOnWriteArrayList<>();
    private final Map<String, String> tokenSecrets = new ConcurrentHashMap<>();

    private ShareRoutes(QualetoServer server) {
        this.server = server;
        for (Iterator<Map.Entry<String, JsonNode>> it = server.seed().path("appAccounts").getFields(); it.hasNext();) {
            Map.Entry<String, JsonNode> user = it.next();
            for (Iterator<String> apps = user.getValue().getFieldNames(); apps.hasNext();) {
                String app = apps.next();
                account(user.getKey()).put(app, user.getValue().get(app).asText());
            }
        }
        for (JsonNode user : server.seed().path("users")) {
            for (Iterator<String> apps = user.path("appUserNames").getFieldNames(); apps.hasNext();) {
                String app = apps.next();
                account(user.get("name").asText()).put(app, user.get("appUserNames").get(app).asText());
            }
        }
    }

    static ShareRoutes install(QualetoServer server) {
        ShareRoutes routes = new ShareRoutes(server);
        server.route("share/get", routes::shareText);
        server.route("share", routes::share);
        server.route("tool/sso", routes::bindBySso);
        server.route("tool/oauth/url", routes::authorizeUrl);
        server.route("tool/oauth", routes::bindByOAuth);
        server.route("tool/apps", routes::syncSettings);
        server.route("user/prompt/add", routes::addPrompt);
        QualetoServer.Route userProfile = server.routeOf("user/popup/profile");
        server.route("user/popup/profile", request -> routes.profile(request, userProfile));
        return routes;
    }

    private Map<String, String> account(String name) {
        return accounts.computeIfAbsent(name, k -> new ConcurrentHashMap<>());
    }

    private Object shareText(Request request) {
        JsonNode article = server.article(request.param("id"));
        if (article == null) {
            return map("error", "No such article");
        }
        String text = article.get("content").asText().replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
        Map<String, Object> answer = map("content",
                "【" + article.get("title").asText() + "】" + text + " (" + article.get("website").asText() + ")");
        answer.put("shareImage", article.path("image").asText());
        return answer;
    }

    private Object share(Request request) {
        JsonNode user = server.user(request);
        String app = request.param("app");
        if (user == null || !account(user.get("name").asText()).containsKey(app)) {
            return map("error", "Bind the app first");
        }
        Map<String, String> share = new LinkedHashMap<>();
        share.put("user", user.get("name").asText());
        share.put("app", app);
        share.put("content", request.param("content"));
        share.put("img", request.param("img"));
        shares.add(share);
        return new HashMap<String, Object>();
    }

    /** Binds the app to the signed-in user: its Weibo account takes the user's screen name. */
    private Object bind(Request request, boolean authorized) {
        JsonNode user = server.user(request);
        if (user == null) {
            return map("error", "Sign in first");
        } else if (!authorized) {
            return map("error", "The authorization was refused");
        }
        account(user.get("name").asText()).put(request.param("app"), user.get("screenName").asText());
        return new HashMap<String, Object>();
    }

    private Object bindBySso(Request request) {
        String token = request.param("accessToken");
        return bind(request, token != null && !token.isEmpty());
    }

    private Object authorizeUrl(Request request) throws java.io.IOException {
        String app = request.param("app");
        String callback = URLEncoder.encode(CALLBACK + "?app=" + app, "UTF-8");
        if ("QQ".equals(app)) {
            String token = UUID.randomUUID().toString(), secret = UUID.randomUUID().toString();
            tokenSecrets.put(token, secret);
            Map<String, Object> answer = map("authUrl",
                    "https://open.t.qq.com/cgi-bin/authorize?oauth_token=" + token + "&oauth_callback=" + callback);
            answer.put("ts", secret);
            return answer;
        }
        return map("authUrl", "https://api.weibo.com/oauth2/authorize?client_id=qualeto&response_type=code"
                + "&redirect_uri=" + callback);
    }

    private Object bindByOAuth(Request request) {
        if ("QQ".equals(request.param("app"))) {
            String secret = tokenSecrets.remove(String.valueOf(request.param("oauth_token")));
            return bind(request, secret != null && secret.equals(request.param("ts"))
                    && request.param("oauth_verifier") != null);
        }
        String code = request.param("code");
        return bind(request, code != null && !code.isEmpty());
    }

    private Object syncSettings(Request request) {
        JsonNode user = server.user(request);
        String app = request.param("app");
        if (user == null || !account(user.get("name").asText()).containsKey(app)) {
            return map("error", "Bind the app first");
        }
        Map<String, Object> setting = settings.computeIfAbsent(user.get("name").asText() + "/" + app, k -> {
            Map<String, Object> defaults = map("likeFormat", "{title}{content}{thumbnail}");
            defaults.put("syncLike", true);
            defaults.put("syncComment", true);
            defaults.put("syncCommentLike", false);
            return defaults;
        });
        if (!"POST".equals(request.method)) {
            return map("settings", setting);
        }
        setting.put("likeFormat", request.param("likeFormat"));
        for (String flag : new String[] {"syncLike", "syncComment", "syncCommentLike"}) {
            setting.put(flag, Boolean.parseBoolean(request.param(flag)));
        }
        return map("success", true);
    }

    private Object addPrompt(Request request) {
        JsonNode user = server.user(request);
        if (user == null) {
            return map("error", "Sign in first");
        }
        prompts.computeIfAbsent(user.get("name").asText(), k -> new LinkedHashSet<>()).add(request.param("prompt"));
        return new HashMap<String, Object>();
    }

    /** The user's profile as UserRoutes answers it, with the apps bound and the prompts seen here. */
    @SuppressWarnings("unchecked")
    private Object profile(Request request, QualetoServer.Route userProfile) throws IOException {
        Map<String, Object> answer = (Map<String, Object>) userProfile.handle(request);
        String name = ((Map<String, Object>) answer.get("pageUser")).get("name").toString();
        ((Map<String, Object>) answer.get("userDetail")).put("appUserNames", account(name));
        Set<Object> seen = new LinkedHashSet<>();
        ((Iterable<?>) answer.get("userPrompts")).forEach(p -> seen.add(p instanceof JsonNode ? ((JsonNode) p).asText() : p));
        seen.addAll(prompts.getOrDefault(name, Collections.emptySet()));
        answer.put("userPrompts", seen);
        return answer;
    }
}

/*
 * Stand-in for the Qualeto API server (not rebuilt here): a small in-memory server on com.sun.net.httpserver that
 * serves app/mobile/<path> for the calls the app makes, with the JSON shapes the app reads. Every answer is
 * computed from its state and the request; its content comes from a seed file given by the run or the test.
 */
package com.qualeto.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

public class QualetoServer {
    private static final String PREFIX = "/app/mobile/";
    static final ObjectMapper MAPPER = new ObjectMapper();

    private final HttpServer server;
    private final JsonNode seed;
    private final Map<String, Route> routes = new HashMap<>();
    private final Map<String, String> devices = new HashMap<>();
    private final Map<String, String> sessionUsers = new HashMap<>();
    private final List<Map<String, String>> crashReports = new CopyOnWriteArrayList<>();
    /** What users did, started from the seed: the one state that every route reads and writes. */
    private final List<Action> actions = new CopyOnWriteArrayList<>();
    private long lastTime;
    private int commentIds;
    public final PushRoutes push;
    public final FeedbackRoutes feedback;
    public final UpdateRoutes updates;
    public final ShareRoutes shares;

    /** A like of an article (ITEM_LIKE), a comment (COMMENT, a reply when repliedId is set), a like of a comment
     * (COMMENT_LIKE) or a follow of a user (FOLLOW). */
    public static class Action {
        public final String type, user, itemId, commentId, content, repliedId, followed;
        public final long time;

        Action(String type, String user, String itemId, String commentId, String content, String repliedId,
                String followed, long time) {
            this.type = type;
            this.user = user;
            this.itemId = itemId;
            this.commentId = commentId;
            this.content = content;
            this.repliedId = repliedId;
            this.followed = followed;
            this.time = time;
        }

        public boolean is(String type, String user) {
            return this.type.equals(type) && (user == null || user.equals(this.user));
        }
    }

    public interface Route {
        Object handle(Request request) throws IOException;
    }

    public static class Request {
        public final String method;
        public final String path;
        public final Map<String, List<String>> params;
        public final String session;
        public byte[] body;
        final Map<String, String> responseHeaders = new LinkedHashMap<>();

        Request(String method, String path, Map<String, List<String>> params, String session) {
            this.method = method;
            this.path = path;
            this.params = params;
            this.session = session;
        }

        public String param(String name) {
            List<String> values = params.get(name);
            return values == null ? null : values.get(0);
        }

        public void setCookie(String cookie) {
            responseHeaders.put("Set-Cookie", cookie);
        }
    }

    public QualetoServer(File seedFile) throws IOException {
        seed = MAPPER.readTree(seedFile);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        for (JsonNode like : seed.path("itemLikes")) {
            actions.add(new Action("ITEM_LIKE", like.get("user").asText(), like.get("item").asText(), null, null, null,
                    null, like.get("time").asLong()));
        }
        for (JsonNode article : seed.path("articles")) {
            String itemId = article.get("id").asText();
            for (JsonNode c : article.path("comments")) {
                long time = c.path("time").asLong(article.get("time").asLong());
                actions.add(new Action("COMMENT", c.get("user").asText(), itemId, c.get("id").asText(),
                        c.get("content").asText(), c.path("rcid").getTextValue(), null, time));
                for (JsonNode liker : c.path("likedBy")) {
                    actions.add(new Action("COMMENT_LIKE", liker.asText(), itemId, c.get("id").asText(), null, null,
                            null, ++time));
                }
            }
        }
        for (JsonNode follow : seed.path("follows")) {
            actions.add(new Action("FOLLOW", follow.get(0).asText(), null, null, null, null, follow.get(1).asText(),
                    follow.path(2).asLong()));
        }
        route("first", this::first);
        route("android/update", this::appUpdate);
        route("android/crash-report", this::crashReport);
        route("user/login", this::login);
        push = PushRoutes.install(this);
        feedback = FeedbackRoutes.install(this);
        UserRoutes.install(this);
        AccountRoutes.install(this);
        updates = UpdateRoutes.install(this);
        CommentRoutes.install(this);
        MainRoutes.install(this);
        MessageRoutes.install(this);
        shares = ShareRoutes.install(this);
        ArticleRoutes.install(this);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public void route(String path, Route route) {
        routes.put(path, route);
    }

    public Route routeOf(String path) {
        return routes.get(path);
    }

    /** Serves every path under the prefix (outside app/mobile/, e.g. the static host's files) with the handler. */
    public void context(String prefix, com.sun.net.httpserver.HttpHandler handler) {
        server.createContext(prefix, handler);
    }

    public JsonNode seed() {
        return seed;
    }

    public List<Map<String, String>> crashReports() {
        return crashReports;
    }

    public String deviceOf(String session) {
        return devices.get(session);
    }

    /** The seed's user with this login name, or null. */
    public JsonNode user(String name) {
        return find("users", "name", name);
    }

    /** The user signed in on the request's session, or null. */
    public JsonNode user(Request request) {
        return request.session == null ? null : user(sessionUsers.get(request.session));
    }

    /** The name of the user signed in on the request's session, or null. */
    public String name(Request request) {
        JsonNode user = user(request);
        return user == null ? null : user.get("name").asText();
    }

    /** The seed's user with this screen name, or null. */
    public JsonNode byScreenName(String screenName) {
        return find("users", "screenName", screenName);
    }

    /** The seed's article, or null. */
    public JsonNode article(String id) {
        return find("articles", "id", id);
    }

    /** The seed's entry of this list whose field holds this value, or null. */
    private JsonNode find(String list, String field, String value) {
        for (JsonNode entry : seed.path(list)) {
            if (entry.get(field).asText().equals(value)) {
                return entry;
            }
        }
        return null;
    }

    /** Records what the user does now, and answers it. */
    public synchronized Action act(String type, String user, String itemId, String commentId, String content,
            String repliedId, String followed) {
        lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
        Action action = new Action(type, user, itemId, commentId, content, repliedId, followed, lastTime);
        actions.add(action);
        return action;
    }

    /** Takes back what users did that matches (an unlike, an unfollow, a deleted comment); answers if there was any. */
    public boolean undo(Predicate<Action> which) {
        return actions.removeIf(which);
    }

    /** What users did that matches, newest first. */
    public List<Action> actions(Predicate<Action> which) {
        return actions.stream().filter(which).sorted((a, b) -> Long.compare(b.time, a.time))
                .collect(Collectors.toList());
    }

    /** The comment with this id, or null. */
    public Action comment(String id) {
        List<Action> found = actions(a -> a.is("COMMENT", null) && a.commentId.equals(id));
        return found.isEmpty() ? null : found.get(0);
    }

    /** An id no comment has yet. */
    public synchronized String newCommentId() {
        String id;
        do {
            id = "c" + ++commentIds;
        } while (comment(id) != null);
        return id;
    }

    public boolean follows(String user, String other) {
        return !actions(a -> a.is("FOLLOW", user) && a.followed.equals(other)).isEmpty();
    }

    /** The item as the app reads it (MobileItem), with its first image's thumbnail. */
    public Map<String, Object> item(String id) {
        JsonNode article = article(id);
        JsonNode image = article.path("images").path(0);
        return map("id", id, "metadata", article.get("title").asText(), "thumbnailUrl", image.isMissingNode() ? null
                : url() + "item_images/" + id + "/" + image.asText() + "/ti", "creationTime", article.get("time").asLong());
    }

    /** The item's entry in a list (MobileItemEntry): its images, counts and the viewer's like. */
    public Map<String, Object> itemEntry(String id, String viewer) {
        JsonNode article = article(id);
        List<String> imageIds = new ArrayList<>();
        article.path("images").forEach(image -> imageIds.add(image.asText()));
        return map("item", item(id), "websiteName", article.get("website").asText(), "numUsersLikeIt",
                actions(a -> a.is("ITEM_LIKE", null) && a.itemId.equals(id)).size(), "numUsersCommentIt",
                actions(a -> a.is("COMMENT", null) && a.itemId.equals(id)).size(), "numWeiboCommentIt",
                article.path("weiboComments").size(), "likedByLoginUser",
                viewer != null && !actions(a -> a.is("ITEM_LIKE", viewer) && a.itemId.equals(id)).isEmpty(),
                "obBigImageIds", imageIds);
    }

    /** The comment as the app reads it (MobileCommentDetail), with its likes and the viewer's like. */
    public Map<String, Object> commentDetail(Action c, String viewer) {
        List<Action> likes = actions(a -> a.is("COMMENT_LIKE", null) && a.commentId.equals(c.commentId));
        return map("comment", map("id", c.commentId, "user", mobileUser(user(c.user)), "itemId", c.itemId, "content",
                c.content, "commentTime", c.time, "repliedCommentId", c.repliedId), "likeCount", likes.size(),
                "likedByLogin", likes.stream().anyMatch(a -> a.user.equals(viewer)));
    }

    /** A JSON object of these keys and values, in order. */
    public static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /** Opens a session for the user, as a login does, and answers its cookie. */
    public synchronized String signIn(String name) {
        String session = "s" + Integer.toHexString((name + devices.size() + sessionUsers.size()).hashCode());
        sessionUsers.put(session, name);
        return "qsid=" + session + "; Path=/";
    }

    /** The user as the app reads it (MobileUser). */
    public static Map<String, Object> mobileUser(JsonNode user) {
        Map<String, Object> mobileUser = new LinkedHashMap<>();
        for (String field : new String[] {"id", "name", "screenName", "imageName", "description"}) {
            mobileUser.put(field, user.path(field).isMissingNode() ? null : user.get(field).asText());
        }
        return mobileUser;
    }

    private synchronized Object first(Request request) {
        String session = "s" + Integer.toHexString((request.param("device") + devices.size()).hashCode());
        devices.put(session, request.param("device"));
        request.setCookie("qsid=" + session + "; Path=/");
        return new HashMap<String, Object>();
    }

    private Object login(Request request) {
        Map<String, Object> answer = new HashMap<>();
        for (JsonNode user : seed.path("users")) {
            if (user.get("email").asText().equals(request.param("email"))
                    && user.get("password").asText().equals(request.param("password"))) {
                request.setCookie(signIn(user.get("name").asText()));
                answer.put("user", mobileUser(user));
                return answer;
            }
        }
        answer.put("error", "Wrong e-mail or password");
        return answer;
    }

    private Object appUpdate(Request request) {
        JsonNode app = seed.get("app");
        String version = request.param("v");
        String newest = app.get("newestVersion").asText();
        Map<String, Object> info = new HashMap<>();
        if (compareVersions(version, newest) >= 0) {
            info.put("versionState", "NEWEST");
        } else {
            info.put("versionState",
                    compareVersions(version, app.get("minSupportedVersion").asText()) < 0 ? "MUST_UPDATE" : "SUPPORT");
            info.put("newestVersion", newest);
            info.put("releaseNote", app.get("releaseNote").asText());
            info.put("downloadUrl", url() + "download/qualeto-" + newest + ".apk");
        }
        Map<String, Object> answer = new HashMap<>();
        answer.put("mobileAppUpdateInfo", info);
        return answer;
    }

    private Object crashReport(Request request) {
        Map<String, String> report = new HashMap<>();
        for (Map.Entry<String, List<String>> e : request.params.entrySet()) {
            report.put(e.getKey(), e.getValue().get(0));
        }
        crashReports.add(report);
        return new HashMap<String, Object>();
    }

    static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = (i < x.length ? Integer.parseInt(x[i]) : 0) - (i < y.length ? Integer.parseInt(y[i]) : 0);
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getRawQuery();
            byte[] raw = IOUtils.toByteArray(exchange.getRequestBody());
            String body = new String(raw, "UTF-8");
            if (path.startsWith("/download/")) {
                String version = path.substring(path.lastIndexOf('-') + 1, path.length() - ".apk".length());
                send(exchange, 200, ("APK of Qualeto " + version).getBytes("UTF-8"));
                return;
            }
            Route route = path.startsWith(PREFIX) ? routes.get(path.substring(PREFIX.length())) : null;
            if (route == null) {
                send(exchange, 404, "{}".getBytes("UTF-8"));
                return;
            }
            Map<String, List<String>> params = parseParams(query);
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                params.putAll(parseParams(body));
            }
            Request request = new Request(exchange.getRequestMethod(), path.substring(PREFIX.length()), params,
                    session(exchange.getRequestHeaders().getFirst("Cookie")));
            request.body = raw;
            Object answer = route.handle(request);
            for (Map.Entry<String, String> h : request.responseHeaders.entrySet()) {
                exchange.getResponseHeaders().add(h.getKey(), h.getValue());
            }
            send(exchange, 200, answer instanceof byte[] ? (byte[]) answer : MAPPER.writeValueAsBytes(answer));
        } catch (RuntimeException e) {
            send(exchange, 500, "{}".getBytes("UTF-8"));
        }
    }

    private static String session(String cookie) {
        if (cookie != null) {
            for (String part : cookie.split(";")) {
                if (part.trim().startsWith("qsid=")) {
                    return part.trim().substring("qsid=".length());
                }
            }
        }
        return null;
    }

    private static Map<String, List<String>> parseParams(String query) throws IOException {
        Map<String, List<String>> params = new LinkedHashMap<>();
        if (query != null && !query.isEmpty()) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                params.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
            }
        }
        return params;
    }

    private static void send(HttpExchange exchange, int code, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(code, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }
}

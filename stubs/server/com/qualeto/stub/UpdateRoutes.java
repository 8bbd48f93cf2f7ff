/*
 * Part of the Qualeto API server stand-in (see QualetoServer): the updates feed, the notifications and the
 * notification settings. Feeds and notifications are computed from what users did on the stand-in (likes of
 * articles, comments, likes of comments: likeItem, comment and likeComment) and the seed's "follows"; a user's
 * articles are the ones they liked. Settings are kept per user (per device session when logged out).
 */
package com.qualeto.stub;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import org.codehaus.jackson.JsonNode;

public class UpdateRoutes {
    static final int PAGE = 10;
    private static final Map<QualetoServer, UpdateRoutes> ALL = Collections.synchronizedMap(new HashMap<>());

    private final QualetoServer server;
    private final List<Action> actions = new CopyOnWriteArrayList<>();
    private final Map<String, Map<String, Object>> settings = new ConcurrentHashMap<>();
    private long lastTime;

    /** A like of an article (ITEM_LIKE), a comment (COMMENT) or a like of a comment (COMMENT_LIKE). */
    static class Action {
        final String type, user, itemId, commentId, content, repliedId;
        final long time;

        Action(String type, String user, String itemId, String commentId, String content, String repliedId, long time) {
            this.type = type;
            this.user = user;
            this.itemId = itemId;
            this.commentId = commentId;
            this.content = content;
            this.repliedId = repliedId;
            this.time = time;
        }
    }

    private UpdateRoutes(QualetoServer server) {
        this.server = server;
    }

    static void install(QualetoServer server) {
        UpdateRoutes routes = new UpdateRoutes(server);
        ALL.put(server, routes);
        server.route("update/v2/site", r -> routes.page(r, a -> true));
        server.route("update/v2/get", r -> routes.page(r, a -> routes.follows(name(server, r), a.user)));
        server.route("notification/aggregated/v2/other", routes::aggregated);
        server.route("notification/all", routes::all);
        server.route("setting/notify", r -> routes.setting(r, "notifyPref"));
        server.route("setting/push", r -> routes.setting(r, "pushOptions"));
    }

    public static UpdateRoutes of(QualetoServer server) {
        return ALL.get(server);
    }

    public void likeItem(String user, String itemId) {
        add("ITEM_LIKE", user, itemId, null, null, null);
    }

    /** Posts a comment (a reply when repliedCommentId is given) and answers its id. */
    public String comment(String user, String itemId, String content, String repliedCommentId) {
        String id = "c" + (actions.size() + 1);
        add("COMMENT", user, itemId, id, content, repliedCommentId);
        return id;
    }

    public void likeComment(String user, String commentId) {
        add("COMMENT_LIKE", user, commentOf(commentId).itemId, commentId, null, null);
    }

    private synchronized void add(String type, String user, String itemId, String commentId, String content,
            String repliedId) {
        lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
        actions.add(new Action(type, user, itemId, commentId, content, repliedId, lastTime));
    }

    private static String name(QualetoServer server, QualetoServer.Request request) {
        JsonNode user = server.user(request);
        return user == null ? null : user.get("name").asText();
    }

    private boolean follows(String user, String other) {
        for (JsonNode follow : server.seed().path("follows")) {
            if (follow.get(0).asText().equals(user) && follow.get(1).asText().equals(other)) {
                return true;
            }
        }
        return false;
    }

    private Object page(QualetoServer.Request request, Predicate<Action> filter) {
        String viewer = name(server, request);
        long before = request.param("m") == null ? Long.MAX_VALUE : Long.parseLong(request.param("m"));
        List<Action> found = new ArrayList<>();
        for (Action a : newestFirst()) {
            if (a.time < before && filter.test(a)) {
                found.add(a);
            }
        }
        List<Map<String, Object>> entries = new ArrayList<>();
        for (Action a : found.subList(0, Math.min(PAGE, found.size()))) {
            Map<String, Object> entry = map("type", a.type, "actionUser", user(a.user), "actionTime", a.time);
            if (a.type.equals("ITEM_LIKE")) {
                entry.put("itemEntry", map("item", item(a.itemId), "websiteName", article(a.itemId).get("website")
                        .asText(), "numUsersLikeIt", count("ITEM_LIKE", a.itemId, null, null), "numUsersCommentIt",
                        count("COMMENT", a.itemId, null, null), "likedByLoginUser",
                        count("ITEM_LIKE", a.itemId, null, viewer) > 0));
            } else {
                entry.put("item", item(a.itemId));
                entry.put("commentDetail", detail(a.commentId, viewer));
                entry.put("repliedCommentDetail", a.repliedId == null ? null : detail(a.repliedId, viewer));
            }
            entries.add(entry);
        }
        return map("updateEntries", entries, "maxActionTimeInMs",
                found.size() > PAGE ? found.get(PAGE - 1).time : null);
    }

    /** What happened to the user's articles (the ones they liked) and comments, newest first. */
    private List<Map<String, Object>> notifications(String user) {
        List<Map<String, Object>> found = new ArrayList<>();
        for (Action a : newestFirst()) {
            if (user == null || a.user.equals(user)) {
                continue;
            }
            boolean mine = count("ITEM_LIKE", a.itemId, null, user) > 0;
            String type = null;
            if (a.type.equals("COMMENT") && a.content.contains("@" + user(user).get("screenName"))) {
                type = "AT";
            } else if (a.type.equals("COMMENT") && (mine || a.repliedId != null && commentOf(a.repliedId).user
                    .equals(user)) || a.type.equals("ITEM_LIKE") && mine) {
                type = a.type;
            } else if (a.type.equals("COMMENT_LIKE") && commentOf(a.commentId).user.equals(user)) {
                type = a.type;
            }
            String range = type == null || type.equals("AT") ? "ALL" : (String) settings(user, "notifyPref").get(
                    type.equals("ITEM_LIKE") ? "notifyItemLike" : type.equals("COMMENT") ? "notifyComment"
                            : "notifyCommentLike");
            if (type != null && !range.equals("NONE") && (range.equals("ALL") || follows(user, a.user))) {
                found.add(map("type", type, "eventUser", user(a.user), "time", a.time, "item", item(a.itemId),
                        "action", a));
            }
        }
        return found;
    }

    private Object aggregated(QualetoServer.Request request) {
        String viewer = name(server, request);
        Map<String, Map<String, Object>> byItem = new LinkedHashMap<>();
        Set<String> grouped = new HashSet<>();
        for (Map<String, Object> n : notifications(viewer)) {
            Action a = (Action) n.remove("action");
            Map<String, Object> aggregate = byItem.computeIfAbsent(a.itemId, id -> map("type", "UPDATE", "item",
                    item(id), "itemLikeNotifications", new ArrayList<>(), "commentNotificationGroups",
                    new ArrayList<>()));
            if (a.type.equals("ITEM_LIKE")) {
                list(aggregate, "itemLikeNotifications").add(n);
            } else if (grouped.add(a.commentId)) {
                List<Map<String, Object>> likedUsers = new ArrayList<>();
                for (Action like : newestFirst()) {
                    if (like.type.equals("COMMENT_LIKE") && like.commentId.equals(a.commentId)) {
                        likedUsers.add(user(like.user));
                    }
                }
                list(aggregate, "commentNotificationGroups").add(map("detail", detail(a.commentId, viewer),
                        "likedUsers", likedUsers));
            }
        }
        return map("notificationAggregates", new ArrayList<>(byItem.values()));
    }

    private Object all(QualetoServer.Request request) {
        String viewer = name(server, request);
        List<Map<String, Object>> infos = notifications(viewer);
        infos.forEach(n -> n.remove("action"));
        for (JsonNode user : server.seed().path("users")) {
            if (follows(user.get("name").asText(), viewer)) {
                infos.add(map("type", "FOLLOW", "eventUser", QualetoServer.mobileUser(user), "time", 0L));
            }
        }
        return map("notificationInfos", infos);
    }

    /** GET answers the stored setting (or the defaults) under its field; POST stores the posted values. */
    private Object setting(QualetoServer.Request request, String field) {
        if (server.user(request) == null && field.equals("notifyPref")) {
            return map("success", false);
        }
        Map<String, Object> values = settings(server.user(request) != null ? name(server, request) : request.session,
                field);
        if (!request.method.equals("POST")) {
            return map(field, values);
        }
        for (String name : values.keySet()) {
            String value = request.param(name);
            if (value != null) {
                values.put(name, values.get(name) instanceof Boolean ? (Object) Boolean.valueOf(value) : value);
            }
        }
        return map("success", true);
    }

    /** The settings kept for a user (or a device session), under the field the app reads them from. */
    public Map<String, Object> settings(String owner, String field) {
        return settings.computeIfAbsent(owner + " " + field, k -> field.equals("notifyPref")
                ? map("notifyItemLike", "ALL", "notifyComment", "ALL", "notifyCommentLike", "ALL",
                        "emailFollowFrequency", "DAILY", "emailPrivateMsg", true, "emailAt", true)
                : map("pushImportantNews", true, "pushQualetoNotify", true, "pushNewPrivateMsg", true,
                        "pushNewFollowing", true, "pushAt", true, "pushCommentLiked", true, "pushFriendJoin", true));
    }

    private List<Action> newestFirst() {
        List<Action> sorted = new ArrayList<>(actions);
        sorted.sort(Comparator.comparingLong((Action a) -> a.time).reversed());
        return sorted;
    }

    private Action commentOf(String commentId) {
        for (Action a : actions) {
            if (a.type.equals("COMMENT") && a.commentId.equals(commentId)) {
                return a;
            }
        }
        throw new IllegalArgumentException("No comment " + commentId);
    }

    private long count(String type, String itemId, String commentId, String user) {
        return actions.stream().filter(a -> a.type.equals(type) && (itemId == null || a.itemId.equals(itemId))
                && (commentId == null || commentId.equals(a.commentId)) && (user == null || a.user.equals(user)))
                .count();
    }

    private Map<String, Object> detail(String commentId, String viewer) {
        Action c = commentOf(commentId);
        return map("comment", map("id", c.commentId, "user", user(c.user), "itemId", c.itemId, "content", c.content,
                "commentTime", c.time, "repliedCommentId", c.repliedId), "likeCount",
                count("COMMENT_LIKE", null, commentId, null), "likedByLogin",
                viewer != null && count("COMMENT_LIKE", null, commentId, viewer) > 0);
    }

    private Map<String, Object> user(String name) {
        return QualetoServer.mobileUser(server.user(name));
    }

    private JsonNode article(String id) {
        for (JsonNode article : server.seed().path("articles")) {
            if (article.get("id").asText().equals(id)) {
                return article;
            }
        }
        throw new IllegalArgumentException("No article " + id);
    }

    private Map<String, Object> item(String id) {
        JsonNode article = article(id);
        return map("id", id, "metadata", article.get("title").asText(), "thumbnailUrl", null, "creationTime",
                article.get("time").asLong());
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Map<String, Object> map, String key) {
        return (List<Object>) map.get(key);
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }
}

/*
 * Part of the Qualeto API server stand-in (see QualetoServer): the updates feed, the notifications and the
 * notification settings. Feeds and notifications are computed from what users did (the server's actions: likes of
 * articles, comments, likes of comments and follows); a notification is unread until a notification route has
 * listed it to its user. Settings are kept per user (per device session when logged out).
 */
package com.qualeto.stub;

import static com.qualeto.stub.QualetoServer.map;

import com.qualeto.stub.QualetoServer.Action;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class UpdateRoutes {
    static final int PAGE_SIZE = 10;

    private final QualetoServer server;
    private final Map<String, Map<String, Object>> settings = new ConcurrentHashMap<>();
    /** The notifications listed to each user. */
    private final Map<String, Set<Action>> listed = new ConcurrentHashMap<>();

    private UpdateRoutes(QualetoServer server) {
        this.server = server;
    }

    static UpdateRoutes install(QualetoServer server) {
        UpdateRoutes routes = new UpdateRoutes(server);
        server.route("update/v2/site", r -> routes.page(r, a -> !a.is("FOLLOW", null), PAGE_SIZE));
        server.route("update/v2/get", r -> routes.page(r, a -> !a.is("FOLLOW", null)
                && server.follows(server.name(r), a.user), PAGE_SIZE));
        server.route("notification/aggregated/v2/other", routes::aggregated);
        server.route("notification/all", routes::all);
        server.route("setting/notify", r -> routes.setting(r, "notifyPref"));
        server.route("setting/push", r -> routes.setting(r, "pushOptions"));
        return routes;
    }

    /** The update entries that match, newest first, older than m, size at a time. */
    Object page(QualetoServer.Request request, Predicate<Action> filter, int size) {
        String viewer = server.name(request);
        long before = request.param("m") == null ? Long.MAX_VALUE : Long.parseLong(request.param("m"));
        List<Action> found = server.actions(a -> a.time < before && filter.test(a));
        List<Map<String, Object>> entries = new ArrayList<>();
        for (Action a : found.subList(0, Math.min(size, found.size()))) {
            Map<String, Object> entry = map("type", a.type, "actionUser", user(a.user), "actionTime", a.time);
            if (a.type.equals("ITEM_LIKE")) {
                entry.put("itemEntry", server.itemEntry(a.itemId, viewer));
            } else {
                entry.put("item", server.item(a.itemId));
                entry.put("commentDetail", server.commentDetail(server.comment(a.commentId), viewer));
                Action replied = a.repliedId == null ? null : server.comment(a.repliedId);
                entry.put("repliedCommentDetail", replied == null ? null : server.commentDetail(replied, viewer));
            }
            entries.add(entry);
        }
        return map("updateEntries", entries, "maxActionTimeInMs", found.size() > size ? found.get(size - 1).time : null);
    }

    /** What happened to the user's follows, articles (the ones they liked) and comments, newest first. */
    private Map<Action, String> notifications(String user) {
        Map<Action, String> found = new LinkedHashMap<>();
        for (Action a : server.actions(a -> user != null && !a.user.equals(user))) {
            boolean mine = a.itemId != null && !server.actions(l -> l.is("ITEM_LIKE", user) && l.itemId.equals(a.itemId))
                    .isEmpty();
            Action replied = a.repliedId == null ? null : server.comment(a.repliedId);
            String type = null;
            if (a.type.equals("FOLLOW")) {
                type = a.followed.equals(user) ? "FOLLOW" : null;
            } else if (a.type.equals("COMMENT") && a.content.contains("@" + server.user(user).get("screenName").asText())) {
                type = "AT";
            } else if (a.type.equals("COMMENT") && (mine || replied != null && replied.user.equals(user))
                    || a.type.equals("ITEM_LIKE") && mine) {
                type = a.type;
            } else if (a.type.equals("COMMENT_LIKE") && server.comment(a.commentId).user.equals(user)) {
                type = a.type;
            }
            String range = type == null || type.equals("AT") || type.equals("FOLLOW") ? "ALL"
                    : (String) settings(user, "notifyPref").get(type.equals("ITEM_LIKE") ? "notifyItemLike"
                            : type.equals("COMMENT") ? "notifyComment" : "notifyCommentLike");
            if (type != null && !range.equals("NONE") && (range.equals("ALL") || server.follows(user, a.user))) {
                found.put(a, type);
            }
        }
        return found;
    }

    /** How many of the user's notifications no notification route has listed yet: of follows (true), of the rest. */
    Map<Boolean, Long> unread(String user) {
        Set<Action> seen = listed.getOrDefault(user, new HashSet<>());
        return notifications(user).keySet().stream().filter(a -> !seen.contains(a))
                .collect(Collectors.partitioningBy(a -> a.is("FOLLOW", null), Collectors.counting()));
    }

    /** Marks the notifications read once they are listed to the user. */
    void listed(String user, Iterable<Action> notifications) {
        if (user != null) {
            notifications.forEach(listed.computeIfAbsent(user, k -> ConcurrentHashMap.newKeySet())::add);
        }
    }

    private Object aggregated(QualetoServer.Request request) {
        String viewer = server.name(request);
        Map<String, Map<String, Object>> byItem = new LinkedHashMap<>();
        Set<String> grouped = new HashSet<>();
        List<Action> shown = new ArrayList<>();
        for (Map.Entry<Action, String> n : notifications(viewer).entrySet()) {
            Action a = n.getKey();
            if (a.type.equals("FOLLOW")) {
                continue;
            }
            shown.add(a);
            Map<String, Object> aggregate = byItem.computeIfAbsent(a.itemId, id -> map("type", "UPDATE", "item",
                    server.item(id), "itemLikeNotifications", new ArrayList<>(), "commentNotificationGroups",
                    new ArrayList<>()));
            if (a.type.equals("ITEM_LIKE")) {
                list(aggregate, "itemLikeNotifications").add(notification(n));
            } else if (grouped.add(a.commentId)) {
                List<Map<String, Object>> likedUsers = new ArrayList<>();
                for (Action like : server.actions(l -> l.is("COMMENT_LIKE", null) && l.commentId.equals(a.commentId))) {
                    likedUsers.add(user(like.user));
                }
                list(aggregate, "commentNotificationGroups").add(map("detail",
                        server.commentDetail(server.comment(a.commentId), viewer), "likedUsers", likedUsers));
            }
        }
        listed(viewer, shown);
        return map("notificationAggregates", new ArrayList<>(byItem.values()));
    }

    private Object all(QualetoServer.Request request) {
        String viewer = server.name(request);
        Map<Action, String> found = notifications(viewer);
        List<Map<String, Object>> infos = new ArrayList<>();
        found.entrySet().forEach(n -> infos.add(notification(n)));
        listed(viewer, found.keySet());
        return map("notificationInfos", infos);
    }

    private Map<String, Object> notification(Map.Entry<Action, String> n) {
        Action a = n.getKey();
        return map("type", n.getValue(), "eventUser", user(a.user), "time", a.time, "item",
                a.itemId == null ? null : server.item(a.itemId));
    }

    /** GET answers the stored setting (or the defaults) under its field; POST stores the posted values. */
    private Object setting(QualetoServer.Request request, String field) {
        if (server.user(request) == null && field.equals("notifyPref")) {
            return map("success", false);
        }
        Map<String, Object> values = settings(server.user(request) != null ? server.name(request) : request.session,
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

    private Map<String, Object> user(String name) {
        return QualetoServer.mobileUser(server.user(name));
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Map<String, Object> map, String key) {
        return (List<Object>) map.get(key);
    }
}

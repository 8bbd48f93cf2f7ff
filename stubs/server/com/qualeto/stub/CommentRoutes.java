/*
 * Part of the stand-in for the Qualeto API server (see QualetoServer): the comments of the articles, their likes,
 * replies and dialogues, the Weibo comments (the stand-in's own data: Weibo is not rebuilt), the comment sync
 * setting, and the user detail the comment screens load. The comments start from each seed article's "comments"
 * and "weiboComments"; what the app posts changes them.
 */
package com.qualeto.stub;

import com.qualeto.stub.QualetoServer.Request;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.codehaus.jackson.JsonNode;

class CommentRoutes {
    private final QualetoServer server;
    private final List<Map<String, Object>> comments = new ArrayList<>();
    private final Map<String, Set<String>> likes = new HashMap<>();
    private final Set<String> syncComment = new HashSet<>();
    private int added;

    static void install(QualetoServer server) {
        CommentRoutes c = new CommentRoutes(server);
        for (JsonNode article : server.seed().path("articles")) {
            String id = article.get("id").asText();
            server.route("comment/list/" + id, r -> c.list(r, id));
            server.route("comment/weibo/list/" + id, r -> c.weiboList(article));
        }
        server.route("comment/add", c::add);
        server.route("comment/delete", c::delete);
        server.route("comment/like/add", r -> c.like(r, true));
        server.route("comment/like/delete", r -> c.like(r, false));
        server.route("comment/like/users", c::likeUsers);
        server.route("comment/dialog", c::dialog);
        server.route("setting/sync/comment", c::sync);
    }

    private CommentRoutes(QualetoServer server) {
        this.server = server;
        for (JsonNode article : server.seed().path("articles")) {
            for (JsonNode seed : article.path("comments")) {
                Map<String, Object> comment = answer("id", seed.get("id").asText(), "itemId",
                        article.get("id").asText(), "user", seed.get("user").asText(), "content",
                        seed.get("content").asText(), "time", seed.path("time").asLong(article.get("time").asLong()),
                        "rcid", seed.path("rcid").getTextValue());
                comments.add(comment);
                likes.put(seed.get("id").asText(), new HashSet<>());
                seed.path("likedBy").forEach(n -> likes.get(seed.get("id").asText()).add(n.asText()));
            }
        }
        for (JsonNode user : server.seed().path("users")) {
            if (user.path("syncComment").asBoolean()) {
                syncComment.add(user.get("name").asText());
            }
        }
    }

    private synchronized Object list(Request r, String itemId) {
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> comment : comments) {
            if (itemId.equals(comment.get("itemId"))) {
                found.add(comment);
            }
        }
        Comparator<Map<String, Object>> byTime = Comparator.comparing(m -> ((Number) m.get("time")).longValue());
        found.sort("HOT_DESC".equals(r.param("ord"))
                ? Comparator.<Map<String, Object>>comparingInt(m -> likes.get(m.get("id")).size()).thenComparing(byTime)
                        .reversed()
                : byTime.reversed());
        List<Object> page = new ArrayList<>();
        int num = Integer.parseInt(r.param("num")), from = Integer.parseInt(r.param("page")) * num;
        for (Map<String, Object> comment : found.subList(Math.min(from, found.size()), Math.min(from + num, found.size()))) {
            page.add(detail(r, comment));
        }
        return answer("comments", page, "total", found.size());
    }

    /** The article's Weibo comments; one by a Qualeto user carries their screen name. */
    private Object weiboList(JsonNode article) {
        List<Object> found = new ArrayList<>();
        for (JsonNode c : article.path("weiboComments")) {
            JsonNode user = server.user(c.path("user").asText());
            found.add(answer("weiboName", user == null ? c.get("weiboName").asText() : user.get("name").asText(),
                    "qualetoScreenName", user == null ? null : user.get("screenName").asText(), "content",
                    c.get("content").asText(), "creationTime", c.path("time").asLong(article.get("time").asLong())));
        }
        return answer("comments", found, "total", found.size());
    }

    private synchronized Object add(Request r) {
        String id = "new" + ++added;
        comments.add(answer("id", id, "itemId", r.param("id"), "user", login(r).get("name").asText(), "content",
                r.param("c"), "time", System.currentTimeMillis(), "rcid", r.param("rcid")));
        likes.put(id, new HashSet<>());
        return answer("commentId", id);
    }

    private synchronized Object delete(Request r) {
        Map<String, Object> comment = comment(r.param("id"));
        if (!comment.get("user").equals(login(r).get("name").asText())) {
            throw new IllegalStateException("Not the author of " + comment.get("id"));
        }
        comments.remove(comment);
        return answer();
    }

    private synchronized Object like(Request r, boolean like) {
        Set<String> likers = likes.get(comment(r.param("id")).get("id"));
        String name = login(r).get("name").asText();
        boolean changed = like ? likers.add(name) : likers.remove(name);
        return answer("changed", changed);
    }

    private synchronized Object likeUsers(Request r) {
        List<Object> users = new ArrayList<>();
        for (String name : likes.get(comment(r.param("id")).get("id"))) {
            users.add(answer("user", QualetoServer.mobileUser(server.user(name)), "following", false));
        }
        return answer("userInfos", users, "pageNumber", 0, "pageCount", 1);
    }

    /** The comment and the comments it replies to, the oldest first. */
    private synchronized Object dialog(Request r) {
        List<Object> chain = new ArrayList<>();
        for (Map<String, Object> c = comment(r.param("id")); c != null; c = find((String) c.get("rcid"))) {
            chain.add(0, detail(r, c));
        }
        return answer("comments", chain);
    }

    private synchronized Object sync(Request r) {
        String name = login(r).get("name").asText();
        if ("POST".equals(r.method)) {
            if (Boolean.parseBoolean(r.param("sync"))) {
                syncComment.add(name);
            } else {
                syncComment.remove(name);
            }
        }
        return answer("syncComment", syncComment.contains(name));
    }

    private Map<String, Object> detail(Request r, Map<String, Object> comment) {
        Set<String> likers = likes.get(comment.get("id"));
        JsonNode login = server.user(r);
        Map<String, Object> c = answer("id", comment.get("id"), "user",
                QualetoServer.mobileUser(server.user((String) comment.get("user"))), "itemId", comment.get("itemId"),
                "content", comment.get("content"), "commentTime", comment.get("time"), "repliedCommentId",
                comment.get("rcid"));
        return answer("comment", c, "likeCount", likers.size(), "likedByLogin",
                login != null && likers.contains(login.get("name").asText()));
    }

    private Map<String, Object> find(String id) {
        for (Map<String, Object> comment : comments) {
            if (comment.get("id").equals(id)) {
                return comment;
            }
        }
        return null;
    }

    private Map<String, Object> comment(String id) {
        Map<String, Object> comment = find(id);
        if (comment == null) {
            throw new IllegalArgumentException("No comment " + id);
        }
        return comment;
    }

    private JsonNode login(Request r) {
        JsonNode user = server.user(r);
        if (user == null) {
            throw new IllegalStateException("Not logged in");
        }
        return user;
    }

    private static Map<String, Object> answer(Object... pairs) {
        Map<String, Object> answer = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            answer.put((String) pairs[i], pairs[i + 1]);
        }
        return answer;
    }
}

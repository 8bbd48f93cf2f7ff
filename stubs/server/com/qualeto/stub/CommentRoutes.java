/*
 * Part of the stand-in for the Qualeto API server (see QualetoServer): the comments of the articles, their likes,
 * replies and dialogues, the Weibo comments (the stand-in's own data: Weibo is not rebuilt), the comment sync
 * setting. The comments and their likes are the server's actions (started from each seed article's "comments");
 * the Weibo comments come from its "weiboComments".
 */
package com.qualeto.stub;

import static com.qualeto.stub.QualetoServer.map;

import com.qualeto.stub.QualetoServer.Action;
import com.qualeto.stub.QualetoServer.Request;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.codehaus.jackson.JsonNode;

class CommentRoutes {
    private final QualetoServer server;
    private final Set<String> syncComment = new HashSet<>();

    static void install(QualetoServer server) {
        CommentRoutes routes = new CommentRoutes(server);
        for (JsonNode article : server.seed().path("articles")) {
            String id = article.get("id").asText();
            server.route("comment/list/" + id, r -> routes.list(r, id));
            server.route("comment/weibo/list/" + id, r -> routes.weiboList(article));
        }
        server.route("comment/add", routes::add);
        server.route("comment/delete", routes::delete);
        server.route("comment/like/add", r -> routes.like(r, true));
        server.route("comment/like/delete", r -> routes.like(r, false));
        server.route("comment/like/users", routes::likeUsers);
        server.route("comment/dialog", routes::dialog);
        server.route("setting/sync/comment", routes::sync);
    }

    private CommentRoutes(QualetoServer server) {
        this.server = server;
        for (JsonNode user : server.seed().path("users")) {
            if (user.path("syncComment").asBoolean()) {
                syncComment.add(user.get("name").asText());
            }
        }
    }

    private int likeCount(Action comment) {
        return server.actions(a -> a.is("COMMENT_LIKE", null) && a.commentId.equals(comment.commentId)).size();
    }

    private synchronized Object list(Request r, String itemId) {
        List<Action> found = server.actions(a -> a.is("COMMENT", null) && a.itemId.equals(itemId));
        if ("HOT_DESC".equals(r.param("ord"))) {
            found.sort(Comparator.comparingInt(this::likeCount).reversed());
        }
        List<Object> page = new ArrayList<>();
        int num = Integer.parseInt(r.param("num")), from = Integer.parseInt(r.param("page")) * num;
        for (Action comment : found.subList(Math.min(from, found.size()), Math.min(from + num, found.size()))) {
            page.add(server.commentDetail(comment, server.name(r)));
        }
        return map("comments", page, "total", found.size());
    }

    /** The article's Weibo comments; one by a Qualeto user carries their screen name. */
    private Object weiboList(JsonNode article) {
        List<Object> found = new ArrayList<>();
        for (JsonNode c : article.path("weiboComments")) {
            JsonNode user = server.user(c.path("user").asText());
            found.add(map("weiboName", user == null ? c.get("weiboName").asText() : user.get("name").asText(),
                    "qualetoScreenName", user == null ? null : user.get("screenName").asText(), "content",
                    c.get("content").asText(), "creationTime", c.path("time").asLong(article.get("time").asLong())));
        }
        return map("comments", found, "total", found.size());
    }

    private synchronized Object add(Request r) {
        if (server.article(r.param("id")) == null) {
            throw new IllegalArgumentException("No article " + r.param("id"));
        }
        Action comment = server.act("COMMENT", login(r), r.param("id"), server.newCommentId(), r.param("c"),
                r.param("rcid"), null);
        return map("commentId", comment.commentId);
    }

    private synchronized Object delete(Request r) {
        Action comment = comment(r.param("id"));
        if (!comment.user.equals(login(r))) {
            throw new IllegalStateException("Not the author of " + comment.commentId);
        }
        server.undo(a -> comment.commentId.equals(a.commentId));
        return map();
    }

    private synchronized Object like(Request r, boolean like) {
        Action comment = comment(r.param("id"));
        String name = login(r);
        boolean liked = server.undo(a -> a.is("COMMENT_LIKE", name) && a.commentId.equals(comment.commentId));
        if (like) {
            server.act("COMMENT_LIKE", name, comment.itemId, comment.commentId, null, null, null);
        }
        return map("changed", like != liked);
    }

    private synchronized Object likeUsers(Request r) {
        List<Object> users = new ArrayList<>();
        String id = comment(r.param("id")).commentId;
        for (Action like : server.actions(a -> a.is("COMMENT_LIKE", null) && a.commentId.equals(id))) {
            users.add(map("user", QualetoServer.mobileUser(server.user(like.user)), "following",
                    server.follows(server.name(r), like.user)));
        }
        return map("userInfos", users, "pageNumber", 0, "pageCount", 1);
    }

    /** The comment and the comments it replies to, the oldest first. */
    private synchronized Object dialog(Request r) {
        List<Object> chain = new ArrayList<>();
        for (Action c = comment(r.param("id")); c != null; c = c.repliedId == null ? null : server.comment(c.repliedId)) {
            chain.add(0, server.commentDetail(c, server.name(r)));
        }
        return map("comments", chain);
    }

    private synchronized Object sync(Request r) {
        String name = login(r);
        if ("POST".equals(r.method)) {
            if (Boolean.parseBoolean(r.param("sync"))) {
                syncComment.add(name);
            } else {
                syncComment.remove(name);
            }
        }
        return map("syncComment", syncComment.contains(name));
    }

    private Action comment(String id) {
        Action comment = server.comment(id);
        if (comment == null) {
            throw new IllegalArgumentException("No comment " + id);
        }
        return comment;
    }

    private String login(Request r) {
        String name = server.name(r);
        if (name == null) {
            throw new IllegalStateException("Not logged in");
        }
        return name;
    }
}

/*
 * Part of the stand-in for the Qualeto API server (see QualetoServer): a user's profile, follows, followings and
 * fans, a user's updates and liked items, and the users who liked an item, all from the server's actions (follows
 * and likes start from the seed and change with what the app sends). Lists come in pages of PAGE_SIZE.
 */
package com.qualeto.stub;

import static com.qualeto.stub.QualetoServer.map;

import com.qualeto.stub.QualetoServer.Action;
import com.qualeto.stub.QualetoServer.Request;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonNode;

class UserRoutes {
    static final int PAGE_SIZE = 2;
    private final QualetoServer server;

    static void install(QualetoServer server) {
        UserRoutes routes = new UserRoutes(server);
        server.route("user/popup/profile", routes::profile);
        server.route("user/follow/add", r -> routes.follow(r, true));
        server.route("user/follow/delete", r -> routes.follow(r, false));
        server.route("user/list/followings", r -> routes.relations(r, true));
        server.route("user/list/fans/v2", r -> routes.relations(r, false));
        server.route("user/update/v2/get", routes::updates);
        server.route("item/like/users", routes::likeUsers);
    }

    private UserRoutes(QualetoServer server) {
        this.server = server;
    }

    private synchronized Object profile(Request r) {
        JsonNode user = server.byScreenName(r.param("n"));
        String name = user.get("name").asText(), login = server.name(r);
        Map<String, Object> detail = map("appUserNames", user.has("appUserNames") ? user.get("appUserNames")
                : Collections.emptyMap(), "appUserUrls", Collections.emptyMap(), "numLikedItems",
                server.actions(a -> a.is("ITEM_LIKE", name)).size(), "numFollowings", related(name, true).size(),
                "numFans", related(name, false).size());
        return map("pageUser", QualetoServer.mobileUser(user), "userDetail", detail,
                "isFollowing", server.follows(login, name), "isFollowed", server.follows(name, login),
                "groups", Collections.emptyList(),
                "userPrompts", user.has("prompts") ? user.get("prompts") : Collections.emptyList());
    }

    private synchronized Object follow(Request r, boolean add) {
        String login = server.name(r), name = server.user(r.param("u")).get("name").asText();
        if (!add) {
            server.undo(a -> a.is("FOLLOW", login) && a.followed.equals(name));
        } else if (!server.follows(login, name)) {
            server.act("FOLLOW", login, null, null, null, null, name);
        }
        return map();
    }

    /** A page of the user's followings or fans; the own fans list shows the new fans, so their notices are read. */
    private synchronized Object relations(Request r, boolean followings) {
        String name = r.param("u");
        List<Object> users = userInfos(r, related(name, followings));
        if (!followings && name.equals(server.name(r))) {
            server.updates.listed(name, server.actions(a -> a.is("FOLLOW", null) && a.followed.equals(name)));
        }
        int p = Integer.parseInt(r.param("p"));
        return map("pageCount", Math.max(1, (users.size() + PAGE_SIZE - 1) / PAGE_SIZE), "userRelations", page(users, p));
    }

    private synchronized Object likeUsers(Request r) {
        List<String> names = new ArrayList<>();
        server.actions(a -> a.is("ITEM_LIKE", null) && a.itemId.equals(r.param("id"))).forEach(a -> names.add(a.user));
        List<Object> users = userInfos(r, names);
        int p = r.param("p") == null ? 0 : Integer.parseInt(r.param("p"));
        return map("pageNumber", p, "pageCount", Math.max(1, (users.size() + PAGE_SIZE - 1) / PAGE_SIZE),
                "userInfos", page(users, p));
    }

    /** The user's updates (UPDATE: likes of articles and comments, comments) or liked items (LIKED_ITEM). */
    private Object updates(Request r) {
        String name = r.param("n") == null ? server.name(r) : server.byScreenName(r.param("n")).get("name").asText();
        boolean likedItems = "LIKED_ITEM".equals(r.param("type"));
        return server.updates.page(r, a -> a.user.equals(name) && (likedItems ? a.is("ITEM_LIKE", null)
                : !a.is("FOLLOW", null)), PAGE_SIZE);
    }

    private List<String> related(String name, boolean followings) {
        List<String> names = new ArrayList<>();
        for (Action f : server.actions(a -> a.is("FOLLOW", null))) {
            if ((followings ? f.user : f.followed).equals(name)) {
                names.add(followings ? f.followed : f.user);
            }
        }
        return names;
    }

    private List<Object> userInfos(Request r, List<String> names) {
        List<Object> infos = new ArrayList<>();
        for (String name : names) {
            infos.add(map("user", QualetoServer.mobileUser(server.user(name)), "following",
                    server.follows(server.name(r), name)));
        }
        return infos;
    }

    private static List<Object> page(List<Object> list, int p) {
        return list.subList(Math.min(p * PAGE_SIZE, list.size()), Math.min(p * PAGE_SIZE + PAGE_SIZE, list.size()));
    }
}

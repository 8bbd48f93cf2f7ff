/*
 * Part of the stand-in for the Qualeto API server (see QualetoServer): a user's profile, follows, followings and
 * fans, a user's updates and liked items, and the users who liked an item. Follows start from the seed's "follows"
 * ([follower, followed] names) and change with user/follow/add and user/follow/delete; item likes are the seed's
 * "itemLikes". Lists come in pages of PAGE.
 */
package com.qualeto.stub;

import com.qualeto.stub.QualetoServer.Request;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonNode;

class UserRoutes {
    static final int PAGE = 2;
    private final QualetoServer server;
    private final List<List<String>> follows = new ArrayList<>();
    private final List<JsonNode> likes = new ArrayList<>();

    static void install(QualetoServer server) {
        UserRoutes u = new UserRoutes(server);
        server.route("user/popup/profile", u::profile);
        server.route("user/follow/add", r -> u.follow(r, true));
        server.route("user/follow/delete", r -> u.follow(r, false));
        server.route("user/list/followings", r -> u.relations(r, true));
        server.route("user/list/fans/v2", r -> u.relations(r, false));
        server.route("user/update/v2/get", u::updates);
        server.route("item/like/users", u::likeUsers);
    }

    private UserRoutes(QualetoServer server) {
        this.server = server;
        server.seed().path("follows").forEach(f -> follows.add(Arrays.asList(f.get(0).asText(), f.get(1).asText())));
        server.seed().path("itemLikes").forEach(likes::add);
        likes.sort((a, b) -> Long.compare(b.get("time").asLong(), a.get("time").asLong()));
    }

    private synchronized Object profile(Request r) {
        JsonNode user = byScreenName(r.param("n"));
        String name = user.get("name").asText(), login = loginName(r);
        Map<String, Object> detail = answer("appUserNames", user.has("appUserNames") ? user.get("appUserNames")
                : Collections.emptyMap(), "appUserUrls", Collections.emptyMap(), "numLikedItems",
                likesOf("user", name).size(), "numFollowings", related(name, true).size(), "numFans",
                related(name, false).size());
        return answer("pageUser", QualetoServer.mobileUser(user), "userDetail", detail,
                "isFollowing", follows.contains(Arrays.asList(login, name)),
                "isFollowed", follows.contains(Arrays.asList(name, login)), "groups", Collections.emptyList(),
                "userPrompts", user.has("prompts") ? user.get("prompts") : Collections.emptyList());
    }

    private synchronized Object follow(Request r, boolean add) {
        List<String> pair = Arrays.asList(loginName(r), server.user(r.param("u")).get("name").asText());
        follows.remove(pair);
        if (add) {
            follows.add(pair);
        }
        return answer();
    }

    private synchronized Object relations(Request r, boolean followings) {
        List<Object> users = userInfos(r, related(r.param("u"), followings));
        int p = Integer.parseInt(r.param("p"));
        return answer("pageCount", Math.max(1, (users.size() + PAGE - 1) / PAGE), "userRelations", page(users, p));
    }

    private synchronized Object likeUsers(Request r) {
        List<String> names = new ArrayList<>();
        likesOf("item", r.param("id")).forEach(l -> names.add(l.get("user").asText()));
        List<Object> users = userInfos(r, names);
        int p = r.param("p") == null ? 0 : Integer.parseInt(r.param("p"));
        return answer("pageNumber", p, "pageCount", Math.max(1, (users.size() + PAGE - 1) / PAGE),
                "userInfos", page(users, p));
    }

    /** The user's liked items as ITEM_LIKE entries, newest first, older than m, PAGE at a time; the stand-in keeps
     * no other actions of a user, so both UserUpdateTypes answer these. */
    private synchronized Object updates(Request r) {
        String name = r.param("n") == null ? loginName(r) : byScreenName(r.param("n")).get("name").asText();
        long before = r.param("m") == null ? Long.MAX_VALUE : Long.parseLong(r.param("m"));
        List<Object> entries = new ArrayList<>();
        List<JsonNode> older = new ArrayList<>();
        for (JsonNode like : likesOf("user", name)) {
            if (like.get("time").asLong() < before) {
                older.add(like);
            }
        }
        String login = loginName(r);
        for (JsonNode like : older.subList(0, Math.min(PAGE, older.size()))) {
            JsonNode article = article(like.get("item").asText());
            String id = article.get("id").asText();
            Map<String, Object> item = answer("id", id, "metadata", article.get("title").asText(),
                    "creationTime", article.get("time").asLong());
            List<String> likers = new ArrayList<>();
            likesOf("item", id).forEach(l -> likers.add(l.get("user").asText()));
            entries.add(answer("type", "ITEM_LIKE", "actionUser", QualetoServer.mobileUser(server.user(name)),
                    "actionTime", like.get("time").asLong(), "itemEntry", answer("item", item,
                            "websiteName", article.get("website").asText(), "numUsersLikeIt", likers.size(),
                            "likedByLoginUser", likers.contains(login))));
        }
        return answer("updateEntries", entries, "maxActionTimeInMs", older.size() > PAGE
                ? older.get(PAGE - 1).get("time").asLong() : null);
    }

    private List<String> related(String name, boolean followings) {
        List<String> names = new ArrayList<>();
        for (List<String> f : follows) {
            if (f.get(followings ? 0 : 1).equals(name)) {
                names.add(f.get(followings ? 1 : 0));
            }
        }
        return names;
    }

    private List<Object> userInfos(Request r, List<String> names) {
        List<Object> infos = new ArrayList<>();
        for (String name : names) {
            infos.add(answer("user", QualetoServer.mobileUser(server.user(name)), "following",
                    follows.contains(Arrays.asList(loginName(r), name))));
        }
        return infos;
    }

    private List<JsonNode> likesOf(String field, String value) {
        List<JsonNode> found = new ArrayList<>();
        for (JsonNode like : likes) {
            if (like.get(field).asText().equals(value)) {
                found.add(like);
            }
        }
        return found;
    }

    private JsonNode byScreenName(String screenName) {
        for (JsonNode user : server.seed().path("users")) {
            if (user.get("screenName").asText().equals(screenName)) {
                return user;
            }
        }
        throw new IllegalArgumentException("No user " + screenName);
    }

    private JsonNode article(String id) {
        for (JsonNode article : server.seed().path("articles")) {
            if (article.get("id").asText().equals(id)) {
                return article;
            }
        }
        throw new IllegalArgumentException("No article " + id);
    }

    private String loginName(Request r) {
        JsonNode user = server.user(r);
        return user == null ? null : user.get("name").asText();
    }

    private static List<Object> page(List<Object> list, int p) {
        return list.subList(Math.min(p * PAGE, list.size()), Math.min(p * PAGE + PAGE, list.size()));
    }

    private static Map<String, Object> answer(Object... pairs) {
        Map<String, Object> answer = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            answer.put((String) pairs[i], pairs[i + 1]);
        }
        return answer;
    }
}

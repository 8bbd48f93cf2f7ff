/*
 * Part of the Qualeto API server stand-in: the main screen's calls (the site's categories, the promoted-apps check,
 * the article lists of a channel, article bodies in a batch (with the article's images on the static host) and the
 * unread counts), made from the seed and the server's actions (likes and comments).
 */
package com.qualeto.stub;

import static java.util.Collections.singletonMap;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonNode;

class MainRoutes {

    static void install(QualetoServer server) {
        JsonNode seed = server.seed();
        server.route("auto/site/categories", request -> singletonMap("categories",
                siteOf(seed, request) ? seed.get("site").get("categories") : new ArrayList<>()));
        server.route("promoting/apps/check",
                request -> singletonMap("promoting", seed.get("app").path("promoting").asBoolean()));
        server.route("auto/site/items", request -> singletonMap("readerModule", items(server, request)));
        server.route("batch/item/contents/v4", request -> {
            List<String> ids = request.params.getOrDefault("itemId[]", new ArrayList<>());
            Map<String, Object> contents = new LinkedHashMap<>();
            for (JsonNode article : seed.get("articles")) {
                if (ids.contains(article.get("id").asText())) {
                    List<String> imageIds = new ArrayList<>(), urls = new ArrayList<>();
                    for (JsonNode image : article.path("images")) {
                        imageIds.add(image.asText());
                        urls.add(server.url() + "item_images/" + article.get("id").asText() + "/" + image.asText() + ".mb");
                    }
                    Map<String, Object> content = new HashMap<>();
                    content.put("itemContent", article.get("content").asText());
                    content.put("bigImageIds", imageIds);
                    content.put("bigImageThumbnailUrls", urls);
                    contents.put(article.get("id").asText(), content);
                }
            }
            return contents;
        });
    }

    private static boolean siteOf(JsonNode seed, QualetoServer.Request request) {
        return seed.get("site").get("id").asText().equals(request.param("obSiteId"));
    }

    /** A page of the site's articles (of one category if asked), newest or most liked first; pageMark = offset. */
    private static Map<String, Object> items(QualetoServer server, QualetoServer.Request request) {
        JsonNode seed = server.seed();
        List<Map<String, Object>> entries = new ArrayList<>();
        for (JsonNode article : seed.get("articles")) {
            if (siteOf(seed, request) && (request.param("obCateId") == null
                    || request.param("obCateId").equals(article.get("categoryId").asText()))) {
                Map<String, Object> entry = server.itemEntry(article.get("id").asText(), server.name(request));
                entry.put("displayTime", article.get("time").asLong());
                entries.add(entry);
            }
        }
        Comparator<Map<String, Object>> newest = Comparator.comparingLong(e -> -(Long) e.get("displayTime"));
        entries.sort("HOT_DESC".equals(request.param("ord"))
                ? Comparator.<Map<String, Object>>comparingInt(e -> -(Integer) e.get("numUsersLikeIt")).thenComparing(newest)
                : newest);
        int from = request.param("pageMark") == null ? 0 : Integer.parseInt(request.param("pageMark"));
        int to = Math.min(from + seed.get("site").path("pageSize").asInt(20), entries.size());
        Map<String, Object> module = new HashMap<>();
        module.put("itemEntries", entries.subList(from, to));
        module.put("nextPageMark", to < entries.size() ? to : -1);
        return module;
    }
}

/*
 * Part of the stand-in for the Qualeto API server (see QualetoServer): reading an article (info, likes, view
 * records, link conversion) and the static host's article images (the bodies come from MainRoutes, the prompts
 * from ShareRoutes). Likes are the server's actions; the view records live in the seed tree (an article's "views").
 */
package com.qualeto.stub;

import com.sun.net.httpserver.HttpExchange;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;

public final class ArticleRoutes {
    private static final Pattern IMAGE = Pattern.compile("/item_images/(\\w+)/(\\w+)(\\.mb|/ti|/tmw\\d+)");

    static void install(QualetoServer server) {
        for (JsonNode article : server.seed().path("articles")) {
            server.route("item/" + article.get("id").asText() + "/info", r -> info(server, r, article.get("id").asText()));
        }
        server.route("item/like/add", r -> like(server, r, true));
        server.route("item/like/delete", r -> like(server, r, false));
        server.route("record", r -> {
            array(server.article(r.param("id")), "views").add(r.param("action"));
            return new HashMap<String, Object>();
        });
        server.route("url/convert", r -> {
            for (JsonNode article : server.seed().path("articles")) {
                if (article.path("url").asText().equals(r.param("url"))) {
                    return article.get("id").asText().getBytes("UTF-8");
                }
            }
            return new byte[0];
        });
        server.context("/item_images/", exchange -> image(server, exchange));
    }

    private static ArrayNode array(JsonNode node, String field) {
        return node.get(field) instanceof ArrayNode ? (ArrayNode) node.get(field) : ((ObjectNode) node).putArray(field);
    }

    private static boolean contains(JsonNode array, String value) {
        for (JsonNode e : array) {
            if (e.asText().equals(value)) {
                return true;
            }
        }
        return false;
    }

    private static Object info(QualetoServer server, QualetoServer.Request r, String id) {
        JsonNode article = server.article(id);
        Map<String, Object> entry = server.itemEntry(id, server.name(r));
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("isLikedByLoginUser", entry.get("likedByLoginUser"));
        info.put("likeCount", entry.get("numUsersLikeIt"));
        info.put("commentCount", entry.get("numUsersCommentIt"));
        info.put("weiboCommentCount", entry.get("numWeiboCommentIt"));
        info.put("sourceUrl", article.path("url").getTextValue());
        List<Map<String, String>> related = new ArrayList<>();
        for (JsonNode other : server.seed().path("articles")) {
            if (other != article && other.get("categoryId").equals(article.get("categoryId"))) {
                Map<String, String> item = new HashMap<>();
                item.put("id", other.get("id").asText());
                item.put("title", other.get("title").asText());
                related.add(item);
            }
        }
        info.put("relatedItems", related);
        return info;
    }

    private static synchronized Object like(QualetoServer server, QualetoServer.Request r, boolean like) {
        String name = server.name(r), id = r.param("id");
        if (name == null || server.article(id) == null) {
            return QualetoServer.map("error", "No such user or item");
        }
        server.undo(a -> a.is("ITEM_LIKE", name) && a.itemId.equals(id));
        if (like) {
            server.act("ITEM_LIKE", name, id, null, null, null, null);
        }
        return new HashMap<String, Object>();
    }

    private static void image(QualetoServer server, HttpExchange exchange) throws IOException {
        Matcher m = IMAGE.matcher(exchange.getRequestURI().getPath());
        JsonNode article = m.matches() ? server.article(m.group(1)) : null;
        if (article == null || !contains(article.path("images"), m.group(2))) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        BufferedImage image = new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, m.group(2).hashCode() & 0xffffff);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        exchange.sendResponseHeaders(200, png.size());
        try (OutputStream out = exchange.getResponseBody()) {
            png.writeTo(out);
        }
    }
}

/*
 * Part of the Qualeto API server stand-in: private messages (the chat list, a conversation by pages, send, delete a
 * message or a whole chat, the count of new messages and unread notifications (those from UpdateRoutes)).
 * Messages start from the seed; a user is named by `u` as the app sends it (the screen name).
 */
package com.qualeto.stub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.codehaus.jackson.JsonNode;

class MessageRoutes {

    static class Message {
        String id, from, to, content;
        long time;
        boolean read;
        final Set<String> deletedFor = new HashSet<>();

        boolean between(String a, String b) {
            return from.equals(a) && to.equals(b) || to.equals(a) && from.equals(b);
        }
    }

    static void install(QualetoServer server) {
        JsonNode seed = server.seed();
        List<Message> messages = new ArrayList<>();
        Map<String, Integer> newMsgs = new HashMap<>();
        for (JsonNode m : seed.path("messages")) {
            Message added = add(messages, m.get("from").asText(), m.get("to").asText(), m.get("content").asText(),
                    m.get("time").asLong());
            added.read = m.path("read").asBoolean();
            newMsgs.merge(added.to, added.read ? 0 : 1, Integer::sum);
        }
        int pageSize = seed.path("messagePageSize").asInt(20);

        server.route("message", request -> {
            String me = name(server.user(request));
            Map<String, Message> latest = new LinkedHashMap<>();
            Map<String, Integer> unread = new HashMap<>();
            for (Message m : visible(messages, me)) {
                String friend = m.from.equals(me) ? m.to : m.from;
                latest.put(friend, m);
                unread.merge(friend, m.to.equals(me) && !m.read ? 1 : 0, Integer::sum);
            }
            List<Map<String, Object>> chats = new ArrayList<>();
            latest.values().stream().sorted((a, b) -> Long.compare(b.time, a.time)).forEach(m -> {
                Map<String, Object> chat = new LinkedHashMap<>();
                chat.put("privateMsg", json(server, m));
                chat.put("numUnreadMsgs", unread.get(m.from.equals(me) ? m.to : m.from));
                chats.add(chat);
            });
            newMsgs.remove(me);
            return QualetoServer.map("chatInfos", chats);
        });
        server.route("message/detail", request -> {
            String me = name(server.user(request));
            String friend = name(server.byScreenName(request.param("u")));
            List<Map<String, Object>> page = new ArrayList<>();
            List<Message> chat = new ArrayList<>();
            for (Message m : visible(messages, me)) {
                if (m.between(me, friend)) {
                    chat.add(0, m);
                    m.read |= m.to.equals(me);
                }
            }
            int from = Integer.parseInt(request.param("p")) * pageSize;
            for (Message m : chat.subList(Math.min(from, chat.size()), Math.min(from + pageSize, chat.size()))) {
                page.add(json(server, m));
            }
            return QualetoServer.map("messages", page);
        });
        server.route("message/add", request -> {
            JsonNode receiver = server.byScreenName(request.param("u"));
            Map<String, Object> answer = new HashMap<>();
            if (receiver == null) {
                answer.put("success", false);
                answer.put("error", "No user named " + request.param("u"));
                return answer;
            }
            Message m = add(messages, name(server.user(request)), name(receiver), request.param("c"),
                    System.currentTimeMillis());
            newMsgs.merge(m.to, 1, Integer::sum);
            answer.put("success", true);
            answer.put("id", m.id);
            answer.put("userName", m.to);
            if (receiver.has("imageName")) {
                answer.put("userPic", receiver.get("imageName").asText());
            }
            return answer;
        });
        server.route("message/detail/delete", request -> {
            String me = name(server.user(request));
            for (Message m : visible(messages, me)) {
                if (m.id.equals(request.param("mid"))) {
                    m.deletedFor.add(me);
                }
            }
            return new HashMap<>();
        });
        server.route("message/chat/delete", request -> {
            String me = name(server.user(request));
            String friend = name(server.byScreenName(request.param("u")));
            for (Message m : visible(messages, me)) {
                if (m.between(me, friend)) {
                    m.deletedFor.add(me);
                }
            }
            return new HashMap<>();
        });
        server.route("message/notification/unread/count", request -> {
            String name = name(server.user(request));
            Map<String, Object> counts = new HashMap<>();
            Map<Boolean, Long> unread = server.updates.unread(name);
            counts.put("numNotification", unread.get(false));
            counts.put("numFollowNotification", unread.get(true));
            counts.put("numFriendNotification", 0);
            counts.put("numMsg", newMsgs.getOrDefault(name, 0));
            return counts;
        });
    }

    private static Message add(List<Message> messages, String from, String to, String content, long time) {
        Message m = new Message();
        m.id = "m" + (messages.size() + 1);
        m.from = from;
        m.to = to;
        m.content = content;
        m.time = time;
        messages.add(m);
        return m;
    }

    /** The messages of this user, oldest first, less those they deleted. */
    private static List<Message> visible(List<Message> messages, String user) {
        List<Message> visible = new ArrayList<>();
        for (Message m : messages) {
            if ((m.from.equals(user) || m.to.equals(user)) && !m.deletedFor.contains(user)) {
                visible.add(m);
            }
        }
        visible.sort((a, b) -> Long.compare(a.time, b.time));
        return visible;
    }

    private static Map<String, Object> json(QualetoServer server, Message m) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", m.id);
        json.put("sender", QualetoServer.mobileUser(server.user(m.from)));
        json.put("receiver", QualetoServer.mobileUser(server.user(m.to)));
        json.put("content", m.content);
        json.put("read", m.read);
        json.put("creationTime", m.time);
        return json;
    }

    private static String name(JsonNode user) {
        return user == null ? null : user.get("name").asText();
    }
}

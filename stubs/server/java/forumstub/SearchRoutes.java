// Part of the forum stand-in server: search: hot words and topics, results.
//
// Path2/SEARCH ?query, searchType, offset, length[, orderBy]: a BaseResponse {error, data}.
//   searchType 0: the topics whose subject or opening post holds the query (any case), or whose
//   author's forum name (users[].username) is the query; newest activity first, or by ?orderBy
//   (replies, views, dateline; most first). A page of ?length from ?offset; when more remain, a
//   Link header names the next page ("</path?query=..&orderBy=..&offset=..>; rel=next").
//   searchType 3: the forums (type forum or sub) whose name holds the query, ?length of them.
//   A blank query or another searchType fails. Each search counts its query in the store's
//   "searches" {query: count}.
// Path2/SEARCH_HOT ?page: {word: the most searched queries, thread: the most viewed topics},
//   HOT_PAGE of each a page; a page past the end is empty.
package forumstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class SearchRoutes {

    static final int HOT_PAGE = 6;

    private SearchRoutes() {
    }

    static void register(ForumServer s) {
        s.route("Path2/SEARCH", r -> {
            String query = r.param("query") == null ? "" : r.param("query").trim();
            String type = r.param("searchType");
            if (query.isEmpty() || !("0".equals(type) || "3".equals(type))) {
                return ForumServer.fail("1", "Nothing to search for");
            }
            JsonObject searches = s.data().has("searches") ? s.data().getAsJsonObject("searches") : new JsonObject();
            searches.addProperty(query, (searches.has(query) ? searches.get(query).getAsInt() : 0) + 1);
            s.data().add("searches", searches);

            int offset = Math.max(0, r.intParam("offset", 0));
            int length = Math.max(1, r.intParam("length", 10));
            String q = query.toLowerCase(Locale.ROOT);
            JsonArray data = new JsonArray();
            if ("3".equals(type)) {
                for (JsonObject f : HomeRoutes.forums(s)) {
                    String kind = f.get("type").getAsString();
                    if (("forum".equals(kind) || "sub".equals(kind)) && data.size() < length
                            && f.get("name").getAsString().toLowerCase(Locale.ROOT).contains(q)) {
                        data.add(forumNode(f));
                    }
                }
                return reply(data);
            }
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject t : HomeRoutes.byLastPost(s)) {
                JsonObject author = s.find("users", "uid", t.get("authorid").getAsString());
                if (t.get("subject").getAsString().toLowerCase(Locale.ROOT).contains(q)
                        || t.get("message").getAsString().toLowerCase(Locale.ROOT).contains(q)
                        || (author != null && author.has("username") && author.get("username").getAsString().equalsIgnoreCase(query))) {
                    found.add(t);
                }
            }
            String orderBy = r.param("orderBy");
            if ("replies".equals(orderBy) || "views".equals(orderBy) || "dateline".equals(orderBy)) {
                found.sort(Comparator.comparingLong((JsonObject t) -> t.get(orderBy).getAsLong()).reversed());
            }
            for (int i = offset; i < Math.min(found.size(), offset + length); i++) {
                data.add(topic(found.get(i)));
            }
            ForumServer.Reply reply = reply(data);
            if (offset + length < found.size()) {
                reply.header("Link", "<" + s.path("Path2/SEARCH") + "?query=" + URLEncoder.encode(query, StandardCharsets.UTF_8)
                        + "&searchType=0" + (orderBy == null ? "" : "&orderBy=" + orderBy)
                        + "&offset=" + (offset + length) + "&length=" + length + "&device=1>; rel=\"next\"");
            }
            return reply;
        });

        s.route("Path2/SEARCH_HOT", r -> {
            int from = (Math.max(1, r.intParam("page", 1)) - 1) * HOT_PAGE;
            List<Map.Entry<String, JsonElement>> words = new ArrayList<>();
            if (s.data().has("searches")) {
                words.addAll(s.data().getAsJsonObject("searches").entrySet());
            }
            words.sort(Comparator.comparingInt((Map.Entry<String, JsonElement> e) -> e.getValue().getAsInt()).reversed());
            List<JsonObject> topics = HomeRoutes.byLastPost(s);
            topics.sort(Comparator.comparingLong((JsonObject t) -> t.get("views").getAsLong()).reversed());
            JsonObject hot = new JsonObject();
            JsonArray word = new JsonArray();
            JsonArray thread = new JsonArray();
            for (int i = from; i < from + HOT_PAGE; i++) {
                if (i < words.size()) {
                    word.add(words.get(i).getKey());
                }
                if (i < topics.size()) {
                    thread.add(topic(topics.get(i)));
                }
            }
            hot.add("word", word);
            hot.add("thread", thread);
            return reply(hot);
        });
    }

    private static ForumServer.Reply reply(JsonElement data) {
        JsonObject out = new JsonObject();
        out.addProperty("error", 0);
        out.add("data", data);
        return ForumServer.json(out);
    }

    /** A ForumNode without its children. */
    private static JsonObject forumNode(JsonObject f) {
        JsonObject out = new JsonObject();
        for (String field : new String[] {"fid", "type", "name", "allowpost", "icon"}) {
            if (f.has(field)) {
                out.add(field, f.get(field));
            }
        }
        return out;
    }

    /** A Topic as the app's model reads it; the opening post is its summary. */
    private static JsonObject topic(JsonObject t) {
        JsonObject out = new JsonObject();
        for (String field : new String[] {"tid", "fid", "subject", "author", "authorid", "dateline", "lastpost", "views", "replies", "likes"}) {
            out.add(field, t.get(field));
        }
        out.add("summary", t.get("message"));
        return out;
    }
}

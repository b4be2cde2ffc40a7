// Part of the forum stand-in server: the app's start and home screen (consent, device, app
// config, slides, tabs, recommended lists, the home web pages and the pop-up ad).
//
// Store sections read here (stubs/server/forum-data.json), for every area to reuse:
//   privacy     {agreed}: the forum's one consent flag (the app's consent requests carry no cookies).
//   forums      the forum tree as ForumNode reads it: groups {fid, type "group", name, children} ->
//               brands (type "brand") or forums {fid, type "forum", name, allowpost, icon,
//               description, devices[]} -> sub-forums (type "sub"). Bug reports are forum 5.
//   topics      {tid, fid, subject, authorid, author, dateline, lastpost, views, replies, likes,
//               message (the opening post), images[], stamp?}; authorid is a users[].uid.
//   posts       the replies: {pid, tid, fid, authorid, author, dateline, message}.
//   recommends  home items: {id, tid, image, summary} (a topic) or {id, name, url, image, summary}.
//   tabs        {recommend_tab: [...], forum_tab: [...]} of {name, url, icon}.
//   slides      [{image, url}].   ads: [{id, type, available, duration, data{...AdData}, threads?, forums?}].
package forumstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class HomeRoutes {

    static final String FORUM = "http://forum.example/forum.php";
    static final int RECOMMEND_PAGE = 5;
    static final int FORUM_RECOMMEND_PAGE = 10;
    static final int DISPLAY_PAGE = 20;

    private HomeRoutes() {
    }

    static void register(ForumServer s) {
        // Consent: one agreement for the forum (the app's consent requests carry no cookies).
        s.route("Path2/PRIVATE_AGREE", r -> {
            String type = r.param("type");
            if (!"on".equals(type) && !"off".equals(type)) {
                return ForumServer.fail("1", "type must be on or off");
            }
            s.data().getAsJsonObject("privacy").addProperty("agreed", "on".equals(type));
            return ForumServer.ok("");
        });
        s.route("Path2/PRIVATE_CHECK", r ->
                ForumServer.ok(s.data().getAsJsonObject("privacy").get("agreed").getAsBoolean() ? "1" : "0"));

        // The forum of the device; a device the forum doesn't know gets the config's device forum.
        s.route("Path1/GET_DEVICE", r -> {
            JsonObject forum = null;
            for (JsonObject f : forums(s)) {
                if (f.has("devices") && f.getAsJsonArray("devices").toString().contains("\"" + r.param("device") + "\"")) {
                    forum = f;
                }
            }
            if (forum == null) {
                String url = s.data().getAsJsonObject("appConfig").getAsJsonObject("forumConfig")
                        .getAsJsonObject("deviceForum").get("url").getAsString();
                forum = forum(s, query(url, "fid"));
            }
            JsonObject node = new JsonObject();
            node.add("fid", forum.get("fid"));
            node.add("name", forum.get("name"));
            return ForumServer.json(node);
        });

        // ConfigManager asks for the config of its version code: APP_CONFIG + "/202".
        s.routePath(s.path("Path1/APP_CONFIG") + "/", request -> ForumServer.json(s.data().get("appConfig")));

        s.route("Path2/IMAGE_SLIDE", r -> ForumServer.json(s.array("slides")));
        s.route("Path2/TAB_LIST", r -> {
            JsonElement tabs = s.data().getAsJsonObject("tabs").get(String.valueOf(r.param("type")));
            return ForumServer.json(tabs == null ? new JsonArray() : tabs);
        });

        // Recommended items, RECOMMEND_PAGE a page; page 1 is the first.
        s.route("Path2/INDEX_RECOMMEND", r -> {
            int page = Math.max(1, r.intParam("page", 1));
            JsonArray out = new JsonArray();
            JsonArray all = s.array("recommends");
            for (int i = (page - 1) * RECOMMEND_PAGE; i < Math.min(all.size(), page * RECOMMEND_PAGE); i++) {
                out.add(recommend(s, all.get(i).getAsJsonObject(), i));
            }
            return ForumServer.json(out);
        });

        // Topics by latest activity; the next page holds those older than ?lastpost.
        s.route("Path2/FORUM_RECOMMEND", r -> {
            long before = r.param("lastpost") == null ? Long.MAX_VALUE : Long.parseLong(r.param("lastpost"));
            JsonArray out = new JsonArray();
            for (JsonObject t : byLastPost(s)) {
                if (t.get("lastpost").getAsLong() < before && out.size() < FORUM_RECOMMEND_PAGE) {
                    out.add(forumRecommend(s, t));
                }
            }
            return ForumServer.json(out);
        });

        s.route("Path2/MAJOR_INDEX", r -> {
            StringBuilder b = new StringBuilder("<h1>Home</h1><ul>");
            for (JsonElement e : s.array("slides")) {
                b.append(link(e.getAsJsonObject().get("url").getAsString(), "Slide"));
            }
            for (JsonElement e : s.data().getAsJsonObject("tabs").getAsJsonArray("recommend_tab")) {
                b.append(link(e.getAsJsonObject().get("url").getAsString(), e.getAsJsonObject().get("name").getAsString()));
            }
            for (int i = 0; i < s.array("recommends").size(); i++) {
                JsonObject item = recommend(s, s.array("recommends").get(i).getAsJsonObject(), i);
                b.append(link(item.get("url").getAsString(), item.get("name").getAsString()));
            }
            return page("Home", b.append("</ul>"));
        });

        s.route("Path2/MAJOR_FORUM", r -> {
            StringBuilder b = new StringBuilder("<h1>All forums</h1>");
            for (JsonElement g : s.array("forums")) {
                b.append("<h2>").append(esc(g.getAsJsonObject().get("name").getAsString())).append("</h2><ul>");
                for (JsonObject f : forums(g.getAsJsonObject().getAsJsonArray("children"))) {
                    b.append(link(FORUM + "?fid=" + f.get("fid").getAsString(), f.get("name").getAsString()));
                }
                b.append("</ul>");
            }
            return page("All forums", b);
        });

        // A forum's topics (its sub-forums' too, or only the ?type sub-forum's), or an author's
        // (?authorid, "my" = the signed-in user); newest reply first, or by ?sort (dateline, replies).
        s.route("Path2/FORUM_DISPLAY", r -> {
            String fid = r.param("fid");
            String author = r.param("authorid");
            if ("my".equals(author)) {
                if (r.user == null) {
                    return ForumServer.notSignedIn();
                }
                author = (r.user.has("uid") ? r.user.get("uid") : r.user.get("userId")).getAsString();
            }
            JsonObject forum = fid == null ? null : forum(s, fid);
            if (fid != null && forum == null) {
                return ForumServer.text(404, "no such forum: " + fid);
            }
            List<String> fids = new ArrayList<>();
            if (forum != null) {
                for (JsonObject f : forums(forumArray(forum))) {
                    fids.add(f.get("fid").getAsString());
                }
            }
            String type = r.param("type");
            if (type != null && fids.contains(type)) {
                fids = List.of(type);
            }
            List<JsonObject> topics = byLastPost(s);
            String sort = r.param("sort");
            if ("dateline".equals(sort) || "replies".equals(sort)) {
                topics.sort(Comparator.comparingLong((JsonObject t) -> t.get(sort).getAsLong()).reversed());
            }
            String title = forum != null ? forum.get("name").getAsString() : "Topics";
            StringBuilder b = new StringBuilder("<h1>").append(esc(title)).append("</h1><ul>");
            int page = Math.max(1, r.intParam("page", 1));
            int n = 0;
            for (JsonObject t : topics) {
                boolean match = (forum == null || fids.contains(t.get("fid").getAsString()))
                        && (author == null || author.equals(t.get("authorid").getAsString()));
                if (match && n++ >= (page - 1) * DISPLAY_PAGE && n <= page * DISPLAY_PAGE) {
                    String tid = t.get("tid").getAsString();
                    b.append("<li><a href=\"").append(FORUM).append("?tid=").append(tid).append("\">")
                            .append(esc(t.get("subject").getAsString())).append("</a> by ")
                            .append(esc(t.get("author").getAsString()));
                    JsonObject last = lastReply(s, tid);
                    if (last != null) {
                        b.append(" &middot; <a href=\"").append(FORUM).append("?tid=").append(tid).append("&amp;pid=")
                                .append(last.get("pid").getAsString()).append("\">last reply by ")
                                .append(esc(last.get("author").getAsString())).append("</a>");
                    }
                    b.append("</li>");
                }
            }
            if (n > page * DISPLAY_PAGE) {
                b.append("</ul><a href=\"?").append(fid != null ? "fid=" + fid + "&amp;" : "").append("page=")
                        .append(page + 1).append("\">Next page</a>");
            }
            return page(title, b.append("</ul>"));
        });

        // The ad service: ads of a type, only available ones on ?available=1, ?limit of them, in
        // random order on ?random=1, cut to the ?select fields.
        s.routePath("/restful/advertising", r -> {
            List<JsonObject> ads = new ArrayList<>();
            for (JsonElement e : s.array("ads")) {
                JsonObject ad = e.getAsJsonObject();
                if (ad.get("type").getAsString().equals(r.param("type"))
                        && (!"1".equals(r.param("available")) || ad.get("available").getAsBoolean())
                        && listed(ad, "threads", r.param("availableThreads.id"))
                        && listed(ad, "forums", r.param("availableForums.id"))) {
                    ads.add(ad);
                }
            }
            if ("1".equals(r.param("random"))) {
                Collections.shuffle(ads);
            }
            JsonArray out = new JsonArray();
            for (JsonObject ad : ads.subList(0, Math.min(ads.size(), r.intParam("limit", ads.size())))) {
                out.add(r.param("select") == null ? ad : select(ad, r.param("select").split(",")));
            }
            return ForumServer.json(out);
        });

        // The pictures the home data names (slides, tabs, items, ads): one small picture.
        s.routePath("/static/home/", r -> ForumServer.bytes("image/png", s.readFile("src/main/res/drawable/avatar_placeholder.png")));
    }

    // ---- store reading ----

    /** Every forum node of the tree (groups' descendants, brands included), depth first. */
    static List<JsonObject> forums(ForumServer s) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement g : s.array("forums")) {
            out.addAll(forums(g.getAsJsonObject().getAsJsonArray("children")));
        }
        return out;
    }

    static List<JsonObject> forums(JsonArray nodes) {
        List<JsonObject> out = new ArrayList<>();
        if (nodes != null) {
            for (JsonElement e : nodes) {
                out.add(e.getAsJsonObject());
                out.addAll(forums(e.getAsJsonObject().getAsJsonArray("children")));
            }
        }
        return out;
    }

    private static JsonArray forumArray(JsonObject forum) {
        JsonArray a = new JsonArray();
        a.add(forum);
        return a;
    }

    static JsonObject forum(ForumServer s, String fid) {
        for (JsonObject f : forums(s)) {
            if (f.get("fid").getAsString().equals(fid)) {
                return f;
            }
        }
        return null;
    }

    static List<JsonObject> byLastPost(ForumServer s) {
        List<JsonObject> topics = new ArrayList<>();
        for (JsonElement e : s.array("topics")) {
            topics.add(e.getAsJsonObject());
        }
        topics.sort(Comparator.comparingLong((JsonObject t) -> t.get("lastpost").getAsLong()).reversed());
        return topics;
    }

    static JsonObject lastReply(ForumServer s, String tid) {
        JsonObject last = null;
        for (JsonElement e : s.array("posts")) {
            JsonObject p = e.getAsJsonObject();
            if (tid.equals(p.get("tid").getAsString())
                    && (last == null || p.get("dateline").getAsLong() >= last.get("dateline").getAsLong())) {
                last = p;
            }
        }
        return last;
    }

    /** An IndexRecommendInfo: an item naming a topic (tid) takes the topic's fields; others are links. */
    private static JsonObject recommend(ForumServer s, JsonObject item, int order) {
        JsonObject out = new JsonObject();
        out.add("id", item.get("id"));
        out.add("image", item.get("image"));
        out.add("summary", item.get("summary"));
        out.addProperty("displayorder", String.valueOf(order));
        JsonObject t = item.has("tid") ? s.find("topics", "tid", item.get("tid").getAsString()) : null;
        if (t == null) {
            out.addProperty("type", "link");
            out.add("name", item.get("name"));
            out.add("url", item.get("url"));
            return out;
        }
        out.addProperty("type", "thread");
        out.add("name", t.get("subject"));
        out.add("authorName", t.get("author"));
        out.addProperty("url", FORUM + "?tid=" + t.get("tid").getAsString());
        out.add("views", t.get("views"));
        out.add("replies", t.get("replies"));
        out.add("likes", t.get("likes"));
        JsonObject thread = new JsonObject();
        thread.add("id", t.get("tid"));
        thread.add("stamp", stamp(t));
        out.add("thread", thread);
        return out;
    }

    /** A ForumRecommendInfo of a topic. */
    private static JsonObject forumRecommend(ForumServer s, JsonObject t) {
        JsonObject out = new JsonObject();
        String fid = t.get("fid").getAsString();
        out.add("id", t.get("tid"));
        out.add("title", t.get("subject"));
        out.add("reply", t.get("message"));
        out.add("views", t.get("views"));
        out.add("replies", t.get("replies"));
        out.add("likes", t.get("likes"));
        out.add("lastpost", t.get("lastpost"));
        out.add("dateline", t.get("dateline"));
        out.addProperty("url", FORUM + "?tid=" + t.get("tid").getAsString());
        out.add("fid", t.get("fid"));
        out.add("fromClient", t.get("fromClient"));
        JsonObject user = new JsonObject();
        user.add("id", t.get("authorid"));
        user.add("name", t.get("author"));
        JsonObject member = s.find("users", "uid", t.get("authorid").getAsString());
        user.addProperty("avatar", member != null && member.has("avatar") ? member.get("avatar").getAsString()
                : "https://api.forum.example" + s.path("Path1/USER_AVATAR") + "?uid=" + t.get("authorid").getAsString());
        JsonObject group = new JsonObject();
        group.addProperty("name", member != null && member.has("group") ? member.get("group").getAsString() : "Member");
        user.add("group", group);
        out.add("user", user);
        JsonObject forum = new JsonObject();
        JsonObject f = forum(s, fid);
        forum.add("name", f == null ? null : f.get("name"));
        forum.addProperty("url", FORUM + "?fid=" + fid);
        out.add("forum", forum);
        JsonObject firstPost = new JsonObject();
        firstPost.add("imgUrls", t.has("images") ? t.get("images") : new JsonArray());
        out.add("firstPost", firstPost);
        out.add("stamp", stamp(t));
        return out;
    }

    private static JsonObject stamp(JsonObject topic) {
        if (!topic.has("stamp")) {
            return null;
        }
        JsonObject stamp = new JsonObject();
        stamp.add("name", topic.get("stamp"));
        return stamp;
    }

    /** True when no id is asked for, or the ad has no such list, or its list holds the id. */
    private static boolean listed(JsonObject ad, String list, String id) {
        return id == null || !ad.has(list) || ad.getAsJsonArray(list).toString().contains("\"" + id + "\"");
    }

    /** The ad cut to the fields named ("data", "data.title", "duration", ...). */
    private static JsonObject select(JsonObject ad, String[] fields) {
        JsonObject out = new JsonObject();
        for (String field : fields) {
            String[] path = field.split("\\.");
            JsonElement from = ad;
            JsonObject to = out;
            for (int i = 0; i < path.length && from != null && from.isJsonObject(); i++) {
                JsonElement value = from.getAsJsonObject().get(path[i]);
                if (value == null) {
                    break;
                }
                if (i == path.length - 1) {
                    to.add(path[i], value);
                } else {
                    if (!to.has(path[i])) {
                        to.add(path[i], new JsonObject());
                    }
                    to = to.getAsJsonObject(path[i]);
                }
                from = value;
            }
        }
        return out;
    }

    // ---- pages ----

    private static String query(String url, String name) {
        Matcher m = Pattern.compile("[?&]" + name + "=([^&]*)").matcher(url);
        return m.find() ? m.group(1) : null;
    }

    private static String link(String url, String text) {
        return "<li><a href=\"" + esc(url) + "\">" + esc(text) + "</a></li>";
    }

    private static ForumServer.Reply page(String title, StringBuilder body) {
        return ForumServer.html("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title)
                + "</title></head><body>" + body + "</body></html>");
    }

    static String esc(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}

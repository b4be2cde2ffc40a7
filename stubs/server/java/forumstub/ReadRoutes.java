// Part of the forum stand-in server: reading the forum: forum tree and filters, topics, posts,
// likes, favourites, votes, feedback answers, reports, deletes, shares, attachments and avatars.
//
// Store sections added or read here (stubs/server/forum-data.json), besides HomeRoutes' ones:
//   topics[]     + pid? (the opening post's pid; the tid when absent), "likes" kept as the count of
//                the "likes" entries, quote? (text quoted above the message), attachments[]? (aids),
//                vote? {maxChoices, visibility, overt, allowvotethread, allowvotepolled, options
//                [{id, name, votes}], voters {uid: [option ids]}}, sortid?/feedback? {optionid: value}.
//   posts[]      + ppid? (a comment on that reply, not a reply of the topic), likers[] (uids), images[]?.
//   likes[], favorites[]  {uid, tid} (as SpaceRoutes reads them).   reports[] {uid, rtype, rid, tid, message}.
//   shares[]     {id, url, platform, time}. attachments[] {aid, tid, name, type, content}.
// A post's message is plain text; the app reads it as a JSON array of segments: the quote, the text,
// an "img" segment per image, then a link per attachment (served by this area on forum.example).
package forumstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

final class ReadRoutes {

    static final String ATTACHMENT = "http://forum.example/forum.php?mod=attachment&aid=";
    /** A post with this many likes or more is also listed among the hot ones of a "hot" first page. */
    static final int HOT_LIKES = 2;
    static final int PAGE = 10;

    /** A 1x1 GIF. */
    private static final byte[] GIF = {71, 73, 70, 56, 57, 97, 1, 0, 1, 0, -128, 0, 0, 0, 0, 0, -1, -1, -1,
            33, -7, 4, 1, 0, 0, 0, 0, 44, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 68, 1, 0, 59};

    private ReadRoutes() {
    }

    static void register(ForumServer s) {
        s.route("Path1/FORUM_TREE", r -> ForumServer.json(s.array("forums")));

        // The filters of a forum: the sort orders, and its sub-forums as types when it has any.
        s.route("Path1/FORUM_FILTER", r -> {
            JsonObject forum = HomeRoutes.forum(s, String.valueOf(r.param("fid")));
            if (forum == null) {
                return ForumServer.fail("1", "No such forum");
            }
            JsonArray filters = new JsonArray();
            filters.add(filter("sort", "Sort by", "lastpost", "Latest reply", "dateline", "Newest", "replies", "Most replies"));
            if (forum.has("children")) {
                JsonObject type = filter("type", "Type", "", "All");
                for (JsonElement e : forum.getAsJsonArray("children")) {
                    type.getAsJsonArray("values").add(value(e.getAsJsonObject().get("fid").getAsString(),
                            e.getAsJsonObject().get("name").getAsString()));
                }
                filters.add(type);
            }
            return ForumServer.json(filters);
        });

        s.route("Path2/TOPIC", r -> {
            JsonObject t = s.find("topics", "tid", String.valueOf(r.param("tid")));
            if (t == null) {
                return ForumServer.fail("1", "The topic does not exist or was deleted");
            }
            JsonObject out = new JsonObject();
            out.addProperty("error", 0);
            out.add("data", topic(s, t, r.user));
            return ForumServer.json(out);
        });

        // Posts of a topic: ?pid one post; ?ppid a reply and its comments; else the opening post
        // (on the first page) and the replies after ?lastposition, ?limit of them, newest first on
        // ?reverse=1; on ?type=hot the first page also lists the most liked replies as hot. A Link
        // header names the next page.
        s.route("Path1/POST_LIST", r -> {
            JsonObject t = s.find("topics", "tid", String.valueOf(r.param("tid")));
            if (t == null) {
                return ForumServer.fail("1", "The topic does not exist or was deleted");
            }
            String tid = t.get("tid").getAsString();
            JsonArray out = new JsonArray();
            if (notEmpty(r.param("pid"))) {
                for (JsonObject p : listed(s, t, null)) {
                    if (p.get("pid").getAsString().equals(r.param("pid"))) {
                        out.add(post(s, t, p, r.user));
                    }
                }
                return ForumServer.json(out);
            }
            String ppid = notEmpty(r.param("ppid")) && !"0".equals(r.param("ppid")) ? r.param("ppid") : null;
            List<JsonObject> all = listed(s, t, ppid);
            if (ppid != null && all.isEmpty()) {
                return ForumServer.fail("1", "The post does not exist or was deleted");
            }
            JsonObject head = all.remove(0);
            boolean reverse = "1".equals(r.param("reverse"));
            boolean first = !notEmpty(r.param("lastposition"));
            long last = first ? (reverse ? Long.MAX_VALUE : 0) : Long.parseLong(r.param("lastposition"));
            int limit = r.intParam("limit", PAGE);
            if (reverse) {
                all.sort(Comparator.comparingLong((JsonObject p) -> p.get("position").getAsLong()).reversed());
            }
            if (first) {
                out.add(post(s, t, head, r.user));
            }
            if (first && "hot".equals(r.param("type"))) {
                List<JsonObject> hot = new ArrayList<>(all);
                hot.removeIf(p -> likes(p) < HOT_LIKES);
                hot.sort(Comparator.comparingInt(ReadRoutes::likes).reversed());
                for (JsonObject p : hot.subList(0, Math.min(3, hot.size()))) {
                    JsonObject json = post(s, t, p, r.user);
                    json.addProperty("hot", 1);
                    out.add(json);
                }
            }
            int n = 0;
            long lastShown = last;
            boolean more = false;
            for (JsonObject p : all) {
                long position = p.get("position").getAsLong();
                if (reverse ? position < last : position > last) {
                    if (n++ < limit) {
                        out.add(post(s, t, p, r.user));
                        lastShown = position;
                    } else {
                        more = true;
                    }
                }
            }
            ForumServer.Reply reply = ForumServer.json(out);
            if (more) {
                reply.header("Link", "<" + s.path("Path1/POST_LIST") + "?tid=" + tid + "&ppid=" + (ppid == null ? "0" : ppid)
                        + "&lastposition=" + lastShown + "&limit=" + limit + "&reverse=" + (reverse ? 1 : 0) + ">; rel=\"next\"");
            }
            return reply;
        });

        s.route("Path1/GET_LIKE", r -> status(s, r, "like"));
        s.route("Path1/GET_FAVORATE", r -> status(s, r, "favorite"));
        s.route("Path1/SET_LIKE", r -> setStatus(s, r, "like"));
        s.route("Path1/SET_FAVORATE", r -> setStatus(s, r, "favorite"));

        s.route("Path1/SET_POST_LIKE", r -> {
            if (r.user == null) {
                return ForumServer.notSignedIn();
            }
            JsonObject p = s.find("posts", "pid", String.valueOf(r.param("pid")));
            if (p == null) {
                return ForumServer.fail("1", "The post does not exist or was deleted");
            }
            return toggle(array(p, "likers"), uid(r.user), r.param("type")) ? ForumServer.ok("") : ForumServer.fail("1", "type must be on or off");
        });

        // Vote: the signed-in user's choices (VOTE_CHECK) and casting a vote (VOTE_JOIN, options[i]).
        s.route("Path2/VOTE_CHECK", r -> {
            JsonObject vote = vote(s, r);
            if (r.user == null || vote == null) {
                return r.user == null ? ForumServer.notSignedIn() : ForumServer.fail("1", "This topic has no vote");
            }
            JsonElement mine = voters(vote).get(uid(r.user));
            JsonObject data = new JsonObject();
            data.addProperty("voted", mine != null);
            data.add("options", mine == null ? new JsonArray() : mine);
            JsonObject out = new JsonObject();
            out.addProperty("error", 0);
            out.add("data", data);
            return ForumServer.json(out);
        });
        s.route("Path2/VOTE_JOIN", r -> {
            JsonObject vote = vote(s, r);
            if (r.user == null || vote == null) {
                return r.user == null ? ForumServer.notSignedIn() : ForumServer.fail("1", "This topic has no vote");
            }
            if (voters(vote).has(uid(r.user))) {
                return ForumServer.fail("1", "You have already voted");
            }
            JsonArray chosen = new JsonArray();
            for (int i = 0; r.param("options[" + i + "]") != null; i++) {
                for (JsonElement e : vote.getAsJsonArray("options")) {
                    JsonObject option = e.getAsJsonObject();
                    if (option.get("id").getAsString().equals(r.param("options[" + i + "]"))) {
                        option.addProperty("votes", option.get("votes").getAsInt() + 1);
                        chosen.add(option.get("id").getAsLong());
                    }
                }
            }
            if (chosen.size() == 0 || chosen.size() > Math.max(1, vote.get("maxChoices").getAsInt())) {
                return ForumServer.fail("1", "Choose between 1 and " + vote.get("maxChoices") + " options");
            }
            voters(vote).add(uid(r.user), chosen);
            return ForumServer.ok("");
        });

        // The answers of a feedback topic's form.
        s.route("Path1/FEEDBACK", r -> {
            JsonObject t = s.find("topics", "tid", String.valueOf(r.param("tid")));
            if (t == null || !t.has("feedback")) {
                return ForumServer.fail("1", "This topic has no feedback form");
            }
            JsonObject out = new JsonObject();
            out.add("options", t.get("feedback"));
            return ForumServer.json(out);
        });

        s.route("Path2/REPORT", r -> {
            if (r.user == null) {
                return ForumServer.notSignedIn();
            }
            // A post report may name the opening post, whose pid is its topic's (or the tid).
            JsonObject t = s.find("topics", "tid", String.valueOf(r.param("tid")));
            String rid = String.valueOf(r.param("rid"));
            boolean known = "thread".equals(r.param("rtype")) ? t != null && rid.equals(r.param("tid"))
                    : "post".equals(r.param("rtype")) && (s.find("posts", "pid", rid) != null
                    || t != null && rid.equals((t.has("pid") ? t.get("pid") : t.get("tid")).getAsString()));
            if (!known) {
                return ForumServer.fail("1", "There is nothing to report there");
            }
            JsonObject report = new JsonObject();
            report.addProperty("uid", uid(r.user));
            for (String field : new String[] {"rtype", "rid", "tid", "message"}) {
                report.addProperty(field, r.param(field));
            }
            s.array("reports").add(report);
            return ForumServer.ok("Thanks, a moderator will look at it");
        });

        // Deleting: only the author may delete a topic (with its posts) or a post.
        s.route("Path1/DELETE_TOPIC", r -> {
            JsonObject t = s.find("topics", "tid", String.valueOf(r.param("tid")));
            ForumServer.Reply refused = refuseDelete(r, t);
            if (refused != null) {
                return refused;
            }
            s.array("topics").remove(t);
            s.array("posts").asList().removeIf(p -> p.getAsJsonObject().get("tid").getAsString().equals(r.param("tid")));
            return ForumServer.ok("Deleted");
        });
        s.route("Path1/DELETE_POST", r -> {
            JsonObject p = s.find("posts", "pid", String.valueOf(r.param("pid")));
            ForumServer.Reply refused = refuseDelete(r, p);
            if (refused != null) {
                return refused;
            }
            s.array("posts").remove(p);
            s.array("posts").asList().removeIf(c -> c.getAsJsonObject().has("ppid") && c.getAsJsonObject().get("ppid").getAsString().equals(r.param("pid")));
            JsonObject t = s.find("topics", "tid", p.get("tid").getAsString());
            if (t != null && !p.has("ppid")) {
                t.addProperty("replies", String.valueOf(Math.max(0, t.get("replies").getAsInt() - 1)));
            }
            return ForumServer.ok("Deleted");
        });

        // A share made through the microblog app, recorded for the account (id) that made it.
        s.route("Path2/ON_SHARE", r -> {
            if (s.find("users", "userId", String.valueOf(r.param("id"))) == null || !notEmpty(r.param("url"))) {
                return ForumServer.fail("1", "Unknown account");
            }
            JsonObject share = new JsonObject();
            for (String field : new String[] {"id", "url", "platform", "time"}) {
                share.addProperty(field, r.param(field));
            }
            s.array("shares").add(share);
            return ForumServer.ok("");
        });

        // A user's avatar URL; the pictures themselves are served under /avatar/.
        s.route("Path1/USER_AVATAR", r -> {
            JsonObject user = s.find("users", "uid", String.valueOf(r.param("uid")));
            JsonObject out = new JsonObject();
            out.addProperty("avatar", user != null && user.has("avatar") ? user.get("avatar").getAsString()
                    : "http://attach.bbs.example/avatar/default.png");
            return ForumServer.json(out);
        });
        // Every path under /avatar/ gets the same placeholder picture, read from the app's own
        // drawable, whatever user it names. A real forum server serves each user's own uploaded
        // avatar there.
        s.routePath("/avatar/", r -> ForumServer.bytes("image/png", s.readFile("src/main/res/drawable/avatar_placeholder.png")));
        // Every request under /static/read/ gets the same fixed GIF bytes, and the rest of the
        // path is ignored.
        s.routePath("/static/read/", r -> ForumServer.bytes("image/gif", GIF));

        // Attachments: http://forum.example/forum.php?mod=attachment&aid=N (HEAD gives the headers only).
        s.routePath("/forum.php", r -> {
            JsonObject a = "attachment".equals(r.param("mod")) ? s.find("attachments", "aid", String.valueOf(r.param("aid"))) : null;
            if (a == null) {
                return ForumServer.text(404, "no such attachment");
            }
            byte[] content = "HEAD".equals(r.method) ? new byte[0] : a.get("content").getAsString().getBytes(StandardCharsets.UTF_8);
            return ForumServer.bytes(a.get("type").getAsString(), content)
                    .header("Content-Disposition", "attachment; filename=\"" + a.get("name").getAsString() + "\"");
        });
    }

    // ---- topics and posts ----

    /** A Topic as the app's Gson model reads it. */
    private static JsonObject topic(ForumServer s, JsonObject t, JsonObject user) {
        JsonObject out = new JsonObject();
        for (String field : new String[] {"tid", "fid", "subject", "author", "authorid", "dateline", "lastpost", "views", "replies", "likes"}) {
            out.add(field, t.get(field));
        }
        JsonObject author = s.find("users", "uid", t.get("authorid").getAsString());
        out.addProperty("groupid", group(author, "groupid", "10"));
        out.addProperty("grouptitle", group(author, "group", "Member"));
        out.addProperty("fromClient", t.has("fromClient") ? t.get("fromClient").getAsString() : "Web");
        out.addProperty("stamp", -1);
        out.addProperty("sortid", t.has("sortid") ? t.get("sortid").getAsString() : "0");
        out.addProperty("canDelete", user != null && uid(user).equals(t.get("authorid").getAsString()) ? 1 : 0);
        JsonObject forum = HomeRoutes.forum(s, t.get("fid").getAsString());
        out.addProperty("forumName", forum == null ? "" : forum.get("name").getAsString());
        if (t.has("special")) {
            JsonObject reward = new JsonObject();
            reward.add("special", t.get("special"));
            reward.addProperty("rewardprice", t.has("rewardprice") ? t.get("rewardprice").getAsInt() : 0);
            out.add("reward", reward);
        }
        if (t.has("vote")) {
            JsonObject vote = t.getAsJsonObject("vote").deepCopy();
            vote.remove("voters");
            vote.addProperty("gid", user == null ? 7 : Integer.parseInt(group(user, "groupid", "10")));
            out.add("vote", vote);
        }
        return out;
    }

    /** The opening post and the replies of a topic (or a reply and its comments), with positions. */
    private static List<JsonObject> listed(ForumServer s, JsonObject t, String ppid) {
        List<JsonObject> out = new ArrayList<>();
        String tid = t.get("tid").getAsString();
        JsonObject head = new JsonObject();
        head.addProperty("pid", t.has("pid") ? t.get("pid").getAsString() : tid);
        head.addProperty("first", "1");
        for (String field : new String[] {"tid", "fid", "subject", "authorid", "author", "dateline", "message", "images", "quote", "attachments", "fromClient"}) {
            if (t.has(field)) {
                head.add(field, t.get(field));
            }
        }
        for (JsonElement e : s.array("posts")) {
            JsonObject p = e.getAsJsonObject();
            boolean comment = p.has("ppid");
            if (p.get("tid").getAsString().equals(tid) && (ppid == null ? !comment : comment && ppid.equals(p.get("ppid").getAsString())
                    || ppid != null && ppid.equals(p.get("pid").getAsString()))) {
                out.add(p);
            }
        }
        out.sort(Comparator.comparingLong((JsonObject p) -> p.has("ppid") ? 1 : 0)
                .thenComparingLong(p -> p.get("dateline").getAsLong()).thenComparing(p -> p.get("pid").getAsString()));
        if (ppid == null) {
            out.add(0, head);
        }
        if (ppid != null && !out.isEmpty() && !out.get(0).get("pid").getAsString().equals(ppid)) {
            out.clear();
        }
        List<JsonObject> listed = new ArrayList<>();
        for (int i = 0; i < out.size(); i++) {
            JsonObject p = new JsonObject();
            p.add("pid", out.get(i).get("pid"));
            // A reply keeps its floor in the topic; its comments are counted from 1 after it.
            p.addProperty("position", ppid == null ? i + 1 : i > 0 ? i : floor(s, t, ppid));
            p.add("store", out.get(i));
            listed.add(p);
        }
        return listed;
    }

    private static long floor(ForumServer s, JsonObject t, String pid) {
        for (JsonObject p : listed(s, t, null)) {
            if (p.get("pid").getAsString().equals(pid)) {
                return p.get("position").getAsLong();
            }
        }
        return 0;
    }

    /** A Post as the app's parsers read it (Post(JSONObject) needs every one of these fields). */
    private static JsonObject post(ForumServer s, JsonObject t, JsonObject listed, JsonObject user) {
        JsonObject p = listed.getAsJsonObject("store");
        JsonObject out = new JsonObject();
        out.add("pid", listed.get("pid"));
        out.add("tid", t.get("tid"));
        out.addProperty("first", p.has("first") ? "1" : "0");
        out.add("author", p.get("author"));
        out.add("authorid", p.get("authorid"));
        out.addProperty("subject", p.has("first") ? t.get("subject").getAsString() : "");
        out.addProperty("dateline", p.get("dateline").getAsString());
        out.addProperty("message", segments(s, p).toString());
        out.addProperty("position", listed.get("position").getAsString());
        out.addProperty("sticky", p.has("sticky") ? p.get("sticky").getAsString() : "0");
        JsonObject author = s.find("users", "uid", p.get("authorid").getAsString());
        out.addProperty("groupid", group(author, "groupid", "10"));
        out.addProperty("grouptitle", group(author, "group", "Member"));
        out.addProperty("fromClient", p.has("fromClient") ? p.get("fromClient").getAsString() : "Web");
        out.addProperty("canDelete", user != null && uid(user).equals(p.get("authorid").getAsString()) ? "1" : "0");
        out.addProperty("hot", 0);
        out.addProperty("canReward", QandaRoutes.canReward(s, p, user));
        out.addProperty("bestanswer", QandaRoutes.bestAnswer(s, p));
        out.addProperty("likes", p.has("first") ? t.get("likes").getAsInt() : likes(p));
        boolean liked = user != null && (p.has("first") ? holds(s, t, user, "like")
                : p.has("likers") && p.getAsJsonArray("likers").contains(new JsonPrimitive(uid(user))));
        out.addProperty("isliked", liked ? "1" : "0");
        if (p.has("ppid")) {
            out.add("ppid", p.get("ppid"));
            out.add("topid", p.get("ppid"));
        }
        JsonObject comment = new JsonObject();
        JsonArray list = new JsonArray();
        for (JsonElement e : s.array("posts")) {
            JsonObject c = e.getAsJsonObject();
            if (c.has("ppid") && c.get("ppid").getAsString().equals(listed.get("pid").getAsString())) {
                JsonObject item = new JsonObject();
                item.add("id", c.get("pid"));
                item.add("author", c.get("author"));
                item.add("authorid", c.get("authorid"));
                item.add("message", c.get("message"));
                item.addProperty("dateline", c.get("dateline").getAsString());
                list.add(item);
            }
        }
        comment.addProperty("count", list.size());
        comment.add("list", list);
        out.addProperty("comment", comment.toString());
        return out;
    }

    /** The message as segments: the quote, the text, an image per picture, then a link per attachment. */
    private static JsonArray segments(ForumServer s, JsonObject p) {
        JsonArray out = new JsonArray();
        if (p.has("quote")) {
            out.add(segment("quote", p.get("quote").getAsString()));
        }
        out.add(segment("txt", p.get("message").getAsString()));
        if (p.has("images")) {
            for (JsonElement e : p.getAsJsonArray("images")) {
                JsonObject img = segment("img", e.getAsString());
                // Width, height and org_size are the same fixed values for every image, not taken
                // from the picture. A real forum server reports each image's own dimensions and
                // file size.
                img.addProperty("width", "200");
                img.addProperty("height", "150");
                img.addProperty("img_small", e.getAsString());
                img.addProperty("img_org", e.getAsString());
                img.addProperty("org_size", "12 KB");
                out.add(img);
            }
        }
        if (p.has("attachments")) {
            for (JsonElement aid : p.getAsJsonArray("attachments")) {
                JsonObject a = s.find("attachments", "aid", aid.getAsString());
                if (a != null) {
                    out.add(segment("txt", "<a href=\"" + ATTACHMENT + aid.getAsString() + "\">" + a.get("name").getAsString() + "</a>"));
                }
            }
        }
        return out;
    }

    private static JsonObject segment(String type, String content) {
        JsonObject segment = new JsonObject();
        segment.addProperty(type, content);
        return segment;
    }

    // ---- likes, favourites, votes, deletes ----

    private static ForumServer.Reply status(ForumServer s, ForumServer.Request r, String what) {
        JsonObject t = s.find("topics", "tid", String.valueOf(r.param("tid")));
        if (r.user == null || t == null) {
            return r.user == null ? ForumServer.notSignedIn() : ForumServer.fail("1", "The topic does not exist or was deleted");
        }
        JsonObject out = new JsonObject();
        out.addProperty("error", "0");
        out.addProperty("type", holds(s, t, r.user, what) ? "on" : "off");
        return ForumServer.json(out);
    }

    private static ForumServer.Reply setStatus(ForumServer s, ForumServer.Request r, String what) {
        JsonObject t = s.find("topics", "tid", String.valueOf(r.param("tid")));
        if (r.user == null || t == null) {
            return r.user == null ? ForumServer.notSignedIn() : ForumServer.fail("1", "The topic does not exist or was deleted");
        }
        boolean on = "on".equals(r.param("type"));
        if (!on && !"off".equals(r.param("type"))) {
            return ForumServer.fail("1", "type must be on or off");
        }
        JsonObject mark = mark(s, t, r.user, what);
        if ((mark != null) != on) {
            if (on) {
                mark = new JsonObject();
                mark.addProperty("uid", uid(r.user));
                mark.add("tid", t.get("tid"));
                s.array(list(what)).add(mark);
            } else {
                s.array(list(what)).remove(mark);
            }
            if ("like".equals(what)) {
                t.addProperty("likes", String.valueOf(Math.max(0, t.get("likes").getAsInt() + (on ? 1 : -1))));
            }
        }
        JsonObject out = new JsonObject();
        out.addProperty("error", "0");
        out.addProperty("type", r.param("type"));
        return ForumServer.json(out);
    }

    private static boolean holds(ForumServer s, JsonObject t, JsonObject user, String what) {
        return mark(s, t, user, what) != null;
    }

    /** The user's entry {uid, tid} for the topic in "likes" or "favorites", or null. */
    private static JsonObject mark(ForumServer s, JsonObject t, JsonObject user, String what) {
        for (JsonElement e : s.array(list(what))) {
            JsonObject m = e.getAsJsonObject();
            if (m.get("uid").getAsString().equals(uid(user)) && m.get("tid").getAsString().equals(t.get("tid").getAsString())) {
                return m;
            }
        }
        return null;
    }

    private static String list(String what) {
        return "like".equals(what) ? "likes" : "favorites";
    }

    /** Adds (type on) or removes (off) the uid; false for another type. */
    private static boolean toggle(JsonArray uids, String uid, String type) {
        com.google.gson.JsonPrimitive id = new JsonPrimitive(uid);
        if ("on".equals(type)) {
            if (!uids.contains(id)) {
                uids.add(id);
            }
            return true;
        }
        uids.remove(id);
        return "off".equals(type);
    }

    private static JsonObject vote(ForumServer s, ForumServer.Request r) {
        JsonObject t = s.find("topics", "tid", String.valueOf(r.param("tid")));
        return t == null || !t.has("vote") ? null : t.getAsJsonObject("vote");
    }

    private static JsonObject voters(JsonObject vote) {
        if (!vote.has("voters")) {
            vote.add("voters", new JsonObject());
        }
        return vote.getAsJsonObject("voters");
    }

    private static ForumServer.Reply refuseDelete(ForumServer.Request r, JsonObject item) {
        if (r.user == null) {
            return ForumServer.notSignedIn();
        }
        if (item == null) {
            return ForumServer.fail("1", "It does not exist or was deleted");
        }
        return uid(r.user).equals(item.get("authorid").getAsString()) ? null : ForumServer.fail("1", "You can only delete what you wrote");
    }

    // ---- helpers ----

    private static JsonObject filter(String key, String name, String... values) {
        JsonObject filter = new JsonObject();
        filter.addProperty("key", key);
        filter.addProperty("name", name);
        JsonArray list = new JsonArray();
        for (int i = 0; i < values.length; i += 2) {
            list.add(value(values[i], values[i + 1]));
        }
        filter.add("values", list);
        return filter;
    }

    private static JsonObject value(String value, String label) {
        JsonObject v = new JsonObject();
        v.addProperty("value", value);
        v.addProperty("label", label);
        return v;
    }

    private static JsonArray array(JsonObject o, String name) {
        if (!o.has(name)) {
            o.add(name, new JsonArray());
        }
        return o.getAsJsonArray(name);
    }

    private static int likes(JsonObject p) {
        JsonObject store = p.has("store") ? p.getAsJsonObject("store") : p;
        return store.has("likers") ? store.getAsJsonArray("likers").size() : 0;
    }

    private static String uid(JsonObject user) {
        return user.has("uid") ? user.get("uid").getAsString() : "";
    }

    private static String group(JsonObject user, String field, String fallback) {
        return user != null && user.has(field) ? user.get(field).getAsString() : fallback;
    }

    private static boolean notEmpty(String s) {
        return s != null && !s.isEmpty();
    }
}

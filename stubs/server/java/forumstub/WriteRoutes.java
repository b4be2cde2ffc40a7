// Part of the forum stand-in server: writing to the forum: uploads, new topics, replies and comments.
//
// Store sections written here (besides HomeRoutes' topics and posts):
//   forums[].types  a forum's topic types {typeid: name}; a forum with types needs one on a new topic.
//   uploads         {aid, uid, name, size, type, url, data (base64), tid?, pid?}: an uploaded picture,
//                   then the topic or post whose message named it ([attach]aid[/attach]).
//   topics          a new topic takes the topic fields HomeRoutes reads, plus fromClient, typeid and,
//                   from the question screen, special/rewardprice. Its uploads' urls are its images.
//   posts           a reply: {pid, tid, fid, authorid, author, dateline, message, images[], fromClient};
//                   one to a post (?replyTo) is a comment on that reply: + ppid (ReadRoutes' field),
//                   the top reply of the thread it joins. A reply counts in the topic's replies; any
//                   post moves its lastpost.
// Refusals: no signed-in user gets notSignedIn(); a missing forum or topic 404; a forum closed to new
// topics 403 (the app keeps such a topic as a draft); a bad field or upload a failed BizResult.
package forumstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class WriteRoutes {

    static final String ATTACH_URL = "http://attach.bbs.example/forum/attachment/";
    /** The largest upload the forum takes, in bytes. */
    static final int MAX_ATTACHMENT = 2 * 1024 * 1024;

    private static final Pattern ATTACH = Pattern.compile("\\[attach\\](\\d+)\\[/attach\\]");

    private WriteRoutes() {
    }

    static void register(ForumServer s) {
        // A forum's topic types: {"typeid": "name"}; none for a forum without types.
        s.route("Path1/TOPIC_TYPE", r -> {
            JsonObject forum = HomeRoutes.forum(s, String.valueOf(r.param("fid")));
            if (forum == null) {
                return ForumServer.text(404, "no such forum: " + r.param("fid"));
            }
            return ForumServer.json(forum.has("types") ? forum.get("types") : new JsonObject());
        });

        // One picture or zipped log ("Filedata") of the signed-in user: a PNG, JPEG, GIF or zip up to MAX_ATTACHMENT.
        s.route("Path1/UPLOAD_FILE", r -> {
            if (r.user == null) {
                return ForumServer.notSignedIn();
            }
            byte[] data = r.files.get("Filedata");
            if (data == null || data.length == 0) {
                return ForumServer.fail("1", "No file");
            }
            String type = imageType(data);
            if (type == null && data.length > 1 && data[0] == 'P' && data[1] == 'K') {
                type = "application/zip"; // a zipped log, as a feedback report sends
            }
            if (type == null) {
                return ForumServer.fail("1", "Only PNG, JPEG and GIF pictures and zipped logs can be attached");
            }
            if (data.length > MAX_ATTACHMENT) {
                return ForumServer.fail("1", "The picture is larger than " + MAX_ATTACHMENT / 1024 / 1024 + " MB");
            }
            JsonObject attachment = new JsonObject();
            String aid = s.nextId("next_aid");
            attachment.addProperty("aid", aid);
            attachment.add("uid", r.user.get("uid"));
            attachment.addProperty("name", r.fileNames.get("Filedata"));
            attachment.addProperty("size", data.length);
            attachment.addProperty("type", type);
            attachment.addProperty("url", ATTACH_URL + aid);
            attachment.addProperty("data", Base64.getEncoder().encodeToString(data));
            s.array("uploads").add(attachment);
            JsonObject result = new JsonObject();
            result.addProperty("error", "0");
            result.addProperty("desc", "");
            result.addProperty("aid", aid);
            return ForumServer.json(result);
        });
        s.routePath("/forum/attachment/", r -> {
            JsonObject a = s.find("uploads", "aid", r.path.substring(r.path.lastIndexOf('/') + 1));
            return a == null ? ForumServer.text(404, "no such attachment")
                    : ForumServer.bytes(a.get("type").getAsString(), Base64.getDecoder().decode(a.get("data").getAsString()));
        });

        // A new topic in a forum that takes topics. A forum closed to new topics refuses with 403.
        s.route("Path1/NEW_TOPIC", r -> {
            if (r.user == null) {
                return ForumServer.notSignedIn();
            }
            JsonObject forum = HomeRoutes.forum(s, String.valueOf(r.param("fid")));
            if (forum == null) {
                return ForumServer.text(404, "no such forum: " + r.param("fid"));
            }
            if (!"1".equals(forum.has("allowpost") ? forum.get("allowpost").getAsString() : null)) {
                return ForumServer.text(403, "This forum takes no new topics");
            }
            String subject = trim(r.param("subject"));
            String typeid = r.param("typeid");
            if (subject.isEmpty() || trim(r.param("message")).isEmpty()) {
                return ForumServer.fail("1", "A topic needs a subject and a message");
            }
            if (forum.has("types") && forum.getAsJsonObject("types").size() > 0
                    && (typeid == null || !forum.getAsJsonObject("types").has(typeid))) {
                return ForumServer.fail("1", "Choose a topic type");
            }
            JsonArray images = new JsonArray();
            String message = attach(s, r, images);
            if (message == null) {
                return ForumServer.fail("1", "No such attachment");
            }
            long now = System.currentTimeMillis() / 1000;
            JsonObject topic = new JsonObject();
            String tid = s.nextId("next_tid");
            topic.addProperty("tid", tid);
            topic.add("fid", forum.get("fid"));
            topic.addProperty("subject", subject);
            topic.add("authorid", r.user.get("uid"));
            topic.add("author", r.user.get("username"));
            topic.addProperty("dateline", now);
            topic.addProperty("lastpost", now);
            topic.addProperty("views", "0");
            topic.addProperty("replies", "0");
            topic.addProperty("likes", "0");
            topic.addProperty("message", message);
            topic.add("images", images);
            topic.addProperty("fromClient", r.param("fromClient"));
            for (String extra : new String[] {"typeid", "special", "rewardprice"}) {
                if (r.param(extra) != null && !r.param(extra).isEmpty()) {
                    topic.addProperty(extra, r.param(extra));
                }
            }
            s.array("topics").add(topic);
            claim(s, images, "tid", tid);
            JsonObject result = new JsonObject();
            result.addProperty("error", "0");
            result.addProperty("desc", "Topic posted");
            result.addProperty("tid", tid);
            return ForumServer.json(result);
        });

        // A reply to a topic, or to one of its posts (?replyTo = that pid): replies and comments.
        s.route("Path1/REPLY_TOPIC", r -> {
            if (r.user == null) {
                return ForumServer.notSignedIn();
            }
            JsonObject topic = s.find("topics", "tid", String.valueOf(r.param("tid")));
            if (topic == null) {
                return ForumServer.text(404, "no such topic: " + r.param("tid"));
            }
            // A reply to the opening post (its pid is the topic's pid, or the tid) is a reply to the topic.
            String head = (topic.has("pid") ? topic.get("pid") : topic.get("tid")).getAsString();
            String replyTo = head.equals(r.param("replyTo")) ? null : r.param("replyTo");
            JsonObject parent = replyTo == null ? null : s.find("posts", "pid", replyTo);
            if (replyTo != null && (parent == null || !parent.get("tid").equals(topic.get("tid")))) {
                return ForumServer.fail("1", "No such post in this topic");
            }
            if (trim(r.param("message")).isEmpty()) {
                return ForumServer.fail("1", "A reply needs a message");
            }
            JsonArray images = new JsonArray();
            String message = attach(s, r, images);
            if (message == null) {
                return ForumServer.fail("1", "No such attachment");
            }
            long now = System.currentTimeMillis() / 1000;
            JsonObject post = new JsonObject();
            String pid = s.nextId("next_pid");
            post.addProperty("pid", pid);
            post.add("tid", topic.get("tid"));
            post.add("fid", topic.get("fid"));
            post.add("authorid", r.user.get("uid"));
            post.add("author", r.user.get("username"));
            post.addProperty("dateline", now);
            post.addProperty("message", message);
            post.add("images", images);
            post.addProperty("fromClient", r.param("fromClient"));
            if (parent != null) {
                post.add("ppid", parent.has("ppid") ? parent.get("ppid") : parent.get("pid"));
            }
            s.array("posts").add(post);
            claim(s, images, "pid", pid);
            if (parent == null) {
                topic.addProperty("replies", String.valueOf(topic.get("replies").getAsInt() + 1));
            }
            topic.addProperty("lastpost", now);
            JsonObject result = new JsonObject();
            result.addProperty("error", "0");
            result.addProperty("desc", "Reply posted");
            result.add("tid", topic.get("tid"));
            result.addProperty("pid", pid);
            return ForumServer.json(result);
        });
    }

    /**
     * The message without its [attach]aid[/attach] tags, whose attachments' urls go to images; null
     * when a tag names no upload of this user.
     */
    private static String attach(ForumServer s, ForumServer.Request r, JsonArray images) {
        Matcher m = ATTACH.matcher(r.param("message"));
        while (m.find()) {
            JsonObject a = s.find("uploads", "aid", m.group(1));
            if (a == null || !a.get("uid").equals(r.user.get("uid"))) {
                return null;
            }
            images.add(a.get("url"));
        }
        return m.replaceAll("").trim();
    }

    private static void claim(ForumServer s, JsonArray images, String field, String id) {
        for (int i = 0; i < images.size(); i++) {
            String url = images.get(i).getAsString();
            s.find("uploads", "aid", url.substring(ATTACH_URL.length())).addProperty(field, id);
        }
    }

    private static String imageType(byte[] d) {
        if (d.length > 8 && (d[0] & 0xff) == 0x89 && d[1] == 'P' && d[2] == 'N' && d[3] == 'G') {
            return "image/png";
        }
        if (d.length > 3 && (d[0] & 0xff) == 0xff && (d[1] & 0xff) == 0xd8) {
            return "image/jpeg";
        }
        return d.length > 6 && d[0] == 'G' && d[1] == 'I' && d[2] == 'F' ? "image/gif" : null;
    }

    private static String trim(String text) {
        return text == null ? "" : text.trim();
    }
}

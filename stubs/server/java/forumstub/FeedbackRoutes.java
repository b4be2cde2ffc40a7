// Part of the forum stand-in server: feedback: options, reports and their answers.
//
// Store sections used here (stubs/server/forum-data.json):
//   feedbackOptions  the report form's fields as FeedbackOption reads them: {optionid, title,
//                    description, identifier, type select|textarea|image, required "1"|"0",
//                    rules (select: {key: label}), mapping? ({device: {model: key}})}.
//   topics           a report is a topic of the bug-report forum (or of its sub-forum named by
//                    typeid) with sortid "1", typeid, feedback {optionid: value} (read back by
//                    ReadRoutes' FEEDBACK) and images (its screenshots' urls).
//   uploads          (WriteRoutes' UPLOAD_FILE) the screenshots and the log a report names take its tid.
package forumstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

final class FeedbackRoutes {

    private FeedbackRoutes() {
    }

    static void register(ForumServer s) {
        s.route("Path1/FEEDBACK_OPTION", r -> ForumServer.json(s.array("feedbackOptions")));

        // A new report: fid (the bug-report forum), typeid (its sub-forum), subject, options (JSON),
        // message ([attach] tags), attachnew ("[aid, ...]"), fromClient.
        s.route("Path1/NEW_FEEDBACK", r -> {
            if (r.user == null) {
                return ForumServer.notSignedIn();
            }
            JsonObject forum = r.param("fid") == null ? null : HomeRoutes.forum(s, r.param("fid"));
            if (forum == null) {
                return ForumServer.fail("2", "No such forum");
            }
            String typeid = r.param("typeid");
            if (typeid != null) {
                forum = child(forum, typeid);
                if (forum == null) {
                    return ForumServer.fail("3", "Choose what the report is about");
                }
            }
            String subject = r.param("subject") == null ? "" : r.param("subject").trim();
            if (subject.length() < 3 || subject.length() > 80) {
                return ForumServer.fail("4", "The subject takes 3 to 80 characters");
            }
            JsonObject options;
            try {
                options = JsonParser.parseString(String.valueOf(r.param("options"))).getAsJsonObject();
            } catch (RuntimeException e) {
                return ForumServer.fail("5", "Bad options");
            }
            for (JsonElement e : s.array("feedbackOptions")) {
                JsonObject option = e.getAsJsonObject();
                String id = option.get("optionid").getAsString();
                JsonElement value = options.get(id);
                boolean given = value != null && !value.getAsString().trim().isEmpty();
                if ("1".equals(option.get("required").getAsString()) && (!given
                        || "select".equals(option.get("type").getAsString()) && !option.getAsJsonObject("rules").has(value.getAsString()))) {
                    return ForumServer.fail("6", "Please fill in " + option.get("title").getAsString());
                }
            }
            // The uploads it names (screenshots in message as [attach]aid[/attach], and the log)
            // must be the user's own; the screenshots' urls are its images.
            JsonArray attachments = new JsonArray();
            JsonArray images = new JsonArray();
            for (String aid : String.valueOf(r.param("attachnew")).replaceAll("[\\[\\] ]", "").split(",")) {
                JsonObject a = aid.isEmpty() ? null : s.find("uploads", "aid", aid);
                if (!aid.isEmpty() && (a == null || !a.get("uid").equals(r.user.get("uid")))) {
                    return ForumServer.fail("7", "No such attachment");
                }
                if (a != null) {
                    attachments.add(aid);
                    if (String.valueOf(r.param("message")).contains("[attach]" + aid + "[/attach]")) {
                        images.add(a.get("url"));
                    }
                }
            }
            long now = System.currentTimeMillis() / 1000;
            String tid = s.nextId("next_tid");
            JsonObject topic = new JsonObject();
            topic.addProperty("tid", tid);
            topic.add("fid", forum.get("fid"));
            topic.addProperty("typeid", typeid == null ? "0" : typeid);
            topic.addProperty("sortid", "1");
            topic.addProperty("subject", subject);
            topic.add("authorid", r.user.get("uid"));
            topic.add("author", r.user.get("username"));
            topic.addProperty("dateline", now);
            topic.addProperty("lastpost", now);
            topic.addProperty("views", "0");
            topic.addProperty("replies", "0");
            topic.addProperty("likes", "0");
            topic.addProperty("message", options.get("74").getAsString());
            topic.add("images", images);
            topic.addProperty("fromClient", r.param("fromClient"));
            topic.add("feedback", options);
            s.array("topics").add(topic);
            for (JsonElement aid : attachments) {
                s.find("uploads", "aid", aid.getAsString()).addProperty("tid", tid);
            }
            JsonObject out = new JsonObject();
            out.addProperty("error", "0");
            out.addProperty("desc", "Thanks for your report");
            out.addProperty("tid", tid);
            return ForumServer.json(out);
        });
    }

    /** The sub-forum of the forum with that fid, or null. */
    private static JsonObject child(JsonObject forum, String fid) {
        for (JsonObject f : HomeRoutes.forums(forum.getAsJsonArray("children"))) {
            if (f.get("fid").getAsString().equals(fid)) {
                return f;
            }
        }
        return null;
    }
}

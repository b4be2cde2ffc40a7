// Part of the forum stand-in server: questions and answers.
//
// Store sections read and written here:
//   topics   a question is a topic with special "3" (asked through Path1/NEW_TOPIC), rewardprice
//            (the credits it offers, "0" for none) and, once its asker accepted an answer,
//            bestanswer (that answer's pid). Its answers are its posts.
//   users    credits: accepting an answer moves the question's reward from the asker to the
//            answerer; until then it is held: a user may offer only credits not held by his open
//            questions.
//   qanda    {dailyReward}: the credits a user may offer in questions asked on one day (UTC).
//   ads      ads of type "qanda" ({id, available, position, data{title, imgUrls, landingPageUrl}})
//            show in the recommend list at their position.
// A post's canReward and bestanswer (Path1/POST_LIST) are canReward(s, post, user) and
// bestAnswer(s, post) here.
package forumstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

final class QandaRoutes {

    static final int PAGE = 3;
    static final String QUESTION = "3";

    private QandaRoutes() {
    }

    static void register(ForumServer s) {
        // A tab of questions (?type recommend: those with an accepted answer, latest activity
        // first; new: newest first; highreward: open ones with a reward, largest first), PAGE a
        // page from ?page 1; a Link header names the next page.
        s.route("Path2/Q_AND_A_LIST", r -> {
            String type = String.valueOf(r.param("type"));
            List<JsonObject> questions = new ArrayList<>();
            for (JsonElement e : s.array("topics")) {
                JsonObject t = e.getAsJsonObject();
                boolean open = !t.has("bestanswer");
                if (QUESTION.equals(str(t, "special")) && ("new".equals(type) || "recommend".equals(type) && !open
                        || "highreward".equals(type) && open && reward(t) > 0)) {
                    questions.add(t);
                }
            }
            Comparator<JsonObject> order = "highreward".equals(type)
                    ? Comparator.comparingInt(QandaRoutes::reward).thenComparingLong(t -> t.get("dateline").getAsLong())
                    : Comparator.comparingLong(t -> t.get("recommend".equals(type) ? "lastpost" : "dateline").getAsLong());
            questions.sort(order.reversed());
            int page = Math.max(1, r.intParam("page", 1));
            JsonArray out = new JsonArray();
            for (JsonObject t : questions.subList(Math.min(questions.size(), (page - 1) * PAGE), Math.min(questions.size(), page * PAGE))) {
                out.add(row(s, t));
            }
            if ("recommend".equals(type) && page == 1) {
                for (JsonElement e : s.array("ads")) {
                    JsonObject ad = e.getAsJsonObject();
                    if ("qanda".equals(str(ad, "type")) && ad.get("available").getAsBoolean()) {
                        insert(out, Math.min(out.size(), ad.get("position").getAsInt()), adRow(ad));
                    }
                }
            }
            ForumServer.Reply reply = ForumServer.json(out);
            if (questions.size() > page * PAGE) {
                reply.header("Link", "<" + s.path("Path2/Q_AND_A_LIST") + "?type=" + type + "&page=" + (page + 1) + ">; rel=\"next\"");
            }
            return reply;
        });

        // What the signed-in user may offer now: the day's reward left and the credits not held.
        s.route("Path2/Q_AND_A_GET_DAILY_CREDIT", r -> {
            if (r.user == null) {
                return ForumServer.notSignedIn();
            }
            String uid = str(r.user, "uid");
            long today = System.currentTimeMillis() / 1000 / 86400 * 86400;
            int offered = 0;
            for (JsonObject t : questionsOf(s, uid)) {
                offered += t.get("dateline").getAsLong() >= today ? reward(t) : 0;
            }
            JsonObject result = new JsonObject();
            result.addProperty("error", "0");
            result.addProperty("desc", "");
            result.addProperty("rewardleft", Math.max(0, s.data().getAsJsonObject("qanda").get("dailyReward").getAsInt() - offered));
            result.addProperty("usercredit", Math.max(0, credits(r.user) - held(s, uid)));
            return ForumServer.json(result);
        });

        // The asker accepts one answer of his open question (not his own); its reward goes to the
        // answerer.
        s.route("Path2/Q_AND_A_SET_BEST_ANSWER", r -> {
            if (r.user == null) {
                return ForumServer.notSignedIn();
            }
            JsonObject t = s.find("topics", "tid", String.valueOf(r.param("tid")));
            JsonObject answer = s.find("posts", "pid", String.valueOf(r.param("pid")));
            if (t == null || !QUESTION.equals(str(t, "special"))) {
                return ForumServer.fail("1", "No such question");
            }
            if (!str(t, "authorid").equals(str(r.user, "uid"))) {
                return ForumServer.fail("1", "Only the asker can accept an answer");
            }
            if (t.has("bestanswer")) {
                return ForumServer.fail("1", "An answer was already accepted");
            }
            if (answer == null || !str(answer, "tid").equals(str(t, "tid")) || str(answer, "authorid").equals(str(t, "authorid"))) {
                return ForumServer.fail("1", "No such answer to accept");
            }
            t.addProperty("bestanswer", str(answer, "pid"));
            JsonObject answerer = s.find("users", "uid", str(answer, "authorid"));
            r.user.addProperty("credits", String.valueOf(credits(r.user) - reward(t)));
            if (answerer != null) {
                answerer.addProperty("credits", String.valueOf(credits(answerer) + reward(t)));
            }
            return ForumServer.ok("Best answer set");
        });
    }

    /** "1" when the user may accept this post as the answer of its question, else "0" (for POST_LIST). */
    static String canReward(ForumServer s, JsonObject post, JsonObject user) {
        JsonObject t = s.find("topics", "tid", str(post, "tid"));
        boolean can = t != null && QUESTION.equals(str(t, "special")) && !t.has("bestanswer") && user != null
                && str(t, "authorid").equals(str(user, "uid")) && !str(post, "authorid").equals(str(user, "uid"));
        return can ? "1" : "0";
    }

    /** "1" when the post is the accepted answer of its question, else "0" (for POST_LIST). */
    static String bestAnswer(ForumServer s, JsonObject post) {
        JsonObject t = s.find("topics", "tid", str(post, "tid"));
        return t != null && str(post, "pid").equals(str(t, "bestanswer")) ? "1" : "0";
    }

    /** A QAndAInfoResult of a question; an answered one shows its accepted answer. */
    private static JsonObject row(ForumServer s, JsonObject t) {
        JsonObject row = new JsonObject();
        String tid = str(t, "tid");
        row.addProperty("id", tid);
        row.addProperty("title", str(t, "subject"));
        row.addProperty("views", str(t, "views"));
        row.addProperty("replies", str(t, "replies"));
        JsonObject user = new JsonObject();
        user.addProperty("id", str(t, "authorid"));
        user.addProperty("name", str(t, "author"));
        row.add("user", user);
        row.addProperty("url", HomeRoutes.FORUM + "?tid=" + tid + "&mode=answer");
        row.addProperty("dateline", str(t, "dateline"));
        row.addProperty("specialType", "1");
        row.addProperty("rewardprice", reward(t));
        JsonObject best = t.has("bestanswer") ? s.find("posts", "pid", str(t, "bestanswer")) : null;
        if (best != null) {
            JsonObject answer = new JsonObject();
            answer.addProperty("type", "answer");
            answer.addProperty("message", str(best, "message"));
            answer.addProperty("likes", String.valueOf(likes(best)));
            answer.add("imgUrls", best.has("images") ? best.get("images") : new JsonArray());
            row.add("recommendAnswer", answer);
        }
        return row;
    }

    private static JsonObject adRow(JsonObject ad) {
        JsonObject data = ad.getAsJsonObject("data");
        JsonObject row = new JsonObject();
        row.add("id", ad.get("id"));
        row.add("title", data.get("title"));
        row.add("url", data.get("landingPageUrl"));
        row.addProperty("specialType", "2");
        JsonObject image = new JsonObject();
        image.addProperty("type", "img");
        image.add("imgUrls", data.get("imgUrls"));
        row.add("recommendAnswer", image);
        return row;
    }

    private static List<JsonObject> questionsOf(ForumServer s, String uid) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : s.array("topics")) {
            JsonObject t = e.getAsJsonObject();
            if (QUESTION.equals(str(t, "special")) && uid.equals(str(t, "authorid"))) {
                out.add(t);
            }
        }
        return out;
    }

    /** The rewards of the user's open questions. */
    private static int held(ForumServer s, String uid) {
        int held = 0;
        for (JsonObject t : questionsOf(s, uid)) {
            held += t.has("bestanswer") ? 0 : reward(t);
        }
        return held;
    }

    private static void insert(JsonArray array, int index, JsonElement element) {
        array.add(element);
        for (int i = array.size() - 1; i > index; i--) {
            array.set(i, array.get(i - 1));
        }
        array.set(index, element);
    }

    private static int reward(JsonObject t) {
        return t.has("rewardprice") ? t.get("rewardprice").getAsInt() : 0;
    }

    private static int credits(JsonObject user) {
        return user.has("credits") ? user.get("credits").getAsInt() : 0;
    }

    /** A post's likes: those who like it (ReadRoutes' likers). */
    private static int likes(JsonObject post) {
        return post.has("likers") ? post.getAsJsonArray("likers").size() : 0;
    }

    private static String str(JsonObject o, String field) {
        JsonElement e = o.get(field);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }
}

// Part of the forum stand-in server: the signed-in user's space: messages, notifications, check-in, lists, profile, missions, prizes, credits market, subscriptions.
//
// Store sections read and written here (stubs/server/forum-data.json):
//   pms            private messages {pmid, fromuid, touid, message, dateline, new ("1" until the receiver reads it)};
//                  a conversation is the pms of two users, its id "<lower uid>-<higher uid>".
//   grouppms       public messages to every user {id, message, dateline, author, authorid, readBy[uid]}.
//   notifications  {id, uid (the receiver), type (post, pcomment, at, reward | system, task), authorid?, author?, note, dateline, new}.
//   checkins       {uid, day "yyyy-MM-dd" or daysAgo (0 = today, seed only), time "HH:mm"}.
//   missions       {id, name, icon, prize, credits, cycle, group, url, condition, instruction[]}; missionStatus {uid, id, status}
//                  (0 ready, 1 accepted, 2 prize to claim, 3 done; 0 when absent).
//   prizes         {uid, prizeName, description, icon, url}.   creditMarket {banner1, banner2, activity1[], activity2[]}.
//   favorites, likes  {uid, tid}: a user's favourite and liked topics.
//   users[]        also keep the profile the user edits (name, gender, birth*, residence, resideCity, nationality, ...),
//                  subscribes[] and subscribesTime (push topics).
package forumstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

final class SpaceRoutes {

    static final int CONVERSATION_PAGE = 2;
    static final int PUBLIC_MESSAGE_PAGE = 2;
    static final int NOTIFICATION_PAGE = 3;
    static final int RANK_PAGE = 10;
    static final int LIST_PAGE = 2;
    static final int PRIZE_PAGE = 3;

    private static final String[] USER_TYPES = {"post", "pcomment", "at", "reward"};
    private static final String[] SYSTEM_TYPES = {"system", "task"};
    private static final String[] STATUS_WORDS = {"Accept", "In progress", "Claim prize", "Done"};

    private SpaceRoutes() {
    }

    static void register(ForumServer s) {
        registerMessages(s);
        registerCheckIn(s);
        registerLists(s);
        registerProfile(s);
        registerCredits(s);
    }

    // ---- messages and notifications ----

    private static void registerMessages(ForumServer s) {
        // The user's conversations, the latest first: the other user, the last message and whether one to the user is unread.
        s.route("Path1/PRIVATE_CONVERSATION_LIST", r -> {
            if (r.user == null) {
                return ForumServer.notSignedIn();
            }
            String me = uid(r.user);
            Map<String, List<JsonObject>> byOther = new LinkedHashMap<>();
            for (JsonObject pm : sorted(objects(s.array("pms")), "dateline", true)) {
                String from = pm.get("fromuid").getAsString();
                String to = pm.get("touid").getAsString();
                if (me.equals(from) || me.equals(to)) {
                    byOther.computeIfAbsent(me.equals(from) ? to : from, k -> new ArrayList<>()).add(pm);
                }
            }
            JsonArray out = new JsonArray();
            for (Map.Entry<String, List<JsonObject>> e : byOther.entrySet()) {
                JsonObject last = e.getValue().get(0);
                boolean unread = e.getValue().stream().anyMatch(pm -> me.equals(str(pm, "touid")) && "1".equals(str(pm, "new")));
                JsonObject c = new JsonObject();
                c.addProperty("id", plid(me, e.getKey()));
                c.addProperty("touid", e.getKey());
                c.addProperty("tousername", username(s, e.getKey()));
                c.add("lastauthorid", last.get("fromuid"));
                c.addProperty("lastauthor", username(s, str(last, "fromuid")));
                c.add("message", last.get("message"));
                c.addProperty("new", unread ? "1" : "0");
                c.addProperty("dateline", str(last, "dateline"));
                c.addProperty("pmnum", String.valueOf(e.getValue().size()));
                out.add(c);
            }
            return ForumServer.json(page(out, r.intParam("page", 1) - 1, CONVERSATION_PAGE));
        });

        // The messages of one conversation, the oldest first.
        s.route("Path1/PRIVATE_MESSAGE_LIST", r -> {
            if (r.user == null) {
                return ForumServer.notSignedIn();
            }
            String me = uid(r.user);
            String other = r.param("touid");
            JsonArray out = new JsonArray();
            for (JsonObject pm : sorted(objects(s.array("pms")), "dateline", false)) {
                if (plid(me, other).equals(plid(str(pm, "fromuid"), str(pm, "touid")))) {
                    JsonObject m = new JsonObject();
                    m.add("pmid", pm.get("pmid"));
                    m.addProperty("plid", plid(me, other));
                    m.add("msgfromid", pm.get("fromuid"));
                    m.addProperty("msgfrom", username(s, str(pm, "fromuid")));
                    m.add("message", pm.get("message"));
                    m.addProperty("dateline", str(pm, "dateline"));
                    out.add(m);
                }
            }
            return ForumServer.json(out);
        });

        s.route("Path1/SEND_PRIVATE_MESSAGE", r -> {
            if (r.user == null) {
                return ForumServer.notSignedIn();
            }
            String to = r.param("touid");
            String message = r.param("message") == null ? "" : r.param("message").trim();
            if (to == null || s.find("users", "uid", to) == null || to.equals(uid(r.user))) {
                return ForumServer.fail("2", "No such user");
            }
            if (message.isEmpty()) {
                return ForumServer.fail("3", "The message is empty");
            }
            long pmid = 9000;
            for (JsonObject pm : objects(s.array("pms"))) {
                pmid = Math.max(pmid, pm.get("pmid").getAsLong());
            }
            JsonObject pm = new JsonObject();
            pm.addProperty("pmid", String.valueOf(pmid + 1));
            pm.addProperty("fromuid", uid(r.user));
            pm.addProperty("touid", to);
            pm.addProperty("message", message);
            pm.addProperty("dateline", System.currentTimeMillis() / 1000);
            pm.addProperty("new", "1");
            s.array("pms").add(pm);
            return ForumServer.ok("Sent");
        });

        // Marks the user's received messages of one conversation (id = the conversation id) read.
        s.route("Path1/MARK_PM", r -> {
            if (r.user == null) {
                return ForumServer.notSignedIn();
            }
            String me = uid(r.user);
            boolean found = false;
            for (JsonObject pm : objects(s.array("pms"))) {
                if (plid(str(pm, "fromuid"), str(pm, "touid")).equals(r.param("id"))) {
                    found = true;
                    if (me.equals(str(pm, "touid"))) {
                        pm.addProperty("new", "0");
                    }
                }
            }
            return found ? ForumServer.ok("") : ForumServer.fail("2", "No such conversation");
        });

        s.route("Path1/PUBLIC_MESSAGE_LIST", r -> {
            if (r.user == null) {
                return ForumServer.notSignedIn();
            }
            JsonArray out = new JsonArray();
            for (JsonObject g : sorted(objects(s.array("grouppms")), "dateline", true)) {
                JsonObject m = new JsonObject();
                m.add("id", g.get("id"));
                m.add("message", g.get("message"));
                m.addProperty("dateline", str(g, "dateline"));
                m.add("author", g.get("author"));
                m.add("authorid", g.get("authorid"));
                m.addProperty("new", g.getAsJsonArray("readBy").toString().contains("\"" + uid(r.user) + "\"") ? "0" : "1");
                out.add(m);
            }
            return ForumServer.json(page(out, r.intParam("page", 1) - 1, PUBLIC_MESSAGE_PAGE));
        });

        s.route("Path1/MARK_GROUPPM", r -> {
            if (r.user == null) {
                return ForumServer.notSignedIn();
            }
            JsonObject g = s.find("grouppms", "id", String.valueOf(r.param("id")));
            if (g == null) {
                return ForumServer.fail("2", "No such message");
            }
            if (!g.getAsJsonArray("readBy").toString().contains("\"" + uid(r.user) + "\"")) {
                g.getAsJsonArray("readBy").add(uid(r.user));
            }
            return ForumServer.ok("");
        });

        // type "user" lists the personal types, "system" the system ones, none both; the latest first.
        s.route("Path1/NOTIFICATION_LIST", r -> {
            if (r.user == null) {
                return ForumServer.notSignedIn();
            }
            String type = r.param("type");
            JsonArray out = new JsonArray();
            for (JsonObject n : sorted(objects(s.array("notifications")), "dateline", true)) {
                boolean personal = List.of(USER_TYPES).contains(str(n, "type"));
                if (uid(r.user).equals(str(n, "uid"))
                        && ("user".equals(type) ? personal : "system".equals(type) ? !personal : true)) {
                    JsonObject m = n.deepCopy();
                    m.remove("uid");
                    m.addProperty("dateline", str(n, "dateline"));
                    out.add(m);
                }
            }
            return ForumServer.json(page(out, r.intParam("page", 1) - 1, NOTIFICATION_PAGE));
        });

        s.route("Path1/MARK_NOTIFICATION", r -> {
            if (r.user == null) {
                return ForumServer.notSignedIn();
            }
            JsonObject n = s.find("notifications", "id", String.valueOf(r.param("id")));
            if (n == null || !uid(r.user).equals(str(n, "uid"))) {
                return ForumServer.fail("2", "No such notification");
            }
            n.addProperty("new", "0");
            return ForumServer.ok("");
        });
    }

    // ---- check-in ----

    private static void registerCheckIn(ForumServer s) {
        s.route("Path1/CHECK_IN_STATUS", r -> r.user == null ? ForumServer.notSignedIn() : data(checkStatus(s, r.user)));

        s.route("Path1/CHECK_IN", r -> {
            if (r.user == null) {
                return ForumServer.notSignedIn();
            }
            LocalDate today = LocalDate.now();
            if (checkedOn(s, uid(r.user), today)) {
                return ForumServer.fail("2", "Already checked in today");
            }
            int streak = streak(s, uid(r.user), today.minusDays(1)) + 1;
            JsonObject c = new JsonObject();
            c.addProperty("uid", uid(r.user));
            c.addProperty("day", today.toString());
            c.addProperty("time", LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm")));
            s.array("checkins").add(c);
            add(r.user, "credits", credit(streak));
            add(r.user, "extcredits7", rich(streak));
            return data(checkStatus(s, r.user));
        });

        // The days of a month the user checked in, as a bitmask: bit 0 is day 1.
        s.route("Path1/CHECK_IN_MONTH_INFO", r -> {
            if (r.user == null) {
                return ForumServer.notSignedIn();
            }
            int year = r.intParam("year", 0);
            int month = r.intParam("month", 0);
            if (month < 1 || month > 12) {
                return ForumServer.fail("2", "No such month");
            }
            int mask = 0;
            for (JsonObject c : checkins(s, uid(r.user))) {
                LocalDate day = day(c);
                if (day.getYear() == year && day.getMonthValue() == month) {
                    mask |= 1 << (day.getDayOfMonth() - 1);
                }
            }
            JsonObject answer = new JsonObject();
            answer.addProperty("error", 0);
            answer.addProperty("data", mask);
            return ForumServer.json(answer);
        });

        // Today's check-ins in the order they came (the store's order).
        s.route("Path1/CHECK_IN_TODAY_RANK", r -> {
            if (r.user == null) {
                return ForumServer.notSignedIn();
            }
            LocalDate today = LocalDate.now();
            List<JsonObject> todays = new ArrayList<>();
            for (JsonObject c : objects(s.array("checkins"))) {
                if (day(c).equals(today)) {
                    todays.add(c);
                }
            }
            JsonArray out = new JsonArray();
            for (JsonObject c : todays) {
                JsonObject row = rankRow(s, str(c, "uid"));
                row.add("lasttime", c.get("time"));
                out.add(row);
            }
            return data(page(out, r.intParam("page", 1) - 1, RANK_PAGE));
        });

        // Every user who checked in, by the number of check-ins; offset is the places gained by today's check-ins.
        s.route("Path1/CHECK_IN_TOTAL_RANK", r -> {
            if (r.user == null) {
                return ForumServer.notSignedIn();
            }
            List<String> now = totalOrder(s, LocalDate.now());
            List<String> before = totalOrder(s, LocalDate.now().minusDays(1));
            JsonArray out = new JsonArray();
            for (String uid : now) {
                JsonObject row = rankRow(s, uid);
                int was = before.indexOf(uid);
                row.addProperty("offset", (was < 0 ? before.size() : was) - now.indexOf(uid));
                out.add(row);
            }
            return data(page(out, r.intParam("page", 1) - 1, RANK_PAGE));
        });

        // The daily reminder's question: error 1 when the user has checked in today, 0 when not.
        s.route("Path1/CHECK_INFO", r -> {
            if (r.user == null) {
                return ForumServer.notSignedIn();
            }
            String uid = uid(r.user);
            LocalDate today = LocalDate.now();
            JsonObject answer = new JsonObject();
            answer.addProperty("error", checkedOn(s, uid, today) ? 1 : 0);
            List<JsonObject> all = checkins(s, uid);
            answer.addProperty("lasttime", all.isEmpty() ? 0 : day(all.get(all.size() - 1)).toEpochDay() * 86400);
            answer.addProperty("continuum", streak(s, uid, checkedOn(s, uid, today) ? today : today.minusDays(1)));
            answer.addProperty("total", all.size());
            answer.addProperty("level", 1);
            return ForumServer.json(answer);
        });
    }

    private static JsonObject checkStatus(ForumServer s, JsonObject user) {
        String uid = uid(user);
        LocalDate today = LocalDate.now();
        boolean checked = checkedOn(s, uid, today);
        int streak = streak(s, uid, checked ? today : today.minusDays(1));
        JsonObject status = new JsonObject();
        status.addProperty("rich", str(user, "extcredits7"));
        status.addProperty("checkSign", checked ? "1" : "0");
        status.addProperty("lxtimes", String.valueOf(streak));
        // The week from Monday: each day's check-in and what it earns (earned, or to be earned by a streak from today).
        JsonArray week = new JsonArray();
        LocalDate monday = today.minusDays(today.getDayOfWeek().getValue() - 1);
        for (int i = 0; i < 7; i++) {
            LocalDate day = monday.plusDays(i);
            int n = day.isAfter(today) ? (checked ? streak : streak + 1) + (int) ChronoUnit.DAYS.between(today, day)
                    : streak(s, uid, day);
            JsonObject d = new JsonObject();
            d.addProperty("sign", checkedOn(s, uid, day) ? "1" : "0");
            d.addProperty("date", day.getMonthValue() + "/" + day.getDayOfMonth());
            d.addProperty("rich", String.valueOf(rich(Math.max(n, 1))));
            d.addProperty("credit", String.valueOf(credit(Math.max(n, 1))));
            week.add(d);
        }
        status.add("weekSignInfo", week);
        JsonObject copyright = new JsonObject();
        copyright.addProperty("word", "Check in every day: the seventh day in a row earns wealth.");
        copyright.addProperty("button", "Credits market");
        copyright.addProperty("url", "http://forum.example/app/mySpace/creditMarket");
        status.add("copyright", copyright);
        int todays = 0;
        int mine = 0;
        for (JsonObject c : objects(s.array("checkins"))) {
            if (day(c).equals(today)) {
                todays++;
                if (uid.equals(str(c, "uid"))) {
                    mine = todays;
                }
            }
        }
        int n = checked ? streak : streak + 1;
        JsonObject award = new JsonObject();
        award.addProperty("rich", String.valueOf(rich(n)));
        award.addProperty("credit", String.valueOf(credit(n)));
        award.addProperty("rank", String.valueOf(checked ? mine : todays + 1));
        status.add("award", award);
        return status;
    }

    private static JsonObject rankRow(ForumServer s, String uid) {
        JsonObject user = s.find("users", "uid", uid);
        LocalDate today = LocalDate.now();
        int streak = streak(s, uid, checkedOn(s, uid, today) ? today : today.minusDays(1));
        JsonObject row = new JsonObject();
        row.add("name", user.get("username"));
        row.addProperty("uid", uid);
        row.add("avatar", user.get("avatar"));
        row.add("grouptitle", user.get("group"));
        row.addProperty("lxtimes", String.valueOf(streak));
        List<JsonObject> all = checkins(s, uid);
        row.add("lasttime", all.isEmpty() ? null : all.get(all.size() - 1).get("time"));
        row.addProperty("rich", String.valueOf(rich(Math.max(streak, 1))));
        row.addProperty("isdouble", "1");
        row.addProperty("totaltimes", String.valueOf(all.size()));
        row.addProperty("offset", 0);
        return row;
    }

    /** The uids of the users who checked in up to that day, the most check-ins first. */
    private static List<String> totalOrder(ForumServer s, LocalDate upTo) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (JsonObject c : objects(s.array("checkins"))) {
            if (!day(c).isAfter(upTo)) {
                counts.merge(str(c, "uid"), 1, Integer::sum);
            }
        }
        List<String> uids = new ArrayList<>(counts.keySet());
        uids.sort(Comparator.comparing((String u) -> -counts.get(u)).thenComparing(u -> u));
        return uids;
    }

    /** The user's check-ins, the oldest first. */
    private static List<JsonObject> checkins(ForumServer s, String uid) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject c : objects(s.array("checkins"))) {
            if (uid.equals(str(c, "uid"))) {
                out.add(c);
            }
        }
        out.sort(Comparator.comparing(SpaceRoutes::day).thenComparing(c -> str(c, "time")));
        return out;
    }

    private static LocalDate day(JsonObject checkin) {
        return checkin.has("day") ? LocalDate.parse(str(checkin, "day"))
                : LocalDate.now().minusDays(checkin.get("daysAgo").getAsLong());
    }

    private static boolean checkedOn(ForumServer s, String uid, LocalDate day) {
        return checkins(s, uid).stream().anyMatch(c -> day(c).equals(day));
    }

    /** How many days in a row the user checked in, ending with that day. */
    private static int streak(ForumServer s, String uid, LocalDate last) {
        int n = 0;
        while (checkedOn(s, uid, last.minusDays(n))) {
            n++;
        }
        return n;
    }

    /** A check-in earns 5 credits; the seventh day in a row also earns 10 wealth. */
    private static int credit(int streak) {
        return 5;
    }

    private static int rich(int streak) {
        return streak % 7 == 0 ? 10 : 0;
    }

    // ---- a user's lists ----

    private static void registerLists(ForumServer s) {
        s.route("Path2/MY_FORUM", r -> topicList(s, r, t -> str(t, "authorid").equals(owner(r))));
        s.route("Path2/MY_LIKE", r -> topicList(s, r, t -> marked(s, "likes", owner(r), str(t, "tid"))));
        s.route("Path2/MY_FAVORITE", r -> topicList(s, r, t -> marked(s, "favorites", owner(r), str(t, "tid"))));

        // The replies the user wrote, the latest first, each with its topic.
        s.route("Path2/MY_POST", r -> {
            if (owner(r) == null) {
                return ForumServer.notSignedIn();
            }
            JsonArray out = new JsonArray();
            for (JsonObject p : sorted(objects(s.array("posts")), "dateline", true)) {
                JsonObject t = s.find("topics", "tid", str(p, "tid"));
                if (owner(r).equals(str(p, "authorid")) && t != null) {
                    JsonObject post = new JsonObject();
                    post.addProperty("dateline", str(p, "dateline"));
                    post.add("message", p.get("message"));
                    post.add("uid", p.get("authorid"));
                    post.add("thread", forumInfo(s, t));
                    out.add(post);
                }
            }
            return ForumServer.json(page(out, r.intParam("page", 1) - 1, LIST_PAGE));
        });
    }

    /** The user the list is of: ?uid, else the signed-in user. */
    private static String owner(ForumServer.Request r) {
        return r.param("uid") != null ? r.param("uid") : r.user == null ? null : uid(r.user);
    }

    private static ForumServer.Reply topicList(ForumServer s, ForumServer.Request r, Predicate<JsonObject> which) {
        if (owner(r) == null) {
            return ForumServer.notSignedIn();
        }
        JsonArray out = new JsonArray();
        for (JsonObject t : sorted(objects(s.array("topics")), "dateline", true)) {
            if (which.test(t)) {
                out.add(forumInfo(s, t));
            }
        }
        return ForumServer.json(page(out, r.intParam("page", 1) - 1, LIST_PAGE));
    }

    private static boolean marked(ForumServer s, String list, String uid, String tid) {
        for (JsonObject m : objects(s.array(list))) {
            if (str(m, "uid").equals(uid) && str(m, "tid").equals(tid)) {
                return true;
            }
        }
        return false;
    }

    /** A ForumInfo of a topic. */
    private static JsonObject forumInfo(ForumServer s, JsonObject t) {
        JsonObject out = new JsonObject();
        out.add("id", t.get("tid"));
        out.add("uid", t.get("authorid"));
        out.add("title", t.get("subject"));
        out.add("views", t.get("views"));
        out.add("replies", t.get("replies"));
        out.addProperty("lastpost", str(t, "lastpost"));
        out.addProperty("dateline", str(t, "dateline"));
        out.addProperty("url", HomeRoutes.FORUM + "?tid=" + str(t, "tid"));
        out.addProperty("attachment", t.has("images") && t.getAsJsonArray("images").size() > 0 ? "1" : "0");
        out.addProperty("displayOrder", "0");
        JsonObject forum = new JsonObject();
        JsonObject f = HomeRoutes.forum(s, str(t, "fid"));
        forum.add("name", f == null ? null : f.get("name"));
        forum.addProperty("url", HomeRoutes.FORUM + "?fid=" + str(t, "fid"));
        out.add("forum", forum);
        return out;
    }

    // ---- profile and push topics ----

    private static void registerProfile(ForumServer s) {
        // Saves the profile the user edits. The English forum keeps the residence in resideProvince.
        s.route("Path2/MY_INFO", r -> {
            if (r.user == null) {
                return ForumServer.notSignedIn();
            }
            String name = r.param("name");
            if (name != null && name.length() > 50) {
                return ForumServer.fail("2", "The name is too long");
            }
            copy(r, "name", r.user, "name");
            copy(r, "resideProvince", r.user, "residence");
            copy(r, "resideCity", r.user, "resideCity");
            copy(r, "resideDist", r.user, "resideDist");
            copy(r, "nationality", r.user, "nationality");
            copy(r, "phoneNumber", r.user, "phoneNumber");
            copy(r, "qqNumber", r.user, "qqNumber");
            copy(r, "signature", r.user, "signature");
            for (String field : new String[] {"birthYear", "birthMonth", "birthDay"}) {
                r.user.addProperty(field, r.intParam(field, 0));
            }
            r.user.addProperty("gender", r.intParam("sex", 0));
            return data(new JsonObject());
        });

        // A new avatar: the user's avatar becomes a new picture address.
        s.route("Path2/UPLOAD_AVATAR", r -> {
            if (r.user == null) {
                return ForumServer.notSignedIn();
            }
            if (r.files.isEmpty() || r.files.values().iterator().next().length == 0) {
                return ForumServer.fail("2", "No picture");
            }
            int version = r.user.has("avatarVersion") ? r.user.get("avatarVersion").getAsInt() + 1 : 1;
            r.user.addProperty("avatarVersion", version);
            r.user.addProperty("avatar", "http://attach.bbs.example/avatar/" + uid(r.user) + "-" + version + ".png");
            return data(new JsonObject());
        });

        // The user's push topics: a later list replaces the stored one; the answer is what is stored.
        s.route("Path1/SYNC_SUBSCRIBES", r -> {
            if (r.user == null) {
                return ForumServer.notSignedIn();
            }
            long time = 0;
            try {
                time = Long.parseLong(r.param("timestamp"));
            } catch (RuntimeException e) {
                return ForumServer.fail("2", "No timestamp");
            }
            if (time > (r.user.has("subscribesTime") ? r.user.get("subscribesTime").getAsLong() : 0)) {
                JsonArray topics = new JsonArray();
                for (String topic : String.valueOf(r.param("subscribes")).split(",")) {
                    if (!topic.isEmpty()) {
                        topics.add(topic);
                    }
                }
                r.user.add("subscribes", topics);
                r.user.addProperty("subscribesTime", time);
            }
            JsonObject answer = new JsonObject();
            answer.add("subscribes", r.user.has("subscribes") ? r.user.get("subscribes") : new JsonArray());
            answer.addProperty("timestamp", String.valueOf(r.user.has("subscribesTime") ? r.user.get("subscribesTime").getAsLong() : 0));
            return ForumServer.json(answer);
        });
    }

    // ---- missions, prizes, credits market ----

    private static void registerCredits(ForumServer s) {
        s.route("Path2/GET_MISSIONS", r -> {
            if (r.user == null) {
                return ForumServer.notSignedIn();
            }
            JsonArray out = new JsonArray();
            for (JsonObject m : objects(s.array("missions"))) {
                out.add(mission(s, m, uid(r.user)));
            }
            return data(out);
        });

        s.route("Path2/GET_MISSION_INFO", r -> {
            if (r.user == null) {
                return ForumServer.notSignedIn();
            }
            JsonObject m = s.find("missions", "id", String.valueOf(r.param("id")));
            return m == null ? ForumServer.fail("2", "No such mission") : data(mission(s, m, uid(r.user)));
        });

        // status is the one the user saw: 0 accepts the mission, 2 claims its prize (credits and a prize of the user's).
        s.route("Path2/CHANGE_MISSION_STATUS", r -> {
            if (r.user == null) {
                return ForumServer.notSignedIn();
            }
            JsonObject m = s.find("missions", "id", String.valueOf(r.param("id")));
            if (m == null) {
                return ForumServer.fail("2", "No such mission");
            }
            int status = status(s, str(m, "id"), uid(r.user));
            if (status != r.intParam("status", -1) || (status != 0 && status != 2)) {
                return ForumServer.fail("3", "The mission has changed");
            }
            setStatus(s, str(m, "id"), uid(r.user), status + 1);
            if (status == 2) {
                add(r.user, "credits", m.get("credits").getAsInt());
                JsonObject prize = new JsonObject();
                prize.addProperty("uid", uid(r.user));
                prize.add("prizeName", m.get("prize"));
                prize.addProperty("description", "Mission: " + str(m, "name"));
                prize.add("icon", m.get("icon"));
                prize.addProperty("url", "");
                s.array("prizes").add(prize);
            }
            return data(new JsonObject());
        });

        // The user's prizes, the latest first; pages count from 0.
        s.route("Path2/PRIZE", r -> {
            if (r.user == null) {
                return ForumServer.notSignedIn();
            }
            JsonArray mine = new JsonArray();
            List<JsonObject> all = objects(s.array("prizes"));
            for (int i = all.size() - 1; i >= 0; i--) {
                if (uid(r.user).equals(str(all.get(i), "uid"))) {
                    JsonObject p = all.get(i).deepCopy();
                    p.remove("uid");
                    mine.add(p);
                }
            }
            JsonObject answer = new JsonObject();
            answer.addProperty("count", mine.size());
            answer.add("prizes", page(mine, r.intParam("page", 0), PRIZE_PAGE));
            return data(answer);
        });

        s.route("Path2/CREDIT_MARKET", r -> {
            if (r.user == null) {
                return ForumServer.notSignedIn();
            }
            JsonObject market = s.data().getAsJsonObject("creditMarket").deepCopy();
            market.addProperty("wealth", r.user.get("extcredits7").getAsInt());
            return data(market);
        });
    }

    private static JsonObject mission(ForumServer s, JsonObject m, String uid) {
        JsonObject out = m.deepCopy();
        out.remove("credits");
        int status = status(s, str(m, "id"), uid);
        out.addProperty("status", status);
        out.addProperty("statusWord", STATUS_WORDS[status]);
        return out;
    }

    private static int status(ForumServer s, String id, String uid) {
        for (JsonObject st : objects(s.array("missionStatus"))) {
            if (id.equals(str(st, "id")) && uid.equals(str(st, "uid"))) {
                return st.get("status").getAsInt();
            }
        }
        return 0;
    }

    private static void setStatus(ForumServer s, String id, String uid, int status) {
        for (JsonObject st : objects(s.array("missionStatus"))) {
            if (id.equals(str(st, "id")) && uid.equals(str(st, "uid"))) {
                st.addProperty("status", status);
                return;
            }
        }
        JsonObject st = new JsonObject();
        st.addProperty("uid", uid);
        st.addProperty("id", id);
        st.addProperty("status", status);
        s.array("missionStatus").add(st);
    }

    // ---- helpers ----

    private static ForumServer.Reply data(JsonElement data) {
        JsonObject answer = new JsonObject();
        answer.addProperty("error", 0);
        answer.add("data", data);
        return ForumServer.json(answer);
    }

    /** One page (counted from 0) of the list; an empty array past its end. */
    private static JsonArray page(JsonArray all, int index, int size) {
        JsonArray out = new JsonArray();
        for (int i = Math.max(index, 0) * size; i < all.size() && i < (Math.max(index, 0) + 1) * size; i++) {
            out.add(all.get(i));
        }
        return out;
    }

    private static List<JsonObject> objects(JsonArray array) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : array) {
            out.add(e.getAsJsonObject());
        }
        return out;
    }

    private static List<JsonObject> sorted(List<JsonObject> list, String field, boolean latestFirst) {
        Comparator<JsonObject> order = Comparator.comparingLong(o -> o.get(field).getAsLong());
        list.sort(latestFirst ? order.reversed() : order);
        return list;
    }

    private static String str(JsonObject o, String field) {
        return o.has(field) && !o.get(field).isJsonNull() ? o.get(field).getAsString() : null;
    }

    private static String uid(JsonObject user) {
        return str(user, "uid");
    }

    private static String username(ForumServer s, String uid) {
        JsonObject user = s.find("users", "uid", uid);
        return user == null ? null : str(user, "username");
    }

    private static String plid(String a, String b) {
        return Long.parseLong(a) < Long.parseLong(b) ? a + "-" + b : b + "-" + a;
    }

    private static void add(JsonObject user, String field, int amount) {
        user.addProperty(field, String.valueOf((user.has(field) ? user.get(field).getAsInt() : 0) + amount));
    }

    private static void copy(ForumServer.Request r, String param, JsonObject user, String field) {
        if (r.param(param) != null) {
            user.addProperty(field, r.param(param));
        }
    }
}

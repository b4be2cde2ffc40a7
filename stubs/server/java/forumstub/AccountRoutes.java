// Part of the forum stand-in server: sign-in. The signed-in user's forum profile (Path1/USER, also
// any user's by ?uid), choosing the forum name of an account that has none (Path1/SET_NICKNAME),
// and the sign-in stand-in's registration by e-mail (/pass/register/email on the vendor host),
// which adds the account to the users. A user's profile is the user without its account secrets.
package forumstub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

final class AccountRoutes {

    private static final List<String> SECRETS = Arrays.asList("userId", "password", "serviceToken", "phone", "email");

    private AccountRoutes() {
    }

    static void register(ForumServer s) {
        s.route("Path1/USER", req -> {
            JsonObject user = req.param("uid") != null ? s.find("users", "uid", req.param("uid")) : req.user;
            if (user == null) {
                return req.param("uid") != null ? ForumServer.fail("2", "No such user") : ForumServer.notSignedIn();
            }
            if (!user.has("username")) {
                return ForumServer.fail("2", "This account has no forum name yet");
            }
            JsonObject profile = new JsonObject();
            for (String field : user.keySet()) {
                if (!SECRETS.contains(field)) {
                    profile.add(field, user.get(field));
                }
            }
            profile.addProperty("error", "0");
            return ForumServer.json(profile);
        });

        s.route("Path1/SET_NICKNAME", req -> {
            if (req.user == null) {
                return ForumServer.notSignedIn();
            }
            String nickname = req.param("nickname") == null ? "" : req.param("nickname").trim();
            if (nickname.isEmpty() || s.find("users", "username", nickname) != null) {
                return nicknameResult(1, "This name is taken");
            }
            if (req.user.has("username")) {
                return nicknameResult(2, "The forum name is already set");
            }
            req.user.addProperty("uid", String.valueOf(next(s, "uid", 100)));
            req.user.addProperty("username", nickname);
            req.user.addProperty("credits", "0");
            req.user.addProperty("group", "Newcomer");
            req.user.addProperty("groupid", "10");
            req.user.addProperty("registTime", String.valueOf(System.currentTimeMillis() / 1000));
            return nicknameResult(0, "OK");
        });

        s.routePath("/pass/register/email", req -> {
            String email = req.param("email");
            if (email == null || email.isEmpty() || req.param("password") == null) {
                return ForumServer.fail("invalid", "E-mail and password needed");
            }
            if (s.find("users", "email", email) != null) {
                return ForumServer.fail("used_email", "This e-mail address is registered");
            }
            JsonObject user = new JsonObject();
            user.addProperty("userId", String.valueOf(next(s, "userId", 20000)));
            user.addProperty("password", req.param("password"));
            user.addProperty("serviceToken", "st-" + UUID.randomUUID());
            user.addProperty("email", email);
            s.array("users").add(user);
            JsonObject answer = new JsonObject();
            answer.addProperty("error", "0");
            answer.add("userId", user.get("userId"));
            answer.add("serviceToken", user.get("serviceToken"));
            return ForumServer.json(answer);
        });
    }

    private static ForumServer.Reply nicknameResult(int status, String info) {
        JsonObject result = new JsonObject();
        result.addProperty("status", status);
        result.addProperty("info", info);
        return ForumServer.json(result);
    }

    /** One more than the highest number the users have in the field (at least floor + 1). */
    private static long next(ForumServer s, String field, long floor) {
        long max = floor;
        for (JsonElement e : s.array("users")) {
            JsonElement value = e.getAsJsonObject().get(field);
            if (value != null) {
                max = Math.max(max, value.getAsLong());
            }
        }
        return max + 1;
    }
}

// Part of the forum stand-in server: who a request comes from. The sign-in stand-in (stubs/java,
// com.xiaomi.passport) issues the cookies cUserId and serviceToken of a user of
// stubs/server/forum-data.json; a request with both, matching, is that user's.
package forumstub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

final class Users {

    private Users() {
    }

    static JsonObject fromCookies(ForumServer server, Map<String, String> cookies) {
        String id = cookies.get("cUserId");
        String token = cookies.get("serviceToken");
        if (id == null || token == null) {
            return null;
        }
        for (JsonElement e : server.array("users")) {
            JsonObject user = e.getAsJsonObject();
            if (id.equals(user.get("userId").getAsString()) && token.equals(user.get("serviceToken").getAsString())) {
                return user;
            }
        }
        return null;
    }
}

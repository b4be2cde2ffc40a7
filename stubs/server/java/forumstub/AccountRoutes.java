// Part of the forum stand-in server: sign-in: the user's profile and nickname.
package forumstub;

final class AccountRoutes {

    private AccountRoutes() {
    }

    static void register(ForumServer s) {
    }
}

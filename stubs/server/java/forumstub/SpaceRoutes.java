// Part of the forum stand-in server: the signed-in user's space: messages, notifications, check-in, lists, profile, missions, prizes, credits market, subscriptions.
package forumstub;

final class SpaceRoutes {

    private SpaceRoutes() {
    }

    static void register(ForumServer s) {
    }
}

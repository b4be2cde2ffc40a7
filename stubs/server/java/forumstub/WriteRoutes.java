// Part of the forum stand-in server: writing to the forum: uploads, new topics, replies and comments.
package forumstub;

final class WriteRoutes {

    private WriteRoutes() {
    }

    static void register(ForumServer s) {
    }
}

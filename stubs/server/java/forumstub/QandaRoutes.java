// Part of the forum stand-in server: questions and answers.
package forumstub;

final class QandaRoutes {

    private QandaRoutes() {
    }

    static void register(ForumServer s) {
    }
}

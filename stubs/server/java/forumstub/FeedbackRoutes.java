// Part of the forum stand-in server: feedback: options, reports and their answers.
package forumstub;

final class FeedbackRoutes {

    private FeedbackRoutes() {
    }

    static void register(ForumServer s) {
    }
}

// Part of the forum stand-in server: search: hot words and topics, results.
package forumstub;

final class SearchRoutes {

    private SearchRoutes() {
    }

    static void register(ForumServer s) {
    }
}

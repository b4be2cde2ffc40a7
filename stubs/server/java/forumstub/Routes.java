// Part of the forum stand-in server: registers every area's handlers.
package forumstub;

final class Routes {

    private Routes() {
    }

    static void registerAll(ForumServer server) {
        HomeRoutes.register(server);
        AccountRoutes.register(server);
        ReadRoutes.register(server);
        WriteRoutes.register(server);
        SpaceRoutes.register(server);
        FeedbackRoutes.register(server);
        QandaRoutes.register(server);
        SearchRoutes.register(server);
    }
}

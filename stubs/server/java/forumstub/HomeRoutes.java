// Part of the forum stand-in server: the app's start and home screen (consent, device, app
// config, slides, tabs, recommended lists, the home web pages and the pop-up ad).
package forumstub;

final class HomeRoutes {

    private HomeRoutes() {
    }

    static void register(ForumServer s) {
        // ConfigManager asks for the config of its version code: APP_CONFIG + "/202".
        s.routePath(s.path("Path1/APP_CONFIG") + "/", request -> ForumServer.json(s.data().get("appConfig")));
    }
}

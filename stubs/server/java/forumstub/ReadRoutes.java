// Part of the forum stand-in server: reading the forum: forum tree and pages, topics, posts, likes, favourites, votes, reports, deletes, shares, attachments and avatars.
package forumstub;

final class ReadRoutes {

    private ReadRoutes() {
    }

    static void register(ForumServer s) {
    }
}

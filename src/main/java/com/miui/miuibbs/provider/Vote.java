/*
 * Holds a poll's settings, its options and the viewer's group ID. canVote allows voting only when
 * three conditions hold: voting on the thread is enabled, polled voting is allowed, and the group
 * ID is not on the deny list.
 */
package com.miui.miuibbs.provider;

public class Vote {
    public static final String OPTIONS = "options";
    public static final int GID_NEED_LOGIN = 7;
    public static final int GID_DENY = 9;
    private String expiration;
    private int visibility;
    private int maxChoices;
    private int overt;
    private int allowvotepolled;
    private int allowvotethread;
    private int gid;
    private Option[] options;

    public String getExpiration() {
        return expiration;
    }

    public int getMaxChoices() {
        return maxChoices;
    }

    public int getVisibility() {
        return visibility;
    }

    public boolean allowVotePolled() {
        return (allowvotepolled == 1) || (GID_NEED_LOGIN == gid);
    }

    public boolean allowVoteThread() {
        return (allowvotethread == 1);
    }

    public boolean allowGid() {
        return !isNotAllowedGid();
    }

    public boolean isNotAllowedGid() {
        // Six group IDs are denied: 4, 5, 6, 8, GID_DENY and 48. Any other value, including the
        // default 0, passes.
        return (gid == 4 || gid == 5 || gid == 6 || gid == 8 || gid == GID_DENY || gid == 48);
    }

    /**
     * Example: with gid 7, allowvotethread 1 and allowvotepolled 0, this returns true, because gid
     * 7 satisfies allowVotePolled and is not denied.
     */
    public boolean canVote() {
        return allowVoteThread() && allowVotePolled() && allowGid();
    }

    public boolean canVisibility() {
        return (visibility == 1);
    }

    public int getOvert() {
        return overt;
    }

    public Option[] getOptions() {
        return options;
    }

    public static class Option {
        private long id;
        private String name;
        private int votes;

        public long getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public int getVotes() {
            return votes;
        }

        public void setvotes(int votes) {
            this.votes = votes;
        }
    }

    /**
     * options holds option IDs as longs, the same type as Option.id.
     */
    public static class CheckInfo {
        private boolean voted;
        private long[] options;

        public boolean getVoted() {
            return voted;
        }

        public long[] getOptions() {
            return options;
        }
    }

}

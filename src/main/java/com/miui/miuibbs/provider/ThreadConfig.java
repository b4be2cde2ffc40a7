/*
 * Holds thread posting settings given at construction: a default option mapping, a GIF auto-play
 * limit, subject length bounds and reward values. The getters return the stored map and array
 * themselves, so a change made through one reference is seen by every holder of this config.
 */
package com.miui.miuibbs.provider;

import java.util.Map;

public class ThreadConfig {
    Map<Integer, Integer> defaultOptions;
    long gifAutoPlayLimit;
    int maxSubjectLength;
    int minSubjectLength;
    int[] rewards;

    public ThreadConfig(Map<Integer, Integer> defaultOptions, long gifAutoPlayLimit, int maxSubjectLength, int minSubjectLength, int[] rewards) {
        this.defaultOptions = defaultOptions;
        this.gifAutoPlayLimit = gifAutoPlayLimit;
        this.maxSubjectLength = maxSubjectLength;
        this.minSubjectLength = minSubjectLength;
        this.rewards = rewards;
    }

    public Map<Integer, Integer> getDefaultOptions() {
        return this.defaultOptions;
    }

    public long getGifAutoPlayLimit() {
        return this.gifAutoPlayLimit;
    }

    public int getMaxSubjectLength() {
        return this.maxSubjectLength;
    }

    public int getMinSubjectLength() {
        return this.minSubjectLength;
    }

    public int[] getRewards() {
        return this.rewards;
    }
}

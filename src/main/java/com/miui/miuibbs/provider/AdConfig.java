/*
 * Carries the ad settings: a banner exposure timeout and where ads go in a stream, as a start
 * offset and an interval. getDefaultAdConfig builds an instance from the class defaults, and the
 * setters let a loaded config replace single values.
 */
package com.miui.miuibbs.provider;

public class AdConfig {

    /**
     * 1 * 1000L evaluates to 1000. The two stream defaults below are public and not final, so code
     * that reassigns them changes what every later getDefaultAdConfig call returns.
     */
    private static long DEFAULT_BANNER_EXPOSURE_TIMEOUT = 1 * 1000L;
    public static int DEFAULT_STREAM_OFFSET_BEGIN = 2;
    public static int DEFAULT_STREAM_OFFSET_INTERVAL = 6;

    private long bannerExposureTimeout;
    private int streamOffsetBegin;
    private int streamOffsetInterval;

    public AdConfig(long bannerExposureTimeout, int streamOffsetBegin, int streamOffsetInterval) {
        this.bannerExposureTimeout = bannerExposureTimeout;
        this.streamOffsetBegin = streamOffsetBegin;
        this.streamOffsetInterval = streamOffsetInterval;
    }

    public long getBannerExposureTimeout() {
        return bannerExposureTimeout;
    }

    public void setBannerExposureTimeout(long bannerExposureTimeout) {
        this.bannerExposureTimeout = bannerExposureTimeout;
    }

    public int getStreamOffsetBegin() {
        return streamOffsetBegin;
    }

    public void setStreamOffsetBegin(int streamOffsetBegin) {
        this.streamOffsetBegin = streamOffsetBegin;
    }

    public int getStreamOffsetInterval() {
        return streamOffsetInterval;
    }

    public void setStreamOffsetInterval(int streamOffsetInterval) {
        this.streamOffsetInterval = streamOffsetInterval;
    }

    /**
     * Builds a new instance on each call, so setters used on the result leave the static defaults
     * untouched.
     */
    public static AdConfig getDefaultAdConfig() {
        return new AdConfig(DEFAULT_BANNER_EXPOSURE_TIMEOUT, DEFAULT_STREAM_OFFSET_BEGIN,
                DEFAULT_STREAM_OFFSET_INTERVAL);
    }

}

// Stand-in for the font library's configuration: a builder that keeps the default font path and
// the font attribute id, and a process-wide default.
package uk.co.chrisjenx.calligraphy;

public class CalligraphyConfig {

    private static volatile CalligraphyConfig sInstance;

    private final String mFontPath;
    private final int mAttrId;

    private CalligraphyConfig(Builder builder) {
        mFontPath = builder.mFontPath;
        mAttrId = builder.mAttrId;
    }

    public static void initDefault(CalligraphyConfig config) {
        sInstance = config;
    }

    /** The default set by initDefault, or an empty configuration when none was set. */
    public static CalligraphyConfig get() {
        CalligraphyConfig config = sInstance;
        if (config == null) {
            config = new Builder().build();
            sInstance = config;
        }
        return config;
    }

    public String getFontPath() {
        return mFontPath;
    }

    public int getAttrId() {
        return mAttrId;
    }

    public static class Builder {
        private String mFontPath;
        /**
         * This id starts at 0 in this stub, unlike the library's builder, which defaults to the
         * library's own fontPath attribute.
         */
        private int mAttrId;

        public Builder setDefaultFontPath(String defaultFontAssetPath) {
            mFontPath = defaultFontAssetPath;
            return this;
        }

        public Builder setFontAttrId(int fontAssetAttrId) {
            mAttrId = fontAssetAttrId;
            return this;
        }

        public CalligraphyConfig build() {
            return new CalligraphyConfig(this);
        }
    }
}

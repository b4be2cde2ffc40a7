// Stand-in for the font library's context wrapper: wrap() hands back the base context unchanged,
// so views keep the fonts their themes give them.
package uk.co.chrisjenx.calligraphy;

import android.content.Context;

public final class CalligraphyContextWrapper {

    private CalligraphyContextWrapper() {
    }

    public static Context wrap(Context base) {
        // The library instead returns a wrapper whose layout inflater applies fonts to inflated
        // views.
        return base;
    }
}

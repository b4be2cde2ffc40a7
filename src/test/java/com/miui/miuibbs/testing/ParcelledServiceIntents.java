/*
 * Shadows the context's startService so that every service intent is copied through a parcel
 * before Robolectric records it; tests that read the started services then see the intent as it
 * was at the call.
 */
package com.miui.miuibbs.testing;

import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * startService as the system does it: the intent is parcelled when it is sent, so what the caller
 * changes in its extras afterwards (e.g. a draft turned into HTML) does not reach the service.
 * Use with @Config(shadows = ParcelledServiceIntents.class).
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ParcelledServiceIntents extends ShadowContextImpl {

    @Override
    @Implementation
    protected ComponentName startService(Intent service) {
        // The parcelled copy, not the caller's object, is what the super implementation records.
        return super.startService(Posting.parcelled(service));
    }
}

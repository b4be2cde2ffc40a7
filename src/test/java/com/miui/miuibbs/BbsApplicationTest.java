/*
 * Checks under Robolectric that the manifest's application class is the one created at startup,
 * that it serves as the shared context and has built its request queue, and that the API path
 * table already resolves a key to a relative path.
 */
package com.miui.miuibbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.miui.miuibbs.api.ApiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BbsApplicationTest {

    @Test
    public void applicationStartsFromTheManifest() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof BbsApplication);
        assertSame(app, BbsApplication.getContext());
        assertNotNull(((BbsApplication) app).getQueue());
        assertEquals("/app/config", ApiManager.getInstance().getPath("Path1/APP_CONFIG"));
    }
}

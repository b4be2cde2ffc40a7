/*
 * Base for tests that start signed in: before each test it takes the application, starts a new
 * forum server, records the privacy consent locally and signs account 20001 in; after each test it
 * clears the sign-in.
 */
package com.miui.miuibbs.space;

import android.app.Application;

import com.miui.miuibbs.business.manager.PrivateManager;
import com.miui.miuibbs.testing.SignIn;
import com.miui.miuibbs.testing.StandIns;

import forumstub.ForumServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/** The my-space tests' start: a fresh stand-in server, the privacy consent given, alice signed in. */
public abstract class SignedInSpaceTest {

    protected Application app;
    protected ForumServer server;

    @Before
    public void signIn() {
        app = RuntimeEnvironment.getApplication();
        // The server is started before signing in, because the sign-in confirms the account with
        // it.
        server = StandIns.server();
        PrivateManager.setPrivateProtectionLocal();
        SignIn.as("20001", "alice-pass1");
    }

    @After
    public void signOut() {
        SignIn.nobody();
    }
}

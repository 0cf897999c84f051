package com.renlerel.vidifeed;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import server.StubServer;

/**
 * Starts the stub server on the port that base_url names, fresh for each test, and waits for
 * the app's background work (Volley, AsyncTask) by idling the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    StubServer server;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start(8080);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            idle();
            if (condition.call())
                return;
            Thread.sleep(20);
        }
        fail("timed out");
    }
}

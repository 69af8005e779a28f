package com.quariria.customer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.quariria.backend.BackendServer;
import java.util.function.BooleanSupplier;

/** The backend replacement, started once per test JVM, and waiting for the app's callbacks. */
public final class Backend {
    private static BackendServer server;

    private Backend() {
    }

    public static synchronized BackendServer server() throws Exception {
        if (server == null) {
            server = BackendServer.start(System.getProperty("test.tls.dir"));
        }
        return server;
    }

    /** Runs main-looper tasks (xUtils posts its callbacks there) until done holds, at most 20 s. */
    public static void waitUntil(BooleanSupplier done) throws InterruptedException {
        long deadline = System.nanoTime() + 20_000_000_000L;
        while (!done.getAsBoolean() && System.nanoTime() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("not reached in 20 s", done.getAsBoolean());
    }
}

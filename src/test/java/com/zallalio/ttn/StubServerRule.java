package com.zallalio.ttn;

import android.net.Uri;

import com.zallalio.ttn.stub.SyncServer;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

/**
 * Starts the stub sync server of stubs/ for one test, on the port of the app's server setting
 * (R.string.ttn_green), and stops it afterwards.
 */
public class StubServerRule extends ExternalResource {

    public SyncServer server;

    @Override
    protected void before() throws Throwable {
        Uri base = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.ttn_green));
        server = SyncServer.start(base.getPort());
    }

    @Override
    protected void after() {
        server.stop();
    }

    /**
     * Runs the main looper until the condition holds: the app's AsyncTasks work on background
     * threads and post their results there. Fails after 20 seconds.
     */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}

package com.fenvevo.merchant;

import android.os.Looper;

import com.fenvevo.merchant.controllers.CustomEnvironmentsController;
import com.fenvevo.stub.server.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the stand-in server on this machine and the SDK as a host app does, pointed at the server
 * through a custom environment.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestCase {

    protected StandInServer mServer;

    @Before
    public void startSdk() throws Exception {
        mServer = StandInServer.start(0, 0);
        CoreState.reset();
        CoreState.init(RuntimeEnvironment.getApplication());
        CustomEnvironmentsController environments = new CustomEnvironmentsController();
        environments.addCustomEnvironment("stand-in", mServer.getApiUrl(), mServer.getGatewayUrl(),
                mServer.getApiUrl(), mServer.getApiUrl(), false);
        environments.setSelectedEnvironment("stand-in");
    }

    /**
     * Starts the SDK again as a host app does after a restart; saved settings stay.
     */
    protected static void restartSdk() {
        CoreState.reset();
        CoreState.init(RuntimeEnvironment.getApplication());
    }

    @After
    public void stopSdk() {
        CoreState.reset();
        mServer.stop();
    }

    /**
     * Runs the main looper until the condition holds; the server's answers arrive on other threads.
     */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("Timed out waiting for " + what);
    }
}

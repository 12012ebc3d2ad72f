/*
 * Checks, under Robolectric, that errors raised through BrivalixSDK.HandleError are routed by the
 * ErrorChannel of the configuration served for the app ID in use. The test starts the SDK with
 * QUIET_APP_ID, raises an SDKException and a ConfigParseException, and then inspects the test
 * server's error and analytics posts and the SDK log. tearDown stops the SDK and sets the log
 * level back to INFO, because the served config lowers it and that level would otherwise carry
 * into later tests.
 */
package co.brivalix.errorhandling;

import static co.brivalix.TestSdk.containing;
import static co.brivalix.TestSdk.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import co.brivalix.TestSdk;
import co.brivalix.sdk.BrivalixSDK;
import co.brivalix.sdk.SDKConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class ErrorReceiverTest {
    /** Served config whose ErrorChannel keeps SDKException quiet (Log Local False, Log Odds 0). */
    private static final String QUIET_APP_ID = "0b8d6f14-3c2a-4e57-a9d1-6f0e2c7b5a93";

    @After
    public void tearDown() {
        TestSdk.stop();
        BrivalixSDK.Log.setLogLevel(MessageLog.INFO);
    }

    @Test
    public void errorsFollowTheErrorChannelOfTheConfigurationInForce() {
        TestSdk.prepare();
        assertNull(TestSdk.start(QUIET_APP_ID));
        BrivalixSDK.HandleError(new SDKException("quiet error"));
        BrivalixSDK.HandleError(new SDKConfig.ConfigParseException("loud error"));

        // An error with no entry is logged and sent; the entry keeps SDKException off both.
        TestSdk.await(() -> containing(TestSdk.server.posts("errors"), "loud error"), 1);
        // Draining the SDK thread after the loud error arrives means a quiet-error post, if one
        // had been queued, would already have been sent before the count of zero is checked.
        TestSdk.drainSdkThread();
        assertEquals(0, containing(TestSdk.server.posts("errors"), "quiet error").size());
        assertTrue(logged("ConfigParseException: loud error"));
        assertFalse(logged("quiet error"));
        // Both still make the "Error" analytics event.
        assertEquals(1, containing(TestSdk.server.posts("analytics"), "quiet error").size());
        // LogLevelOverride 2 reached the log when the config was read: info no longer prints.
        assertFalse(logged("Brivalix SDK Initialized"));
    }
}

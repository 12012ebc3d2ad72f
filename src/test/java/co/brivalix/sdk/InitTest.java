/*
 * Exercises BrivalixSDK.Init against the local test server. It covers a successful start with the
 * served configuration, an immediate answer to a repeated Init, rejection of an empty app ID and
 * of one the config server answers with 412, and fallback when sdkconfig.cfg points the config
 * download at a closed port. Without an earlier configuration, that fallback uses the built-in ad
 * URL. With the configuration cached by an earlier Init, its ad URL is kept and the download error
 * is posted through its error channel.
 */
package co.brivalix.sdk;

import static co.brivalix.TestSdk.containing;
import static co.brivalix.TestSdk.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import co.brivalix.TestSdk;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class InitTest {
    private static final String CONFIG_REQUEST = "GET /config/" + TestSdk.APP_ID + "?version=0.9";

    @After
    public void tearDown() {
        TestSdk.stop();
    }

    @Test
    public void initReachesOnSuccessWithTheServedConfigurationAndStartsTheSession() {
        TestSdk.init();
        assertTrue(BrivalixSDK.GetIsInit());
        assertEquals(TestSdk.base + "vast/ad.xml", BrivalixSDK.GetCurrentConfiguration().getAdUrl());
        TestSdk.await(() -> containing(TestSdk.server.posts("analytics"), "\"SessionStart\""), 1);

        // A second Init answers at once, without asking the config server again.
        final boolean[] succeeded = {false};
        BrivalixSDK.Init(TestSdk.APP_ID, new ISDKInitCallbacks() {
            @Override
            public void OnSuccess() {
                succeeded[0] = true;
            }

            @Override
            public void OnFailure(String message) {
            }
        });
        // The callback has already run by the time Init returns, so the repeated Init completes
        // synchronously; the drain lets any stray fetch reach the server before exactly one config
        // request is counted.
        assertTrue(succeeded[0]);
        TestSdk.drainSdkThread();
        assertEquals(1, containing(TestSdk.server.requests(), CONFIG_REQUEST).size());
    }

    @Test
    public void rejectedAppIdsDoNotStartTheSdk() {
        TestSdk.prepare();
        // An empty app ID with a null callback must be rejected before any network call, which the
        // empty request list confirms.
        BrivalixSDK.Init("", null);
        TestSdk.drainSdkThread();
        assertFalse(BrivalixSDK.GetIsInit());
        assertTrue(TestSdk.server.requests().isEmpty());

        // The config server's 412 is the licence check.
        TestSdk.server.setStatus("config/" + TestSdk.APP_ID, 412);
        assertEquals("Invalid application ID", TestSdk.start(TestSdk.APP_ID));
        TestSdk.drainSdkThread();
        assertFalse(BrivalixSDK.GetIsInit());
        assertTrue(logged("InvalidPublisherException: Invalid publisher id"));
    }

    @Test
    public void unreachableServerFallsBackToTheBuiltInConfiguration() throws IOException {
        TestSdk.prepare();
        TestSdk.writeStoreFile("sdkconfig.cfg", closedConfigServer());
        assertNull(TestSdk.start(TestSdk.APP_ID));
        assertEquals("http://prod-asfe.adsdk.example/service/request-vast.php",
                BrivalixSDK.GetCurrentConfiguration().getAdUrl());
        assertTrue(logged("SDKException: Could not download SDK configuration"));
    }

    @Test
    public void unreachableServerFallsBackToTheCachedConfiguration() throws IOException {
        TestSdk.init();
        // Clearing isInitialized and swapping in an empty configuration make the next start behave
        // like a fresh launch, while the cached configuration from the first Init stays available.
        TestSdk.setStatic(BrivalixSDK.class, "isInitialized", false);
        TestSdk.setStatic(BrivalixSDK.class, "configuration", SDKConfig.createEmpty());
        TestSdk.writeStoreFile("sdkconfig.cfg", closedConfigServer());
        assertNull(TestSdk.start(TestSdk.APP_ID));
        assertEquals(TestSdk.base + "vast/ad.xml", BrivalixSDK.GetCurrentConfiguration().getAdUrl());
        // The pending error goes to the cached configuration's error channel.
        TestSdk.await(() -> containing(TestSdk.server.posts("errors"), "Could not download SDK configuration"), 1);
    }

    /** A config base URL on a loopback port where nothing listens. */
    private static String closedConfigServer() throws IOException {
        // Binding port 0 lets the OS pick a free port; closing the socket when the block ends
        // leaves that port with no listener, so connections to it are refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return "http://127.0.0.1:" + socket.getLocalPort() + "/config/";
        }
    }
}

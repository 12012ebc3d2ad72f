/*
 * Checks that cookies the server sets on the analytics reply to SessionStart are persisted, so
 * that a newly constructed PersistentCookieStore returns them for the analytics URI. The OAID
 * cookie is the exception: it holds the SDK's own value rather than the server's. A cookie with
 * Max-Age=2 is gone after 2.1 seconds, even when read from another new store.
 */
package co.brivalix.vast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import co.brivalix.TestSdk;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpCookie;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PersistentCookieStoreTest {

    @After
    public void tearDown() {
        TestSdk.stop();
    }

    @Test
    public void cookiesSetByAServerResponseSurviveIntoANewStore() throws InterruptedException {
        TestSdk.prepare();
        TestSdk.server.addHeader("analytics", "Set-Cookie", "uid=abc123");
        TestSdk.server.addHeader("analytics", "Set-Cookie", "OAID=from-server");
        TestSdk.server.addHeader("analytics", "Set-Cookie", "seen=1; Max-Age=2");
        assertNull(TestSdk.start(TestSdk.APP_ID));
        // The SessionStart post is answered with the cookies.
        TestSdk.await(() -> TestSdk.server.posts("analytics"), 1);
        // Draining lets work queued after the reply finish before a new store reads the cookies.
        TestSdk.drainSdkThread();

        Map<String, String> cookies = new HashMap<>();
        for (HttpCookie cookie : new PersistentCookieStore().get(URI.create(TestSdk.base + "analytics"))) {
            cookies.put(cookie.getName(), cookie.getValue());
        }
        assertEquals("abc123", cookies.get("uid"));
        // An OAID cookie holds the tracking id (empty without Google Play services).
        assertEquals("", cookies.get("OAID"));
        assertEquals("1", cookies.get("seen"));

        // A cookie's lifetime counts from when the server set it, not from when a store read it.
        Thread.sleep(2100);
        for (HttpCookie cookie : new PersistentCookieStore().get(URI.create(TestSdk.base + "analytics"))) {
            assertNotEquals("seen", cookie.getName());
        }
    }
}

package co.brivalix.vast;

import static org.junit.Assert.assertEquals;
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
    public void cookiesSetByAServerResponseSurviveIntoANewStore() {
        TestSdk.prepare();
        TestSdk.server.addHeader("analytics", "Set-Cookie", "uid=abc123");
        TestSdk.server.addHeader("analytics", "Set-Cookie", "OAID=from-server");
        assertNull(TestSdk.start(TestSdk.APP_ID));
        // The SessionStart post is answered with the cookies.
        TestSdk.await(() -> TestSdk.server.posts("analytics"), 1);
        TestSdk.drainSdkThread();

        Map<String, String> cookies = new HashMap<>();
        for (HttpCookie cookie : new PersistentCookieStore().get(URI.create(TestSdk.base + "analytics"))) {
            cookies.put(cookie.getName(), cookie.getValue());
        }
        assertEquals("abc123", cookies.get("uid"));
        // An OAID cookie holds the tracking id (empty without Google Play services).
        assertEquals("", cookies.get("OAID"));
    }
}

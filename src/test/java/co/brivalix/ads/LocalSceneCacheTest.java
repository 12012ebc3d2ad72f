/*
 * Checks LocalSceneCache against the stub ad server: whether a cached scene is reused, downloaded
 * again or never written, judged by the exact sequence of GET and HEAD requests the server
 * records. Each test prepares the SDK and marks external storage mounted before touching the
 * cache, because both tests inspect files under LocalStore.getRootDirectory(). tearDown stops the
 * SDK so every test starts with a fresh server log and store.
 */
package co.brivalix.ads;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.os.Environment;

import co.brivalix.TestSdk;
import co.brivalix.localstore.LocalStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LocalSceneCacheTest {
    @After
    public void tearDown() {
        TestSdk.stop();
    }

    @Test
    public void theCachedSceneServesWhileTheServersCopyIsNotNewer() throws Exception {
        TestSdk.prepare();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        LocalSceneCache cache = new LocalSceneCache();
        String url = TestSdk.base + "scenes/sample.isf";

        // The first load with an empty cache downloads the scene, which gives the first GET in the
        // expected request list.
        assertNotNull(cache.loadScene("sample.isf", url));
        // Cached after the server's Last-Modified: only the HEAD goes out.
        assertNotNull(cache.loadScene("sample.isf", url));
        // Cached before it: downloaded again, whatever the device's language.
        Locale locale = Locale.getDefault();
        // The previous default is saved just above so it can be put back once this reload is done.
        Locale.setDefault(Locale.GERMANY);
        // A timestamp of 0 puts the cached copy before any Last-Modified the server sends, so this
        // load costs a HEAD and then a GET.
        new File(LocalStore.getRootDirectory(), "cache/sample.isf").setLastModified(0);
        assertNotNull(cache.loadScene("sample.isf", url));
        Locale.setDefault(locale);
        // A name that leads out of the cache folder is downloaded each time and never written.
        assertNotNull(cache.loadScene("../sample.isf", url));
        // The escaped name would resolve to the store root, one level above cache, so its absence
        // shows that nothing was written outside the cache folder.
        assertFalse(new File(LocalStore.getRootDirectory(), "sample.isf").exists());
        // No Last-Modified to compare with: the cached copy counts as fresh.
        TestSdk.server.setStatus("scenes/sample.isf", 500);
        assertNotNull(cache.loadScene("sample.isf", url));

        String get = "GET /scenes/sample.isf", head = "HEAD /scenes/sample.isf";
        // Five loads give six requests: GET (empty cache), HEAD (fresh), HEAD then GET (stale),
        // GET (escaping name), HEAD (nothing to compare).
        assertEquals(Arrays.asList(get, head, head, get, get, head), TestSdk.server.requests());
    }

    @Test
    public void aDamagedCachedSceneIsDownloadedAgainThoughItIsFresh() throws Exception {
        TestSdk.prepare();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File cached = new File(LocalStore.getRootDirectory(), "cache/room.isf");
        cached.getParentFile().mkdirs();
        // An HTML error page stands in for scene data; the file was just written, so its age alone
        // would let it be served.
        Files.write(cached.toPath(), "<html>502 Bad Gateway</html>".getBytes(StandardCharsets.UTF_8));

        assertNotNull(new LocalSceneCache().loadScene("room.isf", TestSdk.base + "scenes/sample.isf"));
        // The HEAD finds the copy fresh, but its content is rejected, so a GET follows.
        assertEquals(Arrays.asList("HEAD /scenes/sample.isf", "GET /scenes/sample.isf"), TestSdk.server.requests());
        // The cache file has been overwritten with the stub server's scene, byte for byte.
        assertArrayEquals(Files.readAllBytes(new File("stubs/adserver/content/scenes/sample.isf").toPath()),
                Files.readAllBytes(cached.toPath()));
    }
}

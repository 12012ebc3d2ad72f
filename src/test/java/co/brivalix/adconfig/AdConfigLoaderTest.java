/*
 * Checks how AdConfigLoader answers openRandomAd while ads.cfg goes from missing, to present
 * without placements, to a full placement list. loadConfig is called again after each change. Each
 * refusal is a VASTException whose message names the reason, checked by assertRefused.
 */
package co.brivalix.adconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import co.brivalix.TestSdk;
import co.brivalix.localstore.LocalStore;
import co.brivalix.vast.VASTException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class AdConfigLoaderTest {
    @After
    public void tearDown() {
        TestSdk.stop();
    }

    @Test
    public void openRandomAdOpensAPlacementsVastFileOnceTheConfigIsLoaded() throws Exception {
        TestSdk.prepare();
        // Forces initialized off so the first loadConfig starts from the uninitialised state
        // whatever earlier tests left behind.
        TestSdk.setStatic(AdConfigLoader.class, "initialized", false);
        // Without ads.cfg the loader stays uninitialised.
        AdConfigLoader.loadConfig();
        assertRefused(TestSdk.PLACEMENT_ID, "No Ad, not init");
        // Without Placements no placement is found.
        TestSdk.writeStoreFile("ads.cfg", "{\"Version\": 2}");
        AdConfigLoader.loadConfig();
        assertRefused(TestSdk.PLACEMENT_ID, "No Ad, placement not found");

        // Ad file names in Ads are looked up in the VAST folder under the store root: "ad.xml"
        // opens VAST/ad.xml.
        new File(LocalStore.getRootDirectory(), "VAST").mkdirs();
        TestSdk.writeStoreFile("VAST/ad.xml", "<VAST version=\"3.0\"/>");
        // Keys the loader does not know are skipped.
        TestSdk.writeStoreFile("ads.cfg", "{\"Version\": 2, \"Placements\": [{\"ID\": \"" + TestSdk.PLACEMENT_ID
                + "\", \"Name\": \"Lobby\", \"Ads\": [\"ad.xml\"]},"
                + " {\"ID\": \"1111-2222-3333\", \"Ads\": [\"gone.xml\"]}, {\"ID\": \"4444-5555-6666\", \"Ads\": []}]}");
        // Placement 1111-2222-3333 names a file that was never written, so it is refused with "ad
        // not found" when opened rather than as an unknown placement.
        AdConfigLoader.loadConfig();
        // With one ad listed, the random choice can only pick ad.xml, so the content check always
        // sees the same file.
        try (InputStream in = AdConfigLoader.openRandomAd(TestSdk.PLACEMENT_ID)) {
            assertEquals("<VAST version=\"3.0\"/>", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        assertRefused("1111-2222-3333", "No Ad, ad not found");
        // A placement with no ads is dropped.
        assertRefused("4444-5555-6666", "No Ad, placement not found");
    }

    /**
     * try-with-resources closes any stream that did open. Only VASTException is caught, so other
     * exceptions and the AssertionError from fail pass through.
     */
    private static void assertRefused(String placementId, String message) throws IOException {
        try (InputStream in = AdConfigLoader.openRandomAd(placementId)) {
            fail("opened an ad for " + placementId);
        } catch (VASTException e) {
            assertEquals(message, e.getMessage());
        }
    }
}

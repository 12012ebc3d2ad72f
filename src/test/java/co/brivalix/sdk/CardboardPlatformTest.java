/*
 * Verifies that CardboardPlatform.isSupported returns true for the Robolectric application, whose
 * packaged manifest, per the test name, holds the Brivalix activity.
 */
package co.brivalix.sdk;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CardboardPlatformTest {

    @Test
    public void isSupportedFindsBrivalixActivityInThePackagedManifest() {
        assertTrue(new CardboardPlatform().isSupported(RuntimeEnvironment.getApplication()));
    }
}

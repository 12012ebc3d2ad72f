/*
 * Base class for VAST tracking pings. Subclasses supply buildUrl, and fire sends the resulting URL
 * through PingThread.ping at most once per instance. expandMacros fills the shared bracketed
 * placeholders from the current AdTimings and the SDK's transaction details, so subclasses replace
 * their own macros first and then call it.
 */
package co.brivalix.vast;

import android.net.Uri;

import co.brivalix.ads.AdTimings;
import co.brivalix.sdk.BrivalixSDK;

import java.util.Random;

public abstract class AbstractTracker {

    public static final String ERROR_CODE_MACRO = "[ERRORCODE]";
    public static final String CONTENT_PLAYHEAD_MACRO = "[CONTENTPLAYHEAD]";
    public static final String CACHE_BUSTING_MACRO = "[CACHEBUSTING]";
    public static final String ASSET_URI_MACRO = "[ASSETURI]";
    public static final String TRANSACTION_ID_MACRO = "[IMMERSVTXID]";
    /**
     * Set by fire after the first ping and never cleared in this class, so each tracker pings at
     * most once.
     */
    private Boolean fired;


    public AbstractTracker() {
        fired = false;
    }

    protected String expandMacros(String url, AdTimings timings) {
        if (url.indexOf(CONTENT_PLAYHEAD_MACRO) >= 0) {
            url = url.replace(CONTENT_PLAYHEAD_MACRO, XmlAttributes.formatTime(timings.positionMs));
        }
        if (url.indexOf(CACHE_BUSTING_MACRO) >= 0) {
            Random r = new Random();
            int Low = 0;
            int High = 99999999;
            // nextInt(High-Low) gives 0 to 99999998, so the cache-busting value has at most eight
            // digits.
            int rand = r.nextInt(High-Low) + Low;
            url = url.replace(CACHE_BUSTING_MACRO, Integer.toString(rand));
        }
        if (url.indexOf(ASSET_URI_MACRO) >= 0) {
            url = url.replace(ASSET_URI_MACRO, Uri.encode(timings.label));
        }
        if (url.indexOf(TRANSACTION_ID_MACRO) >= 0) {
            url = url.replace(TRANSACTION_ID_MACRO, BrivalixSDK.Ads.GetCurrentTransactionDetails().id);
        }

        return url;

    }
    public void fire(AdTimings timings) {
        if (this.fired == false) {
            PingThread.ping(this.buildUrl(timings));
            this.fired = true;
        }
    }
    /**
     * Subclasses override this to produce the ping URL. The base version returns null, which fire
     * would pass straight to ping.
     */
    protected String buildUrl(AdTimings currentPosition) {
        return null;
    }
}

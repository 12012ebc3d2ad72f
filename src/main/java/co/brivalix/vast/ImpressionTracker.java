/*
 * Impression ping built from an Impression element's trimmed text, keeping the optional id
 * attribute. Firing it sends the expanded URL and, when the configuration allows ad analytics,
 * logs an AdEvent for this tracker.
 */
package co.brivalix.vast;

import co.brivalix.ads.AdEvent;
import co.brivalix.ads.AdTimings;
import co.brivalix.sdk.BrivalixSDK;

import org.w3c.dom.Node;

public class ImpressionTracker extends AbstractTracker {



    public String url;
    public String impressionId;
    public Ad ad;
    /**
     * Limits the analytics event to one per tracker, separately from the base class's once-only
     * ping flag.
     */
    private boolean impressionFired = false;


    public ImpressionTracker(Node xml, Ad ad) {
        super();
        this.ad = ad;
        this.url = xml.getTextContent().trim();
        this.impressionId = XmlAttributes.getStringAttribute(xml, "id");
    }

    @Override
    public void fire(
            AdTimings timings) {
        if (impressionFired == false) {
            super.fire(timings);
            if (BrivalixSDK.GetCurrentConfiguration().shouldSendAdAnalyticsEvents())
                BrivalixSDK.Analytics.logEvent(new AdEvent(this));
            impressionFired = true;
        }
    }

    @Override
    protected String buildUrl(AdTimings timings) {
        return expandMacros(this.url, timings);
    }

}

/*
 * Tracking ping for one VAST Tracking element of a creative, keyed by its event attribute.
 * Quartile and progress events get a playback offset as a fraction of the ad, and fireIfReached
 * compares that offset with the current progress ratio. Other events keep offset -1, which makes
 * hasOffset false. Firing pings the expanded URL once and, when ad analytics are enabled, logs an
 * AdEvent.
 */
package co.brivalix.vast;

import co.brivalix.ads.AdEvent;
import co.brivalix.ads.AdTimings;
import co.brivalix.sdk.BrivalixSDK;
import co.brivalix.vast.creatives.TimingInfo;

import org.w3c.dom.Node;

public class TrackingEvent extends AbstractTracker {
    public static final String CREATIVE_VIEW = "creativeView";
    public static final String START = "start";
    public static final String COMPLETE = "complete";

    public static final String SKIP = "skip";

    public String creativeId;
    public String url;
    public String event;
    /**
     * Fraction of playback, normally 0 to 1, at which the event becomes due; -1 marks an event
     * without a position.
     */
    private float offset = -1f;
    private boolean eventFired;

    public TrackingEvent(Node xml, String creativeId, TimingInfo timing) {
        super();
        this.creativeId = creativeId;
        this.eventFired = false;
        this.url = xml.getTextContent().trim();
        this.event = XmlAttributes.getStringAttribute(xml, "event");
        // Events not listed here, such as start, complete or skip, leave offset at -1.
        switch (this.event) {
            case "firstQuartile":
                this.offset = 0.25f;
                break;
            case "midpoint":
                this.offset = 0.5f;
                break;
            case "thirdQuartile":
                this.offset = 0.75f;
                break;
            case "progress":
                String offsetStr = XmlAttributes.getStringAttribute(xml, "offset");
                if (offsetStr.contains("%")) {
                    //percentage
                    this.offset = Float.parseFloat(offsetStr.replace("%", "")) / 100f;
                } else {
                    // Time form: the parsed offset is divided by the creative's duration, so an
                    // offset equal to half of timing.duration gives 0.5.
                    this.offset = (float)XmlAttributes.parseTimeOffset(offsetStr) / timing.duration;
                }
                break;
        }
    }

    @Override
    public void fire(
            AdTimings timings) {
        // eventFired guards the analytics event. The base class flag separately guards the ping.
        if (this.eventFired == false) {
            super.fire(timings);
            if (BrivalixSDK.GetCurrentConfiguration().shouldSendAdAnalyticsEvents())
                BrivalixSDK.Analytics.logEvent(new AdEvent(this));
            this.eventFired = true;
        }
    }

    public boolean hasOffset() {
        return this.offset >= 0f;
    }


    @Override
    protected String buildUrl(AdTimings timings) {
        return expandMacros(this.url, timings);
    }


    public void fireIfReached(AdTimings timings)
    {
        if (this.eventFired == false) {
            // The comparison is strictly greater, so a midpoint event at 0.5 fires only once
            // progress passes 0.5, not when it is exactly 0.5.
            if (timings.getProgressRatio() > this.offset) {
                //trigger event
                this.fire(timings);
                this.eventFired = true;
            }
        }
    }
}

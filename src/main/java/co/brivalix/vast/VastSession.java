package co.brivalix.vast;

import co.brivalix.ads.AdTimings;
import co.brivalix.analytics.AnalyticsEntry;
import co.brivalix.vast.creatives.TimingInfo;
import co.brivalix.vast.model.AppMetaData;
import co.brivalix.vast.extensions.BillableEvent;
import co.brivalix.vast.extensions.Extension;
import co.brivalix.vast.extensions.BrivalixSceneEvent;

import java.util.Comparator;
import java.util.List;

/**
 * Tracking for one ad: the inline ad plus the wrappers it was reached through.
 */
public class VastSession {
    public static final String APP_ID = "YOUR_APP_ID";
    public static final String VAST_TYPE = "VAST";
    private TimingInfo linearCreative;
    private InLineAd inlineAd;
    private List<VastWrapper> wrappers;
    private AppMetaData appMetaData;

    private BillableEvent billableEvent;

    /**
     * inlineAd must be non-null because its extensions are read here. wrappers may be null only for
     * trackImpression; every other tracking method iterates it.
     */
    public VastSession(InLineAd inlineAd, List<VastWrapper> wrappers) {
        this.inlineAd = inlineAd;
        this.wrappers = wrappers;

        this.appMetaData = (AppMetaData) getExtensionByType("AppMetaData");
        this.billableEvent = (BillableEvent) getExtensionByType("BillableEvent");
    }

    /**
     * getLinearCreative() must have run first, as only it sets linearCreative. Wrapper events with
     * an offset are skipped here and fired by trackResult.
     */
    private void dispatchEvent(String eventType, AdTimings timings) {
        // Fire all creative events from the response
        for (TrackingEvent t : this.linearCreative.trackingEvents) {
            if (t.event.equals(eventType))
                t.fire(timings);
        }

        // Fire Creative events from any wrapper. Skip any events that contain offsets, they're performed at the end
        for (VastWrapper wrapper : wrappers) {
            for (TrackingEvent t : wrapper.trackingEvents) {
                if (!t.hasOffset() && t.event.equals(eventType)) {
                    t.fire(timings);
                }
            }
        }
    }

    public AppMetaData getAppMetaData() {
        return this.appMetaData;
    }

    /**
     * Returns the first extension of that type, or null.
     */
    public Extension getExtensionByType(String type) {
        for (Extension e : this.inlineAd.extensions) {
            if (e.getType().equals(type)) {
                return e;
            }
        }
        return null;
    }

    public void trackImpression(AdTimings timings) {
        if (inlineAd != null && inlineAd.impression != null)
            inlineAd.impression.fire(timings);

        if (wrappers != null) {
            for (VastWrapper wrapper : wrappers) {
                wrapper.impression.fire(timings);
            }
        }
    }

    public BillableEvent getBillableEvent() {
        return billableEvent;
    }

    /**
     * creativeView is fired before start.
     */
    public void trackStart(AdTimings timings) {
        dispatchEvent("creativeView", timings);
        dispatchEvent("start", timings);
    }

    public InLineAd getInlineAd() {
        return inlineAd;
    }

    public void trackComplete(AdTimings timings) {
        dispatchEvent("complete", timings);
    }

    public int getWrapperCount() {
        return this.wrappers.size();
    }

    public void trackSkip(AdTimings timings) {
        dispatchEvent("skip", timings);
    }

    /**
     * Takes the next creative once and caches it, so later calls return the same one.
     */
    public TimingInfo getLinearCreative() {
        if (linearCreative == null) {
            linearCreative = (TimingInfo) inlineAd.nextCreative();
        }
        return linearCreative;
    }

    /**
     * Also needs getLinearCreative() first. Result events and offset wrapper events go through
     * fireIfReached; the billable event, when present, is fired unconditionally.
     */
    public void trackResult(AdTimings timings) {
        AnalyticsEntry entry = new AnalyticsEntry();
        entry.type = "AdViewResult";

        for (TrackingEvent t : linearCreative.resultEvents) {
            t.fireIfReached(timings);
        }

        // Fire the wrapper events that carry an offset
        for (VastWrapper wrapper : wrappers) {
            for (TrackingEvent t : wrapper.trackingEvents) {
                if (t.hasOffset()) {
                    t.fireIfReached(timings);
                }
            }
        }

        //Fire Billable events
        if (billableEvent != null) {
            billableEvent.fire(timings);
        }
    }

    public BrivalixSceneEvent getScene() {
        for (Extension ex : this.inlineAd.extensions) {
            if (ex.getType().equals("BrivalixScene")) {
                return ((BrivalixSceneEvent) ex);
            }
        }
        return null;
    }


    /**
     * Orders ads by ascending sequence.
     */
    class PriorityComparator implements Comparator {
        public int comparePriority(Ad first, Ad second) {
            return Integer.compare(first.sequence, second.sequence);
        }

        @Override
        public int compare(Object first, Object second) {
            return comparePriority((Ad) first, (Ad) second);
        }
    }
}

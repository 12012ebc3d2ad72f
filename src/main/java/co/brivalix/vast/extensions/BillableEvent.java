/*
 * Parses the extension's Offset and URL children at construction and then acts as a one-shot
 * trigger. fire is fed the current timings on each playback update and compares either the
 * progress ratio or the position with the threshold. At the first pass it latches reached and
 * pings the URL through a tracker that expands macros.
 */
package co.brivalix.vast.extensions;

import co.brivalix.ads.AdTimings;
import co.brivalix.vast.AbstractTracker;
import co.brivalix.vast.VASTException;
import co.brivalix.vast.XmlAttributes;

import org.w3c.dom.Node;

/**
 * The BillableEvent extension: the playback point from which the view counts as billable, given
 * as "HH:MM:SS(.mmm)" or a percentage of the video, and the URL pinged once when it is reached.
 */
public class BillableEvent extends Extension {
    /**
     * Used only when offsetRatio is negative.
     */
    private int offsetMs;
    /**
     * Fraction of the video, or -1 when the offset is a time.
     */
    private float offsetRatio = -1f;
    private BillableTracker tracker;
    /**
     * Once true it stays true; later fire calls return at once, so the URL is pinged at most once.
     */
    private boolean reached = false;

    public BillableEvent(Node xml) throws VASTException {
        super(xml);
        String offset = childText(xml, "Offset");
        // Without an Offset the view is billable from the first playback update.
        try {
            if (offset == null) {
                offsetMs = 0;
            } else if (offset.endsWith("%")) {
                // The percentage becomes a fraction: "50%" gives 0.5, met once getProgressRatio
                // reaches 0.5.
                offsetRatio = Float.parseFloat(offset.replace("%", "")) / 100f;
            } else {
                offsetMs = XmlAttributes.parseTimeOffset(offset);
            }
        } catch (RuntimeException e) {
            throw new VASTException("Could not parse BillableEvent offset", e);
        }
        // Without a URL the event still records reached but pings nothing.
        String url = childText(xml, "URL");
        if (url != null) {
            tracker = new BillableTracker(url);
        }
    }

    /**
     * Runs on every playback update; the first update at or past the offset marks the event
     * reached and pings its URL.
     */
    public void fire(AdTimings timings) {
        if (reached) {
            return;
        }
        // A non-negative offsetRatio selects the ratio test; otherwise position is compared with
        // offsetMs, which with no Offset is 0 and passes at the first update.
        boolean passed = offsetRatio >= 0f
                ? timings.getProgressRatio() >= offsetRatio
                : timings.positionMs >= offsetMs;
        if (passed) {
            reached = true;
            if (tracker != null) {
                tracker.fire(timings);
            }
        }
    }

    public boolean isReached() {
        return reached;
    }

    private static class BillableTracker extends AbstractTracker {
        private String url;

        BillableTracker(String url) {
            this.url = url;
        }

        @Override
        protected String buildUrl(AdTimings timings) {
            return expandMacros(url, timings);
        }
    }
}

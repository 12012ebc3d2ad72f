package co.brivalix.vast;

import co.brivalix.vast.creatives.Creative;

import java.util.List;

/**
 * Holds the pieces of one chosen ad: the wrapper chain, the InLine ad, trackers, creative and
 * media file.
 */
public class AdData {
    public List<VastWrapper> wrappers;
    public InLineAd inlineAd;
    public List<TrackingEvent> trackingEvents;
    public List<ImpressionTracker> impressions;
    public Creative creative;
    public MediaFile mediaFile;

    public void reset()
    {
    }

    public void release() {
    }

    public void validate() {
    }

    /**
     * True once the ad, its creative and its media file have been chosen.
     */
    public boolean isValid() {
        return inlineAd != null && creative != null && mediaFile != null;
    }
}

package co.brivalix.ads.format;

import co.brivalix.ads.AdUnit;
import co.brivalix.vast.model.VastAdData;

public class VastAdFormat extends AdFormat {

    /**
     * Must be non-null, since start and stop call isValid on it.
     */
    private final VastAdData vastTracker;

    public VastAdFormat(AdUnit context, VastAdData ad) {
        super(context);
        this.vastTracker = ad;
    }

    @Override
    public void start() {
        if (vastTracker.isValid()) {

        }
    }

    @Override
    public void stop() {
        if (vastTracker.isValid()) {

        }
    }

}

/*
 * Ad format that keeps the AdData given at construction; start and stop each query its isValid
 * result.
 */
package co.brivalix.ads.format;

import co.brivalix.ads.AdUnit;
import co.brivalix.vast.AdData;

public class VastAdFormat extends AdFormat {

    private final AdData adData;

    public VastAdFormat(AdUnit context, AdData ad) {
        super(context);
        this.adData = ad;
    }

    @Override
    public void start() {
        if (adData.isValid()) {

        }
    }

    @Override
    public void stop() {
        if (adData.isValid()) {

        }
    }

}

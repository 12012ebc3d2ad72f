/*
 * Abstract state handler over an AdUnit; its package-private abstract methods can only be
 * implemented by subclasses in this package.
 */
package co.brivalix.ads.format.state;

import co.brivalix.ads.AdUnit;

public abstract class AdStateHandler {
    private final AdUnit adContext;

    public AdStateHandler(AdUnit adContext) {
        this.adContext = adContext;
    }

    abstract void start();
    abstract void stop();
    abstract void pause();
    abstract void release();
}

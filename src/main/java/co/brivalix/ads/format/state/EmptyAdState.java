/*
 * State handler whose start, stop, pause and release all do nothing; it only passes the AdUnit to
 * the base.
 */
package co.brivalix.ads.format.state;

import co.brivalix.ads.AdUnit;

public class EmptyAdState extends AdStateHandler {
    public EmptyAdState(AdUnit adContext) {
        super(adContext);
    }

    @Override
    void start() {

    }

    @Override
    void stop() {

    }

    @Override
    void pause() {

    }

    @Override
    void release() {

    }
}

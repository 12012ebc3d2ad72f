/*
 * A second state handler with the same shape: each of its four lifecycle methods has an empty
 * body.
 */
package co.brivalix.ads.format.state;

import co.brivalix.ads.AdUnit;

public class EmptyAdStateAlt extends AdStateHandler {
    public EmptyAdStateAlt(AdUnit adContext) {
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

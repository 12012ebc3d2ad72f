package co.brivalix.ads.format;

import co.brivalix.ads.AdUnit;
import co.brivalix.sdk.graphics.Scene;

/**
 * Base for one ad presentation. Subclasses must supply start and stop; update, onInput and onFinishFrame
 * default to doing nothing.
 */
public abstract class AdFormat {
    protected Scene components;
    protected AdUnit adContext;

    public AdFormat(AdUnit context) {
        this.adContext = context;
        components = adContext.getScene();
    }

    public abstract void start();
    public void update(float dt) { }
    public void onInput(float[] head, float[] controller, boolean button1, boolean button2) { }
    public abstract void stop();
    public void onFinishFrame() { }
}

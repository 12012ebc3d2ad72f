/*
 * Holds a button extension's delay, read from the Delay child; a missing or non-numeric Delay
 * leaves it at 0.
 */
package co.brivalix.vast.model;

import co.brivalix.vast.extensions.Extension;

import org.w3c.dom.Node;

/**
 * The SkipButton and LikeButton extensions: the seconds of playback before the button acts.
 */
public class ButtonConfig extends Extension {
    public float delay;

    public ButtonConfig(Node xml) {
        super(xml);
        this.delay = childFloat(xml, "Delay");
    }
}

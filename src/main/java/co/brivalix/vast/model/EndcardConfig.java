/*
 * Reads the BrivalixEndcard extension in one pass in the constructor. The three text values are
 * the trimmed child texts or null, and timeout is the Timeout number, or 0 when that element is
 * absent or unreadable.
 */
package co.brivalix.vast.model;

import co.brivalix.vast.extensions.Extension;

import org.w3c.dom.Node;

/**
 * The BrivalixEndcard extension: the endcard page, how long it stays up, the JSON handed to the
 * page as window.EndcardData, and a script run in the page.
 */
public class EndcardConfig extends Extension {
    public String url;
    /**
     * In seconds.
     */
    public float timeout;
    /**
     * JSON text, or null.
     */
    public String data;
    /**
     * JavaScript, or null.
     */
    public String script;

    public EndcardConfig(Node xml) {
        super(xml);
        this.url = childText(xml, "URL");
        this.timeout = childFloat(xml, "Timeout");
        this.data = childText(xml, "Data");
        this.script = childText(xml, "Script");
    }
}

/*
 * Factory for the creative types: parse scans a Creative element's children and, at the first
 * Linear child, builds a TimingInfo from it and stamps the sequence attribute read from the outer
 * element.
 */
package co.brivalix.vast.creatives;

import co.brivalix.vast.InLineAd;
import co.brivalix.vast.VASTException;
import co.brivalix.vast.XmlAttributes;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * One Creative element of an InLine ad. Only the Linear kind is played; companion and non-linear
 * creatives are not handled.
 */
public abstract class Creative {
    /**
     * The Creative element's sequence attribute; 0 when absent.
     */
    public int sequence;

    /**
     * Returns the creative for a Creative element, or null when it holds no Linear element. Its
     * tracking events carry the id of the ad that holds it.
     */
    public static Creative parse(Node xml, InLineAd ad) throws VASTException {
        NodeList children = xml.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node c = children.item(i);
            // Only the first Linear child is used; later ones are ignored, and an element with
            // none yields null.
            if (c.getNodeName().equals("Linear")) {
                Creative creative = new TimingInfo(c, ad.id);
                // The sequence is read from the Creative element passed in, not from the Linear
                // child, and the timing info is already fully parsed when it is set.
                creative.sequence = XmlAttributes.getRequiredIntAttribute(xml, "sequence");
                return creative;
            }
        }
        return null;
    }
}

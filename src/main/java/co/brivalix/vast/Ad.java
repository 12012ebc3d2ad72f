/*
 * Common base class for parsed VAST ads, holding the id, sequence, ad-system, error URL and
 * impression fields. createAd picks the subclass from the child element's name and then reads the
 * enclosing Ad element's id and sequence attributes. Each time an id attribute is read, it is also
 * stored as adRequestKey on the SDK's current transaction details.
 */
package co.brivalix.vast;

import co.brivalix.sdk.BrivalixSDK;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public abstract class Ad {
    public String id;
    public int sequence;
    public String adSystem;
    public String adSystemVersion;
    public String errorUrl;
    public ImpressionTracker impression;

    public static final String AD_NODE_NAME = "Ad";
    /**
     * When called from createAd, this reads the Wrapper or InLine element's attributes first, and
     * createAd then reads the Ad element's attributes over them.
     */
    public Ad(Node rootxml) {
        this.readAttributes(rootxml);
    }

    /**
     * root is the Wrapper or InLine element and adxml the enclosing Ad element. Any other
     * element name yields null.
     */
    public static Ad createAd(Node root, Node adxml) throws  VASTException {
        Ad ad;
        switch (root.getNodeName())
        {
            case "Wrapper":
                ad = new VastWrapper(root, adxml);
                break;
            case InLineAd.INLINE_NODE_NAME:
                ad = new InLineAd(root, adxml);
                break;
            default:
                return null;
        }

        ad.readAttributes(adxml);
        return ad;

    }

    /**
     * id is reset to empty and sequence to 0 before the scan, so a later read of a node without
     * these attributes clears the values from the earlier read.
     */
    private void readAttributes(Node root) {
        NamedNodeMap atts = root.getAttributes();
        this.id = "";
        this.sequence = 0;

        for (int i=0; i<atts.getLength(); i++) {
            Node n = atts.item(i);
            switch (n.getNodeName()) {
                case "id":
                    this.id = n.getNodeValue();
                    BrivalixSDK.Ads.GetCurrentTransactionDetails().adRequestKey = this.id;
                    break;
                case "sequence":
                    // Integer.parseInt throws NumberFormatException on a non-numeric sequence, and
                    // that exception is not a VASTException.
                    this.sequence = Integer.parseInt(n.getNodeValue());
                    break;
                default:
                    break;
            }
        }
    }
}

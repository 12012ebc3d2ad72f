/*
 * Finds the top-level VAST element of a parsed document, rejects versions above 3 with code 102,
 * and returns the first Ad that Ad.createAd builds from an Ad element's children. A document
 * without a VAST element fails with code 101. If no Ad can be built, it fails with code 303.
 */
package co.brivalix.vast;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

	/*
	 * The main VAST response parser. Parses the VAST Xml and creates a basic model of the Ad
	 */
public class VastParser {
    public static final String ROOT_TAG = "VAST";
    public static final float MAX_VERSION = 3F;

    public static Ad parse(Document vast) throws VASTException {
        NodeList children = vast.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node c = children.item(i);
            switch (c.getNodeName()) {
                case (ROOT_TAG):
                    // An absent version attribute reads as 0 and passes. Versions 2.0 and 3.0
                    // pass, while 3.1 is rejected.
                    float version = XmlAttributes.getRequiredFloatAttribute(c, "version");
                    if (version > MAX_VERSION) {
                        throw new VASTException("Unsupported VAST versionq", null, 102);
                    }
                    return parseAd(c);
            }

        }
        throw new VASTRequest.VASTRequestError("VAST tag not found in response", 101);
    }

    private static Ad parseAd(Node root) throws VASTException {
        NodeList children = root.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node c = children.item(i);
            switch (c.getNodeName()) {
                case ("Ad"):
                    NodeList adChildren = c.getChildNodes();
                    for (int j = 0; j < adChildren.getLength(); j++) {
                        // Each child of the Ad element is offered to Ad.createAd with the Ad
                        // element as parent, and the first non-null result is returned.
                        Ad ad = Ad.createAd(adChildren.item(j), c);
                        if (ad != null)
                            return ad;
                    }

                case ("Error"):
                    // Error elements are not handled
            }

        }
        throw new VASTRequest.VASTRequestError("No Ad", 303);

    }
}

/*
 * Base of the extension values parsed from a VAST Extensions element. parseList walks the
 * Extension children and picks a subclass by the type attribute. It hands that subclass the
 * element; the subclass constructor stores the type through this constructor, then reads its own
 * values with childText and childFloat. Both helpers share child, which looks only at direct
 * children and takes the first match, so nested or repeated elements are ignored.
 */
package co.brivalix.vast.extensions;

import co.brivalix.vast.VASTException;
import co.brivalix.vast.XmlAttributes;
import co.brivalix.vast.model.AppMetaData;
import co.brivalix.vast.model.ButtonConfig;
import co.brivalix.vast.model.EndcardConfig;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * One Extension element of an InLine ad, told apart by its type attribute. Each kind reads its
 * values from child elements.
 */
public abstract class Extension {
    private String type;

    protected Extension(Node xml) {
        // parseList skips elements whose type reads as null, so every instance it builds has a
        // non-null type.
        this.type = XmlAttributes.getStringAttribute(xml, "type");
    }

    public String getType() {
        return type;
    }

    /**
     * Reads the Extension children of an Extensions element. Extensions without a type or of a
     * type the SDK does not know are skipped.
     */
    public static List<Extension> parseList(Node xml) throws VASTException {
        List<Extension> extensions = new ArrayList<Extension>();
        NodeList children = xml.getChildNodes();
        // Only direct children are examined; text and comment nodes drop out at the name test
        // because their DOM node names never equal "Extension".
        for (int i = 0; i < children.getLength(); i++) {
            Node c = children.item(i);
            if (!c.getNodeName().equals("Extension")) {
                continue;
            }
            String type = XmlAttributes.getStringAttribute(c, "type");
            if (type == null) {
                continue;
            }
            switch (type) {
                case "BrivalixScene":
                    extensions.add(new BrivalixSceneEvent(c));
                    break;
                case "BrivalixEndcard":
                    extensions.add(new EndcardConfig(c));
                    break;
                // Both button types build the same ButtonConfig, so getType is the only thing that
                // tells a skip button from a like button.
                case "SkipButton":
                case "LikeButton":
                    extensions.add(new ButtonConfig(c));
                    break;
                case "AppMetaData":
                    extensions.add(new AppMetaData(c));
                    break;
                case "BillableEvent":
                    extensions.add(new BillableEvent(c));
                    break;
                default:
                    break;
            }
        }
        return extensions;
    }

    /**
     * The first child element with that name, or null.
     */
    private static Node child(Node xml, String name) {
        NodeList children = xml.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            if (children.item(i).getNodeName().equals(name)) {
                return children.item(i);
            }
        }
        return null;
    }

    /**
     * The trimmed text of the first child element with that name, or null.
     */
    protected static String childText(Node xml, String name) {
        Node c = child(xml, name);
        // Trimming drops the whitespace and line breaks that indented XML puts around the value.
        // An element that is present but empty gives an empty string, not null.
        return c != null ? c.getTextContent().trim() : null;
    }

    /**
     * The number in the named child element; 0 when it is absent or not a number.
     */
    protected static float childFloat(Node xml, String name) {
        Node c = child(xml, name);
        return c != null ? XmlAttributes.parseFloatText(c, 0f) : 0f;
    }
}

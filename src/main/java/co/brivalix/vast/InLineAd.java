/*
 * Builds an InLine VAST ad from its element. The constructor walks the child elements, filling the
 * text fields, the impression tracker, the extensions and the parsed creatives, and then chooses
 * which creatives will play. Creatives with a positive sequence are used together only when they
 * form an unbroken run 1, 2, 3 and so on. Otherwise one unsequenced creative is picked at random.
 * nextCreative hands out the chosen creatives in order, and getCreative indexes the same list.
 */
package co.brivalix.vast;

import co.brivalix.vast.creatives.Creative;
import co.brivalix.vast.extensions.Extension;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class InLineAd extends Ad {

    public static final String INLINE_NODE_NAME = "InLine";
    public String adTitle;

    public String description;
    public String advertiser;
    public List<Extension> extensions = new ArrayList<Extension>();
    public ArrayList<Creative> creatives = new ArrayList<Creative>();
    /**
     * Filled only by selectCreatives during construction; afterwards it can be empty but is never
     * null.
     */
    private ArrayList<Creative> selectedCreatives;
    /**
     * Cursor for nextCreative, set to 0 by selectCreatives.
     */
    private int nextIndex;

    public InLineAd(Node root, Node adxml) throws VASTException {
        super(adxml);
        NodeList children = root.getChildNodes();
        for (int i=0; i<children.getLength(); i++) {

            Node child = children.item(i);
            switch (child.getNodeName()) {
                case "AdSystem":
                    this.adSystem = child.getTextContent();
                    this.adSystemVersion = XmlAttributes.getStringAttribute(child, "version");
                    break;
                case "AdTitle":
                    this.adTitle = child.getTextContent();
                    break;
                case "Description":
                    this.description = child.getTextContent();
                    break;
                case "Advertiser":
                    this.advertiser = child.getTextContent();
                    break;
                case "Error":
                    this.errorUrl = child.getTextContent();
                    break;
                case "Impression":
                    // Each Impression element replaces the previous tracker, so the last one in
                    // the document is kept.
                    this.impression = new ImpressionTracker(child, this);
                    break;
                case "Creatives":
                    readCreatives(child);
                    break;
                case "Extensions":
                    this.extensions = Extension.parseList(child);
                    break;
                default:
                    break;
            }
        }

        selectCreatives();
    }

    private void readCreatives(Node xml) throws VASTException {
        NodeList children = xml.getChildNodes();
        Node child;
        for (int j=0; j<children.getLength(); j++) {
            child = children.item(j);
            if (child.getNodeName().equals("Creative")) {
                Creative c = Creative.parse(child, this);
                // Creative.parse can return null, and such creatives are dropped instead of
                // failing the whole ad.
                if (c != null)
                    this.creatives.add(c);
            }
        }
    }

    private void selectCreatives() {
        nextIndex = 0;
        ArrayList<Creative> sequenceCreative = new ArrayList<Creative>(),
                anyCreative = new ArrayList<Creative>();

        //divide into two lists
        for (Creative c: creatives) {
            // A sequence of zero or less means the creative is unordered, and such creatives are
            // only candidates for the random pick.
            if (c.sequence > 0)
                sequenceCreative.add(c);
            else
                anyCreative.add(c);
        }

        //sort list
        Collections.sort(sequenceCreative, new SequenceComparator());

        //verify if a valid sequence
        boolean ok = true;
        for (int i=0; i<sequenceCreative.size(); i++) {
            // After sorting, the creative at index i must have sequence i+1. For example, 1,2,3
            // passes, while 1,3 fails at index 1 and 1,1,2 fails at index 1 because of the
            // duplicate.
            if (sequenceCreative.get(i).sequence != i+1) {
                ok = false;
                break;
            }
        }
        // An empty sequenced list does not count as a valid sequence, so selection falls back to
        // the random pick.
        if (sequenceCreative.size() ==0) {
            ok = false;
        }

        if (ok) {
            selectedCreatives = sequenceCreative;
        } else {
            //load only one comp
            selectedCreatives = new ArrayList<Creative>();
            // If the sequence check fails and there are no unsequenced creatives, the selection
            // stays empty and nextCreative returns null on its first call.
            if (anyCreative.size() > 0) {
                //select random creative
                Random r = new Random();
                // nextInt(size) gives 0 to size-1, so three candidates give an index of 0, 1 or 2.
                int selection = r.nextInt(anyCreative.size());

                selectedCreatives.add(anyCreative.get(selection));
            }
        }
    }

    public Creative getCreative(int creativeIndex) {

        // Indexes the selected list directly, independent of nextIndex. An index outside 0 to
        // size-1 throws IndexOutOfBoundsException.
        return selectedCreatives.get(creativeIndex);
    }

    public void onLoaded() {
    }

    /**
     * Raw Comparator that orders creatives by ascending sequence. The casts in compare only
     * succeed for Creative objects.
     */
    class SequenceComparator implements Comparator {

        public int compareSequence(Creative first, Creative second)
        {
            return Integer.compare(first.sequence , second.sequence);
        }

        @Override
        public int compare(Object first, Object second) {

            return compareSequence((Creative)first, (Creative)second);
        }
    }

    public Creative nextCreative() {
        // Returns null once every selected creative has been returned.
        if (nextIndex >= selectedCreatives.size())
            return null;
        Creative ret = selectedCreatives.get(nextIndex);
        nextIndex++;
        return ret;
    }
}

/*
 * Holds one media file option parsed from a MediaFile element. The element's trimmed text is the
 * file URL, and its attributes give the delivery, type, codec, size, bitrate range, scaling flags
 * and API framework. Only the constructor does work; otherwise the object is a plain set of public
 * fields.
 */
package co.brivalix.vast;

import org.w3c.dom.Node;

public class MediaFile {
    public String url;
    public String id;
    public String delivery;
    public String type;
    public int width;
    public int height;
    public String codec;
    public int bitrate;
    public int minBitrate;
    public int maxBitrate;
    public Boolean scalable;
    public Boolean maintainAspectRatio;
    public String apiFramework;

    public MediaFile(Node xml) throws VASTException {

        // Trimmed because the URL is the element's whole text content, which in formatted XML can
        // include surrounding whitespace and newlines.
        this.url = xml.getTextContent().trim();

         this.id = XmlAttributes.getStringAttribute(xml, "id");
         this.delivery = XmlAttributes.getStringAttribute(xml, "delivery");
         this.type = XmlAttributes.getStringAttribute(xml, "type");
         this.width = XmlAttributes.getRequiredIntAttribute(xml, "width");
         this.height = XmlAttributes.getRequiredIntAttribute(xml, "height");
         this.codec = XmlAttributes.getStringAttribute(xml, "codec");
         this.bitrate = XmlAttributes.getRequiredIntAttribute(xml, "bitrate");
         this.minBitrate = XmlAttributes.getRequiredIntAttribute(xml, "minBitrate");
         this.maxBitrate = XmlAttributes.getRequiredIntAttribute(xml, "maxBitrate");
         this.scalable = XmlAttributes.getBooleanAttribute(xml, "scalable", true);
         this.maintainAspectRatio = XmlAttributes.getBooleanAttribute(xml, "maintainAspectRatio", false);
         this.apiFramework = XmlAttributes.getStringAttribute(xml, "apiFramework");


    }
}

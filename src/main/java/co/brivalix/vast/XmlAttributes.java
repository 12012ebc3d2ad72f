/*
 * Reads numbers, booleans and strings from DOM attributes and text, and converts between
 * HH:MM:SS.mmm time strings and milliseconds. The optional readers fall back to a default when an
 * attribute is absent or unparsable. The Required readers throw VASTException on an unparsable
 * value but return 0 when the attribute is absent.
 */
package co.brivalix.vast;

import org.w3c.dom.Node;

public class XmlAttributes {

    /**
     * Unparsable text returns defaultNum. Float.parseFloat accepts surrounding whitespace, so
     * indented XML text still parses.
     */
    public static float parseFloatText(Node n, float defaultNum) {
        float seconds = defaultNum;
        try {
            seconds = Float.parseFloat(n.getTextContent());
        } catch (NumberFormatException ex) {
            // Ignored
        }
        return seconds;
    }

    public static float getFloatAttribute(Node node, String attrName, float defaultVal) {
        float ret = defaultVal;
        Node n = node.getAttributes().getNamedItem(attrName);
        if (n != null) {
            try {
                String value = n.getNodeValue();
                ret = Float.parseFloat(value);
            } catch (NumberFormatException ex) {
                // Ignored
            }
        }
        return ret;
    }

    /**
     * Splits on colons and dots, and the fraction is read as an integer count of milliseconds.
     * Example: "01:02:03.500" gives 500 + ((1 × 60 + 2) × 60 + 3) × 1000 = 3,723,500.
     */
    public static int parseTimeOffset(String time) {
        String[] split = time.split(":|\\.");
        int hours = Integer.parseInt(split[0]);
        int minutes = Integer.parseInt(split[1]);
        int seconds = Integer.parseInt(split[2]);
        int millis = 0;
        if (split.length >= 4) {
            millis = Integer.parseInt(split[3]);
        }

        millis += ((hours * 60 + minutes) * 60 + seconds) * 1000;

        return millis;
    }


    /**
     * Only a value equal to "true" ignoring case gives TRUE, and any other present value gives
     * FALSE. The default applies only when the attribute is absent.
     */
    public static Boolean getBooleanAttribute(Node node, String attrName, Boolean defaultVal) {
        Boolean ret = defaultVal;
        Node n = node.getAttributes().getNamedItem(attrName);
        if (n != null) {
            String value = n.getNodeValue();
            ret = value.toLowerCase().equals("true");
        }
        return ret;
    }


    /**
     * Example: 3,723,500 ms gives 3723 s with 500 ms, 62 min and 1 h. That leaves 3 s and 2 min,
     * so the result is "01:02:03.500", the inverse of parseTimeOffset.
     */
    public static String formatTime(int msTime) {
        int seconds = msTime / 1000;
        int ms = msTime % 1000;
        int minutes = seconds / 60;
        int hours = minutes / 60;

        int resultSeconds = seconds - (minutes * 60);
        int resultMinutes = minutes - (hours * 60);

        return String.format("%02d:%02d:%02d.%03d", hours, resultMinutes, resultSeconds, ms);
    }

    /**
     * Returns null when the attribute is absent.
     */
    public static String getStringAttribute(Node node, String name) {
        Node n = node.getAttributes().getNamedItem(name);
        return n != null ? n.getNodeValue() : null;
    }

    public static int getRequiredIntAttribute(Node node, String attributeName) throws VASTException {
        String text;
        int value = 0;
        Node n = node.getAttributes().getNamedItem(attributeName);
        if (n != null) {
            text = n.getNodeValue();
            try {
                value = Integer.parseInt(text);
            } catch (NumberFormatException ne) {
                throw new VASTException("Could not parse int from " + attributeName + " in " + node.getNodeName(), ne);
            }

        }
        return value;
    }

    public static float getRequiredFloatAttribute(Node node, String attributeName) throws VASTException {
        String text;
        float value = 0;
        Node n = node.getAttributes().getNamedItem(attributeName);
        if (n != null) {
            text = n.getNodeValue();
            try {
                value = Float.parseFloat(text);
            } catch (NumberFormatException ne) {
                throw new VASTException("Could not parse float from " + attributeName + " in " + node.getNodeName(), ne);
            }

        }
        return value;
    }
}

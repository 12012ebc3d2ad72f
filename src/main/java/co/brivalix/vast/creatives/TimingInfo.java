/*
 * Parses a Linear element in two passes over its children. The first pass takes the Duration, and
 * the second builds tracking events and media files, so every TrackingEvent is constructed after
 * duration is known, whatever the element order. The skipoffset attribute is resolved last, into
 * milliseconds. Time parse failures surface as VASTException, and getMediaUrl later picks the file
 * to play from the collected media files.
 */
package co.brivalix.vast.creatives;

import co.brivalix.vast.MediaFile;
import co.brivalix.vast.TrackingEvent;
import co.brivalix.vast.VASTException;
import co.brivalix.vast.XmlAttributes;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The Linear creative: its duration, skip offset, media files and tracking events.
 */
public class TimingInfo extends Creative {
    /**
     * Events fired by name (start, complete, skip...).
     */
    public List<TrackingEvent> trackingEvents = new ArrayList<TrackingEvent>();
    /**
     * Events fired by playback position (quartiles and progress).
     */
    public List<TrackingEvent> resultEvents = new ArrayList<TrackingEvent>();
    /**
     * Kept in document order, which decides which file getMediaUrl returns.
     */
    private List<MediaFile> mediaFiles = new ArrayList<MediaFile>();
    /**
     * In milliseconds.
     */
    public int duration;
    public boolean skippable;
    /**
     * In milliseconds; meaningful only when skippable.
     */
    public int skipOffset;

    public TimingInfo(Node linear, String creativeId) throws VASTException {
        NodeList children = linear.getChildNodes();
        // Duration is read first, since progress offsets given as a time become fractions of it.
        for (int i = 0; i < children.getLength(); i++) {
            Node c = children.item(i);
            if (c.getNodeName().equals("Duration")) {
                duration = parseTime(c.getTextContent().trim(), "Duration");
            }
        }
        // Children other than TrackingEvents and MediaFiles, including Duration on this pass, are
        // skipped.
        for (int i = 0; i < children.getLength(); i++) {
            Node c = children.item(i);
            switch (c.getNodeName()) {
                case "TrackingEvents":
                    readTrackingEvents(c, creativeId);
                    break;
                case "MediaFiles":
                    readMediaFiles(c);
                    break;
                default:
                    break;
            }
        }

        // skipoffset is "HH:MM:SS(.mmm)" or a percentage of the duration; without it the ad is
        // not skippable.
        String offset = XmlAttributes.getStringAttribute(linear, "skipoffset");
        if (offset != null) {
            offset = offset.trim();
            // Any skipoffset value, even one giving 0, makes the ad skippable.
            skippable = true;
            if (offset.endsWith("%")) {
                // A percentage is taken of the parsed duration: 25% of 30000 ms gives 7500 ms.
                // With no Duration element, duration stays 0 and any percentage gives 0.
                skipOffset = (int) (duration * Float.parseFloat(offset.replace("%", "")) / 100f);
            } else {
                skipOffset = parseTime(offset, "skipoffset");
            }
        }
    }

    private void readTrackingEvents(Node xml, String creativeId) {
        NodeList children = xml.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node c = children.item(i);
            if (c.getNodeName().equals("Tracking")) {
                TrackingEvent event = new TrackingEvent(c, creativeId, this);
                // Events with a playback offset go to resultEvents and those without go to
                // trackingEvents, so each event lands in exactly one list.
                if (event.hasOffset())
                    resultEvents.add(event);
                else
                    trackingEvents.add(event);
            }
        }
    }

    private void readMediaFiles(Node xml) throws VASTException {
        NodeList children = xml.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node c = children.item(i);
            if (c.getNodeName().equals("MediaFile")) {
                mediaFiles.add(new MediaFile(c));
            }
        }
    }

    private static int parseTime(String time, String name) throws VASTException {
        try {
            return XmlAttributes.parseTimeOffset(time);
        } catch (RuntimeException e) {
            throw new VASTException("Could not parse time from " + name, e);
        }
    }

    /**
     * The URL of the first media file delivered progressively (the player downloads the file over
     * HTTP); without one the ad cannot play, VAST's error 403.
     */
    public String getMediaUrl() throws VASTException {
        for (MediaFile file : mediaFiles) {
            // Any delivery other than streaming counts as progressive, including a missing
            // delivery attribute.
            if (!"streaming".equals(file.delivery)) {
                return file.url;
            }
        }
        throw new VASTException("No supported media file", null, 403);
    }
}

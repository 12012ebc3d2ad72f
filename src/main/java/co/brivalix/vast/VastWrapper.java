/*
 * Builds a wrapper ad from a Wrapper element. It records the next VAST tag URI, the error URL, the
 * impression tracker, the ad system and its version, and the Tracking events under the first
 * Creative's Linear element. Following further wrappers is turned off only when
 * followAdditionalWrappers reads "false" in any letter case. Construction fails with code 101 when
 * no VASTAdTagURI was found, after all other parsing.
 */
package co.brivalix.vast;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class VastWrapper extends Ad {
	
	public String wrapperUrl = null;
	public boolean followAdditionalWrappers = true;

	public List<TrackingEvent> trackingEvents;
	
	
	public VastWrapper(Node wrappper, Node parent)  throws VASTRequest.VASTRequestError {
		super(parent);
		
		NodeList children = wrappper.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node c = children.item(i);
			switch (c.getNodeName()) {
				case ("VASTAdTagURI"):
					// Taken untrimmed. If the element repeats, the last one wins.
					this.wrapperUrl = c.getTextContent();
					break;
				case ("Error"):
					this.errorUrl = c.getTextContent();
					break;
				case ("Impression"):
                    this.impression = new ImpressionTracker(c,this);
                    break;
				case ("AdSystem"):
					this.adSystem = c.getTextContent();
					this.adSystemVersion = XmlAttributes.getStringAttribute(c, "version");
					break;
				case ("Creatives"):
					this.trackingEvents = parseCreatives(c);
					break;
			}
			
		}
		// Without a Creatives element or linear TrackingEvents the wrapper tracks no events.
		if (this.trackingEvents == null)
			this.trackingEvents = new ArrayList<TrackingEvent>();
	
		
		// Any other value, or a missing attribute, keeps the default true.
		String attr = XmlAttributes.getStringAttribute(wrappper, "followAdditionalWrappers");
		if (attr != null && attr.toLowerCase().equals("false")) {
			this.followAdditionalWrappers = false;
		}
		if (this.wrapperUrl == null)
			throw new VASTRequest.VASTRequestError("No VASTAdTagURI in wrapper response", 101);
		
	}
	
	/**
	 * Only the first Creative child is examined. If that Creative has no Linear, or its Linear has
	 * no TrackingEvents, null comes back and the constructor substitutes an empty list.
	 */
	private List<TrackingEvent> parseCreatives(Node creatives) {
		NodeList children = creatives.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node c = children.item(i);
			if (c.getNodeName().equals("Creative")) {
				return parseCreative(c);
				
			}
		}
		return null;
	}
	
	private List<TrackingEvent> parseCreative(Node c) {
		NodeList children = c.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node cn = children.item(i);
			switch (cn.getNodeName()){
				case ("Linear"):
					return parseLinear(cn);
				case ("CompanionAds"):
					//Companion ads are not handled
					break;
				case ("NonLinearAds"):
					//NonLinearAds are not handled
					break;
				
			}
		}
		return null;
	}

	/**
	 * Only the first TrackingEvents element under Linear is read.
	 */
	private List<TrackingEvent> parseLinear(Node linear) {
		NodeList children = linear.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node c = children.item(i);
			switch (c.getNodeName()){
				case ("TrackingEvents"):
					return parseTrackingEvents(c);
			}
		}
		return null;	
	}

	private List<TrackingEvent> parseTrackingEvents(Node trackingList) {
		List<TrackingEvent> events = new ArrayList<TrackingEvent>();
		NodeList children = trackingList.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node trackingNode = children.item(i);
			if (trackingNode.getNodeName().equals("Tracking")) {
				TrackingEvent tracking = new TrackingEvent(trackingNode, this.id, null);
				events.add(tracking);
			}
		}
		return events;
	}

}

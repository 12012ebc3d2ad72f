/*
 * Plain holder that AnalyticsSender.buildBody writes as one element of Entries, its data keys in
 * insertion order.
 */
package co.brivalix.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One data blob of an event: its type (e.g. "Device", "GameState", "AdEventData") and its values
 * (strings, numbers and booleans).
 */
public class AnalyticsEntry {
    public String type;
    public Map<String, Object> data = new LinkedHashMap<>();
}

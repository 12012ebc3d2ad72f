/*
 * Builds the HMDRemoval event; the position constructor runs the plain one first and adds X, Y and
 * Z to the same entry, which is why the entry is a field.
 */
package co.brivalix.analytics;

import co.brivalix.sdk.BrivalixSDK;

/**
 * The headset was taken off: the HMDRemoval event with its HMDRemoval data (the session time and,
 * when Unity gives it, the headset's position).
 */
public class HmdRemovalEvent extends AnalyticsEvent {
    private final AnalyticsEntry entry = new AnalyticsEntry();

    public HmdRemovalEvent() {
        name = "HMDRemoval";
        entry.type = "HMDRemoval";
        // Read when the event is built, not when it is sent.
        entry.data.put("SessionTime", BrivalixSDK.GetSessionTime());
        entries.add(entry);
    }

    public HmdRemovalEvent(float x, float y, float z) {
        this();
        entry.data.put("X", x);
        entry.data.put("Y", y);
        entry.data.put("Z", z);
    }
}

/*
 * An event with only a name, so every blob it sends comes from its configuration.
 */
package co.brivalix.analytics;

/**
 * Logged once the SDK has started; its configuration names the blobs it carries (Device).
 */
public class SessionStartEvent extends AnalyticsEvent {
    public SessionStartEvent() {
        name = "SessionStart";
    }
}

/*
 * Implemented by SessionData, whose buildEventData AnalyticsComponent also calls for the
 * SessionData blob.
 */
package co.brivalix.analytics;

/**
 * Something that builds its own data blob. AnalyticsComponent.logEvent adds the entry of an
 * event that is one when the event is logged.
 */
public interface AnalyticsSource {
    AnalyticsEntry buildEventData();
}

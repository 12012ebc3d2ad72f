/*
 * Builds a ComfortWidget event with one ComfortData entry holding the rating and comment as given;
 * type stays null, so the JSON Type is null.
 */
package co.brivalix.analytics;

/**
 * The player's comfort rating from Unity's comfort widget, sent as the ComfortWidget event with
 * its ComfortData.
 */
public class ComfortRatingEvent extends AnalyticsEvent {
    public ComfortRatingEvent(int rating, String comment) {
        name = "ComfortWidget";
        AnalyticsEntry entry = new AnalyticsEntry();
        entry.type = "ComfortData";
        entry.data.put("Rating", rating);
        entry.data.put("Comment", comment);
        entries.add(entry);
    }
}

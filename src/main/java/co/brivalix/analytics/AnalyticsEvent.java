/*
 * Plain holder that subclasses fill in their constructors and AnalyticsComponent.logEvent reads,
 * setting name from type when name is null.
 */
package co.brivalix.analytics;

import java.util.ArrayList;
import java.util.List;

/**
 * One analytics message. name selects its configuration (an event without a name goes by its
 * type); entries are its own data; dependencies name further data blobs it carries besides those
 * its configuration lists.
 */
public class AnalyticsEvent {
    public String name;
    public String type;
    public List<AnalyticsEntry> entries = new ArrayList<>();
    public List<String> dependencies = new ArrayList<>();
}

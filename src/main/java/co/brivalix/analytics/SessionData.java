/*
 * Held by the SDK and read as the SessionData blob by AnalyticsComponent; every member locks this
 * object, so a blob sees start, end, ad count and session time together.
 */
package co.brivalix.analytics;

import java.util.Date;

/**
 * The running session: its id, when it started and ended, and how many ads were shown. Sent as
 * the SessionData blob.
 */
public class SessionData implements AnalyticsSource {
    private final String sessionId;
    private final Date start;
    private Date end;
    private int adsShown;

    public SessionData(String sessionId, Date start) {
        this.sessionId = sessionId;
        this.start = start;
    }

    /**
     * Whole seconds from the start to the end, or to now while the session runs.
     */
    public synchronized int getSessionTime() {
        // Integer division truncates: 59999 ms gives 59 s.
        Date until = end != null ? end : new Date();
        return (int) ((until.getTime() - start.getTime()) / 1000);
    }

    public synchronized void endSession() {
        // A later call moves the end again; getSessionTime stops growing once it is set.
        end = new Date();
    }

    public synchronized void onAdShown() {
        adsShown++;
    }

    @Override
    public synchronized AnalyticsEntry buildEventData() {
        AnalyticsEntry entry = new AnalyticsEntry();
        entry.type = "SessionData";
        entry.data.put("SessionID", sessionId);
        entry.data.put("Start", AnalyticsUtils.formatDate(start));
        // End appears only after endSession has been called.
        if (end != null) {
            entry.data.put("End", AnalyticsUtils.formatDate(end));
        }
        entry.data.put("SessionTime", getSessionTime());
        entry.data.put("AdsShown", adsShown);
        return entry;
    }
}

/*
 * Formats the dates of message headers and session blobs.
 */
package co.brivalix.analytics;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class AnalyticsUtils {
    /**
     * ISO 8601 in UTC, e.g. "2024-05-01T12:30:00.250Z".
     */
    public static String formatDate(Date date) {
        // A new formatter on each call, since SimpleDateFormat is not thread-safe and callers run
        // on several threads.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }
}

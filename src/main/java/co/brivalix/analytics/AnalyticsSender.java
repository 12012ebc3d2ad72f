/*
 * buildBody turns an event, an entry list and a header into one JSON string, and send posts such a
 * body at once with RemotePostCommand.run instead of queueing it on the SDK thread.
 * AnalyticsComponent builds bodies with its extended entry list, while send uses only the event's
 * own entries.
 */
package co.brivalix.analytics;

import android.util.JsonWriter;

import co.brivalix.sdkthread.RemotePostCommand;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Writes a message and posts it. The message is JSON:
 * {"Header":{"AppID","SessionID","MessageID","Time"},"Name","Type","Entries":[{"Type","Data":{}}]}.
 */
public class AnalyticsSender {

    /**
     * Posts the event with the entries it holds, at once on the calling thread (BrivalixService
     * calls it from its own thread, where the SDK may not be running).
     */
    public void send(AnalyticsEvent event, AnalyticsHeader header, AnalyticsSettings settings) {
        new RemotePostCommand(settings.analyticsUrl, buildBody(event, event.entries, header)).run();
    }

    /**
     * Package-private so AnalyticsComponent can pass entries it has extended with blobs. Time is
     * taken when the body is written, not when the event was created.
     */
    static String buildBody(AnalyticsEvent event, List<AnalyticsEntry> entries, AnalyticsHeader header) {
        StringWriter out = new StringWriter();
        try {
            JsonWriter writer = new JsonWriter(out);
            writer.beginObject();
            writer.name("Header").beginObject()
                    .name("AppID").value(header.appId)
                    .name("SessionID").value(header.sessionId)
                    .name("MessageID").value(header.messageId)
                    .name("Time").value(AnalyticsUtils.formatDate(new Date()))
                    .endObject();
            // Same fallback as logEvent, for events that reach here through send without passing
            // logEvent.
            writer.name("Name").value(event.name != null ? event.name : event.type);
            writer.name("Type").value(event.type);
            writer.name("Entries").beginArray();
            for (AnalyticsEntry entry : entries) {
                writer.beginObject().name("Type").value(entry.type).name("Data").beginObject();
                for (Map.Entry<String, Object> field : entry.data.entrySet()) {
                    writer.name(field.getKey());
                    Object v = field.getValue();
                    // Values are written by kind: null as JSON null, Boolean as true or false, any
                    // Number as a number, anything else by toString, so a Date would appear in its
                    // default text, not in formatDate's form.
                    if (v == null) {
                        writer.nullValue();
                    } else if (v instanceof Boolean) {
                        writer.value((Boolean) v);
                    } else if (v instanceof Number) {
                        writer.value((Number) v);
                    } else {
                        writer.value(v.toString());
                    }
                }
                writer.endObject().endObject();
            }
            writer.endArray();
            writer.endObject();
            writer.close();
        } catch (IOException e) {
            // a StringWriter does not fail
        }
        return out.toString();
    }
}

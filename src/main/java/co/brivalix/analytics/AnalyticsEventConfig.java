/*
 * Parses one event configuration from a JsonReader positioned at its object, keeping Name, Enabled
 * and Data Blobs and skipping any other key with its value.
 */
package co.brivalix.analytics;

import android.util.JsonReader;

import co.brivalix.sdk.IoUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * One element of AnalyticsChannel.Events: the event's name, whether it is sent, and the data
 * blobs it carries.
 */
public class AnalyticsEventConfig {
    public String name;
    /**
     * Without an Enabled key the event is sent; without Data Blobs the list stays empty.
     */
    public boolean enabled = true;
    public List<String> dataBlobs = new ArrayList<>();

    public AnalyticsEventConfig(JsonReader reader) throws IOException {
        reader.beginObject();
        while (reader.hasNext()) {
            switch (reader.nextName()) {
                case "Name":
                    name = reader.nextString();
                    break;
                case "Enabled":
                    // The documents write flags as strings ("True", "False").
                    enabled = Boolean.parseBoolean(reader.nextString());
                    break;
                case "Data Blobs":
                    dataBlobs = IoUtils.readStringArray(reader);
                    break;
                default:
                    reader.skipValue();
                    break;
            }
        }
        reader.endObject();
    }
}

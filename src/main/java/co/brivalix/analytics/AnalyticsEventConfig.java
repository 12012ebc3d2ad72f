package co.brivalix.analytics;

import android.util.JsonReader;
import android.util.JsonToken;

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
                    enabled = readFlag(reader);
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

    /**
     * The documents write flags as strings ("True", "False"); a JSON boolean is read as well.
     */
    public static boolean readFlag(JsonReader reader) throws IOException {
        if (reader.peek() == JsonToken.BOOLEAN) {
            return reader.nextBoolean();
        }
        return Boolean.parseBoolean(reader.nextString());
    }
}

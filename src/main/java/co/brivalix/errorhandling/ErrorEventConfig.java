/*
 * Parses one error entry from a JsonReader positioned at its object, skipping any key besides the
 * five it reads.
 */
package co.brivalix.errorhandling;

import android.util.JsonReader;

import co.brivalix.sdk.IoUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * One element of ErrorChannel.Errors: which error (by its class's simple name), whether it is
 * logged locally, whether and with what odds (0..1) it is sent remotely, and the data blobs it
 * carries.
 */
public class ErrorEventConfig {
    public String name;
    /**
     * Defaults make an entry that names only the error act like having no entry: logged locally
     * and always sent, since a logOdds of 1 exceeds every nextFloat value.
     */
    public float logOdds = 1f;
    public boolean logRemote = true;
    public boolean logLocal = true;
    public List<String> dataBlobs = new ArrayList<>();

    public ErrorEventConfig(JsonReader reader) throws IOException {
        reader.beginObject();
        while (reader.hasNext()) {
            switch (reader.nextName()) {
                case "Name":
                    name = reader.nextString();
                    break;
                case "Log Odds":
                    // nextDouble also reads the quoted "0.2".
                    logOdds = (float) reader.nextDouble();
                    break;
                case "Log Remote":
                    // Flags are strings ("True", "False"), as in AnalyticsChannel.Events.
                    logRemote = Boolean.parseBoolean(reader.nextString());
                    break;
                case "Log Local":
                    // Any text other than a case-insensitive "true" turns local logging off.
                    logLocal = Boolean.parseBoolean(reader.nextString());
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

/*
 * report picks the SDK's configuration, or the constructor's one when the SDK holds none, and
 * finds the error's entry. It then writes the SDK log line, builds one Error event and logs it
 * through BrivalixSDK.Analytics, and when chosen posts the same event to the error URL.
 */
package co.brivalix.errorhandling;

import co.brivalix.analytics.AnalyticsEntry;
import co.brivalix.analytics.AnalyticsEvent;
import co.brivalix.sdk.BrivalixSDK;
import co.brivalix.sdk.SDKConfig;

import java.util.Random;

/**
 * Reports errors under the ErrorChannel of the configuration in force, looked up by the error
 * class's simple name; an error with no entry is logged locally and sent. Each report is logged
 * as the "Error" analytics event (ErrorEventData) and, when chosen by the entry's odds, also
 * posted to the ErrorChannel URL. Nothing is sent before the SDK's analytics exist.
 */
public class ErrorReceiver {
    private final SDKConfig config;
    /**
     * One generator per receiver, drawn once per report whose entry has Log Remote on; no entry or
     * Log Remote off skips the draw.
     */
    private final Random random = new Random();

    /**
     * config is used only while the SDK holds no configuration.
     */
    public ErrorReceiver(SDKConfig config) {
        this.config = config;
    }

    public void report(SDKException e) {
        SDKConfig current = BrivalixSDK.GetCurrentConfiguration();
        if (current == null) {
            current = config;
        }
        String name = e.getClass().getSimpleName();
        // The lookup is by simple name, so exception classes in different packages with the same
        // simple name share one entry.
        ErrorEventConfig errorConfig = current.getErrorEventConfigs().get(name);

        if (errorConfig == null || errorConfig.logLocal) {
            BrivalixSDK.Log.error(name + ": " + e.getMessage()
                    + (e.getCause() != null ? " (" + e.getCause() + ")" : ""));
        }

        // The local log line above is written even when analytics are not yet up.
        if (BrivalixSDK.Analytics == null) {
            return;
        }

        AnalyticsEvent event = new AnalyticsEvent();
        event.name = "Error";
        AnalyticsEntry entry = new AnalyticsEntry();
        entry.type = "ErrorEventData";
        entry.data.put("Name", name);
        entry.data.put("Message", e.getMessage());
        if (e.getCause() != null) {
            entry.data.put("Cause", e.getCause().toString());
        }
        event.entries.add(entry);
        if (errorConfig != null) {
            // The entry's blobs become dependencies, adding to whatever the Error event's own
            // analytics configuration lists.
            event.dependencies.addAll(errorConfig.dataBlobs);
        }
        BrivalixSDK.Analytics.logEvent(event);

        String errorUrl = current.getErrorUrl();
        // No entry means always send; otherwise both Log Remote and the odds must pass. The second
        // post gets a fresh message id and the same blobs, since logEvent copies the entries, and
        // it still passes logEvent's enabled check, so disabling Error stops this post too.
        boolean remote = errorConfig == null
                || (errorConfig.logRemote && random.nextFloat() < errorConfig.logOdds);
        if (remote && errorUrl != null && !errorUrl.isEmpty()) {
            BrivalixSDK.Analytics.logEvent(event, errorUrl);
        }
    }
}

/*
 * Assembles each event's entry list and header, turns them into a JSON body with
 * AnalyticsSender.buildBody and hands the post to the SDK thread as a RemotePostCommand. Blob
 * values set from any thread are held in blobs under this object's lock and copied into a new
 * entry each time an event names the blob.
 */
package co.brivalix.analytics;

import android.os.Build;

import co.brivalix.sdk.BrivalixSDK;
import co.brivalix.sdk.SDKConfig;
import co.brivalix.sdkthread.RemotePostCommand;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Logs analytics events to the AnalyticsChannel. An event whose configuration is disabled is not
 * sent. A sent event carries its own entries (plus buildEventData for an AnalyticsSource) and the
 * data blobs its configuration lists and its dependencies name: Device and SessionData built from
 * the SDK's state, and the blobs kept here by setBlobValue (GameState, PerformanceData). It is
 * written on the caller's thread with the next message id and posted on the SDK thread.
 */
public class AnalyticsComponent {
    /**
     * Shared by every event this component logs, including errors posted a second time to the
     * ErrorChannel, so each post gets its own number.
     */
    private final AtomicInteger messageId = new AtomicInteger();
    /**
     * Blob name to its values, guarded by this object's monitor. Each inner map keeps insertion
     * order, so a blob's keys appear in the JSON in first-set order, and setting a key again
     * replaces its value in place.
     */
    private final Map<String, Map<String, Object>> blobs = new HashMap<>();

    /**
     * Each call hands out the next id, starting at 1.
     */
    public int getMessageID() {
        return messageId.incrementAndGet();
    }

    public synchronized void setBlobValue(String blob, String key, Object value) {
        Map<String, Object> values = blobs.get(blob);
        if (values == null) {
            values = new LinkedHashMap<>();
            blobs.put(blob, values);
        }
        values.put(key, value);
    }

    public void logEvent(AnalyticsEvent event) {
        logEvent(event, BrivalixSDK.GetCurrentConfiguration().getAnalyticsUrl());
    }

    /**
     * As logEvent(event), posted to url instead of the AnalyticsChannel (ErrorReceiver sends
     * errors to the ErrorChannel this way).
     */
    public void logEvent(AnalyticsEvent event, String url) {
        // Filling name from type before the configuration check makes an unnamed event look up its
        // configuration by its type.
        if (event.name == null) {
            event.name = event.type;
        }
        SDKConfig config = BrivalixSDK.GetCurrentConfiguration();
        if (!config.isAnalyticsEnabled(event)) {
            BrivalixSDK.Log.debug("Analytics event disabled: " + event.name);
            return;
        }

        // A copy, so the blobs added below never grow event.entries; the same event can be logged
        // twice, as ErrorReceiver does, without blobs piling up.
        List<AnalyticsEntry> entries = new ArrayList<>(event.entries);
        if (event instanceof AnalyticsSource) {
            entries.add(((AnalyticsSource) event).buildEventData());
        }
        // Configured blobs come first, then dependencies, and a name in both is kept once:
        // configured [Device, SessionData] plus dependency [Device] yields two blobs.
        Set<String> blobNames = new LinkedHashSet<>();
        List<String> configured = config.getEventBlobs(event);
        if (configured != null) {
            blobNames.addAll(configured);
        }
        blobNames.addAll(event.dependencies);
        for (String blobName : blobNames) {
            AnalyticsEntry blob = buildBlob(blobName);
            // A blob this component has no data for is left out rather than sent empty.
            if (blob != null) {
                entries.add(blob);
            }
        }

        // The message id is drawn here on the caller's thread, so ids follow the order calls reach
        // this line even though posting happens later on the SDK thread.
        AnalyticsHeader header = new AnalyticsHeader(BrivalixSDK.GetAppID(), BrivalixSDK.GetSessionID(), getMessageID());
        BrivalixSDK.ExecuteSDKThreadCommand(new RemotePostCommand(url, AnalyticsSender.buildBody(event, entries, header)));
    }

    /**
     * null when this component has no data for the blob; an event's own entries supply the
     * others (AdEventData, ComfortData, HMDRemoval, ErrorEventData...).
     */
    private AnalyticsEntry buildBlob(String blobName) {
        if (blobName.equals("Device")) {
            AnalyticsEntry device = new AnalyticsEntry();
            device.type = blobName;
            // Ads is null while Init reports a rejected app id.
            if (BrivalixSDK.Ads != null) {
                device.data.put("DeviceID", BrivalixSDK.Ads.GetTrackingInfo().getId());
            }
            device.data.put("Manufacturer", Build.MANUFACTURER);
            device.data.put("Model", Build.MODEL);
            device.data.put("OSVersion", Build.VERSION.RELEASE);
            device.data.put("SDKVersion", BrivalixSDK.SDK_VERSION);
            return device;
        }
        if (blobName.equals("SessionData")) {
            SessionData session = BrivalixSDK.GetSessionData();
            return session != null ? session.buildEventData() : null;
        }
        // Only this step locks, keeping Device and SessionData off the monitor; copying the values
        // means later setBlobValue calls leave an entry already built unchanged.
        synchronized (this) {
            Map<String, Object> values = blobs.get(blobName);
            if (values == null) {
                return null;
            }
            AnalyticsEntry entry = new AnalyticsEntry();
            entry.type = blobName;
            entry.data.putAll(values);
            return entry;
        }
    }
}

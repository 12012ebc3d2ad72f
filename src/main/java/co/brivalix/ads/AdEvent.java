/*
 * Turns an ad-related occurrence into an analytics entry of type AdEventData. The constructors
 * only record an event name, plus optional parameters and a transaction. buildEventData then adds
 * the placement, transaction and ad IDs, taken from the given transaction or, when none was given,
 * from the SDK's current one. It then adds a device ID and copies the parameters last.
 */
package co.brivalix.ads;

import co.brivalix.analytics.AdvertisingIdClient;
import co.brivalix.analytics.AnalyticsEntry;
import co.brivalix.analytics.AnalyticsEvent;
import co.brivalix.analytics.AnalyticsSource;
import co.brivalix.sdk.BrivalixSDK;
import co.brivalix.vast.ImpressionTracker;
import co.brivalix.vast.TrackingEvent;

import java.util.Map;

public class AdEvent extends AnalyticsEvent implements AnalyticsSource {
    /**
     * Every constructor stores this in the inherited type field, while the built entries use the
     * type AdEventData.
     */
    public static final String EVENT_TYPE = "AdEvent";
    private String eventType;
    /**
     * When left null, buildEventData reads the device ID from the SDK's advertising tracking info
     * at build time.
     */
    public String deviceId;
    private Map<String, Object> params;
    private AdTransactionDetails transaction;

    /**
     * The event name is always the fixed value Impression.
     */
    public AdEvent(ImpressionTracker trackEvent) {
        this.type = EVENT_TYPE;
        this.eventType = "Impression";
    }

    /**
     * The event name comes from the VAST tracking event.
     */
    public AdEvent(TrackingEvent trackEvent) {
        this.type = EVENT_TYPE;
        this.eventType = trackEvent.event;
    }

    public AdEvent(String eventType, Map<String, Object> params, AdTransactionDetails transaction) {
        this.type = EVENT_TYPE;
        this.eventType = eventType;
        this.params = params;
        this.transaction = transaction;
    }

    public AdEvent(String eventType, Map<String, Object> params) {
        this.type = EVENT_TYPE;
        this.eventType = eventType;
        this.params = params;
    }

    public AdEvent(String eventType) {
        this.type = EVENT_TYPE;
        this.eventType = eventType;
    }

    @Override
    public AnalyticsEntry buildEventData() {
        // The transaction is resolved when the entry is built, not when the event is created. An
        // event built later may therefore carry a different current transaction.
        AdTransactionDetails t = transaction != null ? transaction : BrivalixSDK.Ads.GetCurrentTransactionDetails();
        AnalyticsEntry entry = new AnalyticsEntry();
        entry.type = "AdEventData";

        entry.data.put("Event", eventType);
        if (t != null) {
            entry.data.put("PlacementID", t.placementId);
            entry.data.put("TransactionID", t.id);
            // AdID is left out entirely, rather than stored as null, when the transaction has no
            // request key.
            if(t.adRequestKey != null) {
                entry.data.put("AdID", t.adRequestKey);
            }
        }
        // When no advertising info is available, the entry has no DeviceID key at all.
        if(deviceId == null) {
            AdvertisingIdClient.AdInfo adInfo = BrivalixSDK.Ads.GetTrackingInfo();
            if (adInfo != null) {
                entry.data.put("DeviceID", adInfo.getId());
            }
        }
        else {
            entry.data.put("DeviceID", deviceId);
        }
        // Parameters are put after the standard keys, so a parameter named Event or DeviceID is
        // the one put last.
        if (params != null) {
            for (String key : params.keySet()) {
                Object value = params.get(key);
                entry.data.put(key, value);
            }
        }

        return entry;
    }
}

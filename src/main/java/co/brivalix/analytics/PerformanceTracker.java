/*
 * Keeps running totals across every addData call and publishes all four PerformanceData values
 * again after each call, so the blob always reflects every sample so far.
 */
package co.brivalix.analytics;

import co.brivalix.sdk.BrivalixSDK;

/**
 * Gathers the samples Unity submits (e.g. frame times) and keeps their count, average, minimum
 * and maximum in the analytics PerformanceData blob.
 */
public class PerformanceTracker {
    private int samples;
    private double sum;
    /**
     * Start values that any first sample replaces; -Float.MAX_VALUE rather than Float.MIN_VALUE,
     * which is the smallest positive float.
     */
    private float min = Float.MAX_VALUE;
    private float max = -Float.MAX_VALUE;

    public synchronized void addData(float[] data, int count) {
        // Only the first count values are read: data {16, 20, 18} with count 2 adds two samples
        // with an average of 18.
        for (int i = 0; i < count; i++) {
            samples++;
            sum += data[i];
            min = Math.min(min, data[i]);
            max = Math.max(max, data[i]);
        }
        AnalyticsComponent analytics = BrivalixSDK.Analytics;
        // Nothing is published before analytics exist or before the first sample, yet samples
        // taken meanwhile stay in the totals.
        if (analytics == null || samples == 0) {
            return;
        }
        analytics.setBlobValue("PerformanceData", "Samples", samples);
        analytics.setBlobValue("PerformanceData", "Average", (float) (sum / samples));
        analytics.setBlobValue("PerformanceData", "Min", min);
        analytics.setBlobValue("PerformanceData", "Max", max);
    }
}

/*
 * Contract for a media stream that a player reads by URL, with progress and ready/error listeners.
 */
package co.brivalix.sdk.stream;

import co.brivalix.scheduling.Scheduler;

public interface MediaSource {

    public String getUrl();

    public int getProgress();

    public Scheduler getReadyListeners();

    void start();

    void stop();

    Scheduler getErrorListeners();
}

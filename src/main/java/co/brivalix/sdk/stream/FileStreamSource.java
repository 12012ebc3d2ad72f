/*
 * Serves media that is already on local disk. The URL points straight at the file, and progress is
 * always reported as complete. start() runs on the calling thread: it records the file's length in
 * the current ad transaction and runs the ready listeners, or runs the error listeners if the file
 * is missing.
 */
package co.brivalix.sdk.stream;

import co.brivalix.ads.AdTransactionDetails;
import co.brivalix.scheduling.Scheduler;
import co.brivalix.sdk.BrivalixSDK;

import java.io.File;

public class FileStreamSource implements MediaSource {
    private final String path;
    private Scheduler readyListeners;
    private Scheduler errorListeners;

    public FileStreamSource(String path) {
        this.path = path;
        this.readyListeners = new Scheduler();
        this.errorListeners = new Scheduler();



    }

    @Override
    public String getUrl() {
        return "file:///" + path;
    }

    @Override
    public int getProgress() {
        return 100;
    }

    @Override
    public Scheduler getReadyListeners() {
        return this.readyListeners;
    }

    @Override
    public void start() {
        File file = new File(path);
        if(file.exists()) {
            AdTransactionDetails details = BrivalixSDK.Ads.GetCurrentTransactionDetails();
            if(details != null) {
                // The long file length is cast to int, so sizes above Integer.MAX_VALUE bytes
                // wrap.
                details.mediaSize = (int) file.length();
            }
            this.readyListeners.run();
        } else {
            this.errorListeners.run();
        }
    }

    /**
     * Nothing runs in the background, so there is nothing to stop.
     */
    @Override
    public void stop() {
    }

    @Override
    public Scheduler getErrorListeners() {
        return this.errorListeners;
    }
}

/*
 * Callback interface notified when a background ad request finishes preloading.
 */
package co.brivalix.ads;

public interface PreloadListener {
    void OnPreloadAdFinished(BackgroundAdRequest result);
}

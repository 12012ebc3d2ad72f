/*
 * Callback run once when a ScreenFade fade finishes.
 */
package co.brivalix.sdk;

public interface FadeCallback
{
    public void onComplete();
}

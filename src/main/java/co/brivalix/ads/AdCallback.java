/*
 * Callback interface with a single completion notification method.
 */
package co.brivalix.ads;

public interface AdCallback {
    void onComplete();
}

/*
 * One callback with no arguments, so a listener that needs the new values must read them itself.
 */
package co.brivalix.sdk;

/**
 * Told by BrivalixSDK.OnNewConfig that a new configuration is in force.
 */
public interface IOnConfigChangedListener {
    void onConfigChanged();
}

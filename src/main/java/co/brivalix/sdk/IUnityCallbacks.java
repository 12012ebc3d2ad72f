/*
 * Three ad events with no arguments and an error event that carries a message string.
 */
package co.brivalix.sdk;

/**
 * Unity's side of the ad life cycle, set with UnityInterface.SetUnityCallbacks.
 */
public interface IUnityCallbacks {
    void OnAdFinished();

    void OnAdError(String error);

    void OnAdReady();
}

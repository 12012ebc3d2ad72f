/*
 * A success callback with no data and a failure callback carrying an error string.
 */
package co.brivalix.sdk;

/**
 * Passed to BrivalixSDK.Init; called from the SDK thread once start-up has succeeded or failed.
 */
public interface ISDKInitCallbacks {
    void OnSuccess();

    void OnFailure(String error);
}

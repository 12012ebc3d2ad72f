/*
 * A unit of work with no arguments or result, run on the SDK thread.
 */
package co.brivalix.sdkthread;

/**
 * Work queued on the SDK thread with BrivalixSDK.ExecuteSDKThreadCommand.
 */
public interface SDKThreadCommand {
    void run();
}

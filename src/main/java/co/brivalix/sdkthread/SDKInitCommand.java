package co.brivalix.sdkthread;

import co.brivalix.sdk.ISDKInitCallbacks;
import co.brivalix.sdk.BrivalixSDK;

/**
 * Command that forwards the stored app id and callbacks to BrivalixSDK.Init_Background when run.
 */
public class SDKInitCommand implements SDKThreadCommand {

    private String appId;
    private ISDKInitCallbacks callbacks;

    public SDKInitCommand(String appId, ISDKInitCallbacks callbacks) {
        this.appId = appId;
        this.callbacks = callbacks;
    }

    @Override
    public void run() {
        BrivalixSDK.Init_Background(appId, callbacks);
    }
}

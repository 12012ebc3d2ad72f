/*
 * Abstracts the headset platform: BrivalixSDK loads one implementation by reflection and checks
 * isSupported during manifest validation.
 */
package co.brivalix.sdk;

import android.content.Context;

import co.brivalix.scheduling.Scheduler;
import co.brivalix.sdk.graphics.PlatformModule;

import java.util.List;

public interface IVRPlatform {
    public void initialize(Context context);
    public HeadsetType getHeadsetType();
    public boolean isSupported(Context context);
    public boolean hasHeadsetRemovedEvent();
    public List<PlatformModule> getPlugins();
    public Scheduler getHeadsetRemovedEvent();
}

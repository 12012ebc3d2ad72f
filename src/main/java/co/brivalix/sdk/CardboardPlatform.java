/*
 * Platform whose support check and startup both rest on one activity: isSupported asks the package
 * manager whether an explicit intent to it resolves, and initialize starts it.
 */
package co.brivalix.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import co.brivalix.scheduling.Scheduler;
import co.brivalix.sdk.graphics.PlatformModule;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides no headset-removed event or plugins; initialize only launches BrivalixActivity.
 */
public class CardboardPlatform implements IVRPlatform
{

    public static final String NAME = "Cardboard";

    @Override
    public HeadsetType getHeadsetType()
    {
        return HeadsetType.Cardboard;
    }

    @Override
    public Scheduler getHeadsetRemovedEvent()
    {
        // Null here; hasHeadsetRemovedEvent returns false so callers can skip this event.
        return null;
    }

    @Override
    public boolean hasHeadsetRemovedEvent()
    {
        return false;
    }

    /**
     * True when the host app declares BrivalixActivity, so an explicit intent to it resolves.
     */
    @Override
    public boolean isSupported(Context context)
    {
        PackageManager packageManager = context.getPackageManager();
        Intent intent = new Intent(context, BrivalixActivity.class);
        // resolveActivityInfo returns null when the manifest lacks the activity.
        return intent.resolveActivityInfo(packageManager, 0) != null;
    }

    @Override
    public List<PlatformModule> getPlugins()
    {
        // A new empty list on every call, so callers never share one instance.
        return new ArrayList<PlatformModule>();
    }

    @Override
    public void initialize(Context context)
    {
        BrivalixActivity.launch(context);
    }
}

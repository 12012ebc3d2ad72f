/*
 * Decides once, from the GL ES version the device reports, whether screen lighting is switched
 * off, and keeps the answer in a static flag that later code reads.
 */
package co.brivalix.sdk.graphics;

import android.app.ActivityManager;
import android.content.Context;

import co.brivalix.sdk.BrivalixSDK;

/**
 * Device-dependent render choices, settled at SDK start before the shader sources are built.
 */
public class RenderSettings
{
    /**
     * Stays false until initialize() runs.
     */
    private static boolean screenLightingDisabled = false;

    /**
     * ScreenLitBasic samples a texture in its vertex shader. GL ES 3.0 guarantees vertex texture
     * units; GL ES 2.0 may have none, so there the screen lighting is left out.
     */
    public static void initialize()
    {
        ActivityManager activityManager = (ActivityManager) BrivalixSDK.GetAppContext().getSystemService(Context.ACTIVITY_SERVICE);
        // reqGlEsVersion holds the major version in its high 16 bits, so a GL ES 2.0 device
        // reports 0x20000 and turns screen lighting off.
        screenLightingDisabled = activityManager.getDeviceConfigurationInfo().reqGlEsVersion < 0x30000;
    }

    /**
     * True when the screen is not lit by the colour of the video.
     */
    public static boolean isScreenLightingDisabled()
    {
        return screenLightingDisabled;
    }
}

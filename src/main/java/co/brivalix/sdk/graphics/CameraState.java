/*
 * Global view matrices; setViews stores a start and an end view and sets blendedView to the result
 * of multiply(end, start), replacing the three references.
 */
package co.brivalix.sdk.graphics;

public class CameraState
{
    public static GlMath.Matrix4 startView = new GlMath.Matrix4(), endView = new GlMath.Matrix4(), blendedView = new GlMath.Matrix4();
    public static int frameIndex = 0;
    public static GlMath.Matrix4 savedView;
    public static GlMath.Matrix4 spareView;

    public static void setViews(GlMath.Matrix4 start, GlMath.Matrix4 end)
    {
        startView = start;
        endView = end;
        blendedView = GlMath.Matrix4.multiply(end, start);
    }
}

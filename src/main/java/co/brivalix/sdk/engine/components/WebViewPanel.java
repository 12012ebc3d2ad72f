/*
 * Makes a Texture that samples a web view's output. attach copies the bridge's texture id, the
 * fade uniform starts at 1, and setFading marks when DisplayRenderer should blend. The panel draws
 * nothing itself; DisplayRenderer reads fade and isFading each frame while this panel is its
 * source.
 */
package co.brivalix.sdk.engine.components;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;

import co.brivalix.sdk.engine.WebViewBridge;
import co.brivalix.sdk.graphics.Texture;
import co.brivalix.sdk.graphics.uniforms.UniformFloat;

/**
 * A web page as the display's texture: the external OES texture its web view paints into. While
 * it is the display's source, the display reads it with this panel's fade (the screen material's
 * u_fade) and blends it over the scene while fading.
 */
public class WebViewPanel extends Texture
{
    public UniformFloat fade = new UniformFloat();
    private boolean fading = false;

    public WebViewPanel()
    {
        // SurfaceTexture output can only be sampled through the external OES target, so the panel
        // binds with that target.
        target = GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
        fade.init("u_fade", -1);
        fade.value = 1.0f;
    }

    /**
     * The page's frames reach the surface's texture through the bridge, whose update() latches
     * them; this panel then shows that texture.
     */
    public void attach(SurfaceTexture surface, WebViewBridge bridge)
    {
        // Only the id is kept; the bridge must still be updated each frame for new pages to show.
        textureId = bridge.getTextureId();
    }

    public void setFading(boolean fading)
    {
        this.fading = fading;
    }

    public boolean isFading()
    {
        return fading;
    }
}

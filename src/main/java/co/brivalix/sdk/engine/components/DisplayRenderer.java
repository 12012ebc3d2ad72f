/*
 * Replaces a screen module in the scene. The constructor moves the screen's render component and
 * position into this module, then finds or adds the u_scale_offset and u_fade uniforms on its
 * material. render sets those uniforms for the current eye before drawing. setStereo and setSource
 * may change at any time, and each render reads their latest values.
 */
package co.brivalix.sdk.engine.components;

import co.brivalix.sdk.graphics.Material;
import co.brivalix.sdk.graphics.PlatformModule;
import co.brivalix.sdk.graphics.uniforms.Uniform;
import co.brivalix.sdk.graphics.uniforms.UniformFloat;
import co.brivalix.sdk.graphics.uniforms.UniformVec4;

/**
 * Draws the scene's display (the screen module's quad and material) for each eye. In stereo each
 * eye reads its half of a top-bottom frame (left eye on top) through u_scale_offset; in mono both
 * eyes read the whole frame. With a WebViewPanel as source, u_fade and blending follow the panel.
 */
public class DisplayRenderer extends PlatformModule
{
    private final UniformVec4 scaleOffset;
    private final UniformFloat fade;
    private boolean stereo = false;
    private WebViewPanel source;

    /**
     * Takes over the screen's drawing, so the per-eye values are set before the screen draws.
     */
    public DisplayRenderer(PlatformModule screen)
    {
        renderComponent = screen.renderComponent;
        // The same Vector3 object is shared, so moving either module moves the quad.
        position = screen.position;
        // With the screen's component null, PlatformModule.render draws nothing for the screen, so
        // the quad is drawn only here, after the per-eye values are set.
        screen.renderComponent = null;

        Material material = renderComponent.getMaterial();
        scaleOffset = (UniformVec4) find(material, "u_scale_offset", new UniformVec4());
        // A missing u_fade is added with value 1, so with no source the display draws at full
        // fade.
        UniformFloat opaque = new UniformFloat();
        opaque.value = 1.0f;
        fade = (UniformFloat) find(material, "u_fade", opaque);
    }

    /**
     * The material's uniform of that name; the given one, added, when the scene file has none.
     */
    private static Uniform find(Material material, String name, Uniform missing)
    {
        Uniform uniform = material.getUniform(name);
        if (uniform == null)
        {
            uniform = missing;
            // Location -1 for now; Material.apply looks the real location up from the shader on
            // every apply.
            uniform.init(name, -1);
            material.addUniform(uniform);
        }
        return uniform;
    }

    public void setSource(WebViewPanel source)
    {
        this.source = source;
    }

    public void setStereo(boolean stereo)
    {
        this.stereo = stereo;
    }

    @Override
    public void render()
    {
        // Traced: stereo eye 0 gives (1, 0.5, 0, 0), stereo eye 1 gives (1, 0.5, 0, 0.5), and mono
        // gives (1, 1, 0, 0) for either eye.
        scaleOffset.set(1.0f, stereo ? 0.5f : 1.0f, 0.0f, stereo && scene.getEye() != 0 ? 0.5f : 0.0f);
        if (source != null)
        {
            // Copied every frame, so the panel can change its fade between frames; with no source,
            // u_fade and the blend flag keep whatever they last held.
            fade.value = source.fade.value;
            renderComponent.getMaterial().blend = source.isFading();
        }
        super.render();
    }
}

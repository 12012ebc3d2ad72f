/*
 * Common base of the overlays that draw through a Material: it builds the material from a named
 * shader with blending on and depth test off, and registers uniforms through uniform(). On draw it
 * pushes the current bounds into the placement uniform, applies the material, then draws the
 * shared quad.
 */
package co.brivalix.sdk.texture.overlay;

import co.brivalix.sdk.graphics.Material;
import co.brivalix.sdk.graphics.Mesh;
import co.brivalix.sdk.graphics.Scene;
import co.brivalix.sdk.graphics.Shader;
import co.brivalix.sdk.texture.Sprite;
import co.brivalix.sdk.graphics.uniforms.Uniform;
import co.brivalix.sdk.graphics.uniforms.UniformVec4;

/**
 * An overlay drawn with one of the overlay shaders, which place the quad by u_xyPos_zw_Scale.
 */
abstract class Overlay extends Sprite
{
    /**
     * Distance of the overlays from the canvas edges, in pixels.
     */
    static final int MARGIN = 24;

    protected final Material material;
    private final UniformVec4 placement;
    private final Mesh quad;

    Overlay(Scene scene, String shader)
    {
        super(scene);
        material = new Material(Shader.find(shader));
        material.blend = true;
        material.depthTest = false;
        placement = uniform(new UniformVec4(), "u_xyPos_zw_Scale");
        quad = createQuad();
    }

    protected <T extends Uniform> T uniform(T uniform, String name)
    {
        // Each uniform is registered with a location of -1 and added to the material; the typed
        // instance is returned so the caller keeps a handle to change its value between frames.
        uniform.init(name, -1);
        material.addUniform(uniform);
        return uniform;
    }

    @Override
    public void draw()
    {
        // Placement is refreshed from bounds on every draw, so changing bounds takes effect on the
        // next frame.
        bounds.applyTo(placement);
        material.apply();
        quad.draw();
    }
}

/*
 * Holds everything one draw needs besides the mesh. apply, called before drawing, first renders
 * the pass when both pass and sceneGraph are set. It then sets blending and the depth test. With a
 * shader, it binds textures to units in list order and applies each uniform at the location looked
 * up on that call. Uniform objects may be shared between materials, as SplashScreenModule does.
 */
package co.brivalix.sdk.graphics;

import android.opengl.GLES20;

import co.brivalix.sdk.engine.components.SceneGraph;
import co.brivalix.sdk.graphics.texture.Pass;
import co.brivalix.sdk.graphics.uniforms.Uniform;

import java.util.ArrayList;
import java.util.List;

/**
 * Render state (blending, depth test) and, optionally, a shader with its texture
 * bindings, uniform values and the Pass that draws the scene graph into one of its textures.
 */
public class Material
{
    /**
     * The overlays; the pass is rendered only while a scene graph is set.
     */
    public SceneGraph sceneGraph;
    /**
     * Defaults are opaque and depth-tested.
     */
    public boolean blend = false;
    public boolean depthTest = true;

    private Shader shader;
    private List<TextureBinding> textures = new ArrayList<TextureBinding>();
    private List<Uniform> uniforms = new ArrayList<Uniform>();
    private Pass pass;

    public Material()
    {
    }

    public Material(Shader shader)
    {
        this.shader = shader;
    }

    public Shader getShader()
    {
        return shader;
    }

    /**
     * Sets the render state; with a shader, also makes it current with this material's textures
     * and uniform values. The pass draws first, since it binds its own framebuffer.
     */
    public void apply()
    {
        if (pass != null && sceneGraph != null)
        {
            pass.render();
        }

        // Set after the pass, so whatever state the pass left is replaced by this material's.
        if (blend)
        {
            GLES20.glEnable(GLES20.GL_BLEND);
            // Standard alpha blending: the result is src * alpha + dst * (1 - alpha).
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        }
        else
        {
            GLES20.glDisable(GLES20.GL_BLEND);
        }
        if (depthTest)
        {
            GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        }
        else
        {
            GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        }

        // Without a shader, only the state above is set, as for MaterialFactory's default.
        if (shader == null)
        {
            return;
        }
        shader.use();
        // Binding i uses texture unit i.
        for (int i = 0; i < textures.size(); i++)
        {
            TextureBinding binding = textures.get(i);
            binding.bind();
            // The sampler receives the unit number i, not the texture id.
            GLES20.glUniform1i(shader.getUniformLocation(binding.samplerName), i);
        }
        for (Uniform uniform : uniforms)
        {
            // Looked up each time, so one Uniform object shared by materials with different
            // shaders gets the right location for each.
            uniform.location = shader.getUniformLocation(uniform.name);
            uniform.apply();
        }
    }

    /**
     * The binding of that sampler, or null.
     */
    public TextureBinding getTexture(String name)
    {
        for (TextureBinding binding : textures)
        {
            if (binding.samplerName.equals(name))
            {
                return binding;
            }
        }
        return null;
    }

    /**
     * Sets the texture of that sampler, adding a binding on the next unit when it has none.
     */
    public void setTexture(String samplerName, Texture texture)
    {
        TextureBinding binding = getTexture(samplerName);
        if (binding == null)
        {
            // The new binding's unit is its index in the list, which keeps unit i for binding i.
            textures.add(new TextureBinding(samplerName, textures.size(), texture));
        }
        else
        {
            // Replacing the texture keeps the sampler's unit.
            binding.texture = texture;
        }
    }

    /**
     * The uniform of that name, or null.
     */
    public Uniform getUniform(String name)
    {
        for (Uniform uniform : uniforms)
        {
            // The first match wins here. addUniform does not check names, so a duplicate is also
            // applied, after the first, and its value is the one left set.
            if (uniform.name.equals(name))
            {
                return uniform;
            }
        }
        return null;
    }

    /**
     * Applied on every apply(), at the location the shader gives its name.
     */
    public void addUniform(Uniform uniform)
    {
        uniforms.add(uniform);
    }

    public Pass getPass()
    {
        return pass;
    }

    public void setPass(Pass pass)
    {
        this.pass = pass;
    }
}

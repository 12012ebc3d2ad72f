/*
 * Sets a sampler to a texture unit index, so a value of 2 reads what Texture.bind(2) bound.
 */
package co.brivalix.sdk.graphics.uniforms;

import android.opengl.GLES20;

/**
 * The texture unit a sampler reads.
 */
public class UniformSampler extends Uniform
{
    public int value;

    @Override
    public void apply()
    {
        GLES20.glUniform1i(location, value);
    }
}

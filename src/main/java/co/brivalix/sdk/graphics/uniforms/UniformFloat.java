/*
 * Uploads one float to its location with glUniform1f.
 */
package co.brivalix.sdk.graphics.uniforms;

import android.opengl.GLES20;

public class UniformFloat extends Uniform
{
    public float value;

    @Override
    public void apply()
    {
        GLES20.glUniform1f(location, value);
    }
}

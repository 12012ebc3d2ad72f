/*
 * Uploads the first three floats of value as one vec3.
 */
package co.brivalix.sdk.graphics.uniforms;

import android.opengl.GLES20;

public class UniformVec3 extends Uniform
{
    public float[] value;

    @Override
    public void apply()
    {
        GLES20.glUniform3fv(location, 1, value, 0);
    }
}

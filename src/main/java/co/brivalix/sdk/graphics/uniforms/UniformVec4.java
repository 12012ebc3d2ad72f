/*
 * Holds four floats that set() overwrites in place and apply() uploads as one vec4 with
 * glUniform4fv.
 */
package co.brivalix.sdk.graphics.uniforms;

import android.opengl.GLES20;

public class UniformVec4 extends Uniform
{
    public float[] value = new float[4];

    public void set(float x, float y, float z, float w)
    {
        value[0] = x;
        value[1] = y;
        value[2] = z;
        value[3] = w;
    }

    @Override
    public void apply()
    {
        GLES20.glUniform4fv(location, 1, value, 0);
    }
}

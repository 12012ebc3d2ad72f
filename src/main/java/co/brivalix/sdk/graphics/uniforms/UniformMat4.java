/*
 * Uploads a 4x4 matrix read column-major from the first 16 floats of value.
 */
package co.brivalix.sdk.graphics.uniforms;

import android.opengl.GLES20;

public class UniformMat4 extends Uniform
{
    public float[] value;

    @Override
    public void apply()
    {
        GLES20.glUniformMatrix4fv(location, 1, false, value, 0);
    }
}

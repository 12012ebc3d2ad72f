/*
 * Ties a sampler name to a fixed texture unit and an optional texture; bind attaches the texture
 * to that unit, or with none clears the unit's 2D binding.
 */
package co.brivalix.sdk.graphics;

import android.opengl.GLES20;

public class TextureBinding
{

    public String samplerName;
    public Texture texture;
    private int unit;

    public TextureBinding(String samplerName, int unit, Texture texture)
    {
        this.unit = unit;
        this.texture = texture;
        this.samplerName = samplerName;
    }

    public void bind()
    {
        if (texture != null)
        {
            texture.bind(unit);
        }
        else
        {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        }
    }
}

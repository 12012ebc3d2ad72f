/*
 * Deletes one GL texture name; call on a thread where the owning context is current.
 */
package co.brivalix.sdk.graphics;

import android.opengl.GLES20;

public class TextureDeleter
{
    public static void delete(int textureId)
    {
        GLES20.glDeleteTextures(1, new int[] { textureId }, 0);
    }
}

/*
 * Wraps a GL texture that is created lazily. A texture made from a bitmap keeps the bitmap,
 * uploads it on its first bind and then joins a static list of uploaded textures. release deletes
 * every listed texture and zeroes its id, so the next bind in a new context uploads it again;
 * clearPool only forgets the asset cache and leaves the GL textures alone. The pool map's lock
 * guards both static collections.
 */
package co.brivalix.sdk.graphics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import co.brivalix.sdk.BrivalixSDK;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A GL texture. Textures made from a bitmap keep it, so after release() frees the GL side, the
 * next bind uploads them again in the current context. Textures loaded from assets are pooled by
 * asset name.
 */
public class Texture
{
    private static HashMap<String, Texture> pool = new HashMap<String, Texture>();
    private static List<Texture> uploaded = new ArrayList<Texture>();

    /**
     * Subclasses set target and textureId themselves; the Pass output texture overrides bind
     * entirely.
     */
    protected int target = GLES20.GL_TEXTURE_2D;
    protected int textureId = 0;
    /**
     * Null in subclass instances, which therefore never upload through bind.
     */
    private Bitmap bitmap;

    protected Texture()
    {
    }

    /**
     * Not pooled; uploaded on the first bind like an asset texture.
     */
    public Texture(Bitmap bitmap)
    {
        this.bitmap = bitmap;
    }

    /**
     * The pooled texture of that asset, decoded on first load; null when the asset cannot be
     * read. The GL upload waits for the first bind.
     */
    public static Texture load(Context context, String asset)
    {
        // The lookup and the decode both run under the lock, so two threads loading the same asset
        // get the same Texture.
        synchronized (pool)
        {
            Texture texture = pool.get(asset);
            if (texture != null)
            {
                return texture;
            }
            Bitmap bitmap = null;
            try
            {
                InputStream in = context.getAssets().open(asset);
                bitmap = BitmapFactory.decodeStream(in);
                in.close();
            }
            catch (IOException e)
            {
                // reported below
            }
            // decodeStream returns null for data it cannot decode, so unreadable and undecodable
            // assets both end here; nothing is pooled for them, and the next load tries again.
            if (bitmap == null)
            {
                BrivalixSDK.Log.error("Could not load texture:" + asset);
                return null;
            }
            texture = new Texture(bitmap);
            pool.put(asset, texture);
            return texture;
        }
    }

    public void bind(int unit)
    {
        // Only the first bind after creation or after release() uploads; later binds only bind the
        // id.
        if (textureId == 0 && bitmap != null)
        {
            upload();
        }
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
        GLES20.glBindTexture(target, textureId);
    }

    private void upload()
    {
        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        textureId = ids[0];
        GLES20.glBindTexture(target, textureId);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR_MIPMAP_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        // Level 0 comes from the bitmap; the mipmap chain built from it next is what the
        // LINEAR_MIPMAP_LINEAR min filter samples.
        GLUtils.texImage2D(target, 0, bitmap, 0);
        // ScreenLitBasic reads the coarsest level for the average colour.
        GLES20.glGenerateMipmap(target);
        synchronized (pool)
        {
            uploaded.add(this);
        }
    }

    /**
     * Deletes every texture uploaded from a bitmap; the context owning them must be current.
     */
    public static void release()
    {
        synchronized (pool)
        {
            for (Texture texture : uploaded)
            {
                // Ids are zeroed so that each texture uploads again on its next bind.
                TextureDeleter.delete(texture.textureId);
                texture.textureId = 0;
            }
            uploaded.clear();
        }
    }

    /**
     * Forgets the pooled textures, so later loads decode their assets again.
     */
    public static void clearPool()
    {
        synchronized (pool)
        {
            pool.clear();
        }
    }
}

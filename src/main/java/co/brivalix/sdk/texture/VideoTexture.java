package co.brivalix.sdk.texture;

import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.view.Surface;

import co.brivalix.sdk.graphics.QuadFactory;
import co.brivalix.sdk.graphics.Shader;
import co.brivalix.sdk.graphics.Texture;

/**
 * The frames of a MediaPlayer as a texture. The player draws into a SurfaceTexture on a
 * GL_TEXTURE_EXTERNAL_OES texture. External: that texture is bound as it is, for samplerExternalOES
 * materials (ScreenShaderEXT). Otherwise each new frame is copied with the copy_video shader into a
 * GL_TEXTURE_2D of the video's size, for the sampler2D of the 360 shaders. Create it on the GL thread.
 */
public class VideoTexture extends Texture implements SurfaceTexture.OnFrameAvailableListener
{
    private final MediaPlayer player;
    private final SurfaceTexture surfaceTexture;
    private final int externalId;
    private final float[] texMatrix = new float[16];
    private boolean frameAvailable = false;
    private int framebuffer = 0;

    public VideoTexture(MediaPlayer player, boolean external)
    {
        this.player = player;
        externalId = genTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);

        surfaceTexture = new SurfaceTexture(externalId);
        surfaceTexture.setOnFrameAvailableListener(this);
        Surface surface = new Surface(surfaceTexture);
        player.setSurface(surface);
        // The player holds its own reference to the surface.
        surface.release();

        if (external)
        {
            target = GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
            textureId = externalId;
        }
    }

    private static int genTexture(int target)
    {
        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        GLES20.glBindTexture(target, ids[0]);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        return ids[0];
    }

    /**
     * Called by the decoder's thread when it has queued a frame.
     */
    @Override
    public synchronized void onFrameAvailable(SurfaceTexture texture)
    {
        frameAvailable = true;
    }

    /**
     * On the GL thread, once per frame: latches the newest decoded frame, if there is one.
     */
    public void renderFrame()
    {
        synchronized (this)
        {
            if (!frameAvailable)
            {
                return;
            }
            frameAvailable = false;
        }
        surfaceTexture.updateTexImage();
        if (target != GLES11Ext.GL_TEXTURE_EXTERNAL_OES)
        {
            copyFrame();
        }
    }

    private void copyFrame()
    {
        int width = player.getVideoWidth();
        int height = player.getVideoHeight();
        if (framebuffer == 0)
        {
            textureId = genTexture(GLES20.GL_TEXTURE_2D);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                    GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
            int[] ids = new int[1];
            GLES20.glGenFramebuffers(1, ids, 0);
            framebuffer = ids[0];
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                    GLES20.GL_TEXTURE_2D, textureId, 0);
        }

        int[] previousFramebuffer = new int[1];
        int[] previousViewport = new int[4];
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, previousFramebuffer, 0);
        GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, previousViewport, 0);

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);
        GLES20.glViewport(0, 0, width, height);
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glDisable(GLES20.GL_BLEND);

        Shader shader = Shader.find("copy_video");
        shader.use();
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, externalId);
        GLES20.glUniform1i(shader.getUniformLocation("u_tex"), 0);
        surfaceTexture.getTransformMatrix(texMatrix);
        GLES20.glUniformMatrix4fv(shader.getUniformLocation("texM"), 1, false, texMatrix, 0);
        GLES20.glUniform1f(shader.getUniformLocation("u_fade"), 1.0f);
        QuadFactory.getFullscreenQuad().draw();

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, previousFramebuffer[0]);
        GLES20.glViewport(previousViewport[0], previousViewport[1], previousViewport[2], previousViewport[3]);
    }
}

/*
 * Turns a MediaPlayer's decoded frames into a texture the renderer can bind. The decoder thread
 * only raises a flag through onFrameAvailable. renderFrame, called on the GL thread, consumes that
 * flag and latches the frame with updateTexImage. In the non-external mode it also redraws the
 * frame through the copy shader into a lazily created framebuffer, whose colour texture becomes
 * textureId. The flag is the only state the two threads share, and it is guarded by the object's
 * monitor.
 */
package co.brivalix.sdk.texture;

import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.view.Surface;

import co.brivalix.sdk.graphics.QuadFactory;
import co.brivalix.sdk.graphics.Shader;
import co.brivalix.sdk.graphics.Texture;
import co.brivalix.sdk.graphics.texture.Pass;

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
    /**
     * Set by the decoder thread and cleared by the GL thread, always under this object's lock;
     * several frames arriving between two renderFrame calls collapse into one latch.
     */
    private boolean frameAvailable = false;
    private int framebuffer = 0;

    public VideoTexture(MediaPlayer player, boolean external)
    {
        this.player = player;
        // An external texture filters LINEAR and clamps to its edges by default.
        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        externalId = ids[0];

        surfaceTexture = new SurfaceTexture(externalId);
        surfaceTexture.setOnFrameAvailableListener(this);
        Surface surface = new Surface(surfaceTexture);
        player.setSurface(surface);
        // The player holds its own reference to the surface.
        surface.release();

        // In external mode textureId is the OES texture itself; otherwise target and textureId
        // keep what Texture gives them until the first copyFrame assigns the copy target's
        // texture.
        if (external)
        {
            target = GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
            textureId = externalId;
        }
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
            // The flag is cleared inside the lock but updateTexImage runs outside it, so a frame
            // arriving meanwhile sets the flag again and is picked up on the next call rather than
            // lost.
            frameAvailable = false;
        }
        // updateTexImage must run on the thread whose GL context owns the SurfaceTexture's
        // texture, which is why latching happens here and not in onFrameAvailable.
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
        // The framebuffer and its texture are created once, sized to the video at the first copied
        // frame; Pass.createTarget returns the framebuffer id first and the texture id second.
        if (framebuffer == 0)
        {
            int[] copyTarget = Pass.createTarget(width, height);
            framebuffer = copyTarget[0];
            textureId = copyTarget[1];
        }

        // The caller's framebuffer and viewport are saved so that, after drawing into the copy
        // target, whichever pass called renderFrame keeps drawing where it was.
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
        // The SurfaceTexture's transform matrix maps the quad's texture coordinates into the
        // decoded buffer, so the copy follows the orientation and crop the decoder reports.
        surfaceTexture.getTransformMatrix(texMatrix);
        GLES20.glUniformMatrix4fv(shader.getUniformLocation("texM"), 1, false, texMatrix, 0);
        GLES20.glUniform1f(shader.getUniformLocation("u_fade"), 1.0f);
        QuadFactory.getFullscreenQuad().draw();

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, previousFramebuffer[0]);
        GLES20.glViewport(previousViewport[0], previousViewport[1], previousViewport[2], previousViewport[3]);
    }
}

/*
 * Draws a SceneGraph into an offscreen colour texture that a material then samples. render() draws
 * at most once per value of the scene's frame counter. On its first call it creates the
 * framebuffer and texture. Around the drawing it saves and restores the framebuffer binding and
 * the viewport, so the caller's own drawing continues afterwards. setScene must come before bind
 * and render, because both read the scene. release frees the GL objects, and the next render
 * creates them again.
 */
package co.brivalix.sdk.graphics.texture;

import android.opengl.GLES20;

import co.brivalix.sdk.BrivalixSDK;
import co.brivalix.sdk.engine.components.SceneGraph;
import co.brivalix.sdk.graphics.Scene;
import co.brivalix.sdk.graphics.Texture;
import co.brivalix.sdk.graphics.TextureDeleter;

/**
 * Renders a SceneGraph (the overlays) into a WIDTH x HEIGHT texture, once per scene frame; a
 * material samples that texture. The framebuffer is made on the first render.
 */
public class Pass
{
    public static final int WIDTH = 1024;
    public static final int HEIGHT = 512;

    private Scene scene;
    private SceneGraph sceneGraph;
    private int framebuffer = 0;
    private int colorTexture = 0;
    /**
     * -1 differs from the frame count a scene starts with (0), so the first render always draws.
     */
    private int renderedFrame = -1;

    /**
     * Binds colorTexture directly instead of uploading a bitmap; before the first render
     * colorTexture is 0, so this binds texture 0.
     */
    private final Texture output = new Texture()
    {
        @Override
        public void bind(int unit)
        {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, colorTexture);
        }
    };

    public void setScene(Scene scene)
    {
        this.scene = scene;
    }

    /**
     * The graph this pass draws; it is updated with this pass's scene.
     */
    public void bind(SceneGraph sceneGraph)
    {
        this.sceneGraph = sceneGraph;
        sceneGraph.attach(this, scene);
    }

    public Texture getTexture()
    {
        return output;
    }

    /**
     * Draws the graph over transparent black, then restores the framebuffer and viewport.
     */
    public void render()
    {
        // Two calls in the same scene frame, say both at frame 7, draw only once; the second
        // returns here, and its caller samples the same texture.
        if (scene.getFrame() == renderedFrame)
        {
            return;
        }
        renderedFrame = scene.getFrame();
        if (framebuffer == 0)
        {
            int[] target = createTarget(WIDTH, HEIGHT);
            framebuffer = target[0];
            colorTexture = target[1];
        }

        // Saved before switching, so the end of render can put back the caller's framebuffer and
        // viewport.
        int[] previous = new int[1];
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, previous, 0);
        int[] viewport = new int[4];
        GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, viewport, 0);

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);
        GLES20.glViewport(0, 0, WIDTH, HEIGHT);
        // A scissor left enabled would clip the clear; with it off, the clear covers all 1024 x
        // 512 texels.
        GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
        // Transparent black, so texels that no overlay draws keep alpha 0.
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        sceneGraph.draw();

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, previous[0]);
        GLES20.glViewport(viewport[0], viewport[1], viewport[2], viewport[3]);
    }

    /**
     * A width x height RGBA texture and a framebuffer drawing into it: { framebuffer, texture }.
     */
    public static int[] createTarget(int width, int height)
    {
        // ids[0] receives the framebuffer and ids[1] the texture, the order render reads them in.
        int[] ids = new int[2];
        GLES20.glGenTextures(1, ids, 1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, ids[1]);
        // Null data allocates storage without filling it; the clear in render fills it.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        // No mipmaps are made, so the min filter must not be a mipmapped one, or the texture would
        // be incomplete.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

        int[] previous = new int[1];
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, previous, 0);
        GLES20.glGenFramebuffers(1, ids, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, ids[0]);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, ids[1], 0);
        int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
        if (status != GLES20.GL_FRAMEBUFFER_COMPLETE)
        {
            BrivalixSDK.Log.error("Framebuffer incomplete:" + status);
        }
        // Restores the caller's binding, so creating a target while another framebuffer is bound
        // does not redirect the caller's drawing.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, previous[0]);
        return ids;
    }

    /**
     * Deletes the framebuffer and its texture; the next render makes them again.
     */
    public void release()
    {
        if (framebuffer != 0)
        {
            GLES20.glDeleteFramebuffers(1, new int[] { framebuffer }, 0);
            TextureDeleter.delete(colorTexture);
            framebuffer = 0;
            colorTexture = 0;
        }
    }
}

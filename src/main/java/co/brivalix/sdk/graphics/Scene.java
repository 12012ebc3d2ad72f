/*
 * Holds the modules of the running scene and drives them through each frame. update() measures the
 * time since the last update and hands it to every module. draw() is called once per eye: it
 * derives that eye's view-projection, its inverse and the camera position, clears only that eye's
 * viewport and renders the visible modules. The per-eye values stay in fields, so RenderComponent
 * and the overlay passes can read them while the modules draw. The frame counter lets a pass tell
 * whether it has already drawn in the current frame.
 */
package co.brivalix.sdk.graphics;

import android.opengl.GLES20;
import android.os.SystemClock;

import co.brivalix.input.NavigationInput;
import co.brivalix.sdk.engine.Color;

import java.util.ArrayList;
import java.util.List;

/**
 * The runtime scene: its modules are updated once per frame and the visible ones drawn once per
 * eye, in the order added. Time comes from SystemClock.
 */
public class Scene
{
    /**
     * Adding straight to this list skips attach(); addModule does both.
     */
    public List<PlatformModule> modules = new ArrayList<PlatformModule>();
    public NavigationInput input;
    public Color clearColor = new Color(0.0f, 0.0f, 0.0f, 1.0f);

    /**
     * 0 stands for no update yet.
     */
    private long lastUpdate = 0;
    private float deltaTime = 0.0f;
    private int frame = 0;

    private int eye = 0;
    private GlMath.Matrix4 viewProjection = new GlMath.Matrix4();
    private GlMath.Matrix4 inverseViewProjection = new GlMath.Matrix4();
    private GlMath.Vector3 cameraPosition = new GlMath.Vector3();
    private int[] viewport = new int[4];

    /**
     * Also after initialize(): the module is attached at once.
     */
    public void addModule(PlatformModule module)
    {
        modules.add(module);
        module.attach(this);
    }

    /**
     * Gives the passes of the modules' materials this scene, whose frames they follow.
     */
    public void initialize()
    {
        for (PlatformModule module : modules)
        {
            // Modules without a render component, or whose material has no pass, are skipped.
            if (module.renderComponent != null && module.renderComponent.getMaterial().getPass() != null)
            {
                module.renderComponent.getMaterial().getPass().setScene(this);
            }
        }
    }

    /**
     * The first update has a delta time of 0.
     */
    public void update()
    {
        long now = SystemClock.elapsedRealtimeNanos();
        // Nanoseconds to seconds: two updates 16,666,667 ns apart give a deltaTime of about
        // 0.0166667.
        deltaTime = lastUpdate == 0 ? 0.0f : (now - lastUpdate) / 1000000000.0f;
        lastUpdate = now;
        frame++;

        for (PlatformModule module : modules)
        {
            module.update(deltaTime);
        }
    }

    /**
     * Clears the current viewport and draws the visible modules with projection * view. reload
     * makes the passes render again.
     */
    public void draw(float[] projection, float[] view, int eye, boolean reload)
    {
        // These fields keep the last eye's values after draw returns; the modules read them during
        // the loop below.
        this.eye = eye;
        if (reload)
        {
            frame++;
        }
        viewProjection = GlMath.Matrix4.multiply(new GlMath.Matrix4(projection), new GlMath.Matrix4(view));
        // Kept for u_inverseViewProjection, which RenderComponent sets on every draw.
        inverseViewProjection = viewProjection.invert();
        // The inverse of the view matrix is the camera's world transform; in GL's column-major
        // layout, elements 12 to 14 are its translation, which is the eye position.
        GlMath.Matrix4 camera = new GlMath.Matrix4(view).invert();
        cameraPosition = new GlMath.Vector3(camera.values[12], camera.values[13], camera.values[14]);

        // The viewport is whatever the caller set for this eye. This array is filled in place, so
        // an array that getViewport() returned earlier changes too.
        GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, viewport, 0);
        // Only this eye's part of the framebuffer is cleared.
        GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
        GLES20.glScissor(viewport[0], viewport[1], viewport[2], viewport[3]);
        GLES20.glClearColor(clearColor.r, clearColor.g, clearColor.b, clearColor.a);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        GLES20.glDisable(GLES20.GL_SCISSOR_TEST);

        for (PlatformModule module : modules)
        {
            if (module.visible)
            {
                module.render();
            }
        }
    }

    public float getDeltaTime()
    {
        return deltaTime;
    }

    /**
     * The first module of that type, else the first material of that type.
     */
    public <T> T getComponent(Class<T> type)
    {
        // Modules are searched before materials, so a type that matches both is returned as a
        // module; the result is null when nothing matches.
        for (PlatformModule module : modules)
        {
            if (type.isInstance(module))
            {
                return type.cast(module);
            }
        }
        for (PlatformModule module : modules)
        {
            if (module.renderComponent != null && type.isInstance(module.renderComponent.getMaterial()))
            {
                return type.cast(module.renderComponent.getMaterial());
            }
        }
        return null;
    }

    /**
     * The eye being drawn: 0 left, 1 right.
     */
    public int getEye()
    {
        return eye;
    }

    /**
     * Changes with every update and every reloading draw.
     */
    public int getFrame()
    {
        return frame;
    }

    public GlMath.Matrix4 getViewProjection()
    {
        return viewProjection;
    }

    public GlMath.Matrix4 getInverseViewProjection()
    {
        return inverseViewProjection;
    }

    public GlMath.Vector3 getCameraPosition()
    {
        return cameraPosition;
    }

    /**
     * x, y, width, height of the eye being drawn.
     */
    public int[] getViewport()
    {
        return viewport;
    }
}

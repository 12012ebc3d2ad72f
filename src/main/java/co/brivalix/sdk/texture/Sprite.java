/*
 * Base for the canvas overlays. Each sprite holds the scene it belongs to, a bounds rectangle that
 * subclasses set before drawing, and a visible flag. All sprites draw the same lazily built quad;
 * update runs each frame before draw.
 */
package co.brivalix.sdk.texture;

import co.brivalix.sdk.graphics.Mesh;
import co.brivalix.sdk.graphics.QuadFactory;
import co.brivalix.sdk.graphics.Scene;
import co.brivalix.sdk.graphics.texture.Rect;

/**
 * A 2D element of the overlay canvas (a SceneGraph entry): a quad placed by its bounds, in pixels
 * of the canvas, drawn into the Pass that the display samples.
 */
public abstract class Sprite
{
    /**
     * Spans -1..1 with the uv (0,0) at the top, as the canvas runs down; shared by every sprite.
     */
    private static Mesh quad;

    protected Scene scene;
    public Rect bounds;
    public boolean visible = true;

    public Sprite(Scene scene)
    {
        this.scene = scene;
    }

    protected Mesh createQuad()
    {
        // The quad is built on the first request and the same instance is returned afterwards;
        // once release() clears it, the next call builds a new one.
        if (quad == null)
        {
            quad = QuadFactory.createRectQuad(-1.0f, -1.0f, 1.0f, 1.0f);
        }
        return quad;
    }

    /**
     * Once per frame from SceneGraph.update, before the pass draws.
     */
    public void update(float dt, Scene scene)
    {
    }

    /**
     * Inside the pass: blending on, depth test off.
     */
    public abstract void draw();

    /**
     * Drops the shared quad; Mesh.release frees its GL buffers.
     */
    public static void release()
    {
        quad = null;
    }
}

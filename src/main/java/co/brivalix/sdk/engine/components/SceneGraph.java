/*
 * Holds an ordered sprite list for one Pass. Pass.bind calls attach to hand over the pass and
 * scene, and Material.apply renders that pass only while this graph is the material's sceneGraph.
 * Each frame, update advances the sprites by the scene's delta time and draw paints the visible
 * ones. release hides and drops the sprites, then releases the pass.
 */
package co.brivalix.sdk.engine.components;

import co.brivalix.sdk.graphics.Scene;
import co.brivalix.sdk.graphics.texture.Pass;
import co.brivalix.sdk.texture.Sprite;

import java.util.ArrayList;
import java.util.List;

/**
 * The sprites (the overlays) a Pass draws, in the order added. Updated once per frame with the
 * scene of the pass it is bound to.
 */
public class SceneGraph
{
    private List<Sprite> sprites = new ArrayList<Sprite>();
    private Scene scene;
    private Pass pass;

    /**
     * Called by Pass.bind.
     */
    public void attach(Pass pass, Scene scene)
    {
        this.pass = pass;
        this.scene = scene;
    }

    public void add(Sprite sprite)
    {
        sprites.add(sprite);
    }

    /**
     * The dropped sprites are hidden, so those acting on input stop acting.
     */
    public void clear()
    {
        for (Sprite sprite : sprites)
        {
            sprite.visible = false;
        }
        sprites.clear();
    }

    /**
     * Nothing to update until a pass is bound: without one the sprites are never drawn.
     */
    public void update()
    {
        if (scene == null)
        {
            return;
        }
        for (Sprite sprite : sprites)
        {
            // Hidden sprites are updated too; only draw checks visible.
            sprite.update(scene.getDeltaTime(), scene);
        }
    }

    public void draw()
    {
        for (Sprite sprite : sprites)
        {
            if (sprite.visible)
            {
                sprite.draw();
            }
        }
    }

    /**
     * Drops the sprites and frees the pass's framebuffer.
     */
    public void release()
    {
        clear();
        // Without an attach there is no pass, and only the sprites are dropped.
        if (pass != null)
        {
            pass.release();
        }
    }
}

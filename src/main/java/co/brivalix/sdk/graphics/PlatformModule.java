/*
 * Base for scene modules. Scene.addModule calls attach, and the scene then calls update and, for
 * visible modules, render. Subclasses override update for timing, override render to set uniforms
 * before calling super, or swap renderComponent to change what is drawn.
 */
package co.brivalix.sdk.graphics;

/**
 * One part of a runtime Scene: updated every frame and, while visible, drawn for each eye. The
 * render component, when set, is drawn at the module's position.
 */
public class PlatformModule
{
    public Scene scene;
    public boolean visible = true;
    public GlMath.Vector3 position = new GlMath.Vector3();
    public RenderComponent renderComponent;

    /**
     * Called by Scene.addModule.
     */
    public void attach(Scene scene)
    {
        this.scene = scene;
    }

    public void update(float dt)
    {
    }

    /**
     * Uses the matrices of the eye the scene is drawing.
     */
    public void render()
    {
        // A null component draws nothing; DisplayRenderer nulls a screen's component this way to
        // take over its drawing.
        if (renderComponent != null)
        {
            renderComponent.render(scene, position);
        }
    }
}

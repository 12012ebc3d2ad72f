/*
 * Platform module with no per-frame work: update ignores its time step and render draws nothing.
 */
package co.brivalix.sdk;

import co.brivalix.sdk.graphics.PlatformModule;

public class IdleRenderer extends PlatformModule
{
    @Override
    public void update(float dt){}

    private boolean paused = false;

    public IdleRenderer()
    {

    }

    @Override
    public void render()
    {
        if (!paused)
        {
        }
    }
}

/*
 * Draws a black fullscreen quad at a given alpha and animates that alpha linearly: fadeOut goes
 * from 0 to 1, fadeIn from 1 to 0, and update steps it each frame and calls the callback when the
 * fade ends.
 */
package co.brivalix.sdk.graphics;

import android.opengl.GLES20;

import co.brivalix.sdk.FadeCallback;

public class ScreenFade
{
    private float alpha;
    private Shader shader;
    private int colorUniform;
    private Material material;
    private Mesh quad;

    public ScreenFade()
    {
        init();
        this.alpha = 0;
    }

    public ScreenFade(float alpha)
    {
        init();
        this.alpha = alpha;
    }

    private void init()
    {
        quad = QuadFactory.getFullscreenQuad();
        shader = Shader.find("screen_fade");
        colorUniform = shader.getUniformLocation("u_color");
        material = MaterialFactory.getDefault();
    }

    public void draw()
    {
        if (alpha <= 0) return;

        material.apply();
        shader.use();
        // The colour is set after use because glUniform writes to the current program.
        GLES20.glUniform4f(colorUniform, 0, 0, 0, alpha);
        quad.draw();
    }

    private Boolean active = false, fadingIn = false;
    private float duration, elapsed;
    private FadeCallback onDone;

    public void update(float dt)
    {
        if(active)
        {
            elapsed += dt;

            if (elapsed >= duration)
            {
                alpha = fadingIn ? 0.0f : 1.0f;

                if (onDone != null)
                {
                    // The callback runs while active is still true, so a fade started from inside
                    // it is ignored.
                    onDone.onComplete();
                    onDone = null;
                }

                active = false;
                fadingIn = false;
            }
            else
            {
                // With duration 0.5 s after 0.3 s, fadeOut alpha is 0.6 and fadeIn alpha is 0.4.
                float progress = elapsed / duration;
                alpha = fadingIn ? 1.0f - progress : progress;
            }
        }
    }

    public void fadeIn(float duration, FadeCallback cb)
    {
        // Requests during a running fade are dropped, callback included.
        if (active) return;

        onDone = cb;
        active = true;
        fadingIn = true;
        alpha = 1.0f;
        elapsed = 0.0f;
        this.duration = duration;
    }

    public void fadeOut(float duration, FadeCallback cb)
    {
        if (active) return;

        onDone = cb;
        active = true;
        fadingIn = false;
        alpha = 0.0f;
        elapsed = 0.0f;
        this.duration = duration;
    }
}

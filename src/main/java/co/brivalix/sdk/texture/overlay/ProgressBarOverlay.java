/*
 * Draws a bar whose uniforms are refreshed each frame. update divides the player's current
 * position by the loader's total duration for the played fraction and copies the loader's buffer
 * progress. The videoPlayBar shader fills the bar from those two values and the two colours fixed
 * at construction.
 */
package co.brivalix.sdk.texture.overlay;

import android.media.MediaPlayer;

import co.brivalix.ads.AdVideoPlayer;
import co.brivalix.sdk.engine.Color;
import co.brivalix.sdk.graphics.Scene;
import co.brivalix.sdk.graphics.texture.Pass;
import co.brivalix.sdk.graphics.texture.Rect;
import co.brivalix.sdk.graphics.uniforms.UniformFloat;
import co.brivalix.sdk.graphics.uniforms.UniformVec4;

/**
 * The playback bar along the bottom of the canvas: played part in the progress colour, the
 * buffered part light grey, the rest in the track colour.
 */
public class ProgressBarOverlay extends Overlay
{
    private final MediaPlayer player;
    private final AdVideoPlayer loader;
    private final UniformFloat progress;
    private final UniformFloat buffer;

    public ProgressBarOverlay(MediaPlayer player, AdVideoPlayer loader, Scene scene, int height, Color trackColor, Color progressColor)
    {
        super(scene, "videoPlayBar");
        this.player = player;
        this.loader = loader;
        uniform(new UniformVec4(), "u_color_base").set(trackColor.r, trackColor.g, trackColor.b, trackColor.a);
        uniform(new UniformVec4(), "u_color_progress").set(progressColor.r, progressColor.g, progressColor.b, progressColor.a);
        progress = uniform(new UniformFloat(), "u_progress");
        buffer = uniform(new UniformFloat(), "u_buffer");
        // The bar spans the canvas width less a margin on each side, with its bottom edge one
        // margin above the canvas bottom; height is in canvas pixels.
        bounds = new Rect(MARGIN, Pass.HEIGHT - MARGIN - height, Pass.WIDTH - 2 * MARGIN, height);
    }

    @Override
    public void update(float dt, Scene scene)
    {
        int duration = loader.getTotalDuration();
        // While the total duration is unknown (0 or less) progress keeps its last value, which
        // avoids dividing by zero; at 15000 ms of 60000 it becomes 0.25.
        if (duration > 0)
        {
            progress.value = (float) player.getCurrentPosition() / duration;
        }
        buffer.value = loader.getBufferProgress();
    }
}

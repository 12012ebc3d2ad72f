/*
 * Right-side button whose state is recomputed every frame from the player's skip time and
 * position. canPress defers to the player's isSkippable, and press reports the skip with the video
 * URL, position and duration before ending the ad.
 */
package co.brivalix.sdk.texture.overlay;

import co.brivalix.ads.AdEndReason;
import co.brivalix.ads.AdTimings;
import co.brivalix.ads.AdUnit;
import co.brivalix.ads.AdVideoPlayer;
import co.brivalix.sdk.graphics.Scene;
import co.brivalix.sdk.graphics.uniforms.UniformFloat;
import co.brivalix.sdk.graphics.uniforms.UniformVec4;
import co.brivalix.vast.model.ButtonConfig;

/**
 * The skip button, bottom right, focused from the start. It is shown when the ad can be skipped
 * at all (the player's skip time); its fill counts down to the skip time, after which a press
 * ends the ad as skipped and sends the VAST skip event.
 */
public class SkipButtonOverlay extends ButtonOverlay
{
    private final UniformFloat progress;

    public SkipButtonOverlay(AdUnit adContext, AdVideoPlayer player, Scene scene, ButtonConfig config, float scale)
    {
        super(adContext, player, scene, "videoOverlayBar", "SKIP", scale, false);
        uniform(new UniformVec4(), "u_color_base").set(0.5f, 0.5f, 0.5f, 1.0f);
        uniform(new UniformVec4(), "u_color_progress").set(1.0f, 1.0f, 1.0f, 1.0f);
        progress = uniform(new UniformFloat(), "progress");
        // Taking focus at construction makes this the default target of the enter action until the
        // like button is focused by d-pad or gaze.
        focus();
    }

    @Override
    public void update(float dt, Scene scene)
    {
        int skipTime = player.getSkipTime();
        // A negative skip time hides the button; a skip time of 0 shows it already full.
        visible = skipTime >= 0;
        // The fill is position over skip time, capped at 1: 2500 ms into a 5000 ms skip time gives
        // 0.5, and anything past 5000 gives 1.
        progress.value = skipTime > 0 ? Math.min((float) player.getPosition() / skipTime, 1.0f) : 1.0f;
        // Full alpha needs both focus and a skippable player, so a focused button still reads
        // dimmed during the countdown.
        alpha.value = isFocused() && player.isSkippable() ? 1.0f : 0.6f;
    }

    @Override
    protected boolean canPress()
    {
        return player.isSkippable();
    }

    @Override
    protected void press()
    {
        // The timings are filled before trackSkip so the skip event carries where playback
        // stopped; the ad ends only after tracking.
        AdTimings timings = new AdTimings();
        timings.label = player.getVideoUrl();
        timings.positionMs = player.getPosition();
        timings.durationMs = player.getTotalDuration();
        adContext.getPreload().vastAd.trackSkip(timings);
        adContext.endAd(AdEndReason.AD_SKIPPED);
    }
}

/*
 * Left-side button that starts hidden and appears once playback reaches the configured delay. It
 * is drawn white at full alpha when focused and at 0.6 otherwise, and ends the ad as liked when
 * pressed.
 */
package co.brivalix.sdk.texture.overlay;

import co.brivalix.ads.AdEndReason;
import co.brivalix.ads.AdUnit;
import co.brivalix.ads.AdVideoPlayer;
import co.brivalix.sdk.graphics.Scene;
import co.brivalix.sdk.graphics.uniforms.UniformVec4;
import co.brivalix.vast.model.ButtonConfig;

/**
 * The like button, bottom left, shown once the LikeButton extension's delay has played; a press
 * ends the ad as liked.
 */
public class LikeButtonOverlay extends ButtonOverlay
{
    private final int delayMs;

    public LikeButtonOverlay(AdUnit adContext, AdVideoPlayer player, Scene scene, ButtonConfig config, float scale)
    {
        super(adContext, player, scene, "videoOverlay", "LIKE", scale, true);
        // config.delay is in seconds; 2.5 becomes 2500 ms, compared against the player position in
        // update.
        delayMs = (int) (config.delay * 1000.0f);
        uniform(new UniformVec4(), "u_color").set(1.0f, 1.0f, 1.0f, 1.0f);
        // Hidden until the first update, so it cannot be pressed before visibility has been
        // computed from the position.
        visible = false;
    }

    @Override
    public void update(float dt, Scene scene)
    {
        visible = player.getPosition() >= delayMs;
        alpha.value = isFocused() ? 1.0f : 0.6f;
    }

    @Override
    protected void press()
    {
        adContext.endAd(AdEndReason.AD_LIKED);
    }
}

/*
 * Runs a phase machine over three full-screen materials that share one u_alpha and one
 * u_scale_offset uniform, switching renderComponent to change what is drawn. update drives the
 * fade-in until it hands over to the video and resumes playback. The module then stays idle in
 * PLAYING until startUnwrap is called from outside. update then drives the unwrap until the module
 * hides itself. setVideoTexture puts one video texture on both the video and unwrap materials.
 */
package co.brivalix.sdk.engine.components;

import co.brivalix.ads.AdUnit;
import co.brivalix.scheduling.Scheduler;
import co.brivalix.sdk.BrivalixSDK;
import co.brivalix.sdk.graphics.Material;
import co.brivalix.sdk.graphics.PlatformModule;
import co.brivalix.sdk.graphics.QuadFactory;
import co.brivalix.sdk.graphics.RenderComponent;
import co.brivalix.sdk.graphics.Shader;
import co.brivalix.sdk.graphics.Texture;
import co.brivalix.sdk.graphics.uniforms.UniformFloat;
import co.brivalix.sdk.graphics.uniforms.UniformVec4;
import co.brivalix.sdk.texture.VideoTexture;

/**
 * The 360 splash: a sphere around the viewer, drawn as a full-screen quad whose pixels look up the
 * equirectangular image in their view direction. The splash image fades in over the scene
 * (shownEvent), then the video plays on the whole sphere (playback resumes); the unwrap shrinks it
 * to the front until it is gone (finishedEvent).
 */
public class SplashScreenModule extends PlatformModule
{
    /**
     * Seconds, since dt is summed against them.
     */
    private static final float FADE_IN_TIME = 1.0f;
    private static final float UNWRAP_TIME = 5.0f;

    /**
     * Phases in order; only FADING_IN and UNWRAPPING change over time.
     */
    private static final int FADING_IN = 0;
    private static final int PLAYING = 1;
    private static final int UNWRAPPING = 2;
    private static final int FINISHED = 3;

    public Scheduler shownEvent = new Scheduler();
    public Scheduler finishedEvent = new Scheduler();

    private final AdUnit adContext;
    /**
     * The same uniform objects are added to all three materials, so a value set here reaches
     * whichever one is drawn.
     */
    private final UniformFloat alpha = new UniformFloat();
    private final UniformVec4 scaleOffset = new UniformVec4();
    private final RenderComponent splashView;
    private final RenderComponent videoView;
    private final RenderComponent unwrapView;
    private boolean stereo = false;
    private int phase = FADING_IN;
    private float elapsed = 0.0f;

    public SplashScreenModule(AdUnit adContext)
    {
        this.adContext = adContext;
        alpha.init("u_alpha", -1);
        scaleOffset.init("u_scale_offset", -1);

        splashView = sphere("360VideoFade", true);
        // Only the splash material gets the PNG; the other two wait for setVideoTexture.
        splashView.getMaterial().setTexture("u_tex1", Texture.load(BrivalixSDK.GetAdContext(), "BrivalixSplash.png"));
        // The video sphere is opaque, so full-sphere playback covers the scene without blending.
        videoView = sphere("360Video", false);
        unwrapView = sphere("360VideoWrap", true);
        renderComponent = splashView;
    }

    /**
     * Over everything: no depth test; blended while its alpha is partial.
     */
    private RenderComponent sphere(String shader, boolean blend)
    {
        Material material = new Material(Shader.find(shader));
        material.blend = blend;
        material.depthTest = false;
        material.addUniform(alpha);
        material.addUniform(scaleOffset);
        return new RenderComponent(QuadFactory.getFullscreenQuad(), material);
    }

    public void setStereo(boolean stereo)
    {
        this.stereo = stereo;
    }

    public void setVideoTexture(VideoTexture texture)
    {
        videoView.getMaterial().setTexture("u_tex1", texture);
        unwrapView.getMaterial().setTexture("u_tex1", texture);
    }

    public void startUnwrap()
    {
        // Allowed from any phase; called during FADING_IN, it cuts the fade short, and shownEvent
        // and resumePlayback never run.
        phase = UNWRAPPING;
        elapsed = 0.0f;
        renderComponent = unwrapView;
    }

    @Override
    public void update(float dt)
    {
        if (phase == FADING_IN)
        {
            elapsed += dt;
            // Example: at 0.25 s per frame, alpha goes 0.25, 0.5, 0.75, 1.0; on the fourth frame
            // elapsed reaches 1.0 and the video takes over.
            alpha.value = Math.min(elapsed / FADE_IN_TIME, 1.0f);
            if (elapsed >= FADE_IN_TIME)
            {
                phase = PLAYING;
                renderComponent = videoView;
                // shownEvent runs before playback resumes.
                shownEvent.run();
                adContext.resumePlayback();
            }
        }
        else if (phase == UNWRAPPING)
        {
            // The wrap shader keeps the part of the sphere within u_alpha of the front.
            elapsed += dt;
            // Example: 2.5 s into the unwrap, alpha is 1 - 2.5 / 5 = 0.5; it reaches 0 at 5 s.
            alpha.value = Math.max(1.0f - elapsed / UNWRAP_TIME, 0.0f);
            if (elapsed >= UNWRAP_TIME)
            {
                phase = FINISHED;
                // Once hidden, the module is no longer drawn, and update does nothing in FINISHED.
                visible = false;
                finishedEvent.run();
            }
        }
    }

    /**
     * A stereo video holds the left eye's picture in its top half and the right eye's below.
     */
    @Override
    public void render()
    {
        // The splash image is not split by eye, so the halves are used only once the video shows.
        boolean split = stereo && phase != FADING_IN;
        scaleOffset.set(1.0f, split ? 0.5f : 1.0f, 0.0f, split && scene.getEye() != 0 ? 0.5f : 0.0f);
        super.render();
    }
}

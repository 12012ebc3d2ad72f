/*
 * Plays the preloaded video as the ad's display surface, with a skip button, an optional like
 * button and a progress bar on top. The constructor wraps the loader's MediaPlayer in a
 * VideoTexture and registers for completion. start builds the scene and starts playback,
 * onFinishFrame renders a video frame each frame, and completion becomes a back press.
 */
package co.brivalix.ads.format;

import android.media.MediaPlayer;

import co.brivalix.ads.AdUnit;
import co.brivalix.ads.BackgroundAdRequest;
import co.brivalix.sdk.engine.Color;
import co.brivalix.sdk.engine.components.DisplayRenderer;
import co.brivalix.sdk.engine.components.InteractionComponent;
import co.brivalix.sdk.engine.components.SceneGraph;
import co.brivalix.sdk.texture.VideoTexture;
import co.brivalix.sdk.texture.overlay.LikeButtonOverlay;
import co.brivalix.sdk.texture.overlay.ProgressBarOverlay;
import co.brivalix.sdk.texture.overlay.SkipButtonOverlay;
import co.brivalix.vast.VastSession;
import co.brivalix.vast.model.ButtonConfig;

public class OverlayAdFormat extends AdFormat implements MediaPlayer.OnCompletionListener {
    private static final float BUTTON_SCALE = 2.5f;

    private VideoTexture videoTexture;
    private VastSession vastAd;

    public OverlayAdFormat(AdUnit context) {
        super(context);

        BackgroundAdRequest request = context.getPreload();
        vastAd = request.vastAd;
        // Registered here rather than in start, so this format receives completion from
        // construction on.
        videoTexture = new VideoTexture(request.mediaLoader.getMediaPlayer(), true);
        request.mediaLoader.setOnCompletionListener(this);
    }

    @Override
    public void start() {

        SceneGraph sceneGraph = adContext.getSceneGraph();
        sceneGraph.clear();
        adContext.setDisplaySurface(videoTexture);

        InteractionComponent interaction = components.getComponent(InteractionComponent.class);
        if (interaction != null) {
            DisplayRenderer handler = interaction.getDisplay();
            if (handler != null) {
                // Stereo mode follows the loaded media; without an interaction display it is left
                // unchanged.
                handler.setStereo(adContext.getPreload().mediaLoader.getStereo());
            }
        }

        try {
            // A wrong extension type throws ClassCastException, which is caught below. skipEvent
            // is passed on even when null, while the like button is built only when its extension
            // exists.
            ButtonConfig skipEvent = (ButtonConfig) vastAd.getExtensionByType("SkipButton");
            ButtonConfig likeEvent = (ButtonConfig) vastAd.getExtensionByType("LikeButton");

            SkipButtonOverlay skipBtn = new SkipButtonOverlay(adContext, adContext.getPreload().mediaLoader, adContext.getScene(), skipEvent, BUTTON_SCALE);
            sceneGraph.add(skipBtn);

            if (likeEvent != null) {
                LikeButtonOverlay likeBtn = new LikeButtonOverlay(adContext, adContext.getPreload().mediaLoader, adContext.getScene(), likeEvent, BUTTON_SCALE);
                sceneGraph.add(likeBtn);
            }

            // RGBA colours: a half-transparent grey track and an opaque red fill.
            Color trackColor = new Color(0.65f, 0.65f, 0.65f, 0.5f);
            Color progressColor = new Color(0.9f, 0.15f, 0.15f, 1.0f);

            ProgressBarOverlay progressBar = new ProgressBarOverlay(
                    adContext.getPreload().mediaLoader.getMediaPlayer(),
                    adContext.getPreload().mediaLoader,
                    adContext.getScene(),
                    8, trackColor, progressColor);
            sceneGraph.add(progressBar);

        } catch (Throwable t) {
            t.printStackTrace();
        }

        adContext.getPreload().mediaLoader.play();
    }

    @Override
    public void stop() {
    }

    @Override
    public void onFinishFrame() {
        videoTexture.renderFrame();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Posted to the render side rather than run inside the MediaPlayer callback.
        adContext.postToRender(new Runnable() {
            @Override
            public void run() {
                adContext.onBackPressed();
            }
        });
    }
}

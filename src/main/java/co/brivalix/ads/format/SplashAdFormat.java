/*
 * Shows a splash module over the scene and hands it the preloaded video texture. Every other
 * module is hidden once the splash reports shown, and all are restored near the video's end. start
 * builds the splash, hooks its shown and finished events and primes the video. update polls the
 * remaining time to begin the unwrap once, onFinishFrame pushes video frames, and the finished
 * event ends the ad through a back press.
 */
package co.brivalix.ads.format;

import android.media.MediaPlayer;

import co.brivalix.ads.AdUnit;
import co.brivalix.ads.AdVideoPlayer;
import co.brivalix.ads.BackgroundAdRequest;
import co.brivalix.scheduling.Task;
import co.brivalix.sdk.BrivalixSDK;
import co.brivalix.sdk.graphics.PlatformModule;
import co.brivalix.sdk.graphics.Scene;
import co.brivalix.sdk.graphics.Texture;
import co.brivalix.sdk.engine.components.SplashScreenModule;
import co.brivalix.sdk.texture.VideoTexture;

public class SplashAdFormat extends AdFormat implements MediaPlayer.OnCompletionListener {
    private SplashScreenModule splashView;
    private VideoTexture videoTexture;

    /**
     * Latches the one-time unwrap in update.
     */
    private boolean unwrapped = false;

    public SplashAdFormat(AdUnit context) {
        super(context);

        // Any failure here is only printed, and videoTexture then stays null.
        try {
            BackgroundAdRequest request = context.getPreload();
            videoTexture = new VideoTexture(request.mediaLoader.getMediaPlayer(), false);
            request.mediaLoader.setOnCompletionListener(this);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Sets visible on every scene module except self. Passing null, as update does, excludes none,
     * so the splash is included too.
     */
    private void setOthersVisible(Scene scene, PlatformModule self, boolean visible) {
        for (PlatformModule otherModule : scene.modules) {
            if (otherModule.equals(self)) {
                continue;
            }
            otherModule.visible = visible;
        }
    }

    @Override
    public void start() {
        try {
            final SplashScreenModule splash = new SplashScreenModule(adContext);
            splashView = splash;
            splashView.setStereo(adContext.getPreload().mediaLoader.getStereo());
            final Scene scene = adContext.getScene();
            scene.addModule(splash);

            splash.shownEvent.add(new Task() {
                @Override
                public void run(Object[] payload) {
                    setOthersVisible(scene, splash, false);
                }

                @Override
                public boolean isFinished() {
                    return true;
                }
            });

            // On finish, the ad closes through onBackPressed, the same path OverlayAdFormat uses
            // on completion.
            splash.finishedEvent.add(new Task() {
                @Override
                public void run(Object[] payload) {
                    adContext.onBackPressed();
                }

                @Override
                public boolean isFinished() {
                    return false;
                }
            });

            Texture texture = Texture.load(BrivalixSDK.GetAdContext(), "BrivalixSplash.png");
            adContext.applyTextureSettings(texture);
            // play() runs once, so AdUnit.initialize's later call leaves the video paused until
            // the splash is shown.
            adContext.getPreload().mediaLoader.play();
            adContext.pausePlayback();

            // videoTexture is null here if the constructor failed.
            splash.setVideoTexture(videoTexture);
        } catch(Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    public void update(float dt) {
        if (!unwrapped) {
            AdVideoPlayer adVideo = adContext.getPreload().mediaLoader;
            // Unwraps once the remaining time is 5500 or less, in the units of getTotalDuration
            // and getPosition. A total of 30000 at position 24500 gives exactly 5500 and triggers
            // it.
            if ((adVideo.getTotalDuration() - adVideo.getPosition()) <= 5500) {
                System.out.print("Staring unwrap \n");
                unwrapped = true;
                splashView.startUnwrap();
                setOthersVisible(adContext.getScene(), null, true);
                // Unwrapping also shows all other modules again and hides the endcard.
                adContext.hideEndcard();
            }
        }
    }

    @Override
    public void stop() {
    }

    @Override
    public void onFinishFrame() {
        // Skips rendering when the texture could not be built in the constructor.
        if (videoTexture != null) {
            videoTexture.renderFrame();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        adContext.postToRender(new Runnable() {
            @Override
            public void run() {

            }
        });
    }
}

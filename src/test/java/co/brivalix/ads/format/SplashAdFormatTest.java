/*
 * Plays 360° ads whose scene holds a SplashScreenModule and checks which modules are visible at
 * each point of playback. Helper methods find the splash module, assert the visibility of every
 * other module, and read the splash material's u_scale_offset uniform, which sets the part of the
 * video frame shown. showAd shows the preloaded ad, plays the given number of milliseconds and
 * returns the scene held by the media loader.
 */
package co.brivalix.ads.format;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.media.MediaPlayer;

import co.brivalix.TestSdk;
import co.brivalix.ads.AdEndReason;
import co.brivalix.sdk.BrivalixActivity;
import co.brivalix.sdk.BrivalixSDK;
import co.brivalix.sdk.engine.components.SplashScreenModule;
import co.brivalix.sdk.graphics.Material;
import co.brivalix.sdk.graphics.PlatformModule;
import co.brivalix.sdk.graphics.Scene;
import co.brivalix.sdk.graphics.Texture;
import co.brivalix.sdk.graphics.uniforms.UniformVec4;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SplashAdFormatTest {
    private ActivityController<BrivalixActivity> controller;

    @After
    public void tearDown() {
        if (controller != null) {
            controller.destroy();
        }
        TestSdk.stop();
    }

    @Test
    public void sphericalVideoPlaysUnderTheSplashToTheEnd() {
        List<String> unity = TestSdk.loadAd("config-360/");
        MediaPlayer player = BrivalixSDK.Ads.Preload.mediaLoader.getMediaPlayer();
        // At 500 ms the splash is still fading in and the video has not started.
        Scene scene = showAd(500);
        SplashScreenModule splash = splash(scene);

        // The splash fades in over the scene, its image on the scene's video samplers, while
        // playback waits.
        assertSame(Texture.load(controller.get(), "BrivalixSplash.png"),
                scene.getComponent(Material.class).getTexture("u_tex1").texture);
        assertFalse(player.isPlaying());
        assertVisible(scene, splash, true);

        // Shown: the video plays on the whole sphere, everything else is hidden.
        TestSdk.play(controller.get(), 1000);
        assertTrue(player.isPlaying());
        assertVisible(scene, splash, false);
        assertTrue(splash.visible);
        // Scale 1,1 with offset 0,0 shows the whole frame of this mono video.
        assertArrayEquals(new float[] {1, 1, 0, 0}, scaleOffset(splash), 0);

        // 5.5 s before the end of the 30 s video the unwrap starts and every module shows again.
        TestSdk.play(controller.get(), 23000);
        assertVisible(scene, splash, false);
        TestSdk.play(controller.get(), 1500);
        assertVisible(scene, splash, true);
        assertTrue(splash.visible);

        // The unwrap's end leaves the ad, after the 1.5 s fade-out.
        TestSdk.play(controller.get(), 7000);
        assertEquals(asList("OnAdReady", "OnAdFinished"), unity);
        assertEquals(AdEndReason.AD_FINISHED, BrivalixSDK.Ads.ConsumeLastAdViewResult().reason);
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void stereoVideoShowsEachEyeItsHalfOfTheFrame() {
        TestSdk.loadAd("config-stereo360/");
        // At 1.5 s the splash has finished showing, as in the first test, so the uniform holds the
        // playback value.
        SplashScreenModule splash = splash(showAd(1500));

        // The frame's last eye is the right one: the bottom half.
        assertArrayEquals(new float[] {1, 0.5f, 0, 0.5f}, scaleOffset(splash), 0);
    }

    private Scene showAd(int ms) {
        controller = TestSdk.showAd();
        TestSdk.play(controller.get(), ms);
        return BrivalixSDK.Ads.Preload.mediaLoader.scene;
    }

    /**
     * Fails the test, rather than returning null, when the scene has no splash module.
     */
    private static SplashScreenModule splash(Scene scene) {
        for (PlatformModule module : scene.modules) {
            if (module instanceof SplashScreenModule) {
                return (SplashScreenModule) module;
            }
        }
        throw new AssertionError("no splash module in " + scene.modules);
    }

    /**
     * The splash module is skipped because it stays visible the whole time.
     */
    private static void assertVisible(Scene scene, PlatformModule except, boolean visible) {
        for (PlatformModule module : scene.modules) {
            if (module != except) {
                assertEquals(module + " visible", visible, module.visible);
            }
        }
    }

    private static float[] scaleOffset(SplashScreenModule splash) {
        return ((UniformVec4) splash.renderComponent.getMaterial().getUniform("u_scale_offset")).value;
    }
}

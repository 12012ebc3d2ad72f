/*
 * Runs complete ad views in a Robolectric BrivalixActivity against the stub server. TestSdk.loadAd
 * preloads an ad and returns the list of messages sent to Unity, TestSdk.showAd starts the
 * activity, and TestSdk.play advances simulated playback. Each test then checks how the view ended
 * through three outputs: the Unity message list, the AdViewResult consumed from BrivalixSDK.Ads,
 * and the tracking and analytics requests the server records. The controller field holds the
 * running activity so that tearDown can destroy it before the SDK is stopped.
 */
package co.brivalix.ads;

import static co.brivalix.TestSdk.analyticsPosts;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Environment;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import co.brivalix.TestSdk;
import co.brivalix.localstore.LocalStore;
import co.brivalix.sdk.BrivalixActivity;
import co.brivalix.sdk.BrivalixSDK;
import co.brivalix.sdk.UnityInterface;

import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class ShowAdTest {
    /**
     * Set to null by a test that destroys the activity itself, so that tearDown does not destroy
     * it a second time.
     */
    private ActivityController<BrivalixActivity> controller;

    @After
    public void tearDown() {
        // onDestroy releases the player, which frees the media proxy's port.
        if (controller != null) {
            controller.destroy();
        }
        TestSdk.stop();
    }

    @Test
    public void videoWatchedToTheEndIsTrackedAndReportedToUnityAsFinished() {
        List<String> unity = TestSdk.loadAd();
        // Taken before the ad is shown, so the player can still be checked after the activity is
        // gone.
        AdVideoPlayer player = BrivalixSDK.Ads.Preload.mediaLoader;
        // The decoder reports its first rendered frame as playback begins.
        shadowOf(player.getMediaPlayer()).getMediaInfo()
                .scheduleInfoAtOffset(1, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        BrivalixSDK.InitShaders(UnityPlayer.currentActivity);
        controller = TestSdk.showAd();

        // The 30 s video, then the 1.5 s fade-out.
        TestSdk.play(controller.get(), 30000);
        // At 30 s Unity has heard only OnAdReady, because the finish waits for the fade-out.
        assertEquals(asList("OnAdReady"), unity);
        // The extra 2 s covers the 1.5 s fade.
        TestSdk.play(controller.get(), 2000);
        assertEquals(asList("OnAdReady", "OnAdFinished"), unity);
        assertTrue(controller.get().isFinishing());
        AdViewResult result = BrivalixSDK.Ads.ConsumeLastAdViewResult();
        assertEquals(AdEndReason.AD_FINISHED, result.reason);
        assertTrue("the billable event was reached", result.succeeded);
        // This is read after ConsumeLastAdViewResult, which shows the binary form is still
        // available once the object form has been consumed.
        assertArrayEquals(new byte[] {1, 1}, BrivalixSDK.Ads.ConsumeLastAdViewResultAsBinary());

        // Inline and wrapper pings in firing order. The wrapper fires only impression, start,
        // midpoint and complete; creativeView, the quartiles, progress10s and billable come from
        // the inline ad alone.
        assertEquals(asList("inline impression", "wrapper impression", "inline creativeView", "inline start",
                "wrapper start", "inline firstQuartile", "inline progress10s", "inline billable", "inline midpoint",
                "wrapper midpoint", "inline thirdQuartile", "inline complete", "wrapper complete"),
                TestSdk.await(ShowAdTest::pings, 13));
        TestSdk.await(() -> analyticsPosts("\"AdViewFinished\"", "AD_FINISHED"), 2);

        // The full lifecycle is run here instead of in tearDown so the released player can be
        // checked afterwards.
        controller.pause().stop().destroy();
        controller = null;
        // Once the activity is destroyed, the player no longer holds a MediaPlayer.
        assertNull(player.getMediaPlayer());
    }

    @Test
    public void skipActsOnlyFromTheSkipTime() {
        List<String> unity = TestSdk.loadAd();
        controller = TestSdk.showAd();
        BrivalixActivity activity = controller.get();

        TestSdk.play(activity, 3000);
        // At 3 s the trigger comes before the 5 s skip time, so the next 3 s play with the ad
        // still running.
        activity.onCardboardTrigger();
        TestSdk.play(activity, 3000);
        assertEquals(asList("OnAdReady"), unity);

        // Past the SkipButton's 5 s delay a touch skips.
        MotionEvent touch = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0);
        // Sent at 6 s, past the delay, as a touchpad event.
        touch.setSource(InputDevice.SOURCE_TOUCHPAD);
        activity.onGenericMotionEvent(touch);
        // The 2 s cover the fade-out that comes before OnAdFinished.
        TestSdk.play(activity, 2000);
        assertEquals(asList("OnAdReady", "OnAdFinished"), unity);
        AdViewResult result = BrivalixSDK.Ads.ConsumeLastAdViewResult();
        assertEquals(AdEndReason.AD_SKIPPED, result.reason);
        // The skip came before the billable event, so the view does not count as succeeded.
        assertFalse("skipped before the billable event", result.succeeded);
        assertTrue(TestSdk.await(ShowAdTest::pings, 1).contains("inline skip"));
    }

    @Test
    public void likeButtonEndsTheAdAsLikedOnceShown() {
        List<String> unity = TestSdk.loadAd();
        controller = TestSdk.showAd();
        BrivalixActivity activity = controller.get();

        // D-pad left focuses the like button; button A presses it only once its 3 s delay played.
        TestSdk.play(activity, 1000);
        press(activity, KeyEvent.KEYCODE_DPAD_LEFT);
        // At 1 s the delay has not played, so this press does nothing.
        press(activity, KeyEvent.KEYCODE_BUTTON_A);
        TestSdk.play(activity, 3000);
        assertEquals(asList("OnAdReady"), unity);
        // At 4 s the 3 s delay is over, so this press ends the ad.
        press(activity, KeyEvent.KEYCODE_BUTTON_A);
        TestSdk.play(activity, 2000);
        assertEquals(asList("OnAdReady", "OnAdFinished"), unity);
        assertEquals(AdEndReason.AD_LIKED, BrivalixSDK.Ads.ConsumeLastAdViewResult().reason);
    }

    @Test
    public void pausingTheActivityPausesPlaybackAndLeavesTheSessionUntilItResumes() {
        TestSdk.loadAd();
        controller = TestSdk.showAd();
        // Taken before the pause so its position can be compared across the pause.
        MediaPlayer mediaPlayer = BrivalixSDK.Ads.Preload.mediaLoader.getMediaPlayer();
        TestSdk.play(controller.get(), 2000);

        controller.pause();
        int position = mediaPlayer.getCurrentPosition();
        // Five seconds of main-looper time pass while paused, and the position must not move.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertFalse(mediaPlayer.isPlaying());
        assertEquals(position, mediaPlayer.getCurrentPosition());
        // Pausing also posts an AdTermination with the reason Application Paused, followed by a
        // SessionEnd.
        TestSdk.await(() -> analyticsPosts("AdTermination", "Application Paused"), 1);
        TestSdk.await(() -> analyticsPosts("\"SessionEnd\""), 1);

        controller.resume();
        TestSdk.play(controller.get(), 1000);
        assertTrue(mediaPlayer.isPlaying());
        // Playback must have moved at least the 1 s played since resume, counted from the paused
        // position.
        assertTrue(mediaPlayer.getCurrentPosition() >= position + 1000);
    }

    @Test
    public void playbackStalledPastMaxBufferingTimeEndsTheAdAsAnError() {
        List<String> unity = TestSdk.loadAd();
        // From 2 s into the video the player buffers for 60 s, so playback cannot recover within
        // the test.
        shadowOf(BrivalixSDK.Ads.Preload.mediaLoader.getMediaPlayer()).getMediaInfo()
                .scheduleBufferUnderrunAtOffset(2000, 60000);
        controller = TestSdk.showAd();

        // Buffering counts from the 16th frame without progress; MaxBufferingTime is 10 s.
        TestSdk.play(controller.get(), 12000);
        // At 12 s the stall allowance has not yet run out; by 16 s it has.
        assertEquals(asList("OnAdReady"), unity);
        TestSdk.play(controller.get(), 4000);
        assertEquals(asList("OnAdReady", "OnAdFinished"), unity);
        AdViewResult result = BrivalixSDK.Ads.ConsumeLastAdViewResult();
        assertEquals(AdEndReason.AD_ERROR, result.reason);
        assertEquals("Video playback stalled", result.message);
    }

    @Test
    public void unloadableSceneEndsTheAdAtOnceAsAnError() {
        // A scene with no modules fails to load, and the failure is also posted to the errors
        // endpoint.
        showWithCachedScene("{\"modules\": []}");
        TestSdk.await(() -> TestSdk.server.posts("errors").stream()
                .filter(post -> post.contains("Scene file has no modules")).collect(Collectors.toList()), 1);

        // A scene that loads but has no material to show the video on.
        controller.destroy();
        showWithCachedScene("{\"modules\": [{\"name\": \"empty\"}]}");
    }

    /**
     * Shows the ad with the given copy of its scene in the SDK's scene cache, and checks that the
     * first frame ends the ad as AD_ERROR.
     */
    private void showWithCachedScene(String scene) {
        TestSdk.prepare();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        new File(LocalStore.getRootDirectory(), "cache").mkdirs();
        // The scene is written to the cache before loadAd, so the ad uses this copy.
        TestSdk.writeStoreFile("cache/sample.isf", scene);
        List<String> unity = TestSdk.loadAd();
        controller = TestSdk.showAd();

        // A single rendered frame ends the ad, with no playback time needed.
        controller.get().getCardboardView().renderFrame();
        assertTrue(controller.get().isFinishing());
        assertEquals(asList("OnAdReady", "OnAdFinished"), unity);
        assertEquals(AdEndReason.AD_ERROR, BrivalixSDK.Ads.ConsumeLastAdViewResult().reason);
    }

    @Test
    public void aPlaybackErrorLeavesTheAdToTheStallCheck() {
        List<String> unity = TestSdk.loadAd();
        shadowOf(BrivalixSDK.Ads.Preload.mediaLoader.getMediaPlayer()).getMediaInfo()
                .scheduleErrorAtOffset(2000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        controller = TestSdk.showAd();

        // Sixteen seconds, as in the stall test, run past the stall allowance; the result carries
        // the stall message, not the player error.
        TestSdk.play(controller.get(), 16000);
        assertEquals(asList("OnAdReady", "OnAdFinished"), unity);
        assertEquals("Video playback stalled", BrivalixSDK.Ads.ConsumeLastAdViewResult().message);
    }

    @Test
    public void aWrapperWithoutCreativesAddsItsImpressionToTheAdPlayedToTheEnd() {
        // The bare wrapper has no creatives, but its impression still joins the inline ad's pings.
        List<String> unity = TestSdk.loadAd("config-barewrapper/");
        shadowOf(BrivalixSDK.Ads.Preload.mediaLoader.getMediaPlayer()).getMediaInfo()
                .scheduleInfoAtOffset(1, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        controller = TestSdk.showAd();

        // The 30 s video plus the fade-out.
        TestSdk.play(controller.get(), 32000);
        assertEquals(asList("OnAdReady", "OnAdFinished"), unity);
        assertTrue(TestSdk.await(ShowAdTest::pings, 10).containsAll(asList("bare impression", "inline start",
                "inline midpoint", "inline complete")));
    }

    @Test
    public void withoutAReadyAdShowAdOnlyLogsAndTheActivityReportsTheErrorAndFinishes() {
        // Init without loadAd, so no ad is ready.
        TestSdk.init();
        List<String> unity = TestSdk.unityCalls();
        UnityInterface.ShowAd();
        // ShowAd starts no activity when no ad is ready.
        assertNull(shadowOf(UnityPlayer.currentActivity).getNextStartedActivity());
        assertTrue(ShadowLog.getLogsForTag("BrivalixSDK").stream().anyMatch(log -> log.msg.equals("Ad not ready")));

        // Built directly, the activity finds no ad, finishes at once and tells Unity why.
        BrivalixActivity activity = Robolectric.buildActivity(BrivalixActivity.class).create().get();
        assertTrue(activity.isFinishing());
        assertEquals(asList("OnAdError: Trying to create ad unit when ad is not ready"), unity);
    }

    private static void press(BrivalixActivity activity, int keyCode) {
        activity.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    /** The VAST pings received so far, as "src ev". */
    private static List<String> pings() {
        // Keeps only tracking requests and reduces each one through the src and ev parameters, so
        // a request containing src=inline&ev=start becomes "inline start"; the pattern needs ev to
        // follow src directly.
        return TestSdk.server.requests().stream().filter(request -> request.startsWith("GET /track?"))
                .map(request -> request.replaceAll(".*src=(\\w+)&ev=(\\w+).*", "$1 $2")).collect(Collectors.toList());
    }
}

/*
 * Runs the SDK end to end the way a Unity game on a device would. It starts a local AdServer over
 * a content folder, points the SDK's sdkconfig.cfg at it and initialises the SDK. It then loads
 * and shows an ad, pulls the Cardboard trigger at six seconds and prints each answer. SDK
 * callbacks append lines to the shared unity list, and each step waits with waitFor for the next
 * line before going on, so the list's indices follow call order. Main-looper time moves only when
 * render or waitFor idles it through ShadowLooper.
 */
package example;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;

import adserver.AdServer;
import co.brivalix.ads.AdViewResult;
import co.brivalix.sdk.BrivalixActivity;
import co.brivalix.sdk.BrivalixSDK;
import co.brivalix.sdk.ISDKInitCallbacks;
import co.brivalix.sdk.IUnityCallbacks;
import co.brivalix.sdk.UnityInterface;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The host example: plays the Unity game's part (and the device's) against the ad-server stand-in
 * on loopback, under Robolectric, and prints what the SDK answers. Run it with
 * {@code mvn -q -B -Pexample test}; it is not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    /**
     * Passed to BrivalixSDK.Init as the app's id; Init answers through ISDKInitCallbacks.
     */
    private static final String APP_ID = "5f3c9a2e-7b41-4d8a-9c06-2e1b7d4a8f30";
    /**
     * The placement LoadAd asks for, and the one printed with the load answer.
     */
    private static final String PLACEMENT_ID = "1234-5678-9012";

    /**
     * Every SDK callback appends one line here, possibly from the SDK's own threads, hence the
     * synchronized list. Index 0 is Init's answer and index 1 the load answer, which is why play
     * reads get(0) and get(1) after waiting for sizes above 0 and 1.
     */
    private final List<String> unity = Collections.synchronizedList(new ArrayList<String>());

    @Test
    public void run() throws Exception {
        // server.stop in finally runs even when play throws an AssertionError from waitFor, so the
        // loopback server never outlives the run.
        AdServer server = new AdServer(new File("stubs/adserver/content"));
        // base is the server's root URL; play appends "config/" to it for the SDK's config file.
        String base = server.start();
        try {
            play(server, base);
        } finally {
            server.stop();
        }
    }

    private void play(AdServer server, String base) throws Exception {
        // The game's activity, and the SDK's folder pointed at the stand-in.
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = game;
        // The file holds only the URL of the server's config folder; try-with-resources closes and
        // flushes it before Init is called.
        try (FileWriter writer = new FileWriter(UnityInterface.GetBrivalixFolder() + "sdkconfig.cfg")) {
            writer.write(base + "config/");
        }
        say("ad servers (stand-in) at " + base);

        BrivalixSDK.Init(APP_ID, new ISDKInitCallbacks() {
            @Override
            public void OnSuccess() {
                unity.add("Init OnSuccess");
            }

            @Override
            public void OnFailure(String error) {
                unity.add("Init OnFailure: " + error);
            }
        });
        // Init answers asynchronously; waitFor idles the main looper between checks so callbacks
        // delivered through it can run.
        waitFor("Init's answer", () -> !unity.isEmpty());
        say(unity.get(0));
        // A failed Init ends the example after its line is printed; the later steps run only on an
        // initialised SDK.
        if (!BrivalixSDK.GetIsInit()) {
            return;
        }

        // Set before LoadAd so that OnAdReady or OnAdError becomes entry 1 of the list.
        UnityInterface.SetUnityCallbacks(new IUnityCallbacks() {
            @Override
            public void OnAdFinished() {
                unity.add("OnAdFinished");
            }

            @Override
            public void OnAdError(String error) {
                unity.add("OnAdError: " + error);
            }

            @Override
            public void OnAdReady() {
                unity.add("OnAdReady");
            }
        });
        UnityInterface.SubmitGameState("level", "castle");
        UnityInterface.SubmitGameState("score", 1200);

        // The device's decoder is Robolectric's ShadowMediaPlayer: the video lasts 30 s and shows
        // its first frame as soon as it plays.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            // Robolectric's MediaInfo takes the duration and the preparation delay in ms: 30000
            // and 0.
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(30000, 0);
            info.scheduleInfoAtOffset(1, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
            return info;
        });
        BrivalixSDK.Ads.LoadAd(PLACEMENT_ID);
        // Either callback raises the list's size to 2.
        waitFor("OnAdReady or OnAdError", () -> unity.size() > 1);
        say("LoadAd(" + PLACEMENT_ID + ") -> " + unity.get(1));
        // A load answered with OnAdError ends the example here.
        if (!BrivalixSDK.Ads.GetIsAdReady()) {
            return;
        }

        UnityInterface.ShowAd();
        // ShowAd starts an activity from the game; Robolectric records its Intent instead of
        // launching it, so the example builds BrivalixActivity from that Intent and takes it
        // through setup.
        Intent intent = Shadows.shadowOf(game).getNextStartedActivity();
        ActivityController<BrivalixActivity> controller = Robolectric.buildActivity(BrivalixActivity.class, intent).setup();
        BrivalixActivity ad = controller.get();
        // Six seconds of frames, past the ad's skip offset, then the viewer pulls the trigger.
        render(ad, 6000);
        // The impression shows up as a request URL on the server containing ev=impression.
        waitFor("the VAST impression", () -> server.requests().stream().anyMatch(r -> r.contains("ev=impression")));
        say("ShowAd -> " + ad.getClass().getSimpleName() + " shown, its VAST impression pinged");
        ad.onCardboardTrigger();
        say("trigger pulled at 6 s");
        // Keeps rendering in 100 ms steps until the activity finishes, for at most 5 s of clock,
        // e.g. 50 steps if it never finishes; the waitFor below then reports the missing callback.
        for (int t = 0; t < 5000 && !ad.isFinishing(); t += 100) {
            render(ad, 100);
        }
        waitFor("OnAdFinished", () -> unity.contains("OnAdFinished"));
        AdViewResult result = BrivalixSDK.Ads.ConsumeLastAdViewResult();
        say("OnAdFinished -> ConsumeLastAdViewResult: " + result.reason
                + (result.succeeded ? ", succeeded" : ", not succeeded")
                + (result.message != null ? ", " + result.message : ""));
        // Ends the ad activity's lifecycle before checking what reached the server.
        controller.pause().stop().destroy();

        // The analytics POST for the finished view is recognised by its "Event":"AdViewFinished"
        // field.
        waitFor("the AdViewFinished events", () -> server.posts("analytics").stream()
                .anyMatch(post -> post.contains("\"Event\":\"AdViewFinished\"")));
        // The SDK pings on its own thread: wait until no more pings come for half a second.
        String ping = "/track\\?src=(\\w+)&ev=(\\w+)";
        // The list is read before and after a 500 ms sleep and the loop repeats until both reads
        // match, so each pass costs at least half a second.
        List<String> pings;
        do {
            pings = matches(server.requests(), ping);
            Thread.sleep(500);
        } while (!pings.equals(matches(server.requests(), ping)));
        say("VAST pings received: " + pings);
        // The regex takes the Name and, if present, the last Event or Message value in the post,
        // since the greedy .* runs to the last one; e.g. "Name":"Error" with "Message":"x" prints
        // Error:x, and a post with neither prints its name alone.
        say("analytics events received: " + matches(server.posts("analytics"),
                "\"Name\":\"(\\w+)\"(?:.*\"(?:Event|Message)\":\"([^\"]*)\")?"));
    }

    /** Renders a frame every 100 ms as the Cardboard view's GL thread would, the clock running on. */
    private static void render(BrivalixActivity ad, int ms) {
        // ms is cut into 100 ms steps and rounded up: 150 renders two frames and moves the clock
        // 200 ms.
        for (int t = 0; t < ms; t += 100) {
            ad.getCardboardView().renderFrame();
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Polls at most 1000 times, 20 ms apart, about 20 s in all, idling the main looper before each
     * sleep; the condition is checked once more after the loop so an answer arriving during the
     * last sleep still counts.
     */
    private static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        if (!done.getAsBoolean()) {
            throw new AssertionError("no " + what + " within 20 s");
        }
    }

    /** For each item that regex finds in, its groups joined by ':'. */
    private static List<String> matches(List<String> items, String regex) {
        // The regex must define at least two groups, or m.group(2) throws. Only an item's first
        // match counts, an item without a match adds nothing, and a group 2 that did not take part
        // leaves group 1 alone.
        List<String> found = new ArrayList<>();
        for (String item : items) {
            Matcher m = Pattern.compile(regex).matcher(item);
            if (m.find()) {
                found.add(m.group(2) == null ? m.group(1) : m.group(1) + ":" + m.group(2));
            }
        }
        return found;
    }

    private static void say(String line) {
        System.out.println("[host] " + line);
    }
}

/*
 * Helpers for Robolectric tests that drive the SDK from outside the way Unity does, against a
 * local test ad server. prepare resets the SDK's static state and must come first. init and start
 * then call BrivalixSDK.Init, loadAd adds LoadAd, and showAd and play run the ad activity. The
 * public statics server and base carry the running server and its root URL between these calls,
 * and stop must run after each test. Asynchronous answers are awaited through CountDownLatch or by
 * polling in await, each bounded at 20 seconds.
 */
package co.brivalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Intent;

import adserver.AdServer;
import co.brivalix.localstore.LocalStore;
import co.brivalix.sdk.BrivalixActivity;
import co.brivalix.sdk.BrivalixSDK;
import co.brivalix.sdk.ISDKInitCallbacks;
import co.brivalix.sdk.IUnityCallbacks;
import co.brivalix.sdk.SDKConfig;
import co.brivalix.sdk.UnityInterface;

import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * Plays Unity's part for the tests: starts the ad-server stand-in on loopback, points the SDK's
 * folder at it through sdkconfig.cfg, sets UnityPlayer.currentActivity and starts the SDK.
 */
public final class TestSdk {
    /**
     * Passed unchanged to BrivalixSDK.Init by init and loadAd, and expected back in the ad
     * request's applicationID parameter by LoadAdTest.
     */
    public static final String APP_ID = "5f3c9a2e-7b41-4d8a-9c06-2e1b7d4a8f30";
    public static final String PLACEMENT_ID = "1234-5678-9012";

    /**
     * Set by prepare and cleared by stop; analyticsPosts reads it, so it needs prepare to have
     * run.
     */
    public static AdServer server;
    /**
     * Joined directly with relative paths such as "config/" and "media/ad.mp4" to form the
     * server's URLs.
     */
    public static String base;

    /**
     * Forgets any SDK of an earlier test (the statics outlive a test in Robolectric's sandbox),
     * starts a new stand-in and writes sdkconfig.cfg. Returns the activity Unity would run in.
     */
    public static Activity prepare() {
        // Stopping first means prepare can be called again within one test without leaving the
        // earlier server running.
        stop();
        setStatic(BrivalixSDK.class, "isInitialized", false);
        setStatic(BrivalixSDK.class, "configuration", SDKConfig.createEmpty());
        setStatic(LocalStore.class, "rootDirectory", null);
        server = new AdServer(new File("stubs/adserver/content"));
        base = server.start();
        // setup() takes the activity through create, start and resume, so it can act as the
        // running Unity activity.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        LocalStore.initialize(activity);
        // Must follow LocalStore.initialize, because writeStoreFile resolves the file against
        // LocalStore.getRootDirectory(). The text is a configuration folder URL on the test
        // server, e.g. base + "config/".
        writeStoreFile("sdkconfig.cfg", base + "config/");
        return activity;
    }

    /** prepare(), then BrivalixSDK.Init as Unity calls it, waiting for OnSuccess. */
    public static Activity init() {
        Activity activity = prepare();
        final CountDownLatch success = new CountDownLatch(1);
        // OnFailure does nothing, so a failed Init shows up only as the 20 s wait running out and
        // the assertion below failing.
        BrivalixSDK.Init(APP_ID, new ISDKInitCallbacks() {
            @Override
            public void OnSuccess() {
                success.countDown();
            }

            @Override
            public void OnFailure(String message) {
            }
        });
        try {
            assertTrue("Init reached OnSuccess", success.await(20, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            fail();
        }
        return activity;
    }

    /**
     * BrivalixSDK.Init with appId as Unity calls it, waiting for its answer: null for OnSuccess,
     * else the OnFailure message.
     */
    public static String start(String appId) {
        // Starts as "no answer" so that a timeout, whose false result from await is not checked
        // here, returns that text instead of null and cannot pass for success.
        final String[] answer = {"no answer"};
        final CountDownLatch answered = new CountDownLatch(1);
        BrivalixSDK.Init(appId, new ISDKInitCallbacks() {
            @Override
            public void OnSuccess() {
                // null is the success answer, as start's callers compare against it.
                answer[0] = null;
                answered.countDown();
            }

            @Override
            public void OnFailure(String message) {
                answer[0] = message;
                answered.countDown();
            }
        });
        try {
            answered.await(20, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            fail();
        }
        return answer[0];
    }

    /**
     * Sets Unity's callbacks; each call lands in the returned list as "OnAdReady", "OnAdFinished"
     * or "OnAdError: " + message.
     */
    public static List<String> unityCalls() {
        // Synchronised so that callbacks made on other threads and the test thread's reads of the
        // list do not race.
        final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
        UnityInterface.SetUnityCallbacks(new IUnityCallbacks() {
            @Override
            public void OnAdFinished() {
                calls.add("OnAdFinished");
            }

            @Override
            public void OnAdError(String error) {
                calls.add("OnAdError: " + error);
            }

            @Override
            public void OnAdReady() {
                calls.add("OnAdReady");
            }
        });
        return calls;
    }

    /**
     * init(), then BrivalixSDK.Ads.LoadAd as Unity calls it, waiting for OnAdReady. Robolectric's
     * ShadowMediaPlayer stands in for the decoder: it prepares any data source as a 30 s video.
     * Returns Unity's calls (see unityCalls).
     */
    public static List<String> loadAd() {
        return loadAd("config/");
    }

    /** As loadAd(), with the configuration of the stand-in's folder config, e.g. "config-endcard/". */
    public static List<String> loadAd(String config) {
        // Does not go through init. The default sdkconfig.cfg that prepare writes is overwritten
        // below before Init reads it, so Init runs once against the chosen folder.
        prepare();
        writeStoreFile("sdkconfig.cfg", base + config);
        // start returns null only when OnSuccess was called.
        assertEquals(null, start(APP_ID));
        // MediaInfo(30000, 0) gives every data source a 30000 ms duration and a preparation delay
        // of 0, so preparing always completes.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
        // Callbacks are set before LoadAd, so OnAdReady cannot arrive before the list exists.
        List<String> calls = unityCalls();
        BrivalixSDK.Ads.LoadAd(PLACEMENT_ID);
        // Requires OnAdReady to be the first call; an OnAdError arriving first fails here.
        assertEquals("OnAdReady", await(() -> calls, 1).get(0));
        return calls;
    }

    /**
     * UnityInterface.ShowAd() as Unity calls it, then starts the activity the VR platform asked
     * for, as Android starts it (create, start, resume). Draw its frames with play().
     */
    public static ActivityController<BrivalixActivity> showAd() {
        UnityInterface.ShowAd();
        // Robolectric returns the intent ShowAd started from the Unity activity, or null if none
        // was started, in which case the next line throws.
        Intent intent = Shadows.shadowOf(UnityPlayer.currentActivity).getNextStartedActivity();
        assertEquals(BrivalixActivity.class.getName(), intent.getComponent().getClassName());
        // Building from that intent gives the activity whatever extras ShowAd put in it.
        return Robolectric.buildActivity(BrivalixActivity.class, intent).setup();
    }

    /**
     * Renders a frame through the Cardboard view every 100 ms of Robolectric's clock for ms, as
     * the view's GL thread would; ShadowMediaPlayer's position, info events and completion follow
     * the clock.
     */
    public static void play(BrivalixActivity activity, int ms) {
        // Steps are 100 ms, so a length that is not a multiple of 100 is rounded up. For example,
        // 250 draws frames at 0, 100 and 200 and advances the clock by 300 ms.
        for (int t = 0; t < ms; t += 100) {
            // The frame is drawn before the clock moves, so the first frame sees the starting
            // position.
            activity.getCardboardView().renderFrame();
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
    }

    public static void stop() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    public static void writeStoreFile(String name, String text) {
        // The file is placed in LocalStore's root, so LocalStore.initialize must already have run;
        // an existing file of that name is overwritten.
        try (FileWriter writer = new FileWriter(new File(LocalStore.getRootDirectory(), name))) {
            writer.write(text);
        } catch (IOException e) {
            // Rethrown unchecked so that tests need not declare IOException.
            throw new RuntimeException(e);
        }
    }

    /** Waits until the SDK thread has run everything queued so far. */
    public static void drainSdkThread() {
        final CountDownLatch done = new CountDownLatch(1);
        BrivalixSDK.ExecuteSDKThreadCommand(done::countDown);
        try {
            // A timeout fails the test here rather than letting it continue with work still
            // queued.
            assertTrue(done.await(20, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            fail();
        }
    }

    /** Polls until the list holds at least count items (running the main looper meanwhile). */
    public static <T> List<T> await(Supplier<List<T>> list, int count) {
        // Wall-clock deadline of 20 s. The supplier is called again on every pass, so it may
        // return a freshly filtered copy, as LoadAdTest's matching does.
        long end = System.currentTimeMillis() + 20000;
        while (list.get().size() < count && System.currentTimeMillis() < end) {
            // Running the main looper lets callbacks posted to the main thread arrive while the
            // test thread waits.
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                fail();
            }
        }
        List<T> result = list.get();
        // On timeout the message shows what the list held, e.g. "expected 2 items, got
        // [OnAdReady]".
        assertTrue("expected " + count + " items, got " + result, result.size() >= count);
        return result;
    }

    /** Whether the SDK logged a message containing text. */
    public static boolean logged(String text) {
        // Only Robolectric's captured log entries under the tag BrivalixSDK are searched; messages
        // under other tags are not seen.
        return ShadowLog.getLogsForTag("BrivalixSDK").stream().anyMatch(log -> log.msg.contains(text));
    }

    /**
     * Substring match, unlike LoadAdTest's matching, which needs a regex to match the whole
     * string.
     */
    public static List<String> containing(List<String> items, String text) {
        return items.stream().filter(item -> item.contains(text)).collect(Collectors.toList());
    }

    /** The bodies the stand-in's analytics receiver got that contain all of texts. */
    public static List<String> analyticsPosts(String... texts) {
        // A post counts only if it contains every one of texts; with no texts, every post matches.
        return server.posts("analytics").stream()
                .filter(post -> Arrays.asList(texts).stream().allMatch(post::contains)).collect(Collectors.toList());
    }

    public static void setStatic(Class<?> cls, String name, Object value) {
        try {
            Field field = cls.getDeclaredField(name);
            // setAccessible opens private fields, and set with a null target works only because
            // the field is static.
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Never instantiated; only the static helpers are used.
     */
    private TestSdk() {
    }
}

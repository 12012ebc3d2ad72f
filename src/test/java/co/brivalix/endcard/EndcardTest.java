package co.brivalix.endcard;

import static co.brivalix.TestSdk.analyticsPosts;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Process;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import co.brivalix.TestSdk;
import co.brivalix.ads.AdEndReason;
import co.brivalix.ads.AdUnit;
import co.brivalix.ads.AdViewResult;
import co.brivalix.sdk.BrivalixActivity;
import co.brivalix.sdk.BrivalixSDK;
import co.brivalix.sdk.BrivalixService;
import co.brivalix.sdk.BrivalixWebView;
import co.brivalix.sdk.engine.components.WebViewPanel;
import co.brivalix.sdk.graphics.Material;
import co.brivalix.sdk.graphics.uniforms.UniformFloat;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The endcard of vast/inline-endcard.xml (page endcard/page.html, timeout 5 s). Robolectric's
 * WebView runs no script: the tests play the page by calling the bridge it exposes as "Endcard".
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EndcardTest.RecordingWebView.class)
public class EndcardTest {
    /** Robolectric's WebView, keeping every URL loaded (the page and each script run in it). */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        static final List<String> loaded = new ArrayList<String>();

        @Implementation
        @Override
        protected void loadUrl(String url) {
            loaded.add(url);
            super.loadUrl(url);
        }
    }

    private ActivityController<BrivalixActivity> controller;
    private List<String> unity;

    @After
    public void tearDown() {
        if (controller != null) {
            controller.destroy();
        }
        TestSdk.stop();
        // A config's EndcardGazeJS stays in the static for every later web view.
        ReflectionHelpers.setStaticField(BrivalixWebView.class, "gazeScript",
                "window.GazeHandler.Gaze(%d,%d);");
    }

    @Test
    public void theEndcardFollowsTheVideoTakesGazeAndTriggerAndExitEndsTheAdAsFinished() {
        BrivalixActivity activity = showEndcard(31000);
        BrivalixWebView page = webView(activity);
        assertEquals(asList(TestSdk.base + "endcard/page.html",
                "javascript:window.EndcardData = JSON.parse('{\\u0022Campaign\\u0022: \\u0022Spring \\u0027launch\\u0027"
                        + "\\u0022, \\u0022Variant\\u0022: 2, \\u0022Offer\\u0022: {\\u0022Coins\\u0022: 100}}');",
                "javascript:document.body.className = 'vr';",
                // The gaze of the left eye, which sits 32 mm left of the head's centre.
                "javascript:window.GazeHandler.Gaze(634,360);",
                "javascript:if(window.OnEndcardShown != null){window.OnEndcardShown();}else{console.log('No Callback');}"),
                RecordingWebView.loaded);
        TestSdk.await(() -> analyticsPosts("\"Event\":\"EndcardShown\"", "\"Variant\":2.0", "\"Campaign\":\"Spring 'launch'\""), 1);
        assertFalse(analyticsPosts("\"Event\":\"EndcardShown\"").get(0).contains("Offer"));

        // The page is the display's texture, faded in over a second of (capped) frame time.
        Material display = adUnit(activity).getScene().getComponent(Material.class);
        WebViewPanel panel = (WebViewPanel) display.getTexture("u_tex1").texture;
        assertTrue(panel.isFading());
        TestSdk.play(activity, 3000);
        assertEquals(1.0f, ((UniformFloat) display.getUniform("u_fade")).value, 0.0f);
        assertFalse(panel.isFading());

        // The trigger taps the page where the gaze is, on the 1280x720 page.
        List<String> taps = new ArrayList<String>();
        page.setOnTouchListener((view, event) -> taps.add(event.getAction() + " " + event.getX() + "," + event.getY()));
        activity.onCardboardTrigger();
        assertEquals(asList(MotionEvent.ACTION_DOWN + " 634.0,360.0", MotionEvent.ACTION_UP + " 634.0,360.0"), taps);

        bridge(page).Exit();
        TestSdk.play(activity, 2000);
        assertEquals(asList("OnAdReady", "OnAdFinished"), unity);
        assertEquals(AdEndReason.AD_FINISHED, BrivalixSDK.Ads.ConsumeLastAdViewResult().reason);
        TestSdk.await(() -> analyticsPosts("\"Event\":\"EndcardClosed\"", "\"Reason\":\"Exit\"", "endcard/page.html"), 1);
    }

    @Test
    public void exitAfterDownloadNowClosesAsExitBackoutAndEndsTheAdAsFinished() {
        BrivalixActivity activity = showEndcard(31000);
        EndcardJavascriptCallbacks bridge = bridge(webView(activity));
        bridge.DownloadNow();
        bridge.Exit();
        TestSdk.play(activity, 2000);
        assertEquals(asList("OnAdReady", "OnAdFinished"), unity);
        assertEquals(AdEndReason.AD_FINISHED, BrivalixSDK.Ads.ConsumeLastAdViewResult().reason);
        TestSdk.await(() -> analyticsPosts("\"Event\":\"EndcardClosed\"", "\"Reason\":\"ExitBackout\""), 1);
    }

    @Test
    public void theConfigsEndcardGazeJsTakesThePlaceOfTheDefaultGazeScript() {
        showEndcard("config-endcard-gaze/", 31000);
        List<String> loaded = RecordingWebView.loaded;
        assertTrue(loaded.toString(), loaded.contains("javascript:Page.look({x: 634, y: 360});"));
    }

    @Test
    public void downloadLaterPostsTheAppsNotificationWhoseTapOpensTheStoreAndWhoseDismissalIsReported() {
        BrivalixActivity activity = showEndcard(31000);
        bridge(webView(activity)).DownloadLater();

        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Sample App", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Install the sample app", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(32, notification.getLargeIcon().loadDrawable(activity).getIntrinsicWidth());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        Intent dismissed = shadowOf(notification.deleteIntent).getSavedIntent();
        assertTrue(shadowOf(notification.contentIntent).isServiceIntent());
        assertEquals(BrivalixService.class.getName(), open.getComponent().getClassName());
        assertEquals("OPENSTORE", open.getStringExtra("command"));
        assertEquals("market://details?id=com.example.sampleapp", open.getStringExtra("uri"));
        assertEquals("NOTIFICATION_DISMISSED", dismissed.getStringExtra("command"));
        assertTrue(dismissed.hasExtra("analyticsHeader") && dismissed.hasExtra("analyticsSettings"));

        TestSdk.play(activity, 2000);
        assertEquals(asList("OnAdReady", "OnAdFinished"), unity);
        TestSdk.await(() -> analyticsPosts("\"Event\":\"EndcardClosed\"", "\"Reason\":\"InstallLater\""), 1);
    }

    @Test
    public void downloadNowKeepsTheEndcardUpUntilTheAccelerometerSeesTheHeadsetTakenOffThenOpensTheStore() {
        BrivalixActivity activity = showEndcard(31000);
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager shadowSensors = shadowOf(sensors);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowSensors.addSensor(accelerometer);
        EndcardJavascriptCallbacks bridge = bridge(webView(activity));
        bridge.DownloadNow();
        bridge.DownloadNow();
        assertEquals(1, shadowSensors.getListeners().size());

        // Past the timeout the endcard stays up; only more than ten readings in a row above 7 on
        // the y axis count as the headset taken off.
        TestSdk.play(activity, 20000);
        tilt(shadowSensors, accelerometer, 10, 9.8f);
        tilt(shadowSensors, accelerometer, 1, 2.0f);
        tilt(shadowSensors, accelerometer, 10, 9.8f);
        assertEquals(asList("OnAdReady"), unity);
        assertFalse(activity.isFinishing());
        tilt(shadowSensors, accelerometer, 1, 9.8f);

        assertEquals(asList("OnAdReady", "OnAdFinished"), unity);
        AdViewResult result = BrivalixSDK.Ads.ConsumeLastAdViewResult();
        assertEquals(AdEndReason.AD_FINISHED, result.reason);
        assertTrue(result.succeeded);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.example.sampleapp", store.getDataString());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        TestSdk.await(() -> analyticsPosts("\"Event\":\"EndcardClosed\"", "\"Reason\":\"InstallNow\""), 1);
    }

    @Test
    public void withoutADismissalTheEndcardClosesItselfAfterItsTimeoutCountedInCappedFrameTimes() {
        // 100 ms frames count as 33 ms each: 5 s take 152 frames.
        BrivalixActivity activity = showEndcard(43000);
        assertEquals(asList("OnAdReady"), unity);
        TestSdk.play(activity, 5000);
        assertEquals(asList("OnAdReady", "OnAdFinished"), unity);
        assertEquals(AdEndReason.AD_FINISHED, BrivalixSDK.Ads.ConsumeLastAdViewResult().reason);
        TestSdk.await(() -> analyticsPosts("\"Event\":\"EndcardClosed\"", "\"Reason\":\"Timeout\""), 1);
    }

    @Test
    public void thePagesAnalyticsBeaconsAreLoggedAndAMalformedOneIsReportedAsAnError() {
        EndcardJavascriptCallbacks bridge = bridge(webView(showEndcard(100)));
        assertEquals(1, bridge.GetAPIVersion());

        bridge.SendAnalyticsMessage("{\"Event\": \"EndcardPageShown\", \"Dependencies\": [\"Device\"], \"Datablobs\": "
                + "[{\"type\": \"EndcardPage\", \"Button\": \"later\", \"Seconds\": 2.5, \"Nested\": {\"a\": 1}}]}");
        String beacon = TestSdk.await(() -> analyticsPosts("\"Name\":\"EndcardPageShown\""), 1).get(0);
        assertTrue(beacon, beacon.contains("{\"Type\":\"EndcardPage\",\"Data\":{\"Button\":\"later\",\"Seconds\":2.5}}")
                && beacon.contains("\"Type\":\"Device\""));

        bridge.SendAnalyticsMessage("{\"Dependencies\": []}");
        TestSdk.await(() -> TestSdk.server.posts("errors").stream()
                .filter(post -> post.contains("Error in Javascript SendAnalyticsMessage")).collect(Collectors.toList()), 1);
    }

    /** Loads the endcard ad, shows it and plays ms of it (the video takes 30 s). */
    private BrivalixActivity showEndcard(int ms) {
        return showEndcard("config-endcard/", ms);
    }

    private BrivalixActivity showEndcard(String config, int ms) {
        RecordingWebView.loaded.clear();
        unity = TestSdk.loadAd(config);
        controller = TestSdk.showAd();
        TestSdk.play(controller.get(), ms);
        return controller.get();
    }

    private static void tilt(ShadowSensorManager sensors, Sensor accelerometer, int readings, float y) {
        for (int i = 0; i < readings; i++) {
            sensors.sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder(accelerometer, new float[] {0.0f, y, 0.0f}).build());
        }
    }

    private static AdUnit adUnit(BrivalixActivity activity) {
        return ReflectionHelpers.getField(activity, "adUnit");
    }

    private static BrivalixWebView webView(BrivalixActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            View child = content.getChildAt(i);
            if (child instanceof BrivalixWebView) {
                return (BrivalixWebView) child;
            }
        }
        throw new AssertionError("no web view");
    }

    private static EndcardJavascriptCallbacks bridge(BrivalixWebView page) {
        return (EndcardJavascriptCallbacks) ((ShadowWebView) shadowOf(page)).getJavascriptInterface("Endcard");
    }
}

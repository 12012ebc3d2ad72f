/*
 * Checks the analytics posts the SDK sends to the stub server's /analytics endpoint: which events
 * go out, in what order, with what header and which data blobs each one carries. Each post is JSON
 * with a Name, a Header and an Entries array of Type and Data pairs. The static helpers sent,
 * awaitPost, data and types search those posts, so a test can pick a blob out by its Type. The
 * game side is driven through UnityInterface, and tearDown stops the SDK between tests.
 */
package co.brivalix.analytics;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import co.brivalix.TestSdk;
import co.brivalix.ads.AdTimings;
import co.brivalix.endcard.EndcardAnalyticsEvent;
import co.brivalix.sdk.BrivalixSDK;
import co.brivalix.sdk.UnityInterface;
import co.brivalix.vast.TrackingEvent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.xml.parsers.DocumentBuilderFactory;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    @After
    public void tearDown() {
        TestSdk.stop();
    }

    @Test
    public void gameStateOfEveryTypeGoesWithEventsWhoseConfigListsIt() throws Exception {
        TestSdk.init();
        // One value of each kind: string, double, float, boolean and int.
        UnityInterface.SubmitGameState("S", "level 2");
        UnityInterface.SubmitGameState("D", 0.25);
        UnityInterface.SubmitGameState("F", 1.5f);
        UnityInterface.SubmitGameState("B", true);
        UnityInterface.SubmitGameState("I", 7);
        UnityInterface.SubmitComfortRating(3, "");

        JSONObject state = data(awaitPost("ComfortWidget"), "GameState");
        // JSON parsing turns 1.5f into a Double, so it compares equal to 1.5.
        assertEquals(asList("level 2", 0.25, 1.5, true, 7),
                asList(state.get("S"), state.get("D"), state.get("F"), state.get("B"), state.get("I")));
    }

    @Test
    public void comfortRatingCarriesComfortDataAndTheConfiguredBlobs() throws Exception {
        TestSdk.init();
        // SetUnityCallbacks starts performance gathering, so the 16 ms sample below reaches the
        // post.
        UnityInterface.SetUnityCallbacks(null);
        UnityInterface.SubmitPerformanceData(new float[] {16}, 1);
        UnityInterface.SubmitGameState("Level", 2);
        UnityInterface.SubmitComfortRating(4, "steady");

        JSONObject post = awaitPost("ComfortWidget");
        // ComfortData comes first, followed by the blobs this event is configured with, in this
        // exact order.
        assertEquals(asList("ComfortData", "Device", "PerformanceData", "GameState"), types(post));
        assertEquals(4, data(post, "ComfortData").getInt("Rating"));
        assertEquals("steady", data(post, "ComfortData").getString("Comment"));
    }

    @Test
    public void hmdRemovalIsSentWithAndWithoutThePosition() throws Exception {
        TestSdk.init();
        UnityInterface.OnHMDRemoval();
        UnityInterface.OnHMDRemoval(0.5f, 1f, -2f);

        List<JSONObject> posts = TestSdk.await(() -> sent("HMDRemoval"), 2);
        JSONObject plain = data(posts.get(0), "HMDRemoval");
        JSONObject placed = data(posts.get(1), "HMDRemoval");
        // Without a position the post carries SessionTime and no X key at all, rather than a zero
        // value.
        assertTrue(plain.has("SessionTime"));
        assertFalse(plain.has("X"));
        assertEquals(0.5, placed.getDouble("X"), 0);
        assertEquals(1, placed.getDouble("Y"), 0);
        assertEquals(-2, placed.getDouble("Z"), 0);
    }

    @Test
    public void performanceDataIsGatheredOnlyAfterSetUnityCallbacks() throws Exception {
        TestSdk.init();
        // Clearing the static tracker puts UnityInterface back in its state before
        // SetUnityCallbacks, whatever an earlier test left there.
        TestSdk.setStatic(UnityInterface.class, "performanceTracker", null);
        // Dropped because no tracker exists yet, so the first HMDRemoval has no PerformanceData.
        UnityInterface.SubmitPerformanceData(new float[] {100}, 1);
        UnityInterface.OnHMDRemoval();
        UnityInterface.SetUnityCallbacks(null);
        // The count is 2 over three values, so only 16 and 18 are taken: the average is 17, the
        // minimum 16 and the maximum 18, and 99 never counts.
        UnityInterface.SubmitPerformanceData(new float[] {16, 18, 99}, 2);
        UnityInterface.OnHMDRemoval();

        List<JSONObject> posts = TestSdk.await(() -> sent("HMDRemoval"), 2);
        assertEquals(null, data(posts.get(0), "PerformanceData"));
        JSONObject performance = data(posts.get(1), "PerformanceData");
        assertEquals(2, performance.getInt("Samples"));
        assertEquals(17, performance.getDouble("Average"), 0);
        assertEquals(16, performance.getDouble("Min"), 0);
        assertEquals(18, performance.getDouble("Max"), 0);
    }

    @Test
    public void onQuitEndsTheSessionAndSendsSessionEnd() throws Exception {
        TestSdk.init();
        UnityInterface.OnQuit();

        JSONObject session = data(awaitPost("SessionEnd"), "SessionData");
        assertEquals(BrivalixSDK.GetSessionID(), session.getString("SessionID"));
        assertTrue(session.has("End"));
        // No ad was shown in this session.
        assertEquals(0, session.getInt("AdsShown"));
    }

    @Test
    public void loggedEventsArePostedInOrderFromTheSdkThreadWithRisingMessageIds() throws Exception {
        TestSdk.init();
        // Empties the SDK thread's queue so the blocking command below is the next one to run.
        TestSdk.drainSdkThread();
        final CountDownLatch hold = new CountDownLatch(1);
        // Blocks the SDK thread until hold is released, so the HMDRemoval event waits queued
        // behind it.
        BrivalixSDK.ExecuteSDKThreadCommand(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
            }
        });
        UnityInterface.OnHMDRemoval();
        assertEquals("queued for the SDK thread", 0, sent("HMDRemoval").size());
        hold.countDown();
        awaitPost("HMDRemoval");

        List<String> names = new ArrayList<>();
        int lastId = 0;
        // Every post in send order must carry this app and session, a UTC time in ISO form, and a
        // MessageID larger than the one before.
        for (JSONObject post : sent(null)) {
            JSONObject header = post.getJSONObject("Header");
            assertEquals(TestSdk.APP_ID, header.getString("AppID"));
            assertEquals(BrivalixSDK.GetSessionID(), header.getString("SessionID"));
            assertTrue(header.getString("Time").matches("\\d{4}-\\d\\d-\\d\\dT.*Z"));
            assertTrue(header.getInt("MessageID") > lastId);
            lastId = header.getInt("MessageID");
            names.add(post.getString("Name"));
        }
        // Other events may fall in between; only the order of these three is checked, with the
        // advertiser-ID Error after SessionStart.
        names.retainAll(asList("SessionStart", "Error", "HMDRemoval"));
        assertEquals(asList("SessionStart", "Error", "HMDRemoval"), names);
    }

    @Test
    public void trackerAndEndcardRecordsGoOutAsAdEventsWithTheirAdEventData() throws Exception {
        TestSdk.init();
        // A start Tracking element parsed from XML and fired for creative c1.
        new TrackingEvent(DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader("<Tracking event=\"start\">" + TestSdk.base
                        + "track?ev=start</Tracking>"))).getDocumentElement(), "c1", null).fire(new AdTimings());
        EndcardAnalyticsEvent endcard = new EndcardAnalyticsEvent("https://endcard.example/");
        endcard.close(EndcardAnalyticsEvent.CloseReason.InstallLater);
        // The second close is not posted: only one EndcardClosed goes out, and it keeps the first
        // reason.
        endcard.close(EndcardAnalyticsEvent.CloseReason.Exit);
        UnityInterface.OnHMDRemoval();

        // The tracker's post is found by its AdEventData Event, start, and carries the same empty
        // advertising ID as DeviceID.
        assertEquals("", data(awaitPost("start"), "AdEventData").getString("DeviceID"));
        awaitPost("HMDRemoval");
        List<JSONObject> closed = sent("EndcardClosed");
        assertEquals(1, closed.size());
        assertEquals("InstallLater", data(closed.get(0), "AdEventData").getString("Reason"));
        assertEquals("https://endcard.example/", data(closed.get(0), "AdEventData").getString("URL"));
    }

    @Test
    public void withoutPlayServicesTheEmptyAdvertisingIdIsTheDeviceId() throws Exception {
        TestSdk.init();

        assertEquals("", data(awaitPost("SessionStart"), "Device").getString("DeviceID"));
        assertEquals("Error fetching advertiser ID",
                data(awaitPost("Error"), "ErrorEventData").getString("Message"));
    }

    @Test
    public void eventDisabledByItsConfigIsNotSent() throws Exception {
        TestSdk.prepare();
        // The store file holds the config address, so Init reads the config-off variant, in which
        // HMDRemoval is disabled.
        TestSdk.writeStoreFile("sdkconfig.cfg", TestSdk.base + "config-off/");
        BrivalixSDK.Init(TestSdk.APP_ID, null);
        awaitPost("SessionStart");
        UnityInterface.OnHMDRemoval();
        UnityInterface.SubmitComfortRating(1, "");

        // Events go out in call order, so ComfortWidget arriving shows the earlier HMDRemoval was
        // dropped, not delayed.
        awaitPost("ComfortWidget");
        assertEquals(0, sent("HMDRemoval").size());
    }

    @Test
    public void eventCarriesItsConfiguredBlobsWithDataAndItsDependencies() throws Exception {
        TestSdk.init();
        // The VAST request fails with 404, yet an AdAttempt is still posted.
        TestSdk.server.setStatus("vast/ad.xml", 404);
        UnityInterface.SubmitGameState("Level", 3);
        BrivalixSDK.Ads.LoadAd("1234-5678-9012");
        // Waits for the preload to end, so the AdAttempt comes before the HMDRemoval call.
        BrivalixSDK.Ads.Preload.join(20000);
        UnityInterface.OnHMDRemoval();

        // AdEvent lists AdEventData; AdAttempt depends on Device. HMDRemoval lists ComfortData,
        // HMDRemoval and PerformanceData (no data here) but not GameState.
        assertEquals(asList("AdEventData", "Device"), types(awaitPost("AdAttempt")));
        assertEquals(asList("HMDRemoval"), types(awaitPost("HMDRemoval")));
    }

    /**
     * The analytics posts named name (or, for an AdEvent, whose AdEventData Event is name); all
     * of them for null.
     */
    public static List<JSONObject> sent(String name) {
        List<JSONObject> found = new ArrayList<>();
        // Every body is parsed; a post that is not JSON fails the test with the body as the
        // message.
        for (String body : TestSdk.server.posts("/analytics")) {
            try {
                JSONObject post = new JSONObject(body);
                // Null for posts without AdEventData, so those match by Name alone.
                JSONObject adEvent = data(post, "AdEventData");
                if (name == null || name.equals(post.getString("Name"))
                        || (adEvent != null && name.equals(adEvent.getString("Event")))) {
                    found.add(post);
                }
            } catch (JSONException e) {
                throw new AssertionError(body, e);
            }
        }
        return found;
    }

    public static JSONObject awaitPost(String name) {
        // The first matching post, once at least one has arrived.
        return TestSdk.await(() -> sent(name), 1).get(0);
    }

    public static JSONObject data(JSONObject post, String type) throws JSONException {
        JSONArray entries = post.getJSONArray("Entries");
        for (int i = 0; i < entries.length(); i++) {
            if (type.equals(entries.getJSONObject(i).getString("Type"))) {
                return entries.getJSONObject(i).getJSONObject("Data");
            }
        }
        // Null when no entry has this type, which the tests use to assert that a blob is absent.
        return null;
    }

    /**
     * Types in the order the entries appear, which the tests compare exactly.
     */
    private static List<String> types(JSONObject post) throws JSONException {
        List<String> types = new ArrayList<>();
        JSONArray entries = post.getJSONArray("Entries");
        for (int i = 0; i < entries.length(); i++) {
            types.add(entries.getJSONObject(i).getString("Type"));
        }
        return types;
    }
}

/*
 * End-to-end tests of BrivalixSDK.Ads.LoadAd against the local test ad server. Each test starts
 * the SDK through TestSdk with one of the server's config folders and checks the requests the
 * server saw, the Unity callbacks collected by TestSdk.unityCalls, and the SDK log. Playback runs
 * on ShadowMediaPlayer, whose MediaInfo decides whether preparing succeeds. Failed loads are
 * expected to end with OnAdError "Ad failed to load" and leave the component neither loading nor
 * ready, so that a later LoadAd can run.
 */
package co.brivalix.ads;

import static co.brivalix.TestSdk.logged;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaPlayer;
import android.os.Environment;

import co.brivalix.TestSdk;
import co.brivalix.localstore.LocalStore;
import co.brivalix.localstore.VideoCache;
import co.brivalix.sdk.BrivalixSDK;
import co.brivalix.sdk.stream.FileStreamSource;
import co.brivalix.sdk.stream.MediaSource;
import co.brivalix.vast.VastSession;
import co.brivalix.vast.creatives.TimingInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class LoadAdTest {
    private static final String PLACEMENT = TestSdk.PLACEMENT_ID;

    @After
    public void tearDown() {
        // Frees the proxy's port for the next test.
        BackgroundAdRequest request = BrivalixSDK.Ads == null ? null : BrivalixSDK.Ads.Preload;
        if (request != null && request.mediaLoader != null) {
            request.mediaLoader.releasePlayer();
        }
        TestSdk.stop();
    }

    @Test
    public void loadAdFollowsTheWrapperToTheInLineAdAndReachesOnAdReadyWithVideoAndScene() {
        TestSdk.loadAd();
        AdComponent ads = BrivalixSDK.Ads;
        assertTrue(ads.GetIsAdReady());
        assertFalse(ads.GetIsAdLoading());

        List<String> requests = TestSdk.server.requests();
        // The regex quotes the fixed parts and leaves messageID and sessionTime as \d+, so their
        // values need not be known. ignoreList is empty on a first attempt.
        String vastRequest = Pattern.quote("GET /vast/ad.xml?placeid=" + PLACEMENT + "&ignoreList=&applicationID="
                + TestSdk.APP_ID + "&sessionID=" + BrivalixSDK.GetSessionID() + "&messageID=") + "\\d+&sessionTime=\\d+"
                + Pattern.quote("&transactionID=" + ads.GetCurrentTransactionDetails().id);
        assertEquals(1, matching(requests, vastRequest).size());
        // The InLine document must be fetched after the wrapper request that leads to it. indexOf
        // gives -1 if it was never fetched, which fails the comparison.
        assertTrue(requests.indexOf("GET /vast/inline.xml") > requests.indexOf(matching(requests, vastRequest).get(0)));
        // containsAll checks presence only, not the order of the media HEAD and GET.
        assertTrue(requests.containsAll(Arrays.asList("HEAD /media/ad.mp4", "GET /media/ad.mp4", "GET /scenes/sample.isf")));

        VastSession vast = ads.Preload.vastAd;
        assertEquals(1, vast.getWrapperCount());
        assertEquals("ad-1001", ads.GetCurrentTransactionDetails().adRequestKey);
        TimingInfo linear = vast.getLinearCreative();
        assertEquals(30000, linear.duration);
        // Times are in milliseconds: 30000 is the 30 s video and 5000 the skip offset.
        assertEquals(5000, linear.skipOffset);
        assertEquals(Arrays.asList("creativeView", "start", "complete", "skip"), events(linear.trackingEvents));
        // The quartile and progress events are kept apart from the other tracking events in
        // resultEvents.
        assertEquals(Arrays.asList("firstQuartile", "midpoint", "thirdQuartile", "progress"), events(linear.resultEvents));
        assertEquals(TestSdk.base + "media/ad.mp4", ads.Preload.mediaLoader.getVideoUrl());
        assertTrue(ads.Preload.mediaLoader.getReady());
        assertTrue(ads.Preload.scene != null);

        // Analytics posts are polled for rather than read once, since they may arrive after
        // OnAdReady.
        TestSdk.await(() -> matching(TestSdk.server.posts("analytics"), ".*\"Event\":\"AdAttempt\".*"), 1);
        String diagnostic = TestSdk.await(() -> matching(TestSdk.server.posts("analytics"),
                ".*\"Event\":\"AdLoadDiagnostic\".*"), 1).get(0);
        // MediaSize 8192 is the byte length of the server's media/ad.mp4, the same length the
        // range test below reads up to.
        assertTrue(diagnostic, diagnostic.contains("\"WrapperDepth\":1") && diagnostic.contains("\"VASTRetries\":0")
                && diagnostic.contains("\"MediaSize\":8192")
                && diagnostic.contains("\"WasLocalAdCacheHit\":false"));
    }

    @Test
    public void loadAdOnlyLogsForABadPlacementIdOrAnUninitialisedSdk() {
        TestSdk.init();
        // The first ID has one group too few and the second has a letter; both are expected to be
        // refused as invalid placement IDs.
        BrivalixSDK.Ads.LoadAd("1234-5678");
        BrivalixSDK.Ads.LoadAd("12a4-5678-9012");
        // With isInitialized forced off, even the valid placement is only logged and no load
        // starts.
        TestSdk.setStatic(BrivalixSDK.class, "isInitialized", false);
        BrivalixSDK.Ads.LoadAd(PLACEMENT);
        assertFalse(BrivalixSDK.Ads.GetIsAdLoading());
        assertTrue(logged("Invalid placement ID") && logged("SDK not initialized"));
    }

    @Test
    public void aLoopingWrapperIsRetriedWithItsAdOnTheIgnoreListThenFailsTheLoad() {
        BackgroundAdRequest request = loadAdAndFail("config-retry/");
        assertTrue(logged("No ad, reason:300"));
        List<String> requests = matching(TestSdk.server.requests(), "GET /vast/loop\\.xml\\?.*");
        // The first request and ten retries, each ignoring the looping ad once more.
        assertEquals(1 + BackgroundAdRequest.MAX_VAST_RETRIES, requests.size());
        // vastRetries stops at MAX_VAST_RETRIES, so the number of fetches is one more than the
        // number of retries.
        assertEquals(BackgroundAdRequest.MAX_VAST_RETRIES, (int) ReflectionHelpers.getField(request, "vastRetries"));
        assertTrue(requests.get(0).contains("&ignoreList=&"));
        // Each retry appends the looping ad's ID once more, joined with '-'; after two retries the
        // list reads loop-3001-loop-3001.
        assertTrue(requests.get(1).contains("&ignoreList=loop-3001&"));
        assertTrue(requests.get(2).contains("&ignoreList=loop-3001-loop-3001&"));
        assertFalse(BrivalixSDK.Ads.GetIsAdLoading() || BrivalixSDK.Ads.GetIsAdReady());
    }

    @Test
    public void aWrapperChainDeeperThanMaxWrapperDepthFailsWith302WhichIsNotRetried() {
        // MaxWrapperDepth 1: loop.xml is fetched twice (the request, then its VASTAdTagURI), and the
        // depth limit ends the chain before the loop check would.
        loadAdAndFail("config-deep/");
        assertTrue(logged("No ad, reason:302") && !logged("No ad, reason:300"));
        assertEquals(2, matching(TestSdk.server.requests(), "GET /vast/loop\\.xml.*").size());
    }

    @Test
    public void aWrapperWithFollowAdditionalWrappersFalseRefusesTheNextWrapperWith300() {
        // vast/nofollow.xml leads to the wrapper vast/ad.xml, which would lead on to the InLine ad.
        loadAdAndFail("config-nofollow/");
        assertTrue(logged("No ad, reason:300"));
        List<String> requests = TestSdk.server.requests();
        // The refused wrapper ad.xml is fetched on the first attempt and on every retry, 11 times
        // with ten retries.
        assertEquals(1 + BackgroundAdRequest.MAX_VAST_RETRIES, matching(requests, "GET /vast/ad\\.xml").size());
        // The second nofollow request is the first retry, and it already ignores the refused
        // wrapper's ad ID.
        assertTrue(matching(requests, "GET /vast/nofollow\\.xml\\?.*").get(1).contains("&ignoreList=wrapper-2001&"));
        assertFalse(requests.contains("GET /vast/inline.xml"));
    }

    @Test
    public void aPlayerThatFailsToPrepareEndsInOnAdErrorAndTheNextLoadSucceeds() {
        TestSdk.init();
        List<String> calls = TestSdk.unityCalls();
        List<ShadowMediaPlayer> players = Collections.synchronizedList(new ArrayList<ShadowMediaPlayer>());
        // Every MediaPlayer created is recorded, so the test can count players and find the one
        // left preparing.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // The decoder never finishes preparing; it reports an error instead.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, -1));
        BrivalixSDK.Ads.LoadAd(PLACEMENT);
        // This second LoadAd arrives while the first is still loading, and is only logged.
        BrivalixSDK.Ads.LoadAd(PLACEMENT);
        assertTrue(logged("Ad already loading"));
        // With a preparation delay of -1 the player stays in PREPARING, so the test raises the
        // error itself through the error listener.
        TestSdk.await(() -> players.stream().filter(p -> p.getState() == ShadowMediaPlayer.State.PREPARING)
                .collect(Collectors.toList()), 1).get(0).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);

        assertEquals("OnAdError: Ad failed to load", TestSdk.await(() -> calls, 1).get(0));
        assertFalse(BrivalixSDK.Ads.GetIsAdLoading() || BrivalixSDK.Ads.GetIsAdReady());
        // A preparation delay of 0 again, so the next load's player finishes preparing.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
        BrivalixSDK.Ads.LoadAd(PLACEMENT);
        assertEquals("OnAdReady", TestSdk.await(() -> calls, 2).get(1));
        // Exactly two players: one for each load that ran, none for the LoadAd refused as already
        // loading.
        assertEquals(2, players.size());
    }

    @Test
    public void aFailedMediaDownloadOrAnUnreadableVastDocumentEndsInOnAdError() {
        TestSdk.init();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
        List<String> calls = TestSdk.unityCalls();
        TestSdk.server.setStatus("media/ad.mp4", 404);
        BrivalixSDK.Ads.LoadAd(PLACEMENT);
        assertEquals("OnAdError: Ad failed to load", TestSdk.await(() -> calls, 1).get(0));
        assertFalse(BrivalixSDK.Ads.GetIsAdLoading() || BrivalixSDK.Ads.GetIsAdReady());

        // An empty answer is a VAST parse error, which is also reported to Unity as it happens.
        TestSdk.server.setStatus("vast/inline.xml", 200);
        BrivalixSDK.Ads.LoadAd(PLACEMENT);
        // Waits for two "Ad failed to load" calls, one for each load, because the parse error is
        // reported in between.
        TestSdk.await(() -> matching(calls, "OnAdError: Ad failed to load"), 2);
        assertTrue(calls.contains("OnAdError: Vast parse error"));
        assertFalse(BrivalixSDK.Ads.GetIsAdLoading() || BrivalixSDK.Ads.GetIsAdReady());
    }

    @Test
    public void anAdWithNoProgressiveMediaFileFailsWith403AndTheNextLoadRunsAgain() {
        TestSdk.prepare();
        TestSdk.writeStoreFile("sdkconfig.cfg", TestSdk.base + "config-streaming/");
        // The answer of start is not checked; the load below is what is tested.
        TestSdk.start(TestSdk.APP_ID);
        List<String> calls = TestSdk.unityCalls();
        BrivalixSDK.Ads.LoadAd(PLACEMENT);
        // Order matters: the specific reason comes before the general failure.
        assertEquals(Arrays.asList("OnAdError: No supported media file", "OnAdError: Ad failed to load"),
                TestSdk.await(() -> calls, 2));
        assertFalse(BrivalixSDK.Ads.GetIsAdLoading() || BrivalixSDK.Ads.GetIsAdReady());
        BrivalixSDK.Ads.LoadAd(PLACEMENT);
        // Four calls show that the second load ran in full and reported both errors again, instead
        // of being refused as already loading.
        TestSdk.await(() -> calls, 4);
        assertFalse(logged("Ad already loading"));
        assertEquals(2, matching(TestSdk.server.requests(), "GET /vast/inline-streaming\\.xml\\?.*").size());
    }

    @Test
    public void aVideoThePlayerCannotOpenOrAnUnreadableAdFailsTheLoad() {
        TestSdk.init();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
        List<String> calls = TestSdk.unityCalls();
        VideoCache cache = BrivalixSDK.Ads.GetVideoCache();
        // An 8-byte file is cached under the media URL, and the player is set to throw IOException
        // for that file's path, so opening the cached video fails.
        cache.store(TestSdk.base + "media/ad.mp4", new byte[8]);
        ShadowMediaPlayer.addException(DataSource.toDataSource("file:///"
                + cache.getCachedFile(TestSdk.base + "media/ad.mp4").getAbsolutePath()), new IOException("unreadable"));
        BrivalixSDK.Ads.LoadAd(PLACEMENT);
        assertEquals(Arrays.asList("OnAdError: Invalid media file", "OnAdError: Ad failed to load"),
                TestSdk.await(() -> calls, 2));

        // An Ad whose sequence is not a number.
        loadAdAndFail("config-badsequence/");
        assertFalse(BrivalixSDK.Ads.GetIsAdLoading() || BrivalixSDK.Ads.GetIsAdReady());
    }

    @Test
    public void theVideoCacheDropsTheOldestVideosUntilTheNewOneFits() {
        TestSdk.init();
        // A 250-byte cache: two 100-byte videos fit, and a third forces one out.
        ReflectionHelpers.setField(BrivalixSDK.GetCurrentConfiguration(), "adVideoCacheMaxSize", 250);
        VideoCache cache = new VideoCache();
        cache.store("http://a/new", new byte[100]);
        cache.store("http://a/old", new byte[100]);
        // Dating old's file back to 1000 ms after the epoch makes it the oldest, although it was
        // stored second. The outcome shows that eviction follows file time, not store order.
        cache.getCachedFile("http://a/old").setLastModified(1000);
        cache.store("http://a/third", new byte[100]);
        assertFalse(cache.isCached("http://a/old"));
        assertTrue(cache.isCached("http://a/new") && cache.isCached("http://a/third"));
        // Larger than the whole cache: not kept, nothing removed.
        cache.store("http://a/huge", new byte[300]);
        assertFalse(cache.isCached("http://a/huge"));
        // 200 bytes is new plus third, unchanged by the refused 300-byte video.
        assertEquals(200, cache.getSize());
    }

    @Test
    public void anAdWithoutExtensionsLoadsTheConfiguredSceneUnderTheNameSceneCache() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        TestSdk.loadAd("config-plain/");
        assertEquals(0, BrivalixSDK.Ads.Preload.vastAd.getWrapperCount());
        assertTrue(TestSdk.server.requests().contains("GET /scenes/sample.isf"));
        assertTrue(new File(LocalStore.getRootDirectory(), "cache/SceneCache.isf").isFile());
    }

    @Test
    public void theProxyStreamServesTheMediaAndItsRangesOnLoopback() throws IOException {
        TestSdk.loadAd();
        // Reads the media loader's private stream field to reach the URL the player was given.
        MediaSource stream = ReflectionHelpers.getField(BrivalixSDK.Ads.Preload.mediaLoader, "stream");
        assertTrue(stream.getUrl().startsWith("http://127.0.0.1:"));
        byte[] media = Files.readAllBytes(new File("stubs/adserver/content/media/ad.mp4").toPath());

        // bytes=100-299 is inclusive, so 200 bytes come back, equal to copyOfRange(100, 300), with
        // status 206.
        assertArrayEquals(Arrays.copyOfRange(media, 100, 300), fetch(stream.getUrl(), "bytes=100-299", 206));
        // A range in the prefetched tail.
        assertArrayEquals(Arrays.copyOfRange(media, 8000, 8192), fetch(stream.getUrl(), "bytes=8000-", 206));
        // With no Range header, the whole file comes back with status 200.
        assertArrayEquals(media, fetch(stream.getUrl(), null, 200));
    }

    @Test
    public void theSecondLoadPlaysTheCachedVideoFromAFile() throws IOException {
        TestSdk.loadAd();
        String mediaUrl = TestSdk.base + "media/ad.mp4";
        VideoCache cache = BrivalixSDK.Ads.GetVideoCache();
        // Polled because the cache may be filled after OnAdReady. The check is wrapped as a
        // one-item or empty list so await can poll it.
        TestSdk.await(() -> cache.isCached(mediaUrl) ? Collections.singletonList(mediaUrl) : Collections.emptyList(), 1);
        byte[] media = Files.readAllBytes(new File("stubs/adserver/content/media/ad.mp4").toPath());
        assertArrayEquals(media, Files.readAllBytes(cache.getCachedFile(mediaUrl).toPath()));
        // Releasing the first player frees the loopback proxy before the second load, as tearDown
        // does.
        BrivalixSDK.Ads.Preload.mediaLoader.releasePlayer();
        // Counts both HEAD and GET media requests so far; an equal count after the second load
        // shows that it made none.
        int mediaRequests = matching(TestSdk.server.requests(), ".* /media/ad\\.mp4").size();

        List<String> calls = TestSdk.unityCalls();
        BrivalixSDK.Ads.LoadAd(PLACEMENT);
        assertEquals("OnAdReady", TestSdk.await(() -> calls, 1).get(0));
        MediaSource stream = ReflectionHelpers.getField(BrivalixSDK.Ads.Preload.mediaLoader, "stream");
        assertTrue(stream instanceof FileStreamSource);
        assertEquals(mediaRequests, matching(TestSdk.server.requests(), ".* /media/ad\\.mp4").size());
        TestSdk.await(() -> matching(TestSdk.server.posts("analytics"), ".*\"WasLocalAdCacheHit\":true.*"), 1);
    }

    /** Starts the SDK with the stand-in's config folder config and loads an ad that fails to load. */
    private static BackgroundAdRequest loadAdAndFail(String config) {
        TestSdk.prepare();
        // Overwrites the sdkconfig.cfg that prepare wrote, before start runs Init.
        TestSdk.writeStoreFile("sdkconfig.cfg", TestSdk.base + config);
        TestSdk.start(TestSdk.APP_ID);
        List<String> calls = TestSdk.unityCalls();
        BrivalixSDK.Ads.LoadAd(PLACEMENT);
        BackgroundAdRequest request = BrivalixSDK.Ads.Preload;
        // Equality with a single-item list requires that exactly one call had arrived when await
        // returned.
        assertEquals(Collections.singletonList("OnAdError: Ad failed to load"), TestSdk.await(() -> calls, 1));
        return request;
    }

    private static byte[] fetch(String url, String range, int status) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        if (range != null) {
            conn.setRequestProperty("Range", range);
        }
        // The status is checked before the body is read, because HttpURLConnection's
        // getInputStream throws for error statuses.
        assertEquals(status, conn.getResponseCode());
        try (InputStream in = conn.getInputStream()) {
            return in.readAllBytes();
        }
    }

    private static List<String> events(List<co.brivalix.vast.TrackingEvent> events) {
        return events.stream().map(e -> e.event).collect(Collectors.toList());
    }

    private static List<String> matching(List<String> items, String regex) {
        // Iterating a synchronizedList must hold its lock, because callbacks may still be adding
        // to it.
        synchronized (items) {
            // String.matches needs the regex to cover the whole item, which is why the patterns
            // end in .* wherever more text follows.
            return items.stream().filter(item -> item.matches(regex)).collect(Collectors.toList());
        }
    }
}

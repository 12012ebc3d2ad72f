/*
 * Plays the linear creative of a VAST session through an Android MediaPlayer fed by a MediaSource
 * stream. The calls must run in order: load(), then prepare(), then play(), then update() each
 * frame, and finally releasePlayer(). load() builds the stream, reads stereo and 360 tags from the
 * media URL, and sets up the player. prepare() blocks until the stream is ready and the player is
 * prepared, or until either fails, and only then marks the player ready. After play(), update()
 * records the position, reports progress to the VAST session, and detects buffering and stalls
 * through three schedulers. The player callbacks send the VAST impression, start and complete
 * events.
 */
package co.brivalix.ads;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;

import co.brivalix.scheduling.Scheduler;
import co.brivalix.scheduling.Stopwatch;
import co.brivalix.scheduling.Task;
import co.brivalix.sdk.BrivalixSDK;
import co.brivalix.sdk.graphics.PlatformModule;
import co.brivalix.sdk.graphics.Scene;
import co.brivalix.sdk.stream.MediaSource;
import co.brivalix.sdk.stream.MediaSourceFactory;
import co.brivalix.vast.VASTException;
import co.brivalix.vast.VastSession;
import co.brivalix.vast.creatives.Creative;
import co.brivalix.vast.creatives.TimingInfo;
import co.brivalix.vast.model.ButtonConfig;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;

public class AdVideoPlayer extends PlatformModule  implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener {
    private static final String DEBUG_VIDEO_PATH = "/data/brivalix/debug.mp4";
    /**
     * The number of consecutive updates with an unchanged position that are tolerated. Buffering
     * is declared on the 16th such update, because the check is strictly greater.
     */
    private static final int BUFFER_THRESHOLD = 15;
    private MediaPlayer mediaPlayer;
    private String videoUrl;
    private boolean stereo;
    private boolean ready;
    private boolean failed;
    /**
     * Counted down by onPrepared or by onLoadFailed.
     */
    private CountDownLatch prepareLatch;
    /**
     * Counted down when the stream reports ready or by onLoadFailed. It is set to null after a
     * successful prepare, which is why onLoadFailed checks it.
     */
    private CountDownLatch bufferLatch;
    private VastSession vastAd;
    /**
     * The prepared duration in milliseconds. A position equal to it is never counted as buffering,
     * so a video held at its end does not stall.
     */
    private long duration;
    private Creative creative;
    private ButtonConfig skipButton;
    private float bufferProgress;
    private float progressFraction = 0.0f;
    private int position;
    private AdTimings playbackState;
    private int bufferingFrames = 0;
    /**
     * Read from the player in play(), after start; progressFraction divides by it.
     */
    private int totalDuration;
    private MediaSource stream;
    private boolean buffering = false;
    /**
     * Grows only after the threshold is passed and resets to zero when playback moves again.
     */
    private float bufferingElapsed = 0;

    private boolean spherical;
    private boolean completed = false;
    private OnCompletionListener completionListener;
    public Scheduler bufferingStarted = new Scheduler();
    public Scheduler bufferingStopped = new Scheduler();
    public Scheduler stallDetected = new Scheduler();
    private boolean started = false;

    /**
     * Example: the position stays at 4000 for 16 updates. The 16th sets buffering, fires
     * bufferingStarted once, and begins adding elapsed. stallDetected then fires on every further
     * stalled update once the sum passes the configured maximum, not just once. Any change in
     * position resets the counter and, if buffering, fires bufferingStopped.
     */
    private void updateBuffering(float elapsed, int previous, int current) {
        if(!started) {
            return;
        }
        if (previous == current && current != duration) {
            bufferingFrames++;
            if (bufferingFrames > BUFFER_THRESHOLD) {
                if (!buffering) {
                    buffering = true;
                    BrivalixSDK.Log.info("Buffering started");
                    bufferingStarted.run();
                }
                bufferingElapsed += elapsed;
                if (bufferingElapsed > BrivalixSDK.GetCurrentConfiguration().getMaxBufferingTime()) {
                    stallDetected.run();
                }
            }
        }
        else {
            bufferingFrames = 0;
            if(buffering) {
                buffering = false;
                bufferingElapsed = 0;
                BrivalixSDK.Log.info("Buffering stopped");
                bufferingStopped.run();
            }
        }
    }

    /**
     * A tag must be a whole dot-separated segment. For example, clip.stereo360.mp4 matches both
     * tags, but clip.stereo_v2.mp4 matches neither.
     */
    private boolean hasStereoTag(String url) {
        String[] tags = url.split("\\.");
        for(String tag: tags) {
            if(tag.equals("stereo") || tag.equals("stereo360")) {
                return true;
            }
        }
        return false;
    }

    private boolean has360Tag(String url) {
        String[] tags = url.split("\\.");
        for(String tag: tags) {
            if(tag.equals("360") || tag.equals("stereo360")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Releases both latches so that prepare() cannot wait forever. Because failed stays true,
     * prepare() never marks the player ready.
     */
    private void onLoadFailed() {
        BrivalixSDK.Log.error("Ad load failed due to error");
        ready = false;
        failed = true;
        prepareLatch.countDown();
        if(bufferLatch != null) {
            bufferLatch.countDown();
        }
    }

    @Override
    public void update(float elapsed) {
        // Nothing is tracked before play() or after completion, so progress stops at the
        // completion point.
        if (started == false || completed) {
            return;
        }
        // The previous position is saved before it is overwritten, so updateBuffering can compare
        // the two.
        int lastPosition = playbackState.positionMs;
        position = mediaPlayer.getCurrentPosition();
        playbackState.positionMs = position;
        progressFraction = (float)position / (float)totalDuration;
        onStart();
        vastAd.trackResult(playbackState);

        updateBuffering(elapsed, lastPosition, position);
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        completionListener = listener;
    }

    @Override
    public void attach(Scene renderable) {
        super.attach(renderable);
    }

    /**
     * Each load resets started and creates fresh latches. It throws VASTException when the session
     * has no linear creative. The player's data source is the stream's URL rather than the
     * creative URL, and the field videoUrl is set only after that source is accepted. Any of the
     * four data source exceptions is wrapped as Invalid media file.
     */
    public void load(VastSession vastAd, Context context) throws VASTException {
        started = false;
        this.vastAd = vastAd;
        TimingInfo creative = vastAd.getLinearCreative();
        if(creative == null) {
            throw new VASTException("No creative found", null);
        }
        this.creative = creative;
        prepareLatch = new CountDownLatch(1);
        bufferLatch = new CountDownLatch(1);
        String videoUrl = creative.getMediaUrl();

        stream = MediaSourceFactory.create(videoUrl);
        // Both stream listeners are registered before stream.start(), so a ready or error signal
        // from the stream has a listener in place.
        stream.getReadyListeners().add(new Task() {
            @Override
            public void run(Object[] objects) {
                bufferLatch.countDown();
            }

            @Override
            public boolean isFinished() {
                return true;
            }
        });
        stream.getErrorListeners().add(new Task() {
            @Override
            public void run(Object[] objects) {
                onLoadFailed();
            }

            @Override
            public boolean isFinished() {
                return true;
            }
        });
        stream.start();

        skipButton = (ButtonConfig) vastAd.getExtensionByType("SkipButton");

        stereo = hasStereoTag(videoUrl);
        spherical = has360Tag(videoUrl);

        playbackState = new AdTimings();
        playbackState.label = videoUrl;
        playbackState.positionMs = 0;

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);

        BrivalixSDK.Log.info("Ad video URL:" + videoUrl);
        try {
            mediaPlayer.setDataSource(stream.getUrl());
            this.videoUrl = videoUrl;
            // A new media stopwatch is attached to the SDK's current transaction each time a
            // source is set.
            BrivalixSDK.Ads.GetCurrentTransactionDetails().mediaTimer = new Stopwatch();
        } catch (IllegalArgumentException e) {
            throw new VASTException("Invalid media file", e);
        } catch (SecurityException e) {
            throw new VASTException("Invalid media file", e);
        } catch (IllegalStateException e) {
            throw new VASTException("Invalid media file", e);
        } catch (IOException e) {
            throw new VASTException("Invalid media file", e);
        }
    }

    public float getBufferProgress() {
        return bufferProgress;
    }

    public boolean getBuffering() {
        return buffering;
    }

    public boolean getStereo() {
        return stereo;
    }
    public boolean getSpherical() {
        return spherical;
    }

    public boolean getReady() {
        return ready;
    }


    /**
     * The stream is stopped only when a player exists. Setting both to null makes repeated calls
     * do nothing.
     */
    public void releasePlayer() {
        if(mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;

            if(stream != null) {
                stream.stop();
                stream = null;
            }
        }
    }

    /**
     * Only the first call after load() starts playback. Later calls return at once.
     */
    public void play() {
        if(started) {
            return;
        }
        started = true;
        BrivalixSDK.Log.debug("STREAM URI:" + stream.getUrl());
        mediaPlayer.setVolume(1.0f, 1.0f);
        position = 0;
        playbackState.positionMs = position;

        mediaPlayer.start();
        totalDuration = mediaPlayer.getDuration();
        BrivalixSDK.Log.debug("Creative duration:" + totalDuration);
    }
    /**
     * Returns milliseconds, or -1 when skipping is not allowed. A SkipButton extension overrides
     * the creative: a delay of 2.5 gives 2500. Without one, the creative's skipOffset applies only
     * if the creative is skippable.
     */
    public int getSkipTime() {
        if(!(creative instanceof TimingInfo)) {
            return -1;
        }
        if(skipButton != null) {
            return (int)(skipButton.delay * 1000.0f);
        }
        else {
            TimingInfo ext = (TimingInfo)creative;
            return ext.skippable ? ext.skipOffset : -1;
        }

    }

    public float getProgressFraction() {
        return progressFraction;
    }

    /**
     * With a skip time of 5000, position 4999 gives false and 5000 gives true. A skip time of -1
     * always gives false.
     */
    public boolean isSkippable() {
        int skipTime = getSkipTime();
        return skipTime >= 0 && position >= skipTime;
    }

    public int getTotalDuration() {
        return totalDuration;
    }

    public int getPosition() {
        return position;
    }

    public void onStart() {
    }
    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        BrivalixSDK.Log.info("onBuffering:"+percent);
        // Converts the percentage into a fraction, so 40 becomes 0.4. This listener is attached
        // only after a successful prepare.
        bufferProgress = (float)percent / 100.0f;
    }

    /**
     * completed stops update from tracking further progress. Completion is tracked before the
     * listener runs.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        mediaPlayer.setVolume(0.0f, 0.0f);
        completed = true;
        vastAd.trackComplete(playbackState);
        if(completionListener != null) {
            completionListener.onCompletion(mp);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        BrivalixSDK.Log.error("Error loading media file");
        // Returning true marks the error as handled, so the player does not go on to call the
        // completion listener for it.
        onLoadFailed();
        return true;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        switch (what) {
            // When video rendering starts, the VAST session records the impression before the
            // start event.
            case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START: {
                vastAd.trackImpression(playbackState);
                vastAd.trackStart(playbackState);
            }
        }
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        duration = mediaPlayer.getDuration();
        playbackState.durationMs = (int) duration;
        // The info listener is installed only once the player is prepared. Counting down the latch
        // afterwards releases the thread waiting in prepare().
        mediaPlayer.setOnInfoListener(this);

        prepareLatch.countDown();
    }
    /**
     * Blocks the calling thread in two stages: first until the stream is ready or fails, then,
     * after prepareAsync, until onPrepared or an error. An interrupt leaves ready false. A failure
     * leaves failed true, so ready is never set.
     */
    public void prepare() {
        BrivalixSDK.Log.debug("LoadingDebug:Starting wait for prepare");
        try {
            bufferLatch.await();
            BrivalixSDK.Log.debug("LoadingDebug:Buffered");
            mediaPlayer.prepareAsync();
            prepareLatch.await();
            BrivalixSDK.Log.debug("LoadingDebug:Prepared");
            if(!failed) {
                mediaPlayer.setOnBufferingUpdateListener(this);
                //At this point, we're ready to play back the video
                ready = true;
                bufferLatch = null;
            }
        }
        catch (InterruptedException e) {
            ready = false;
        }
    }
}

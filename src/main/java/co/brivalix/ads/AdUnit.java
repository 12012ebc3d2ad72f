/*
 * Runs one ad playback inside an Activity and owns its GL scene, fade, textures and current ad
 * format state. The constructor requires the SDK to hold a ready ad, pins that ad against going
 * stale, and subscribes to stall detection. initialize() must run before update() or drawFrame():
 * it loads the preloaded scene, wires in the media loader and platform plugins, and collects the
 * video samplers. It also picks a splash or overlay format from the media's spherical flag and
 * starts playback. Ending normally goes through endAdWithMessage, which fades out and then reaches
 * onComplete to report the result and finish the activity. release() frees the player, endcard and
 * shared GL caches.
 */
package co.brivalix.ads;

import android.app.Activity;
import android.opengl.GLES30;

import co.brivalix.ads.format.AdFormat;
import co.brivalix.ads.format.EndcardAdFormat;
import co.brivalix.ads.format.OverlayAdFormat;
import co.brivalix.ads.format.SplashAdFormat;
import co.brivalix.input.NavigationInput;
import co.brivalix.scheduling.Scheduler;
import co.brivalix.scheduling.Task;
import co.brivalix.sdk.FadeCallback;
import co.brivalix.sdk.BrivalixSDK;
import co.brivalix.sdk.UnityInterface;
import co.brivalix.sdk.graphics.Mesh;
import co.brivalix.sdk.graphics.PlatformModule;
import co.brivalix.sdk.graphics.QuadFactory;
import co.brivalix.sdk.graphics.RenderComponent;
import co.brivalix.sdk.graphics.Scene;
import co.brivalix.sdk.graphics.ScreenFade;
import co.brivalix.sdk.graphics.Shader;
import co.brivalix.sdk.graphics.Texture;
import co.brivalix.sdk.graphics.TextureBinding;
import co.brivalix.sdk.engine.Color;
import co.brivalix.sdk.graphics.assets.loading.SceneLoadException;
import co.brivalix.sdk.graphics.Material;
import co.brivalix.sdk.graphics.texture.Pass;
import co.brivalix.sdk.engine.components.SceneGraph;
import co.brivalix.sdk.texture.Sprite;
import co.brivalix.vast.VASTException;
import co.brivalix.vast.extensions.BillableEvent;
import co.brivalix.vast.model.EndcardConfig;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Queue;

public class AdUnit implements FadeCallback {
    public static final boolean ENABLED = true;

    private Activity activity;

    private AdFormat adState;
    private Scene scene;
    private SceneGraph sceneGraph;
    private List<TextureBinding> textures;
    private EndcardAdFormat endcard;
    private ScreenFade transition;

    private BackgroundAdRequest preload;
    private NavigationInput input;
    /**
     * Set by endAdWithMessage or setEndResult and reported once by onComplete, which then clears
     * it. clearResult empties it so that onComplete reports nothing.
     */
    private AdViewResult result;
    /**
     * Once set by finishAd or onComplete, update does nothing, drawFrame only clears to black, and
     * the pause, resume and finish-frame hooks return early.
     */
    private boolean finished = false;
    /**
     * Guards pausePlayback and resumePlayback so that repeated calls pause or start the media
     * player only on a real state change.
     */
    private boolean paused = false;

    public Scheduler pauseEvent;
    public Scheduler resumeEvent;
    public Scheduler finishEvent;
    public Scheduler destroyEvent;

    /**
     * Work handed in from any thread through postToRender and drained at the start of update.
     * Access is synchronized on the queue itself.
     */
    private Queue<Runnable> mainThreadQueue;
    private Task headsetRemovedTask;

    public AdUnit(Activity context, NavigationInput nav) throws VASTException {
        // Both checks throw VASTException before any state is built, so a failed construction
        // leaves nothing subscribed.
        if(BrivalixSDK.Ads == null) {
            throw new VASTException("Trying to create ad unit when SDK is not ready", null);
        }
        if(BrivalixSDK.Ads.GetIsAdReady() == false) {
            throw new VASTException("Trying to create ad unit when ad is not ready", null);
        }
        //Don't let the ad expire while the user is in the middle of watching it
        BrivalixSDK.Ads.StopAdFromBecomingStale();

        pauseEvent = new Scheduler();
        resumeEvent = new Scheduler();
        finishEvent = new Scheduler();
        destroyEvent = new Scheduler();
        mainThreadQueue = new ArrayDeque<Runnable>();

        activity = context;
        // The SDK's current preload is taken over here. initialize later consumes its scene, and
        // release frees its player.
        preload = BrivalixSDK.Ads.Preload;
        input = nav;

        final AdUnit adUnit = this;
        // A stall ends the ad with AD_ERROR through the same fade-out path as a normal end, so the
        // result is reported from onComplete.
        preload.mediaLoader.stallDetected.add(new Task() {
            @Override
            public void run(Object[] payload) {
                adUnit.endAdWithMessage(AdEndReason.AD_ERROR, "Video playback stalled");
            }

            @Override
            public boolean isFinished() {
                return true;
            }
        });
    }

    /**
     * For every module that has a render component with a material, it collects the u_tex1 and
     * t_videoTexture bindings when present, so up to two per module. These bindings are the set
     * that applyTextureSettings later repoints.
     */
    private List<TextureBinding> collectTextures(Scene scene) {
        List<TextureBinding> result = new ArrayList<TextureBinding>();
        for(PlatformModule c : scene.modules) {
            RenderComponent m = c.renderComponent;
            if(m != null && m.getMaterial() != null) {
                TextureBinding tex = m.getMaterial().getTexture("u_tex1");
                if (tex != null) {
                    result.add(tex);
                }

                tex = m.getMaterial().getTexture("t_videoTexture");
                if (tex != null) {
                    result.add(tex);
                }
            }
        }

        return result;
    }

    public Activity getActivity() {
        return activity;
    }


    /**
     * Frees the static texture, quad, sprite and shader caches without touching any instance.
     * release() does the same and also clears the texture pool and meshes.
     */
    public static void releaseSharedResources() {
        Texture.release();
        QuadFactory.reset();
        Sprite.release();
        Shader.release();
    }

    /**
     * Reports the given result immediately with no fade. initialize uses it for failures. Unlike
     * onComplete, it ignores and does not clear the stored result field.
     */
    public void finishAd(AdViewResult result) {
        finished = true;
        transition = null;

        BrivalixSDK.Ads.OnAdFinished(result);
        finishEvent.run();
        activity.finish();
        activity.overridePendingTransition(0, 0);
    }

    /**
     * The old state exits before the new one enters. The new state must not be null, since start()
     * is called on it.
     */
    public void setAdState(AdFormat state) {
        if(adState != null) {
            adState.stop();
        }
        adState = state;
        adState.start();
    }

    private void clearScreen() {
        GLES30.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT);
    }

    /**
     * Becomes the first argument of AdViewResult. It is false when the VAST ad has no billable
     * event, and true only once that event has been reached.
     */
    private boolean checkSkippable() {
        BillableEvent b = preload.vastAd.getBillableEvent();
        return  b != null ? b.isReached() : false;
    }

    public void endAd(AdEndReason reason) {
        endAdWithMessage(reason, null);
    }

    /**
     * The result is built now, but it is reported only when the 1.5-second fade-out calls
     * onComplete on this object. A second call before then replaces the stored result.
     */
    public void endAdWithMessage(AdEndReason reason, String message) {
        result = new AdViewResult(checkSkippable(), reason, message);
        transition.fadeOut(1.5f, this);
    }

    /**
     * textures is filled in initialize, so this must run after it. Every collected binding is
     * pointed at the same texture.
     */
    public void applyTextureSettings(Texture texture) {
        for(TextureBinding tex : textures) {
            tex.texture = texture;
        }
    }

    /**
     * Shows the surface (the video, the endcard's page) on the scene's video samplers.
     */
    public void setDisplaySurface(Texture surface) {
        applyTextureSettings(surface);
    }

    /**
     * Queued work runs on the next update() while the ad is not finished. After finishing, it is
     * never drained.
     */
    public void postToRender(Runnable func) {
        synchronized (mainThreadQueue) {
            mainThreadQueue.add(func);
        }
    }

    /**
     * GL errors are drained before and after drawing so that errors left by other code are only
     * logged, not carried into this frame. The eye index is 0 for the left eye and 1 for the
     * right.
     */
    public void drawFrame(float[] projectionMatrix, float[]  modelMatrix, boolean isLeft, boolean reload) {
        int debugCode;
        while ((debugCode = GLES30.glGetError()) != GLES30.GL_NO_ERROR) {
            BrivalixSDK.Log.debug("Cleared error at startof draw eye:" + isLeft + "::" + debugCode);
        }

        if(finished == false) {
            scene.draw(projectionMatrix, modelMatrix, isLeft ? 0 : 1, reload);
            if(transition != null) {
                // The fade is drawn after the scene so that it covers it.
                transition.draw();
            }

            while ((debugCode = GLES30.glGetError()) != GLES30.GL_NO_ERROR) {
                BrivalixSDK.Log.debug("Cleared error at end of draw eye:" + isLeft + "::" + debugCode);
            }
        }
        else {
            clearScreen();
        }
    }

    public BackgroundAdRequest getPreload() {
        return preload;
    }

    /**
     * Stores a result whose first argument is true without starting a fade. It is reported when
     * onComplete runs.
     */
    public void setEndResult(AdEndReason reason) {
        this.result = new AdViewResult(true, reason);
    }

    public Scene getScene() {
        return scene;
    }

    public SceneGraph getSceneGraph() {
        return sceneGraph;
    }

    public List<TextureBinding> getTextures() {
        return textures;
    }

    /**
     * With an endcard, back switches to it; pressing back again while it shows stops and restarts
     * it. Without an endcard, back ends the ad as AD_FINISHED with a fade.
     */
    public void onBackPressed() {
        if(endcard != null) {
            setAdState(endcard);
        }
        else {
            endAd(AdEndReason.AD_FINISHED);
        }
    }

    /**
     * Stops the endcard but leaves it as the current state, so later updates still reach it.
     */
    public void hideEndcard() {
        if(endcard != null) {
            endcard.stop();
        }
    }

    /**
     * Steps run in order: shader setup, GL clear state, fade-in, scene load, scene wiring, texture
     * collection, endcard lookup, initial state, material binding, playback start, and headset
     * listener. Each step depends on the earlier ones. A scene load failure or a missing Material
     * ends the ad through finishAd and returns early, leaving the later fields unset.
     */
    public void initialize() {
        Shader.initialize(activity);

        GLES30.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        GLES30.glEnable(GLES30.GL_DEPTH_TEST);

        GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT);

        transition = new ScreenFade(1.0f);
        transition.fadeIn(2.0f, null);

        try {
            scene = preload.scene.load();
        }
        catch (SceneLoadException e) {
            e.printStackTrace();
            BrivalixSDK.HandleError(e);
            finishAd(new AdViewResult(false, AdEndReason.AD_ERROR));
            return;
        }
        preload.scene = null;

        scene.input = input;
        scene.clearColor = new Color(0.0f, 0.0f, 0.0f, 1.0f);
        scene.addModule(preload.mediaLoader);

        sceneGraph = new SceneGraph();

        for (PlatformModule c : BrivalixSDK.GetVRPlatform().getPlugins()) {
            scene.addModule(c);
        }

        scene.initialize();

        // Collected after scene.initialize().
        textures = collectTextures(scene);

        // The endcard is built only when the VAST ad carries the BrivalixEndcard extension.
        // Otherwise the back button ends the ad directly.
        EndcardConfig endcardExtension = (EndcardConfig)preload.vastAd.getExtensionByType("BrivalixEndcard");
        if(endcardExtension != null) {
            BrivalixSDK.Log.info("Using endcard");
            endcard = new EndcardAdFormat(this, endcardExtension);
        }
        else {
            BrivalixSDK.Log.info("Endcard not found");
        }

        AdFormat initialState;
        // The spherical flag of the media loader selects the format. For example, media flagged
        // spherical gets the splash format and flat media the overlay format.
        if(preload.mediaLoader.getSpherical()) {
            initialState = new SplashAdFormat(this);
        }
        else {
            //The ad has no 360 content
            initialState = new OverlayAdFormat(this);
        }
        // A throwable from starting the initial state is only printed, so initialization still
        // goes on to bind the material and start playback.
        try {
            setAdState(initialState);
        }
        catch(Throwable e) {
            e.printStackTrace();
        }

        // A scene without a Material component ends the ad with AD_ERROR and no fade. Any other
        // throwable in binding the pass is printed and skipped.
        try {
            Material m = scene.getComponent(Material.class);
            if(m == null) {
                BrivalixSDK.Log.error("Invalid Scene, ad playback will fail");
                finishAd(new AdViewResult(false, AdEndReason.AD_ERROR));
                return;
            }
            Pass pass = (Pass) m.getPass();
            if(pass != null) {
                pass.bind(sceneGraph);
            }
        }
        catch(Throwable e) {
            e.printStackTrace();
        }

        scene.getComponent(Material.class).sceneGraph = sceneGraph;

        // Playback starts only after the format state and the scene graph are in place.
        preload.mediaLoader.play();

        // Removing the headset is only tracked as an analytics event. It does not end the ad.
        // The listener is removed again in release().
        if(BrivalixSDK.GetVRPlatform().hasHeadsetRemovedEvent()) {
            headsetRemovedTask = new Task() {
                @Override
                public void run(Object[] args) {
                    AdEvent headsetEvent = new AdEvent("HeadsetRemoval");
                    BrivalixSDK.Analytics.logEvent(headsetEvent);
                }

                @Override
                public boolean isFinished() {
                    return false;
                }
            };
            BrivalixSDK.GetVRPlatform().getHeadsetRemovedEvent().add(headsetRemovedTask);
        }

    }

    /**
     * Per frame, in order: drain GL errors, run queued work, update the scene, then update the
     * fade, the format state and the scene graph with the scene's delta time. The last three run
     * only while transition is non-null, that is, after initialize and before the ad finishes.
     */
    public void update() {
        int debugCode;
        while ((debugCode = GLES30.glGetError()) != GLES30.GL_NO_ERROR) {
            BrivalixSDK.Log.debug("Cleared error at start of update" + debugCode);
        }
        if (finished == false) {
            // The queue lock is held while tasks run. A task that posts more work on this thread
            // is re-entrant on the same lock, so that work also runs in this drain.
            synchronized (mainThreadQueue) {
                while (!mainThreadQueue.isEmpty()) {
                    Runnable task = mainThreadQueue.poll();
                    task.run();
                }
            }

            if (scene != null) {
                scene.update();
            }
            if (transition != null) {
                transition.update(scene.getDeltaTime());
                if (adState != null) {
                    adState.update(scene.getDeltaTime());
                }
                sceneGraph.update();

                while ((debugCode = GLES30.glGetError()) != GLES30.GL_NO_ERROR) {
                    BrivalixSDK.Log.debug("Cleared error at end of update:" + debugCode);
                }
            }
        }
    }

    public void onFinishFrame() {
        if(finished) {
            return;
        }
        if(adState != null) {
            adState.onFinishFrame();
        }
    }

    /**
     * Each pause while the ad is unfinished fires pauseEvent, pauses the media, logs an
     * AdTermination event with reason Application Paused, and notifies the Unity side.
     */
    public void onPause() {
        if(finished) {
            return;
        }
        pauseEvent.run();

        pausePlayback();
        HashMap<String, Object> args = new HashMap<String, Object>();
        args.put("reason", "Application Paused");
        AdEvent e = new AdEvent("AdTermination", args);
        BrivalixSDK.Analytics.logEvent(e);
        UnityInterface.OnQuit();
    }

    /**
     * Resuming fires resumeEvent and restarts the media only if pausePlayback had paused it.
     */
    public void onResume() {
        if(finished) {
            return;
        }
        resumeEvent.run();

        resumePlayback();
    }

    public void pausePlayback() {
        if(paused == false) {
            paused = true;
            if(preload != null) {
                preload.mediaLoader.getMediaPlayer().pause();
            }
        }
    }

    public void resumePlayback() {
        if(paused == true) {
            paused = false;
            if(preload != null) {
                preload.mediaLoader.getMediaPlayer().start();
            }
        }
    }

    public void clearResult() {
        result = null;
    }


    /**
     * Called when the fade-out started in endAdWithMessage completes. It mirrors finishAd, but
     * reports the stored result only if one exists and clears it so it is reported once.
     */
    @Override
    public void onComplete() {
        finished = true;
        transition = null;

        if(result != null) {
            BrivalixSDK.Ads.OnAdFinished(result);
            result = null;
        }
        finishEvent.run();
        activity.finish();
        activity.overridePendingTransition(0, 0);
    }

    /**
     * destroyEvent runs first, so its listeners see resources still alive. Then the headset
     * listener, player, endcard and scene graph are released, followed by the shared GL caches.
     * Finally the default framebuffer is bound again.
     */
    public void release() {
        destroyEvent.run();
        if(headsetRemovedTask != null) {
            BrivalixSDK.GetVRPlatform().getHeadsetRemovedEvent().remove(headsetRemovedTask);
        }
        if(preload != null) {
            preload.mediaLoader.releasePlayer();
        }
        if(endcard != null) {
            endcard.release();
            endcard = null;
        }
        if(sceneGraph != null) {
            sceneGraph.release();
        }
        QuadFactory.reset();
        Sprite.release();
        Texture.release();
        Texture.clearPool();
        Shader.release();
        Mesh.release();

        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0);
    }
}

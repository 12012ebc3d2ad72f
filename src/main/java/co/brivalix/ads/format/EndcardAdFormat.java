/*
 * Shows an HTML endcard from an EndcardConfig in a web view whose texture feeds a mono
 * WebViewPanel, and fades it in. The ad ends when the config timeout runs out, unless
 * markDismissed was called first. The constructor loads the page, exposes the JS callbacks and
 * injects the config data and script. start then wires taps and gaze into the web view, makes the
 * panel the display source and logs the shown event. Each frame, update advances the fade and the
 * countdown, and onFinishFrame pumps the bridge; release destroys the web view.
 */
package co.brivalix.ads.format;

import android.util.JsonReader;

import co.brivalix.ads.AdEndReason;
import co.brivalix.ads.AdEvent;
import co.brivalix.ads.AdUnit;
import co.brivalix.endcard.EndcardAnalyticsEvent;
import co.brivalix.endcard.EndcardJavascriptCallbacks;
import co.brivalix.sdk.HeadsetType;
import co.brivalix.sdk.BrivalixSDK;
import co.brivalix.sdk.BrivalixWebView;
import co.brivalix.sdk.engine.WebViewBridge;
import co.brivalix.sdk.engine.components.DisplayRenderer;
import co.brivalix.sdk.engine.components.InteractionComponent;
import co.brivalix.sdk.engine.components.SceneGraph;
import co.brivalix.sdk.engine.components.WebViewPanel;
import co.brivalix.sdk.graphics.uniforms.UniformFloat;
import co.brivalix.vast.VastSession;
import co.brivalix.vast.model.EndcardConfig;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

public class EndcardAdFormat extends AdFormat {
    private static final float FULL_ALPHA = 1.0f;
    /**
     * Redraw period in update calls on Oculus headsets: frameCount values 3, 6, 9 and so on
     * trigger webView.redraw.
     */
    private static final long FRAME_INTERVAL = 3;
    private long frameCount = 0;

    private BrivalixWebView webView;
    /**
     * Set when start or reattach makes the panel the display source, and cleared when fade reaches
     * FULL_ALPHA; onFinishFrame copies it into panel.setFading.
     */
    private boolean fadingIn;
    /**
     * Latches the timeout so closeEndcard, Destroy and endAd run once, even though update keeps
     * running with remainingTime at or below zero.
     */
    private boolean timedOut = false;
    /**
     * Set by markDismissed and never cleared; once true, the countdown in update stops.
     */
    private boolean dismissed = false;
    private boolean isOculus;
    private WebViewPanel panel;
    private InteractionComponent interactionComponent;
    private InteractionComponent.InteractionListener touchListener;
    private WebViewBridge bridge;
    private EndcardJavascriptCallbacks jsCallbacks;
    private VastSession vastAd;
    UniformFloat fade;
    /**
     * Countdown seeded from the config timeout and reduced by the clamped dt in update; it stays 0
     * when no config is given.
     */
    private float remainingTime;
    private EndcardConfig endcardData;
    /**
     * Analytics record created in start and closed at most once through closeEndcard.
     */
    private co.brivalix.endcard.EndcardAnalyticsEvent endcardView;

    public EndcardAdFormat(AdUnit context, EndcardConfig data) {
        super(context);
        this.endcardData = data;

        isOculus = BrivalixSDK.GetVRPlatform().getHeadsetType().equals(HeadsetType.Oculus);

        vastAd = context.getPreload().vastAd;
        webView = BrivalixWebView.create(context.getActivity()).get();
        // The texture must exist before panel.attach below reads getSurfaceTexture.
        webView.createTexture();

        bridge = new WebViewBridge(webView);

        co.brivalix.endcard.EndcardActions actions = new co.brivalix.endcard.EndcardActions(vastAd.getAppMetaData());
        jsCallbacks = new EndcardJavascriptCallbacks(context, actions, this);
        // The callbacks receive this format and are exposed under the name Endcard before the page
        // load is started.
        webView.exposeBridge(jsCallbacks, "Endcard");

        if (data != null) {
            remainingTime = data.timeout;
            BrivalixSDK.Log.debug("Opening URL:" + data.url);
            webView.loadPage(data.url);
        } else {
            BrivalixSDK.Log.debug("no endcard passed");
        }
        if (data != null && data.data != null) {
            String script = "window.EndcardData = JSON.parse('" + escapeJsString(data.data) + "');";
            webView.runScript(script);
        }
        if (data != null && data.script != null) {
            webView.runScript(data.script);
        }

        panel = new WebViewPanel();
        fade = panel.fade;
        // The fade starts at 0, so the panel stays transparent until update raises it.
        fade.value = 0.0f;

        panel.attach(webView.getSurfaceTexture(), bridge);
        panel.setFading(true);
    }

    private static String escapeJsString(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\'' || c == '"' || c == '\\' || c == '<' || c == '>' || c == '&'
                    || c < 0x20 || c == 0x7f || c == '\u2028' || c == '\u2029') {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Flattens the top level of a JSON object into a map: numbers become Double, and arrays and
     * objects are skipped. For {"a":1,"b":[2]} the map holds only a=1.0. Null input gives an empty
     * map, and an IOException ends parsing but keeps the pairs already read.
     */
    private Map<String, Object> parseJsonMap(String input) {
        Map<String, Object> result = new HashMap<String, Object>();
        if (input == null) {
            return result;
        }
        JsonReader reader = new JsonReader(new InputStreamReader(
                new ByteArrayInputStream(input.getBytes())));
        try {
            String key = null;
            reader.beginObject();
            while (reader.hasNext()) {
                key = reader.nextName();
                switch (reader.peek()) {
                    case STRING:
                        result.put(key, reader.nextString());
                        break;
                    case NUMBER:
                        result.put(key, reader.nextDouble());
                        break;
                    case BOOLEAN:
                        result.put(key, reader.nextBoolean());
                        break;
                    case NULL:
                        reader.nextNull();
                        result.put(key, null);
                        break;
                    default:
                        // nested arrays and objects are not flattened
                        reader.skipValue();
                        break;
                }
            }
        } catch (IOException e) {
            // do nothing
        } finally {
            try {
                reader.close();
            } catch (IOException e) {
                // do nothing
            }
        }
        return result;
    }

    @Override
    public void start() {
        SceneGraph sceneGraph = adContext.getSceneGraph();
        // Clearing removes whatever nodes were already in the ad's scene graph.
        sceneGraph.clear();

        InteractionComponent interaction = components.getComponent(InteractionComponent.class);
        // Without an InteractionComponent no input reaches the web view, and fadingIn stays false,
        // so the panel is never faded in.
        if (interaction != null) {
            interactionComponent = interaction;

            touchListener = new InteractionComponent.InteractionListener() {
                @Override
                public void onTap(float x, float y) {
                    // Maps normalised coordinates to 1280 by 720 pixels; x 0.5 and y 0.25 give
                    // (640, 180), truncated toward zero.
                    int screenWidth = 1280;
                    int screenHeight = 720;
                    int screenX = (int) (x * screenWidth);
                    int screenY = (int) (y * screenHeight);
                    webView.injectTap(screenX, screenY);
                }

                @Override
                public void onGaze(float x, float y) {
                    int screenWidth = 1280;
                    int screenHeight = 720;
                    int screenX = (int) (x * screenWidth);
                    int screenY = (int) (y * screenHeight);
                    webView.onGaze(screenX, screenY);
                }
            };
            interaction.addListener(touchListener);

            DisplayRenderer handler = interaction.getDisplay();
            if (handler != null) {
                handler.setSource(panel);
                handler.setStereo(false); //Endcard should be mono
                fadingIn = true;
                adContext.setDisplaySurface(panel);

            }
        }

        // When endcardData.data is null, parseJsonMap yields an empty parameter map.
        AdEvent event = new AdEvent("EndcardShown", parseJsonMap(endcardData.data));
        BrivalixSDK.Analytics.logEvent(event);

        endcardView = new co.brivalix.endcard.EndcardAnalyticsEvent(endcardData.url);

        // Calls the page's OnEndcardShown hook if it defines one; otherwise it logs to the page
        // console.
        webView.runScript("if(window.OnEndcardShown != null){window.OnEndcardShown();}else{console.log('No Callback');}");

    }

    @Override
    public void update(float dt) {
        // The clamp keeps one long frame from jumping the fade or the countdown. At the cap the
        // fade rises 0.033 per call, so it needs 31 calls to reach 1.
        dt = Math.min(dt, 0.033f);
        if (fadingIn && fade.value < FULL_ALPHA) {
            fade.value += dt * 1;
            if (fade.value >= FULL_ALPHA) {
                fade.value = FULL_ALPHA;
                fadingIn = false;
            }
        }
        if (isOculus) {
            frameCount++;
            if (frameCount % FRAME_INTERVAL == 0) {
                webView.redraw();
            }
        }
        if (!dismissed) {
            remainingTime -= dt;
            if (remainingTime <= 0.0f) {
                if (!timedOut) {
                    // Timeout order: record the Timeout close, destroy the JS callbacks, then end
                    // the ad as finished.
                    timedOut = true;
                    closeEndcard(co.brivalix.endcard.EndcardAnalyticsEvent.CloseReason.Timeout);
                    jsCallbacks.Destroy();
                    adContext.endAd(AdEndReason.AD_FINISHED);
                }
            }
        }
    }

    /**
     * Closes the analytics record with the given reason and drops it, so later calls do nothing
     * and only the first reason is recorded.
     */
    public void closeEndcard(EndcardAnalyticsEvent.CloseReason reason) {
        if (endcardView != null) {
            endcardView.close(reason);
            endcardView = null;
        }
    }

    @Override
    public void stop() {
        if (interactionComponent != null && touchListener != null) {
            interactionComponent.removeListener(touchListener);
        }
    }

    @Override
    public void onFinishFrame() {
        if (bridge != null) {
            bridge.update();
        }
        // Mirrors fadingIn, so the panel leaves fading mode once the fade completes.
        panel.setFading(fadingIn);
    }

    public void markDismissed() {
        this.dismissed = true;
    }

    /**
     * Repeats the display setup from start without re-adding the listener or logging. It restarts
     * fadingIn but leaves fade.value as it is.
     */
    public void reattach() {
        SceneGraph sceneGraph = adContext.getSceneGraph();
        sceneGraph.clear();
        InteractionComponent interaction = components.getComponent(InteractionComponent.class);
        DisplayRenderer handler = interaction.getDisplay();
        if (handler != null) {
            handler.setSource(panel);
            handler.setStereo(false); //Endcard should be mono
            fadingIn = true;
            adContext.setDisplaySurface(panel);
        }
    }

    public void release() {
        // The web view and bridge are dropped after this call. onFinishFrame checks bridge for null.
        this.webView.destroy();
        this.webView = null;
        this.bridge = null;
    }

}

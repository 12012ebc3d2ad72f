// Stand-in for Google's Cardboard SDK (com.google.vrtoolkit.cardboard): the stereo view that runs
// the app's renderer on its GL thread. Here there is no GL thread: the caller renders a frame with
// renderFrame(), which makes the calls the GL thread makes, in its order.
package com.google.vrtoolkit.cardboard;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.FrameLayout;

import javax.microedition.khronos.egl.EGLConfig;

public class CardboardView extends FrameLayout {

    public interface Renderer {
        void onDrawFrame(HeadTransform headTransform, Eye leftEye, Eye rightEye);

        void onFinishFrame(Viewport viewport);

        void onSurfaceChanged(int width, int height);

        void onSurfaceCreated(EGLConfig config);

        void onRendererShutdown();
    }

    private Renderer renderer;
    private boolean surfaceCreated;

    public CardboardView(Context context) {
        super(context);
    }

    public CardboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRenderer(Renderer renderer) {
        this.renderer = renderer;
    }

    // The SDK always turns VR mode on, and this stand-in always renders both eyes. The lens
    // distortion pass, the alignment marker and the settings button are drawn by the library over
    // the app's frame; this stand-in draws none of them.
    public void setVRModeEnabled(boolean enabled) {
    }

    public void setDistortionCorrectionEnabled(boolean enabled) {
    }

    public void setAlignmentMarkerEnabled(boolean enabled) {
    }

    public void setSettingsButtonEnabled(boolean enabled) {
    }

    /**
     * Renders one frame as the GL thread would: onSurfaceCreated and onSurfaceChanged before the
     * first frame, then onDrawFrame with the head at rest, each eye in one half of the surface,
     * then onFinishFrame.
     */
    public void renderFrame() {
        int width = getWidth();
        int height = getHeight();
        // Before layout the size is zero, so the display's longer side becomes the width, as on a
        // landscape surface.
        if (width == 0 || height == 0) {
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            width = Math.max(metrics.widthPixels, metrics.heightPixels);
            height = Math.min(metrics.widthPixels, metrics.heightPixels);
        }
        if (!surfaceCreated) {
            surfaceCreated = true;
            // Passes no EGLConfig, unlike the SDK's GL thread, which hands the renderer the
            // surface's real config.
            renderer.onSurfaceCreated(null);
            renderer.onSurfaceChanged(width, height);
        }
        Eye leftEye = new Eye(Eye.Type.LEFT);
        leftEye.getViewport().setViewport(0, 0, width / 2, height);
        Eye rightEye = new Eye(Eye.Type.RIGHT);
        rightEye.getViewport().setViewport(width / 2, 0, width - width / 2, height);
        renderer.onDrawFrame(new HeadTransform(), leftEye, rightEye);
        Viewport frame = new Viewport();
        frame.setViewport(0, 0, width, height);
        renderer.onFinishFrame(frame);
    }
}

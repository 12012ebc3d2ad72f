// Stand-in for Google's Cardboard SDK (com.google.vrtoolkit.cardboard): one eye's view of the
// frame: its viewport, the eye view matrix (the eye's offset from the head at rest) and its
// perspective projection.
package com.google.vrtoolkit.cardboard;

import android.opengl.Matrix;

public class Eye {
    public static class Type {
        public static final int LEFT = 1;
        public static final int RIGHT = 2;
    }

    /** Half the distance between the eyes, in metres. */
    private static final float HALF_IPD = 0.032f;
    /** Field of view on each side of the eye's axis, in degrees. */
    private static final float FOV_DEGREES = 40.0f;

    private final Viewport viewport = new Viewport();
    private final float[] eyeView = new float[16];
    private final float[] perspective = new float[16];

    public Eye(int type) {
        Matrix.setIdentityM(eyeView, 0);
        // The view matrix moves the world the other way from the eye.
        Matrix.translateM(eyeView, 0, type == Type.LEFT ? HALF_IPD : -HALF_IPD, 0, 0);
    }

    public Viewport getViewport() {
        return viewport;
    }

    public float[] getEyeView() {
        return eyeView;
    }

    public float[] getPerspective(float zNear, float zFar) {
        // A fixed symmetric frustum, unlike the SDK, which takes each eye's field of view from the
        // viewer profile.
        float side = zNear * (float) Math.tan(Math.toRadians(FOV_DEGREES));
        Matrix.frustumM(perspective, 0, -side, side, -side, side, zNear, zFar);
        return perspective;
    }
}

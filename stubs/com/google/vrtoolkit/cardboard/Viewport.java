// Stand-in for Google's Cardboard SDK (com.google.vrtoolkit.cardboard): a rectangle of the
// surface, in pixels, that one eye (or the whole frame) is drawn into.
package com.google.vrtoolkit.cardboard;

/**
 * Lacks the SDK's setGLViewport and setGLScissor helpers.
 */
public class Viewport {
    public int x;
    public int y;
    public int width;
    public int height;

    public void setViewport(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}

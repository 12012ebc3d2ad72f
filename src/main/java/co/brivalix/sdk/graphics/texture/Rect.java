/*
 * Holds a rectangle on the overlay canvas, tests points against it, and turns it into the centre
 * and half extent that a quad shader reads.
 */
package co.brivalix.sdk.graphics.texture;

import co.brivalix.sdk.graphics.uniforms.UniformVec4;

/**
 * A rectangle in pixels of the overlay canvas (Pass.WIDTH x Pass.HEIGHT, origin top left).
 */
public class Rect
{
    public float x, y, width, height;

    public Rect(float x, float y, float width, float height)
    {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public boolean contains(float px, float py)
    {
        // Edges count as inside: Rect(10, 20, 100, 50) contains (110, 70) but not (110.5, 70).
        return px >= x && px <= x + width && py >= y && py <= y + height;
    }

    /**
     * Sets u_xyPos_zw_Scale for a quad spanning -1..1: .xy the centre in clip space, .zw the
     * half extent. Canvas y runs down to clip y +1, so the pass's texture holds the canvas top row
     * first, as an image does. Example: (312, 206, 400, 100) gives (0, 0, 0.390625, 0.1953125);
     * (0, 0, 512, 256) gives (-0.5, -0.5, 0.5, 0.5).
     */
    public void applyTo(UniformVec4 uniform)
    {
        // width / Pass.WIDTH is half of 2 * width / Pass.WIDTH, the full width in clip units.
        uniform.set((x + width * 0.5f) * 2.0f / Pass.WIDTH - 1.0f,
                (y + height * 0.5f) * 2.0f / Pass.HEIGHT - 1.0f,
                width / Pass.WIDTH,
                height / Pass.HEIGHT);
    }
}

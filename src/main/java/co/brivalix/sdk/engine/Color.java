/*
 * A plain holder whose public fields are set directly; the constructor neither checks nor clamps
 * the range.
 */
package co.brivalix.sdk.engine;

/**
 * An RGBA colour, each component 0..1.
 */
public class Color
{
    public float r, g, b, a;

    public Color(float r, float g, float b, float a)
    {
        this.r = r;
        this.g = g;
        this.b = b;
        this.a = a;
    }
}

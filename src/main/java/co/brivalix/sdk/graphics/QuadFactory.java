/*
 * Builds four-vertex quads split into two triangles, with UVs spanning 0 to 1: a cached clip-space
 * fullscreen quad, plus new sized or rectangle quads on each call.
 */
package co.brivalix.sdk.graphics;

public class QuadFactory
{
    private static Mesh cachedFullscreenQuad = null;

    public static Mesh getFullscreenQuad()
    {
        // The cached mesh is shared by every caller until reset drops it; reset does not release
        // the old mesh.
        if (cachedFullscreenQuad != null) return cachedFullscreenQuad;

        float[] positions = new float[]
        {
            //x, y, z
            -1.0f, -1.0f, 0.0f,
            1.0f, -1.0f, 0.0f,
            1.0f, 1.0f, 0.0f,
            -1.0f, 1.0f, 0.0f,
        };

        float[] uvs = new float[]
        {
            //u, v
            0, 0,
            1, 0,
            1, 1,
            0, 1,
        };


        // Indices 0,1,2 and 0,2,3 split the quad along its 0-2 diagonal.
        cachedFullscreenQuad = new Mesh(positions, uvs, null, new int[] { 0, 1, 2, 0, 2, 3 });

        return cachedFullscreenQuad;
    }

    public static Mesh createSizedQuad(float scaleX, float scaleY)
    {
        // Centred on the origin with width scaleX and height scaleY: scale 2 by 1 gives corners at
        // ±1 and ±0.5.
        float sx = 0.5f * scaleX;
        float sy = 0.5f * scaleY;

        float[] positions = new float[] {

                //x, y, z
                -1.0f * sx, -1.0f * sy, 0.0f,
                 1.0f * sx, -1.0f * sy, 0.0f,
                 1.0f * sx,  1.0f * sy, 0.0f,
                -1.0f * sx,  1.0f * sy, 0.0f
        };

        float[] uvs = new float[]
        {
            // u, v
            0, 0,
            1, 0,
            1, 1,
            0, 1,
        };


        return new Mesh(positions, uvs, null, new int[] {

                0, 1, 2,
                0, 2, 3
        });
    }

    public static Mesh createRectQuad(float x1, float y1, float x2, float y2)
    {
        // Vertex 0 is (x1, y2) with UV (0, 0), so v runs from y2 toward y1, unlike the other quads
        // where v grows with y.
        float[] positions = new float[] {

                //x, y, z
                x1, y2, 0.0f,
                x2, y2, 0.0f,
                x2, y1, 0.0f,
                x1, y1, 0.0f
        };

        float[] uvs = new float[]
        {
                // u, v
                0, 0,
                1, 0,
                1, 1,
                0, 1,
        };


        return new Mesh(positions, uvs, null, new int[] {

                0, 1, 2,
                0, 2, 3
        });
    }

    public static void reset()
    {
        cachedFullscreenQuad = null;
    }
}

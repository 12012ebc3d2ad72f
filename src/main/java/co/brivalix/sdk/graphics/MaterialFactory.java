/*
 * Lazily builds one shared material without a shader; every caller gets the same instance, so
 * changing its flags changes it for all of them.
 */
package co.brivalix.sdk.graphics;

public class MaterialFactory
{
    private static Material defaultMaterial;

    /**
     * Shared: alpha blending on, depth test off, no shader, for full-screen overlays.
     */
    public static Material getDefault()
    {
        if (defaultMaterial == null)
        {
            defaultMaterial = new Material();
            defaultMaterial.blend = true;
            defaultMaterial.depthTest = false;
        }
        return defaultMaterial;
    }
}

/*
 * Pairs one mesh with one material and draws it for the eye the scene is drawing at the moment:
 * render applies the material, sets the per-draw built-in uniforms from the scene's matrices,
 * camera and viewport, then draws the mesh.
 */
package co.brivalix.sdk.graphics;

import android.opengl.GLES20;

/**
 * A mesh drawn with a material.
 */
public class RenderComponent
{
    private Mesh mesh;
    private Material material;

    public RenderComponent(Mesh mesh, Material material)
    {
        this.mesh = mesh;
        this.material = material;
    }

    public Material getMaterial()
    {
        return material;
    }

    public Mesh getMesh()
    {
        return mesh;
    }

    /**
     * Draws the mesh at the position with the matrices of the eye the scene is drawing.
     */
    public void render(Scene scene, GlMath.Vector3 position)
    {
        material.apply();
        Shader shader = material.getShader();
        // Only a translation comes before view-projection, so a module can be moved here but not
        // rotated or scaled; position (0, 0, -2) shifts every vertex two units along -z.
        GlMath.Matrix4 mvp = GlMath.Matrix4.multiply(scene.getViewProjection(), GlMath.Matrix4.translation(position));
        GLES20.glUniformMatrix4fv(shader.getUniformLocation("u_MVP"), 1, false, mvp.values, 0);
        GLES20.glUniformMatrix4fv(shader.getUniformLocation("u_inverseViewProjection"), 1, false, scene.getInverseViewProjection().values, 0);
        GlMath.Vector3 camera = scene.getCameraPosition();
        GLES20.glUniform3f(shader.getUniformLocation("u_camPos"), camera.x, camera.y, camera.z);
        // 360VideoWindow maps gl_FragCoord to -1..1 as 2 * (coord - xy) / zw - 1.
        int[] viewport = scene.getViewport();
        GLES20.glUniform4f(shader.getUniformLocation("u_viewport"), viewport[0], viewport[1], viewport[2], viewport[3]);

        mesh.draw();
    }
}

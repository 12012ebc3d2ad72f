/*
 * A plain holder of a shader's name and its vertex and fragment sources, filled in by field
 * assignment.
 */
package co.brivalix.shader;

/**
 * One named pair of GLSL ES sources, as VideoShaders and MaterialShaders build them.
 */
public class ShaderEntry
{
    public String name;
    public String vertexShader;
    public String fragmentShader;
}

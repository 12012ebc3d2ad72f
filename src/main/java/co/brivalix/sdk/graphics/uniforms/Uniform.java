/*
 * Base for uniform values kept by name: init records the name and location, apply uploads the
 * value with the glUniform call of the subclass's type, and isUsedBy asks a shader whether the
 * name is active.
 */
package co.brivalix.sdk.graphics.uniforms;

import co.brivalix.sdk.graphics.Shader;
import co.brivalix.sdk.graphics.ShaderProgram;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * A named uniform of a linked program and the value apply() uploads to it.
 */
public abstract class Uniform
{
    /**
     * Set by the renderer on every draw (RenderComponent), so programs keep no object for them.
     */
    public static final Set<String> BUILTIN_NAMES = new HashSet<String>(Arrays.asList(
            "u_MVP", "u_inverseViewProjection", "u_camPos", "u_viewport"));

    public String name;
    /**
     * -1 until init sets a real location; GL ignores uploads to -1 without raising an error.
     */
    public int location = -1;
    public ShaderProgram program;

    public void init(String name, int location)
    {
        this.name = name;
        this.location = location;
    }

    public boolean isUsedBy(Shader shader)
    {
        return shader != null && shader.getUniformLocation(name) >= 0;
    }

    /**
     * Uploads the value to the program in use.
     */
    public abstract void apply();
}

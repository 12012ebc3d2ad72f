/*
 * Wraps a Shader with Java-side uniforms and one texture binding per sampler. create asks the
 * linked GL program for its active uniforms, skips built-in names, and builds a typed Uniform for
 * each supported type. Sampler uniforms get consecutive texture units from 0, each with a
 * TextureBinding that has no texture yet. apply uses the shader, binds each sampler's texture to
 * its unit, applies the optional material and uploads every uniform; applyWithMatrix does the same
 * but hands the shader an MVP matrix.
 */
package co.brivalix.sdk.graphics;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import co.brivalix.sdk.graphics.uniforms.Uniform;
import co.brivalix.sdk.graphics.uniforms.UniformFloat;
import co.brivalix.sdk.graphics.uniforms.UniformMat4;
import co.brivalix.sdk.graphics.uniforms.UniformSampler;
import co.brivalix.sdk.graphics.uniforms.UniformVec2;
import co.brivalix.sdk.graphics.uniforms.UniformVec3;
import co.brivalix.sdk.graphics.uniforms.UniformVec4;

import java.util.ArrayList;
import java.util.List;

public class ShaderProgram
{
    public Uniform[] uniforms;
    /**
     * One entry per sampler uniform, in the order create found them, which is also their unit
     * order.
     */
    public List<TextureBinding> samplers;
    public String name;
    public GlMath.Vector4 fullscreenQuad;
    public Material material;

    public List<Integer> samplerIds;
    public int[] pendingIndices;
    public Shader shader;
    public int uniformCount;

    /**
     * Linear search by name; null when absent. Callers set the texture on the returned binding for
     * apply to bind.
     */
    public TextureBinding findSampler(String samplerName)
    {
        for (TextureBinding tb : samplers)
        {
            if (tb.samplerName.equals(samplerName))
            {
                return tb;
            }
        }

        return null;
    }

    public void apply()
    {
        shader.use();

        for(TextureBinding binding: samplers)
        {
            binding.bind();
        }

        if (material != null)
        {
            material.apply();
        }

        for (Uniform u: uniforms)
        {
            u.apply();
        }
    }

    public void applyWithMatrix(GlMath.Matrix4 mvp)
    {
        // Same steps as apply; only the shader call differs, taking the matrix's values.
        shader.useWithMatrix(mvp.values);

        for(TextureBinding binding: samplers)
        {
            binding.bind();
        }

        if (material != null)
        {
            material.apply();
        }

        for (Uniform u: uniforms)
        {
            u.apply();
        }
    }

    public static ShaderProgram create(Shader shader, String name, Material material)
    {
        ShaderProgram program = new ShaderProgram();
        program.name = name;
        program.material = material;
        program.shader = shader;

        int glId = shader.getProgramId();
        int[] activeCount = new int[1];
        // Needs a linked program, since only then does GL report active uniforms.
        GLES20.glGetProgramiv(glId, GLES20.GL_ACTIVE_UNIFORMS, activeCount, 0);
        int count = activeCount[0];

        int[] arraySize = new int[1];
        int[] type = new int[1];
        int samplerCount = 0;
        List<Uniform> uniforms = new ArrayList<Uniform>();
        List<TextureBinding> samplers = new ArrayList<>();


        for (int i = 0; i < count; i++)
        {
            Uniform uniform = null;
            String uniformName = GLES20.glGetActiveUniform(glId, i, arraySize, 0, type, 0);

            // Built-in names get no Uniform here, and a built-in sampler takes no texture unit.
            if (Uniform.BUILTIN_NAMES.contains(uniformName)) continue;

            // Types not listed below, such as int or mat3, leave uniform null and are skipped.
            switch (type[0])
            {
                //float
                case GLES20.GL_FLOAT:
                    UniformFloat f = new UniformFloat();
                    f.value = 0.0f;
                    uniform = f;
                    break;

                //vec2
                case GLES20.GL_FLOAT_VEC2:
                    UniformVec2 v2 = new UniformVec2();
                    v2.value = new float[2];
                    uniform = v2;
                    break;

                //vec3
                case GLES20.GL_FLOAT_VEC3:
                    UniformVec3 v3 = new UniformVec3();
                    v3.value = new float[3];
                    uniform = v3;
                    break;

                //vec4
                case GLES20.GL_FLOAT_VEC4:
                    UniformVec4 v4 = new UniformVec4();
                    v4.value = new float[4];
                    uniform = v4;
                    break;

                //mat4
                case GLES20.GL_FLOAT_MAT4:
                    UniformMat4 mat = new UniformMat4();
                    mat.value = new float[16];
                    uniform = mat;
                    break;

                //sampler2D && samplerExternal
                case GLES20.GL_SAMPLER_2D:
                case GLES11Ext.GL_SAMPLER_EXTERNAL_OES:

                    UniformSampler s = new UniformSampler();
                    // Uploading the unit number points the sampler at the unit its TextureBinding
                    // binds; with samplers a then b in active order, a gets unit 0 and b unit 1.
                    s.value = samplerCount;
                    samplers.add(new TextureBinding(uniformName, samplerCount, null));
                    samplerCount++;
                    uniform = s;
                    break;
            }

            if (uniform != null)
            {
                // Location looked up by the name GL reported for index i.
                uniform.init(uniformName, GLES20.glGetUniformLocation(glId, uniformName));
                uniforms.add(uniform);
                // Back-reference to the owning program.
                uniform.program = program;
            }
        }

        program.uniforms = uniforms.toArray(new Uniform[uniforms.size()]);
        program.samplers = samplers;

        return program;
    }


    /**
     * Keeps only uniforms for which isUsedBy(shader) is true; samplers stays as is, so apply still
     * binds their textures.
     */
    public void pruneUnused()
    {
        List<Uniform> pruned = new ArrayList<Uniform>();
        for (Uniform u: uniforms)
        {
            if (u.isUsedBy(shader))
            {
                pruned.add(u);
            }
        }

        uniforms = pruned.toArray(new Uniform[pruned.size()]);
    }

    /**
     * Returns the first uniform with this name, or null; pruned uniforms are no longer found.
     */
    public Uniform findUniform(String name)
    {
        for (Uniform uniform : uniforms)
        {
            if (uniform.name.equals(name))
            {
                return uniform;
            }
        }
        return null;
    }
}

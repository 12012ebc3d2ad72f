/*
 * Keeps one GL program per shader name in a static cache shared by the whole process. Sources are
 * read from ShaderSources by name, either all together by loadSources or one at a time by find.
 * build compiles and links them only while a GL context is current, and does nothing once a
 * program exists, so find and initialize can be called repeatedly. release deletes the programs
 * but keeps the sources, so after the context is lost, initialize or find builds them again.
 * Uniform locations are cached per shader and cleared along with the program they belong to.
 */
package co.brivalix.sdk.graphics;

import android.app.Activity;
import android.content.Context;
import android.opengl.GLES20;

import co.brivalix.sdk.BrivalixSDK;
import co.brivalix.shader.MaterialShaders;
import co.brivalix.shader.ShaderEntry;
import co.brivalix.shader.ShaderSources;
import co.brivalix.shader.VideoShaders;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A GL program built from the ShaderSources of one name. Programs belong to the GL context, so
 * release() drops them and the next initialize() or find() builds them again.
 */
public class Shader
{
    /**
     * Attribute locations bound before linking; Mesh feeds these.
     */
    public static final int ATTRIB_POSITION = 0;
    public static final int ATTRIB_UV0 = 1;
    public static final int ATTRIB_NORMAL = 2;

    /**
     * Added to the names from the two entry lists, so loadSources covers these shaders as well.
     */
    private static final String[] SPHERE_SHADERS = { "360Video", "360VideoWrap", "360VideoFade", "360VideoWindow" };

    /**
     * Guarded by the class lock that the synchronized static methods hold.
     */
    private static HashMap<String, Shader> shaders = new HashMap<String, Shader>();

    private String name;
    private String vertexSource;
    private String fragmentSource;
    /**
     * 0 means not built, or failed to link; build tries again whenever it is 0.
     */
    private int programId = 0;
    /**
     * Maps each uniform name to its location, -1 included; the entries are valid only for the
     * current programId.
     */
    private HashMap<String, Integer> uniformLocations = new HashMap<String, Integer>();

    private Shader(String name, String vertexSource, String fragmentSource)
    {
        this.name = name;
        this.vertexSource = vertexSource;
        this.fragmentSource = fragmentSource;
    }

    /**
     * The program of that name, built on first use; null when ShaderSources has no such name.
     * Needs the GL context current.
     */
    public static synchronized Shader find(String name)
    {
        Shader shader = shaders.get(name);
        if (shader == null)
        {
            shader = fromSources(name);
            if (shader == null)
            {
                BrivalixSDK.Log.error("Unknown shader:" + name);
                return null;
            }
            shaders.put(name, shader);
        }
        // Runs on every call but returns at once after a successful link; a failed link leaves
        // programId at 0, so the next find tries again.
        shader.build();
        return shader;
    }

    private static Shader fromSources(String name)
    {
        String vertex = ShaderSources.getVertexShader(name);
        String fragment = ShaderSources.getFragmentShader(name);
        // A name that lacks either stage, or has an empty one, counts as unknown.
        if (vertex == null || fragment == null || vertex.isEmpty() || fragment.isEmpty())
        {
            return null;
        }
        return new Shader(name, vertex, fragment);
    }

    /**
     * Reads the sources of every registered shader ahead, without GL; initialize() compiles them.
     */
    public static synchronized void loadShaders(Activity activity)
    {
        loadSources();
    }

    private static void loadSources()
    {
        List<String> names = new ArrayList<String>();
        for (ShaderEntry entry : VideoShaders.getAllShaders())
        {
            names.add(entry.name);
        }
        for (ShaderEntry entry : MaterialShaders.getAllMaterials())
        {
            names.add(entry.name);
        }
        for (String name : SPHERE_SHADERS)
        {
            names.add(name);
        }

        for (String name : names)
        {
            // A name that is already cached keeps its Shader, even a built one, and a name listed
            // twice is added only once.
            if (!shaders.containsKey(name))
            {
                Shader shader = fromSources(name);
                // Names without sources are skipped quietly here; find logs them when they are
                // asked for.
                if (shader != null)
                {
                    shaders.put(name, shader);
                }
            }
        }
    }

    /**
     * On the GL thread: builds every shader in the current context, loading the sources first
     * when loadShaders has not.
     */
    public static synchronized void initialize(Context context)
    {
        loadSources();
        for (Shader shader : shaders.values())
        {
            shader.build();
        }
    }

    /**
     * Deletes every program; the sources stay loaded.
     */
    public static synchronized void release()
    {
        for (Shader shader : shaders.values())
        {
            if (shader.programId != 0)
            {
                GLES20.glDeleteProgram(shader.programId);
                shader.programId = 0;
            }
            // Locations belong to the deleted program, so they are dropped with it and a rebuilt
            // program is queried afresh.
            shader.uniformLocations.clear();
        }
    }

    private void build()
    {
        if (programId != 0)
        {
            return;
        }
        int vertex = compile(GLES20.GL_VERTEX_SHADER, vertexSource);
        int fragment = compile(GLES20.GL_FRAGMENT_SHADER, fragmentSource);

        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertex);
        GLES20.glAttachShader(program, fragment);
        // Bindings take effect at link time, so they must come before glLinkProgram; they fix
        // a_position, a_uv0 and a_normal at the indices Mesh feeds, for example a_uv0 at 1.
        GLES20.glBindAttribLocation(program, ATTRIB_POSITION, "a_position");
        GLES20.glBindAttribLocation(program, ATTRIB_UV0, "a_uv0");
        GLES20.glBindAttribLocation(program, ATTRIB_NORMAL, "a_normal");
        GLES20.glLinkProgram(program);
        // The linked program keeps what it needs, so the shader objects can go.
        GLES20.glDeleteShader(vertex);
        GLES20.glDeleteShader(fragment);

        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        // On failure the program is deleted and programId stays 0, so use() then binds program 0.
        if (status[0] != GLES20.GL_TRUE)
        {
            BrivalixSDK.Log.error("Shader " + name + " failed to link:" + GLES20.glGetProgramInfoLog(program));
            GLES20.glDeleteProgram(program);
            return;
        }
        programId = program;
    }

    private int compile(int type, String source)
    {
        int id = GLES20.glCreateShader(type);
        GLES20.glShaderSource(id, source);
        GLES20.glCompileShader(id);

        int[] status = new int[1];
        GLES20.glGetShaderiv(id, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] != GLES20.GL_TRUE)
        {
            BrivalixSDK.Log.error("Shader " + name + " failed to compile:" + GLES20.glGetShaderInfoLog(id));
        }
        // The id is returned even after a failed compile; linking then fails and that failure is
        // logged too.
        return id;
    }

    public void use()
    {
        GLES20.glUseProgram(programId);
    }

    /**
     * Uses the program and sets u_MVP to the given column-major matrix.
     */
    public void useWithMatrix(float[] matrix)
    {
        use();
        GLES20.glUniformMatrix4fv(getUniformLocation("u_MVP"), 1, false, matrix, 0);
    }

    /**
     * -1 when the program has no active uniform of that name.
     */
    public int getUniformLocation(String uniformName)
    {
        Integer location = uniformLocations.get(uniformName);
        if (location == null)
        {
            // glGetUniformLocation gives -1 for a name that is not an active uniform; that -1 is
            // cached as well, so each name is looked up only once.
            location = GLES20.glGetUniformLocation(programId, uniformName);
            uniformLocations.put(uniformName, location);
        }
        return location;
    }

    public int getProgramId()
    {
        return programId;
    }
}

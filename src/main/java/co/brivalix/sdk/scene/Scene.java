/*
 * Holds the raw bytes of a scene file and turns them into a runtime graphics Scene. fromStream
 * buffers the whole stream and checks that it holds one well-formed JSON value before keeping it;
 * fromBytes keeps the bytes unchecked. load parses the bytes again with a JsonReader, with one
 * reader method each for modules, meshes, materials and uniforms. Each module is added to the new
 * scene as soon as it is read, so modules keep the file's order. Any read or runtime error during
 * parsing becomes a SceneLoadException.
 */
package co.brivalix.sdk.scene;

import android.util.JsonReader;
import android.util.JsonToken;

import co.brivalix.sdk.BrivalixSDK;
import co.brivalix.sdk.IoUtils;
import co.brivalix.sdk.engine.components.DisplayRenderer;
import co.brivalix.sdk.engine.components.InteractionComponent;
import co.brivalix.sdk.graphics.GlMath;
import co.brivalix.sdk.graphics.Material;
import co.brivalix.sdk.graphics.Mesh;
import co.brivalix.sdk.graphics.PlatformModule;
import co.brivalix.sdk.graphics.RenderComponent;
import co.brivalix.sdk.graphics.Shader;
import co.brivalix.sdk.graphics.Texture;
import co.brivalix.sdk.graphics.assets.loading.SceneLoadException;
import co.brivalix.sdk.graphics.texture.Pass;
import co.brivalix.sdk.graphics.uniforms.Uniform;
import co.brivalix.sdk.graphics.uniforms.UniformFloat;
import co.brivalix.sdk.graphics.uniforms.UniformMat4;
import co.brivalix.sdk.graphics.uniforms.UniformVec2;
import co.brivalix.sdk.graphics.uniforms.UniformVec3;
import co.brivalix.sdk.graphics.uniforms.UniformVec4;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A scene file (.isf) as downloaded or cached. The file is a UTF-8 JSON document:
 * <pre>
 * { "modules": [
 *     { "name": "screen", "position": [x, y, z], "display": true,
 *       "mesh": { "positions": [x, y, z, ...], "uvs": [u, v, ...], "normals": [x, y, z, ...],
 *                 "indices": [i, ...] },
 *       "material": { "shader": "ScreenShaderEXT", "textures": { "u_tex1": null, "_MainTex": "asset.png" },
 *                     "pass": "u_tex", "uniforms": { "u_fade": [1.0], "u_scale_offset": [1, 1, 0, 0] },
 *                     "blend": false, "depthTest": true } } ] }
 * </pre>
 * A texture is an asset of the app, or null for one set at run time (the video). "pass" names the
 * sampler that reads the overlay pass. A uniform's length picks its type: 1 float, 2 to 4 vec,
 * 16 mat4. A module is drawn only with both a mesh and a material. A "display" module is drawn by
 * the display component added after it, followed by the interaction component. "modules" must
 * hold at least one module.
 */
public class Scene
{
    /**
     * The same bytes can be loaded more than once; each load builds a new scene.
     */
    private byte[] data;

    private Scene(byte[] data)
    {
        this.data = data;
    }

    /**
     * Nothing is checked here; malformed bytes fail only in load().
     */
    public static Scene fromBytes(byte[] data)
    {
        return new Scene(data);
    }

    /**
     * Throws IOException when the bytes are not a well-formed JSON document (a truncated file, an
     * error page), so that a damaged cached copy is downloaded again.
     */
    public static Scene fromStream(InputStream in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The stream is read to its end into memory because the bytes are parsed twice: once here
        // to check them, and again in load().
        IoUtils.copyStream(in, out);
        byte[] data = out.toByteArray();
        JsonReader reader = new JsonReader(new InputStreamReader(new ByteArrayInputStream(data), StandardCharsets.UTF_8));
        // Read strictly: skipValue throws unless the data starts with one whole object or array,
        // and peek throws on anything after it.
        reader.skipValue();
        reader.peek();
        return new Scene(data);
    }

    /**
     * Parses the file and builds the runtime scene; on the GL thread, since it builds the shaders.
     */
    public co.brivalix.sdk.graphics.Scene load() throws SceneLoadException
    {
        co.brivalix.sdk.graphics.Scene scene = new co.brivalix.sdk.graphics.Scene();
        JsonReader reader = new JsonReader(new InputStreamReader(new ByteArrayInputStream(data), StandardCharsets.UTF_8));
        try
        {
            // The top level must be an object; an array or a bare value makes beginObject throw,
            // and that becomes a SceneLoadException below.
            reader.beginObject();
            while (reader.hasNext())
            {
                String name = reader.nextName();
                if (name.equals("modules"))
                {
                    reader.beginArray();
                    while (reader.hasNext())
                    {
                        readModule(reader, scene);
                    }
                    reader.endArray();
                }
                else
                {
                    // Unknown top-level keys are skipped, so a file may carry extra data.
                    reader.skipValue();
                }
            }
            reader.endObject();
            reader.close();
        }
        catch (IOException | RuntimeException e)
        {
            // Wraps JSON syntax errors and also runtime errors, such as a position with fewer than
            // three numbers, so callers see a single exception type.
            throw new SceneLoadException("Invalid scene file", e);
        }
        // Covers a missing "modules" key as well as an empty array.
        if (scene.modules.isEmpty())
        {
            throw new SceneLoadException("Scene file has no modules");
        }
        return scene;
    }

    private void readModule(JsonReader reader, co.brivalix.sdk.graphics.Scene scene) throws IOException, SceneLoadException
    {
        PlatformModule module = new PlatformModule();
        // Used only in the mesh error message, and only if "name" comes before "mesh" in the
        // module object; otherwise the message shows an empty name.
        String moduleName = "";
        Mesh mesh = null;
        Material material = null;
        boolean display = false;

        reader.beginObject();
        while (reader.hasNext())
        {
            String name = reader.nextName();
            if (name.equals("name"))
            {
                moduleName = reader.nextString();
            }
            else if (name.equals("position"))
            {
                float[] p = readFloats(reader);
                // Extra numbers are ignored; fewer than three throw
                // ArrayIndexOutOfBoundsException, which load() wraps.
                module.position = new GlMath.Vector3(p[0], p[1], p[2]);
            }
            else if (name.equals("display"))
            {
                display = reader.nextBoolean();
            }
            else if (name.equals("mesh"))
            {
                mesh = readMesh(reader, moduleName);
            }
            else if (name.equals("material"))
            {
                material = readMaterial(reader);
            }
            else
            {
                reader.skipValue();
            }
        }
        reader.endObject();

        // A mesh without a material, or a material without a mesh, leaves renderComponent unset;
        // the module is still added.
        if (mesh != null && material != null)
        {
            module.renderComponent = new RenderComponent(mesh, material);
        }
        // Added before its display components, so it comes first in the scene's list and is
        // updated and drawn before them.
        scene.addModule(module);

        if (display)
        {
            // The interaction component takes the display renderer, so the renderer is built
            // first; both are added right after their module.
            DisplayRenderer displayRenderer = new DisplayRenderer(module);
            scene.addModule(displayRenderer);
            scene.addModule(new InteractionComponent(displayRenderer));
        }
    }

    private Mesh readMesh(JsonReader reader, String moduleName) throws IOException, SceneLoadException
    {
        float[] positions = null, uvs = null, normals = null;
        int[] indices = null;

        reader.beginObject();
        while (reader.hasNext())
        {
            String name = reader.nextName();
            if (name.equals("positions"))
            {
                positions = readFloats(reader);
            }
            else if (name.equals("uvs"))
            {
                uvs = readFloats(reader);
            }
            else if (name.equals("normals"))
            {
                normals = readFloats(reader);
            }
            else if (name.equals("indices"))
            {
                // Indices are read as doubles and truncated to int: 3.0 gives 3, and 2.9 would
                // give 2.
                float[] values = readFloats(reader);
                indices = new int[values.length];
                for (int i = 0; i < values.length; i++)
                {
                    indices[i] = (int) values[i];
                }
            }
            else
            {
                reader.skipValue();
            }
        }
        reader.endObject();

        // uvs and normals may be missing, and are passed on as null.
        if (positions == null || indices == null)
        {
            throw new SceneLoadException("Module " + moduleName + " has a mesh without positions or indices");
        }
        return new Mesh(positions, uvs, normals, indices);
    }

    private Material readMaterial(JsonReader reader) throws IOException, SceneLoadException
    {
        // The shader, textures and pass may come in any key order: textures, the pass sampler and
        // uniforms are collected first and applied only after the whole object is read, when the
        // material exists.
        Material material = null;
        List<String> samplers = new ArrayList<String>();
        List<String> assets = new ArrayList<String>();
        List<Uniform> uniforms = new ArrayList<Uniform>();
        String passSampler = null;
        // Boxed so that a missing key leaves the Material's own default untouched.
        Boolean blend = null, depthTest = null;

        reader.beginObject();
        while (reader.hasNext())
        {
            String name = reader.nextName();
            if (name.equals("shader"))
            {
                String shaderName = reader.nextString();
                Shader shader = Shader.find(shaderName);
                if (shader == null)
                {
                    // Shader.find builds the program, so this needs the GL thread; an unknown name
                    // stops the whole load.
                    throw new SceneLoadException("Unknown shader: " + shaderName);
                }
                material = new Material(shader);
            }
            else if (name.equals("textures"))
            {
                reader.beginObject();
                while (reader.hasNext())
                {
                    samplers.add(reader.nextName());
                    if (reader.peek() == JsonToken.NULL)
                    {
                        // A null entry keeps its sampler without a texture, for one set at run
                        // time.
                        reader.nextNull();
                        assets.add(null);
                    }
                    else
                    {
                        assets.add(reader.nextString());
                    }
                }
                reader.endObject();
            }
            else if (name.equals("pass"))
            {
                passSampler = reader.nextString();
            }
            else if (name.equals("uniforms"))
            {
                reader.beginObject();
                while (reader.hasNext())
                {
                    String uniformName = reader.nextName();
                    uniforms.add(createUniform(uniformName, readFloats(reader)));
                }
                reader.endObject();
            }
            else if (name.equals("blend"))
            {
                blend = reader.nextBoolean();
            }
            else if (name.equals("depthTest"))
            {
                depthTest = reader.nextBoolean();
            }
            else
            {
                reader.skipValue();
            }
        }
        reader.endObject();

        if (material == null)
        {
            throw new SceneLoadException("Material without a shader");
        }
        for (int i = 0; i < samplers.size(); i++)
        {
            // An asset that cannot be read also gives null here, after Texture.load logs it, so it
            // ends up like a run-time slot.
            Texture texture = assets.get(i) == null ? null : Texture.load(BrivalixSDK.GetAdContext(), assets.get(i));
            material.setTexture(samplers.get(i), texture);
        }
        // Set after the textures, so a sampler named both under "textures" and as "pass" ends up
        // reading the pass.
        if (passSampler != null)
        {
            // Each material with "pass" gets its own Pass; the runtime Scene's initialize is what
            // gives that Pass its scene.
            Pass pass = new Pass();
            material.setPass(pass);
            material.setTexture(passSampler, pass.getTexture());
        }
        for (Uniform uniform : uniforms)
        {
            material.addUniform(uniform);
        }
        if (blend != null)
        {
            material.blend = blend;
        }
        if (depthTest != null)
        {
            material.depthTest = depthTest;
        }
        return material;
    }

    private Uniform createUniform(String name, float[] value) throws SceneLoadException
    {
        Uniform uniform;
        // Example: "u_fade": [1.0] becomes a UniformFloat holding 1.0, "u_scale_offset": [1, 1, 0,
        // 0] becomes a UniformVec4, and an array of 9 values is rejected.
        switch (value.length)
        {
            case 1:
                UniformFloat f = new UniformFloat();
                f.value = value[0];
                uniform = f;
                break;
            case 2:
                UniformVec2 v2 = new UniformVec2();
                // The array from readFloats becomes the uniform's value without being copied.
                v2.value = value;
                uniform = v2;
                break;
            case 3:
                UniformVec3 v3 = new UniformVec3();
                v3.value = value;
                uniform = v3;
                break;
            case 4:
                UniformVec4 v4 = new UniformVec4();
                v4.value = value;
                uniform = v4;
                break;
            case 16:
                UniformMat4 m = new UniformMat4();
                m.value = value;
                uniform = m;
                break;
            default:
                throw new SceneLoadException("Uniform " + name + " has " + value.length + " values");
        }
        // No location is looked up while reading; the uniform starts at -1.
        uniform.init(name, -1);
        return uniform;
    }

    private static float[] readFloats(JsonReader reader) throws IOException
    {
        List<Double> values = new ArrayList<Double>();
        reader.beginArray();
        while (reader.hasNext())
        {
            // Each number is read as a double and narrowed to float below, so 0.1 becomes the
            // nearest float.
            values.add(reader.nextDouble());
        }
        reader.endArray();
        // An empty array gives a zero-length result; createUniform rejects that for a uniform, and
        // a position then has too few numbers.
        float[] result = new float[values.size()];
        for (int i = 0; i < result.length; i++)
        {
            result[i] = values.get(i).floatValue();
        }
        return result;
    }
}

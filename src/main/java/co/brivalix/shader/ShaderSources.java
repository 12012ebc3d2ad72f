/*
 * Holds GLSL vertex and fragment program text in two static maps keyed by the same name, filled
 * once by the static initializer and read through the two getters. Each built-in program renders a
 * texture as an equirectangular panorama. The vertex stage turns a clip-space position into a
 * world-space view direction through u_inverseViewProjection and u_camPos. The fragment stage maps
 * that direction to texture coordinates with atan and acos. Entries from VideoShaders and
 * MaterialShaders are added last, so one with a built-in name replaces it. A caller fetches both
 * halves by the same name, and an unknown name yields null from each getter.
 */
package co.brivalix.shader;

import java.util.HashMap;
import java.util.List;

public class ShaderSources 
{
    /**
     * Every put in this class writes this map and fragmentShaders under the same key, so the two
     * maps stay paired by name.
     */
    private static HashMap<String, String> vertexShaders = new HashMap<>();
    /**
     * A later put under an existing name replaces the earlier text.
     */
    private static HashMap<String, String> fragmentShaders = new HashMap<>();
    
    /**
     * Runs once, when the class is first used, before either getter can answer. Order matters only
     * for colliding names: the later put wins.
     */
    static
    {
    	putBaseShaders();

        putWindowShaders();
        
        putWrapShaders();
        
    	putFadeShaders();
        
        // VideoShaders entries go in before MaterialShaders entries, so on a shared name the
        // material version is kept.
        addEntries(VideoShaders.getAllShaders());
        addEntries(MaterialShaders.getAllMaterials());
    }
    
    /**
     * A plain HashMap lookup: returns the stored text, or null when no entry has that name.
     */
    public static String getVertexShader(String name)
    {
    	return vertexShaders.get(name);
    }
    
    /**
     * Registers "360Video", a screen-filling pass whose color is sampled from a panorama texture
     * along each pixel's view direction and is always fully opaque.
     */
    private static void putBaseShaders()
    {
        // a_position is passed straight to gl_Position, so the quad must span -1..1 in clip space
        // to cover the screen. The point (x, y, -1) is unprojected by u_inverseViewProjection and
        // divided by w. Subtracting u_camPos gives the direction from the camera, which is
        // normalized and sent to v_viewVector for interpolation.
        vertexShaders.put("360Video",
        		"uniform mat4 u_inverseViewProjection;\r\n"+
                "uniform vec3 u_camPos;\r\n"+
                "\r\n"+
                "attribute vec3 a_position;\r\n"+
                "attribute vec2 a_uv0;\r\n"+
                "\r\n"+
                "varying vec3 v_viewVector;\r\n"+
                "\r\n"+
                "void main() \r\n"+
                "{\r\n"+
                "  gl_Position = vec4(a_position,1.0);\r\n"+
                "  \r\n"+
                "  \tvec3 forward = vec3(a_position.xy,-1.0);\r\n"+
                "  \tvec4 view = u_inverseViewProjection * vec4(forward,1.0);\r\n"+
                "\tview /= view.w;\r\n"+
                "\t\r\n"+
                "\tvec3 v3 = vec3(view.x,view.y,view.z);\r\n"+
                "\tv3 = v3 - u_camPos;\r\n"+
                "\tv3 = normalize(v3);\r\n"+
                "\r\n"+
                "  v_viewVector = v3;\r\n"+
                "}");
        // Renormalizes the interpolated direction, then computes uv.x = (atan(x, z) + pi) / 2pi
        // and uv.y = acos(y) / pi. For v3 = (0, 0, 1), atan(0, 1) = 0 gives uv.x = 0.5, and
        // acos(0) = pi/2 gives uv.y = 0.5, the texture center. Straight up, (0, 1, 0), gives uv.y
        // = 0. After clamping to 0..1, uv is multiplied by u_scale_offset.xy and shifted by
        // u_scale_offset.zw. For example, (1, 0.5, 0, 0.5) selects v from 0.5 to 1 of a stacked
        // texture. Alpha is forced to 1.
        fragmentShaders.put("360Video",
        			"precision highp float;\r\n"+
                    "\r\n"+
                    "uniform sampler2D u_tex1;\r\n"+
                    "\r\n"+
                    "uniform float u_alpha;\r\n"+
                    "uniform vec4 u_scale_offset;\r\n"+
                    "\r\n"+
                    "varying vec3 v_viewVector;\r\n"+
                    "void main() \r\n"+
                    "{\t\r\n"+
                    "\t//compute uv from view vector\r\n"+
                    "\tvec2 uv;\r\n"+
                    "\t\r\n"+
                    "\tfloat pi = 3.1415926;\r\n"+
                    "\tfloat hpi = pi * 0.5;\r\n"+
                    "\t\r\n"+
                    "\tfloat sigma = 0.0;\r\n"+
                    "\t\r\n"+
                    "\tvec3 v3 = normalize(v_viewVector);\r\n"+
                    "\t\r\n"+
                    "\tif(abs(v3.x) < sigma)\r\n"+
                    "\t{\r\n"+
                    "\t\tv3.x = sigma;\r\n"+
                    "\t}\r\n"+
                    "\t\r\n"+
                    "\tif(abs(v3.z) < sigma)\r\n"+
                    "\t{\r\n"+
                    "\t\tv3.z = sigma;\r\n"+
                    "\t}\r\n"+
                    "\t\r\n"+
                    "\tuv.x = (atan(v3.x,v3.z)+ pi) / (2.0 * pi);\r\n"+
                    "\tuv.y = (acos(v3.y)) / (pi);\r\n"+
                    "\t\r\n"+
                    "\t//uv.y = (v3.y + 1.0) * 0.5;\r\n"+
                    "\t//uv.y = 1.0 - uv.y;\r\n"+
                    "\t\r\n"+
                    "\tuv = clamp(uv,0.0,1.0);\r\n"+
                    "\t\r\n"+
                    "\t//read texture from uv\r\n"+
                    "  uv = uv * u_scale_offset.xy;\r\n"+
                    "  uv += u_scale_offset.zw;\r\n"+
                    "  \tvec4 texColor = texture2D(u_tex1, uv);\r\n"+
                    "  texColor.a = 1.0;\r\n"+
                    "  gl_FragColor = texColor;\r\n"+
                    "}");        
    }

    
    /**
     * Writes both maps under entry.name, replacing any earlier text with that name.
     */
    private static void addEntry(ShaderEntry entry)
    {
        vertexShaders.put(entry.name, entry.vertexShader);
        fragmentShaders.put(entry.name, entry.fragmentShader);
    }
    
    /**
     * Adds entries in list order, so when one list holds two entries with the same name, the later
     * one stays.
     */
    private static void addEntries(List<ShaderEntry> entries)
    {
        for(ShaderEntry entry : entries)
        {
            addEntry(entry);
        }
    }
    
    /**
     * Fragment counterpart of getVertexShader; returns null when the name is absent.
     */
    public static String getFragmentShader(String name)
    {
        return fragmentShaders.get(name);
    }


	/**
	 * Registers "360VideoWrap", the panorama mapping limited to a cap around +z whose size is set
	 * by u_alpha, with a soft edge.
	 */
	private static void putWrapShaders()
	{
		// Same as the "360Video" vertex program except that the unprojected point uses z = 1, the
		// far plane in normalized device coordinates, instead of the near plane at -1.
		vertexShaders.put("360VideoWrap",
        		"uniform mat4 u_inverseViewProjection;\r\n"+
                        "uniform vec3 u_camPos;\r\n"+
                        "\r\n"+
                        "attribute vec3 a_position;\r\n"+
                        "attribute vec2 a_uv0;\r\n"+
                        "\r\n"+
                        "varying vec3 v_viewVector;\r\n"+
                        "\r\n"+
                        "void main() \r\n"+
                        "{\r\n"+
                        "  gl_Position = vec4(a_position,1.0);\r\n"+
                        "  \r\n"+
                        "  \tvec3 forward = vec3(a_position.xy,1.0);\r\n"+
                        "  \tvec4 view = u_inverseViewProjection * vec4(forward,1.0);\r\n"+
                        "\tview /= view.w;\r\n"+
                        "\t\r\n"+
                        "\tvec3 v3 = vec3(view.x,view.y,view.z);\r\n"+
                        "\tv3 = v3 - u_camPos;\r\n"+
                        "\tv3 = normalize(v3);\r\n"+
                        "\r\n"+
                        "  v_viewVector = v3;\r\n"+
                        "}");
				// After the usual uv lookup, d = dot((0,0,1), v3) is remapped from -1..1 to 0..1
				// and inverted. So d is 0 looking along +z, 0.5 sideways and 1 along -z. Pixels
				// with d above u_alpha are discarded, and the rest get alpha (u_alpha - d) * 64,
				// clamped to 0..1. With u_alpha = 0.5: d = 0 gives 32, clamped to 1; d = 0.49
				// gives 0.64; d = 0.51 is dropped. Raising u_alpha from 0 to 1 grows the cap to
				// the whole sphere, with a rim 1/64 wide in d.
				fragmentShaders.put("360VideoWrap",
                        			"precision highp float;\r\n"+
                        "\r\n"+
                        "uniform sampler2D u_tex1;\r\n"+
                        "\r\n"+
                        "uniform float u_alpha;\r\n"+
                        "uniform vec4 u_scale_offset;\r\n"+
                        "\r\n"+
                        "varying vec3 v_viewVector;\r\n"+
                        "void main() \r\n"+
                        "{\t\r\n"+
                        "\t//compute uv from view vector\r\n"+
                        "\tvec2 uv;\r\n"+
                        "\t\r\n"+
                        "\tfloat pi = 3.1415926;\r\n"+
                        "\tfloat hpi = pi * 0.5;\r\n"+
                        "\t\r\n"+
                        "\tfloat sigma = 0.0;\r\n"+
                        "\t\r\n"+
                        "\tvec3 v3 = normalize(v_viewVector);\r\n"+
                        "\t\r\n"+
                        "\tif(abs(v3.x) < sigma)\r\n"+
                        "\t{\r\n"+
                        "\t\tv3.x = sigma;\r\n"+
                        "\t}\r\n"+
                        "\t\r\n"+
                        "\tif(abs(v3.z) < sigma)\r\n"+
                        "\t{\r\n"+
                        "\t\tv3.z = sigma;\r\n"+
                        "\t}\r\n"+
                        "\t\r\n"+
                        "\tuv.x = (atan(v3.x,v3.z)+ pi) / (2.0 * pi);\r\n"+
                        "\tuv.y = (acos(v3.y)) / (pi);\r\n"+
                        "\t\r\n"+
                        "\t//uv.y = (v3.y + 1.0) * 0.5;\r\n"+
                        "\t//uv.y = 1.0 - uv.y;\r\n"+
                        "\t\r\n"+
                        "\tuv = clamp(uv,0.0,1.0);\r\n"+
                        "\t\r\n"+
                        "\t//read texture from uv\r\n"+
                        "  uv = uv * u_scale_offset.xy;\r\n"+
                        "  uv += u_scale_offset.zw;\r\n"+
                        "  \tvec4 texColor = texture2D(u_tex1, uv);\r\n"+
                        "  \r\n"+
                        "   vec3 rawForward = vec3(0.0,0.0,1.0);\r\n"+
                        "   float d = dot(rawForward,v3);\r\n"+
                        "  \r\n"+
                        "  d += 1.0;\r\n"+
                        "  d *= 0.5;\r\n"+
                        "  d = 1.0 - d;\r\n"+
                        "  \r\n"+
                        "  if(d > u_alpha)\r\n"+
                        "  {\r\n"+
                        "      discard;\r\n"+
                        "  }\r\n"+
                        "  \r\n"+
                        "  float edgeDist = u_alpha - d;\r\n"+
                        "  edgeDist *= 64.0;\r\n"+
                        "  edgeDist = clamp(edgeDist,0.0,1.0);\r\n"+
                        "  \r\n"+
                        "  texColor.a = edgeDist;\r\n"+
                        "  gl_FragColor = texColor;\r\n"+
                        "}");
	}
	
	/**
	 * Registers "360VideoFade", the panorama mapping drawn with a uniform alpha and a mirrored
	 * horizontal coordinate.
	 */
	private static void putFadeShaders()
	{
		 // Identical to the wrap vertex program, unprojecting at z = 1.
		 vertexShaders.put("360VideoFade",
	        		"uniform mat4 u_inverseViewProjection;\r\n"+
	                        "uniform vec3 u_camPos;\r\n"+
	                        "\r\n"+
	                        "attribute vec3 a_position;\r\n"+
	                        "attribute vec2 a_uv0;\r\n"+
	                        "\r\n"+
	                        "varying vec3 v_viewVector;\r\n"+
	                        "\r\n"+
	                        "void main() \r\n"+
	                        "{\r\n"+
	                        "  gl_Position = vec4(a_position,1.0);\r\n"+
	                        "  \r\n"+
	                        "  \tvec3 forward = vec3(a_position.xy,1.0);\r\n"+
	                        "  \tvec4 view = u_inverseViewProjection * vec4(forward,1.0);\r\n"+
	                        "\tview /= view.w;\r\n"+
	                        "\t\r\n"+
	                        "\tvec3 v3 = vec3(view.x,view.y,view.z);\r\n"+
	                        "\tv3 = v3 - u_camPos;\r\n"+
	                        "\tv3 = normalize(v3);\r\n"+
	                        "\r\n"+
	                        "  v_viewVector = v3;\r\n"+
	                        "}");
				// Differs from "360Video" in two places. First, after scale and offset, uv.x
				// becomes 1 - uv.x, mirroring the image left to right. For v3 = (1, 0, 0), atan
				// gives pi/2, so uv.x = 0.75, which flips to 0.25. Because the flip follows
				// u_scale_offset, a scale.x of 0.5 with offset 0 maps 0..0.5 to 0.5..1. Second,
				// the output alpha is u_alpha, so the whole layer fades as u_alpha goes from 1 to
				// 0.
				fragmentShaders.put("360VideoFade",
	                        			"precision highp float;\r\n"+
	                        "\r\n"+
	                        "uniform sampler2D u_tex1;\r\n"+
	                        "\r\n"+
	                        "uniform float u_alpha;\r\n"+
	                        "uniform vec4 u_scale_offset;\r\n"+
	                        "\r\n"+
	                        "varying vec3 v_viewVector;\r\n"+
	                        "void main() \r\n"+
	                        "{\t\r\n"+
	                        "\t//compute uv from view vector\r\n"+
	                        "\tvec2 uv;\r\n"+
	                        "\t\r\n"+
	                        "\tfloat pi = 3.1415926;\r\n"+
	                        "\tfloat hpi = pi * 0.5;\r\n"+
	                        "\t\r\n"+
	                        "\tfloat sigma = 0.0;\r\n"+
	                        "\t\r\n"+
	                        "\tvec3 v3 = normalize(v_viewVector);\r\n"+
	                        "\t\r\n"+
	                        "\tif(abs(v3.x) < sigma)\r\n"+
	                        "\t{\r\n"+
	                        "\t\tv3.x = sigma;\r\n"+
	                        "\t}\r\n"+
	                        "\t\r\n"+
	                        "\tif(abs(v3.z) < sigma)\r\n"+
	                        "\t{\r\n"+
	                        "\t\tv3.z = sigma;\r\n"+
	                        "\t}\r\n"+
	                        "\t\r\n"+
	                        "\tuv.x = (atan(v3.x,v3.z)+ pi) / (2.0 * pi);\r\n"+
	                        "\tuv.y = (acos(v3.y)) / (pi);\r\n"+
	                        "\t\r\n"+
	                        "\t//uv.y = (v3.y + 1.0) * 0.5;\r\n"+
	                        "\t//uv.y = 1.0 - uv.y;\r\n"+
	                        "\t\r\n"+
	                        "\tuv = clamp(uv,0.0,1.0);\r\n"+
	                        "\t\r\n"+
	                        "\t//read texture from uv\r\n"+
	                        "  uv = uv * u_scale_offset.xy;\r\n"+
	                        "  uv += u_scale_offset.zw;\r\n"+
	                        "uv.x = 1.0 - uv.x; \r\n"+
	                        "  \tvec4 texColor = texture2D(u_tex1, uv);\r\n"+
	                        "  \r\n"+
	                        "  texColor.a = u_alpha;\r\n"+
	                        "  gl_FragColor = texColor;\r\n"+
	                        "}");
	}
    
	/**
	 * Writes the same "360VideoFade" name as putFadeShaders, so whichever of the two runs later
	 * owns that name.
	 */
	private static void putUnmirroredFadeShaders()
    {
        // Identical to the fade and wrap vertex programs.
        vertexShaders.put("360VideoFade",
        		"uniform mat4 u_inverseViewProjection;\r\n"+
                        "uniform vec3 u_camPos;\r\n"+
                        "\r\n"+
                        "attribute vec3 a_position;\r\n"+
                        "attribute vec2 a_uv0;\r\n"+
                        "\r\n"+
                        "varying vec3 v_viewVector;\r\n"+
                        "\r\n"+
                        "void main() \r\n"+
                        "{\r\n"+
                        "  gl_Position = vec4(a_position,1.0);\r\n"+
                        "  \r\n"+
                        "  \tvec3 forward = vec3(a_position.xy,1.0);\r\n"+
                        "  \tvec4 view = u_inverseViewProjection * vec4(forward,1.0);\r\n"+
                        "\tview /= view.w;\r\n"+
                        "\t\r\n"+
                        "\tvec3 v3 = vec3(view.x,view.y,view.z);\r\n"+
                        "\tv3 = v3 - u_camPos;\r\n"+
                        "\tv3 = normalize(v3);\r\n"+
                        "\r\n"+
                        "  v_viewVector = v3;\r\n"+
                        "}");
				// Matches the putFadeShaders fragment program minus the uv.x = 1.0 - uv.x line.
				// Coordinates follow the view direction unmirrored, and alpha still comes from
				// u_alpha.
				fragmentShaders.put("360VideoFade",
                        			"precision highp float;\r\n"+
                        "\r\n"+
                        "uniform sampler2D u_tex1;\r\n"+
                        "\r\n"+
                        "uniform float u_alpha;\r\n"+
                        "uniform vec4 u_scale_offset;\r\n"+
                        "\r\n"+
                        "varying vec3 v_viewVector;\r\n"+
                        "void main() \r\n"+
                        "{\t\r\n"+
                        "\t//compute uv from view vector\r\n"+
                        "\tvec2 uv;\r\n"+
                        "\t\r\n"+
                        "\tfloat pi = 3.1415926;\r\n"+
                        "\tfloat hpi = pi * 0.5;\r\n"+
                        "\t\r\n"+
                        "\tfloat sigma = 0.0;\r\n"+
                        "\t\r\n"+
                        "\tvec3 v3 = normalize(v_viewVector);\r\n"+
                        "\t\r\n"+
                        "\tif(abs(v3.x) < sigma)\r\n"+
                        "\t{\r\n"+
                        "\t\tv3.x = sigma;\r\n"+
                        "\t}\r\n"+
                        "\t\r\n"+
                        "\tif(abs(v3.z) < sigma)\r\n"+
                        "\t{\r\n"+
                        "\t\tv3.z = sigma;\r\n"+
                        "\t}\r\n"+
                        "\t\r\n"+
                        "\tuv.x = (atan(v3.x,v3.z)+ pi) / (2.0 * pi);\r\n"+
                        "\tuv.y = (acos(v3.y)) / (pi);\r\n"+
                        "\t\r\n"+
                        "\t//uv.y = (v3.y + 1.0) * 0.5;\r\n"+
                        "\t//uv.y = 1.0 - uv.y;\r\n"+
                        "\t\r\n"+
                        "\tuv = clamp(uv,0.0,1.0);\r\n"+
                        "\t\r\n"+
                        "\t//read texture from uv\r\n"+
                        "  uv = uv * u_scale_offset.xy;\r\n"+
                        "  uv += u_scale_offset.zw;\r\n"+
                        "  \tvec4 texColor = texture2D(u_tex1, uv);\r\n"+
                        "  \r\n"+
                        "  texColor.a = u_alpha;\r\n"+
                        "  gl_FragColor = texColor;\r\n"+
                        "}");
    }

	/**
	 * Registers "360VideoWindow": geometry placed through u_MVP that shows the panorama behind it
	 * like a window, sampling the texture by each screen pixel's direction.
	 */
	private static void putWindowShaders()
	{
		// The model is transformed by u_MVP for rasterizing, then divided by w to reach normalized
		// device coordinates. That screen point is unprojected at z = 1 to give v_viewVector.
		vertexShaders.put("360VideoWindow",
        		"uniform mat4 u_inverseViewProjection;\r\n"+
                        "uniform vec3 u_camPos;\r\n"+
                        "\r\n"+
                        "attribute vec3 a_position;\r\n"+
                        "attribute vec2 a_uv0;\r\n"+
                        "\r\n"+
                        "uniform mat4 u_MVP;\r\n"+
                        "\r\n"+
                        "varying vec3 v_viewVector;\r\n"+
                        "\r\n"+
                        "void main() \r\n"+
                        "{\r\n"+
                        "  vec4 pos = u_MVP * vec4(a_position,1.0);\r\n"+
                        "  gl_Position = pos;\r\n"+
                        "  \r\n"+
                        "  \r\n"+
                        "  pos /= pos.w;\r\n"+
                        "  \r\n"+
                        "  \tvec3 forward = vec3(pos.xy,1.0);\r\n"+
                        "\tvec4 view = u_inverseViewProjection * vec4(forward,1.0);\r\n"+
                        "\tview /= view.w;\r\n"+
                        "\t\r\n"+
                        "\tvec3 v3 = vec3(view.x,view.y,view.z);\r\n"+
                        "\tv3 = v3 - u_camPos;\r\n"+
                        "\tv3 = normalize(v3);\r\n"+
                        "  v_viewVector = v3;\r\n"+
                        "}");
				// Rebuilds the direction for each pixel from gl_FragCoord: ss = (gl_FragCoord.xy -
				// u_viewport.xy) * 2 / u_viewport.zw - 1, so u_viewport must hold x, y, width and
				// height in pixels. With viewport (0, 0, 1920, 1080), pixel (960, 540) gives (1,
				// 1) - 1 = (0, 0), the screen center, and pixel (0, 0) gives (-1, -1). The result
				// is unprojected, made relative to u_camPos and passed through the same atan/acos
				// mapping. There is no clamp and no u_scale_offset, and the texture's own alpha is
				// kept.
				fragmentShaders.put("360VideoWindow",
                        			"precision highp float;\r\n"+
                        "uniform mat4 u_inverseViewProjection;\r\n"+
                        "\r\n"+
                        "uniform sampler2D u_tex1;\r\n"+
                        "uniform vec3 u_camPos;\r\n"+
                        "uniform vec4 u_viewport; \r\n"+
                        "\r\n"+
                        "varying vec3 v_viewVector;\r\n"+
                        "\r\n"+
                        "void main() \r\n"+
                        "{\r\n"+
                        "\t//unproject forward vector\r\n"+
                        "\r\n"+
                        " vec2 ss = ((gl_FragCoord.xy - u_viewport.xy) * 2.0 ) / u_viewport.zw ; \r\n"+
                        "ss = ss - vec2(1.0,1.0);\r\n"+
                        "\tvec4 view = u_inverseViewProjection * vec4(ss , 1.0 ,1.0);\r\n"+
                        "\tview /= view.w;\r\n"+
                        "\tvec3 v3 = normalize(view.xyz - u_camPos);\r\n"+
                        "\r\n"+
                        "\t//compute uv from view vector\r\n"+
                        "\tvec2 uv;\r\n"+
                        "\t\r\n"+
                        "\tfloat pi = 3.1415926;\r\n"+
                        "\tfloat hpi = pi * 0.5;\r\n"+
                        "\t\r\n"+
                        "\tuv.x = (atan(v3.x,v3.z)+ pi) / (2.0 * pi);\r\n"+
                        "\tuv.y = (acos(v3.y)) / (pi);\r\n"+
                        "\t\r\n"+
                        "\t//uv.y = (v3.y + 1.0) * 0.5;\r\n"+
                        "\t//uv.y = 1.0 - uv.y;\r\n"+
                        "\t\r\n"+
                        "\t//read texture from uv\r\n"+
                        "    vec4 texColor = texture2D(u_tex1, uv);\r\n"+
                        "\r\n"+
                        "  \r\n"+
                        "  gl_FragColor = texColor;\r\n"+
                        "}");
	}
}

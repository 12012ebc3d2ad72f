/*
 * Builds named pairs of GLSL vertex and fragment source strings for material rendering, each held
 * in a new ShaderEntry with its name set from one of the constants below. getAllMaterials calls
 * every private factory once and returns the entries in a fixed order. Most vertex stages flip the
 * v texture coordinate and transform positions by u_MVP. The ScreenLitBasic fragment source is
 * chosen when its factory runs, so the RenderSettings value at that moment decides which variant a
 * given list contains.
 */
package co.brivalix.shader;

import co.brivalix.sdk.graphics.RenderSettings;

import java.util.ArrayList;
import java.util.List;

public class MaterialShaders
{
  /**
   * Each constant is the value written into the name field of exactly one entry built below.
   */
  public static final String NAME_DIFFUSE = "Diffuse";
  public static final String NAME_CUTOUT = "Cutout";
  public static final String NAME_SCREEN_SHADER = "ScreenShader";
  public static final String NAME_SCREEN_SHADER_EXT = "ScreenShaderEXT";
  public static final String NAME_SCREEN_LIT_BASIC = "ScreenLitBasic";
  public static final String NAME_SELF_ILLUM = "SelfIlum";
  public static final String NAME_TRANSPARENT = "Tranparent";
  
  /**
   * A new list and new entries are made on every call, so callers never share entries; the order
   * is Diffuse, Cutout, ScreenShader, ScreenShaderEXT, ScreenLitBasic, Tranparent, SelfIlum.
   */
  public static List<ShaderEntry> getAllMaterials()
  {
    List<ShaderEntry> shaderList = new ArrayList<ShaderEntry>();
    
    shaderList.add(createDiffuse());
    shaderList.add(createCutout());
    shaderList.add(createScreenShader());
    shaderList.add(createScreenShaderExt());
    shaderList.add(createScreenLitBasic());
    shaderList.add(createTransparent());
    shaderList.add(createSelfIllum());
    
    return shaderList;
  }
  
  private static ShaderEntry createDiffuse()
  {
    ShaderEntry diffuse = new ShaderEntry();
    // The flip 1.0 - y maps an a_uv0.y of 0.2 to 0.8. u_tex_os is declared, but its scale and
    // offset lines are GLSL comments, so v_uv reaches the fragment stage unscaled.
    diffuse.vertexShader = ""
      + "attribute vec3 a_position;\r\n"
      + "attribute vec2 a_uv0;\r\n"
      + "\r\n"
      + "uniform mat4 u_MVP;\r\n"
      + "\r\n"
      + "//uniform sampler2D u_tex;\r\n"
      + "uniform vec4 u_tex_os;\r\n"
      + "\r\n"
      + "varying vec2 v_uv;\r\n"
      + "\r\n"
      + "void main() "
      + "\r\n{\r\n"
      + "  v_uv = vec2(a_uv0.x,(1.0 - a_uv0.y) );\r\n"
      + "  //v_uv = v_uv * u_tex_os.zw;\r\n"
      + "  //v_uv = v_uv + u_tex_os.xy;\r\n"
      + "  gl_Position = u_MVP * vec4(a_position,1.0);\r\n"
      + "}";

    // The sample from _MainTex is written out unchanged, alpha included, so the host binds the
    // texture under the name _MainTex here rather than u_tex.
    diffuse.fragmentShader = ""
      + "precision mediump float;\r\n"
      + "uniform sampler2D _MainTex;\r\n"
      + "varying vec2 v_uv;\r\n"
      + "\r\n"
      + "void main() "
      + "\r\n{\r\n"
      + "  vec4 texColor = texture2D(_MainTex, v_uv);\r\n"
      + "  gl_FragColor = texColor;\r\n"
      + "}";
    diffuse.name = NAME_DIFFUSE;
    
    return diffuse;
  }
  
  private static ShaderEntry createCutout()
  {
    ShaderEntry cutout = new ShaderEntry();
    // After the flip, coordinates are scaled by u_tex_os.zw and then offset by u_tex_os.xy; uv
    // (0.5,0.5) with u_tex_os (0.1,0,2,2) becomes (1.1,1.0).
    cutout.vertexShader = ""
      + "attribute vec3 a_position;\r\n"
      + "attribute vec2 a_uv0;\r\n"
      + "\r\n"
      + "uniform mat4 u_MVP;\r\n"
      + "\r\n"
      + "uniform sampler2D u_tex;\r\n"
      + "uniform vec4 u_tex_os;\r\n"
      + "\r\n"
      + "varying vec2 v_uv;\r\n"
      + "\r\n"
      + "void main() "
      + "\r\n{\r\n"
      + "  v_uv = vec2(a_uv0.x,(1.0 - a_uv0.y) );\r\n"
      + "  v_uv = v_uv * u_tex_os.zw;\r\n"
      + "  v_uv = v_uv + u_tex_os.xy;\r\n"
      + "  gl_Position = u_MVP * vec4(a_position,1.0);\r\n"
      + "}";

    // Fragments whose sampled alpha is below 0.25 are discarded and write nothing: alpha 0.2 is
    // dropped, while 0.3 is drawn with its full sampled colour.
    cutout.fragmentShader = ""
      + "precision mediump float;\r\n"
      + "uniform sampler2D u_tex;\r\n"
      + "varying vec2 v_uv;\r\n"
      + "\r\n"
      + "void main() "
      + "\r\n{\r\n"
      + "  vec4 texColor = texture2D(u_tex, v_uv);\r\n"
      + "  if(texColor.a < 0.25)\r\n"
      + "  {\r\n"
      + "  discard;\r\n"
      + "  }\r\n"
      + "  gl_FragColor = texColor;\r\n"
      + "}";
    cutout.name = NAME_CUTOUT;
    
    return cutout;
  }
  
  private static ShaderEntry createScreenShader()
  {
    ShaderEntry screenShader = new ShaderEntry();
    // v_uv_raw keeps the flipped coordinate before scaling, and v_uv is scaled by
    // u_scale_offset.xy and then offset by .zw. For example, uv (0.5,0.5) with (0.5,1,0.5,0) gives
    // v_uv (0.75,0.5).
    screenShader.vertexShader = ""
      + "attribute vec3 a_position;\r\n"
      + "attribute vec2 a_uv0;\r\n"
      + "attribute vec3 a_normal;\r\n"
      + "\r\n"
      + "uniform mat4 u_MVP;\r\n"
      + "uniform vec4 u_scale_offset;\r\n"
      + "\r\n"
      + "varying vec4 v_color;\r\n"
      + "varying vec2 v_uv;\r\n"
      + "varying vec2 v_uv_raw;\r\n"
      + "\r\n"
      + "void main() "
      + "\r\n{\r\n"
      + "  v_color = vec4(a_normal,1.0);\r\n"
      + "\r\n"
      + "  vec2 tUV = vec2(a_uv0.x, 1.0 - a_uv0.y);\r\n"
      + "  v_uv_raw = tUV;\r\n"
      + "\r\n"
      + "  tUV = tUV * u_scale_offset.xy;\r\n"
      + "  tUV += u_scale_offset.zw;\r\n"
      + "\r\n"
      + "  v_uv = tUV;\r\n"
      + "  gl_Position = u_MVP * vec4(a_position,1.0);\r\n"
      + "}";

    // The movie in u_tex1 is read at the scaled coordinate and the overlay in u_tex at the raw
    // one, then the two are mixed by the overlay's alpha: with alpha 0.25 the result is 0.75 of
    // the movie plus 0.25 of the overlay, and with alpha 0 only the movie shows.
    screenShader.fragmentShader = ""
      + "#extension GL_OES_EGL_image_external : require\r\n"
      + "precision mediump float;\r\n"
      + "uniform sampler2D u_tex;\r\n"
      + "uniform sampler2D u_tex1;\r\n"
      + "\r\n"
      + "varying vec4 v_color;\r\n"
      + "varying vec2 v_uv;\r\n"
      + "varying vec2 v_uv_raw;\r\n"
      + "void main() "
      + "\r\n{\r\n"
      + "  vec4 movieColor = texture2D(u_tex1, v_uv);\r\n"
      + "  vec4 overlayColor = texture2D(u_tex, v_uv_raw);\r\n"
      + "\r\n"
      + "  float a = overlayColor.a;\r\n"
      + "\r\n"
      + "  movieColor *= (1.0 - a);\r\n"
      + "  overlayColor *= a;\r\n"
      + "\r\n"
      + "  gl_FragColor = (movieColor + overlayColor);\r\n"
      + "}";
    screenShader.name = NAME_SCREEN_SHADER;
    
    return screenShader;
  }
  
  private static ShaderEntry createScreenShaderExt()
  {
    ShaderEntry screenShaderExt = new ShaderEntry();
    // The vertex text is the same as in createScreenShader, so both programs expect the same
    // attributes and the same u_scale_offset layout.
    screenShaderExt.vertexShader = ""
      + "attribute vec3 a_position;\r\n"
      + "attribute vec2 a_uv0;\r\n"
      + "attribute vec3 a_normal;\r\n"
      + "\r\n"
      + "uniform mat4 u_MVP;\r\n"
      + "uniform vec4 u_scale_offset;\r\n"
      + "\r\n"
      + "varying vec4 v_color;\r\n"
      + "varying vec2 v_uv;\r\n"
      + "varying vec2 v_uv_raw;\r\n"
      + "\r\n"
      + "void main() "
      + "\r\n{\r\n"
      + "  v_color = vec4(a_normal,1.0);\r\n"
      + "\r\n"
      + "  vec2 tUV = vec2(a_uv0.x, 1.0 - a_uv0.y);\r\n"
      + "  v_uv_raw = tUV;\r\n"
      + "\r\n"
      + "  tUV = tUV * u_scale_offset.xy;\r\n"
      + "  tUV += u_scale_offset.zw;\r\n"
      + "\r\n"
      + "  v_uv = tUV;\r\n"
      + "  gl_Position = u_MVP * vec4(a_position,1.0);\r\n"
      + "}";

    // Unlike ScreenShader, u_tex1 is a samplerExternalOES, and the blended colour is multiplied by
    // u_fade across all four channels; u_fade 0.5 halves every channel, alpha included.
    screenShaderExt.fragmentShader = ""
      + "#extension GL_OES_EGL_image_external : require\r\n"
      + "precision mediump float;\r\n"
      + "uniform sampler2D u_tex;\r\n"
      + "uniform samplerExternalOES u_tex1;\r\n"
      + "uniform float u_fade;\r\n"
      + "\r\n"
      + "varying vec4 v_color;\r\n"
      + "varying vec2 v_uv;\r\n"
      + "varying vec2 v_uv_raw;\r\n"
      + "void main() "
      + "\r\n{\r\n"
      + "  vec4 movieColor = texture2D(u_tex1, v_uv);\r\n"
      + "  vec4 overlayColor = texture2D(u_tex, v_uv_raw);\r\n"
      + "\r\n"
      + "  float a = overlayColor.a;\r\n"
      + "\r\n"
      + "  movieColor *= (1.0 - a);\r\n"
      + "  overlayColor *= a;\r\n"
      + "\r\n"
      + "  gl_FragColor = (movieColor + overlayColor) * u_fade;\r\n"
      + "}";
    screenShaderExt.name = NAME_SCREEN_SHADER_EXT;
    
    return screenShaderExt;
  }
  
  private static ShaderEntry createScreenLitBasic()
  {
    ShaderEntry screenLitBasic = new ShaderEntry();
    // texture2DLod reads u_tex1 at its (0,0) corner at level of detail 16, so every vertex
    // receives the same single colour.
    screenLitBasic.vertexShader = ""
      + "attribute vec3 a_position;\r\n"
      + "attribute vec2 a_uv0;\r\n"
      + "attribute vec3 a_normal;\r\n"
      + "\r\n"
      + "uniform mat4 u_MVP;\r\n"
      + "uniform sampler2D u_tex1;\r\n"
      + "\r\n"
      + "varying vec4 v_color;\r\n"
      + "varying vec2 v_uv;\r\n"
      + "\r\n"
      + "void main() "
      + "\r\n{\r\n"
      + "  v_color = texture2DLod(u_tex1,vec2(0.0,0.0),16.0);\r\n"
      + "  v_uv = vec2(a_uv0.x, 1.0 - a_uv0.y);\r\n"
      + "  gl_Position = u_MVP * vec4(a_position,1.0);\r\n"
      + "}";

    // The fragment source is assembled in pieces so the final colour line can be picked at call
    // time; everything up to the scene sample is common to both variants.
    screenLitBasic.fragmentShader = ""
      + "precision mediump float;\r\n"
      + "uniform sampler2D u_tex;\r\n"
      + "varying vec4 v_color;\r\n"
      + "varying vec2 v_uv;\r\n"
      + "\r\n"
      + "void main() "
      + "\r\n{\r\n"
      + "  vec4 scene = texture2D(u_tex, v_uv);\r\n";
    // When set, the colour sampled in the vertex shader is left out of the result
    if(RenderSettings.isScreenLightingDisabled())
    {
      // Only a fixed 0.1 factor is applied to colour while alpha is kept, so a scene value of 0.8
      // ends up as 0.08.
      screenLitBasic.fragmentShader += "  gl_FragColor = scene * (vec4(0.1,0.1,0.1,1.0));\r\n";
    }
    else
    {
      // The vertex colour is added to the 0.1 base: a v_color of 0.5 gives a factor of 0.6 per
      // colour channel.
      screenLitBasic.fragmentShader += "  gl_FragColor = scene * (vec4(0.1,0.1,0.1,1.0) + v_color);\r\n";
    }
    // The closing brace is appended after whichever line was chosen, so both variants end as
    // complete sources.
    screenLitBasic.fragmentShader += "}";
    screenLitBasic.name = NAME_SCREEN_LIT_BASIC;
    
    return screenLitBasic;
  }

  private static ShaderEntry createTransparent()
  {
    ShaderEntry transparent = new ShaderEntry();
    transparent.vertexShader = ""
      + ""
      + "";

    transparent.fragmentShader = ""
      + ""
      + "";
    transparent.name = NAME_TRANSPARENT;
    
    return transparent;
  }
  
  private static ShaderEntry createSelfIllum()
  {
    ShaderEntry selfIlum = new ShaderEntry();
    selfIlum.vertexShader = ""
      + ""
      + "";

    selfIlum.fragmentShader = ""
      + ""
      + "";
    selfIlum.name = NAME_SELF_ILLUM;
    
    return selfIlum;
  }
}

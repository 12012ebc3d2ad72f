/*
 * Builds named GLSL vertex and fragment source pairs for video playback and its on-screen
 * controls: an external video copy, a solid colour fill, a volume strip, and overlay, progress bar
 * and two-layer button quads. getAllShaders creates every entry afresh on each call and returns
 * them in a fixed order. Apart from the volume bar, none of these shaders uses an MVP matrix.
 * Positions go straight to clip space, either unchanged or scaled and offset by u_xyPos_zw_Scale,
 * so the host supplies geometry already in that space.
 */
package co.brivalix.shader;

import java.util.ArrayList;
import java.util.List;

public class VideoShaders
{
  /**
   * Each constant is the name field of exactly one entry built below.
   */
  public static final String NAME_COPY_VIDEO = "copy_video";
  public static final String NAME_SCREEN_FADE = "screen_fade";
  public static final String NAME_VOLUME_BAR = "volumeBar";
  public static final String NAME_VIDEO_OVERLAY = "videoOverlay";
  public static final String NAME_VIDEO_OVERLAY_BAR = "videoOverlayBar";
  public static final String NAME_VIDEO_PLAY_BAR = "videoPlayBar";
  public static final String NAME_DOUBLE_IMAGE_BUTTON = "doubleImageButton";

  /**
   * Each factory is called once per call, giving seven new entries from copy_video to
   * doubleImageButton.
   */
  public static List<ShaderEntry> getAllShaders()
  {
    List<ShaderEntry> shaderList = new ArrayList<ShaderEntry>();
    
    shaderList.add(createCopyVideo());
    shaderList.add(createScreenFade());
    shaderList.add(createVolumeBar());
    shaderList.add(createVideoOverlay());
    shaderList.add(createVideoOverlayBar());
    shaderList.add(createVideoPlayBar());
    shaderList.add(createDoubleImageButton());
    
    return shaderList;
  }
  private static ShaderEntry createCopyVideo()
  {
    ShaderEntry copyVideo = new ShaderEntry();
    copyVideo.name = NAME_COPY_VIDEO;
    // The flipped coordinate is extended to (u, v, 0, 1) and multiplied by texM, and the first two
    // components of the product become the lookup coordinate; with texM set to the identity, uv
    // passes through unchanged.
    copyVideo.vertexShader = ""
      + "attribute vec3 a_position;\r\n"
      + "attribute vec2 a_uv0;\r\n"
      + "\r\n"
      + "uniform highp mat4 texM;\r\n"
      + "\r\n"
      + "varying vec2 v_uv0;\r\n"
      + "\r\n"
      + "void main() "
      + "\r\n{\r\n"
      + "\t"
      + "vec2 uv = vec2(a_uv0.x, 1.0 - a_uv0.y);\r\n"
      + "\tv_uv0 = vec2(texM * vec4(uv,0.0,1.0));\r\n"
      + " \tgl_Position = vec4(a_position,1.0);\r\n"
      + "}";

    // u_fade scales all four channels of the external sample: 1.0 draws the frame as it is, and
    // 0.25 leaves a quarter of each channel, alpha included.
    copyVideo.fragmentShader = ""
      + "#extension GL_OES_EGL_image_external : require\r\n"
      + "precision mediump float;\r\n"
      + "uniform samplerExternalOES u_tex;\r\n"
      + "uniform float u_fade;\r\n"
      + "precision mediump float;\r\n"
      + "varying vec2 v_uv0;\r\n"
      + "\r\n"
      + "void main()\r\n"
      + "{\r\n"
      + "  gl_FragColor = u_fade * texture2D( u_tex, v_uv0 );\r\n"
      + "}";
    
    return copyVideo;
  }
  
  private static ShaderEntry createScreenFade()
  {
    ShaderEntry screenFade = new ShaderEntry();
    screenFade.name = NAME_SCREEN_FADE;
    // Only the position attribute is used, and every covered pixel is written with the single
    // colour in u_color.
    screenFade.vertexShader = ""
      + "attribute vec3 a_position;\r\n"
      + "\r\n"
      + "void main() "
      + "\r\n{\r\n"
      + "  gl_Position = vec4(a_position,1.0);\r\n"
      + "}";
      
    screenFade.fragmentShader = ""
      + "precision mediump float;\r\n"
      + "uniform vec4 u_color;\r\n"
      + "\r\n"
      + "void main() "
      + "\r\n{\r\n"
      + "  gl_FragColor = u_color;\r\n"
      + "}";
    
    return screenFade;
  }
  
  private static ShaderEntry createVolumeBar()
  {
    ShaderEntry volumeBar = new ShaderEntry();
    volumeBar.name = NAME_VOLUME_BAR;
    // The vertical coordinate is squeezed to one sixteenth of the texture height and shifted by
    // u_volOffset. With u_volOffset 0.125, v spans 0.125 to 0.1875, and a step of 0.0625 moves to
    // the next strip.
    volumeBar.vertexShader = ""
      + "attribute vec3 a_position;\r\n"
      + "attribute vec2 a_uv0;\r\n"
      + "\r\n"
      + "uniform mat4 u_MVP;\r\n"
      + "uniform sampler2D u_tex1;\r\n"
      + "uniform float u_volOffset;\r\n"
      + "\r\n"
      + "varying vec2 v_uv;\r\n"
      + "\r\n"
      + "void main() "
      + "\r\n{\r\n"
      + "  v_uv = vec2(a_uv0.x, u_volOffset + ((1.0 - a_uv0.y) * 0.0625));\r\n"
      + "  gl_Position = u_MVP * vec4(a_position,1.0);\r\n"
      + "}";
    
    volumeBar.fragmentShader = ""
      + "precision mediump float;\r\n"
      + "uniform sampler2D u_tex;\r\n"
      + "varying vec2 v_uv;\r\n"
      + "\r\n"
      + "void main() "
      + "\r\n{\r\n"
      + "  vec4 texColor = texture2D(u_tex, v_uv);\r\n"
      + "  gl_FragColor = texColor;\r\n"
      + "}";
    
    return volumeBar;
  }
  
  private static ShaderEntry createVideoOverlay()
  {
    ShaderEntry videoOverlay = new ShaderEntry();
    videoOverlay.name = NAME_VIDEO_OVERLAY;
    // x and y are scaled by u_xyPos_zw_Scale.zw first and then moved by .xy, while z passes
    // through. A vertex at (1,1) with (0.5,-0.8,0.2,0.1) lands at (0.7,-0.7).
    videoOverlay.vertexShader = ""
      + "attribute vec3 a_position;\r\n"
      + "attribute vec2 a_uv0;\r\n"
      + "\r\n"
      + "varying vec2 v_uv;\r\n"
      + "\r\n"
      + "uniform vec4 u_xyPos_zw_Scale;\r\n"
      + "\r\n"
      + "void main() "
      + "\r\n{\r\n"
      + "  v_uv = vec2(a_uv0.x,(1.0 - a_uv0.y) );\r\n"
      + "\r\n"
      + "  vec3 pos = a_position;\r\n"
      + "\r\n"
      + "  pos.xy *= u_xyPos_zw_Scale.zw;\r\n"
      + "  pos.xy += u_xyPos_zw_Scale.xy;\r\n"
      + "\r\n"
      + "  gl_Position = vec4(pos,1.0);\r\n"
      + "}";
    
    // u_color tints the sample channel by channel, and u_alpha then scales only the alpha, so
    // fading the quad leaves its rgb unchanged.
    videoOverlay.fragmentShader = ""
      + "precision mediump float;\r\n"
      + "\r\n"
      + "uniform sampler2D u_tex;\r\n"
      + "uniform float u_alpha;\r\n"
      + "uniform vec4 u_color;\r\n"
      + "\r\n"
      + "varying vec2 v_uv;\r\n"
      + "\r\n"
      + "void main() "
      + "\r\n{\r\n"
      + "  vec4 texColor = texture2D(u_tex, v_uv);\r\n"
      + "  texColor *= u_color;\r\n"
      + "  texColor.a *= u_alpha;\r\n"
      + "  gl_FragColor = texColor;\r\n"
      + "}";
    
    return videoOverlay;
  }
  
  private static ShaderEntry createVideoOverlayBar()
  {
    ShaderEntry videoOverlayBar = new ShaderEntry();
    videoOverlayBar.name = NAME_VIDEO_OVERLAY_BAR;
    videoOverlayBar.vertexShader = ""
      + "attribute vec3 a_position;\r\n"
      + "attribute vec2 a_uv0;\r\n"
      + "\r\n"
      + "varying vec2 v_uv;\r\n"
      + "\r\n"
      + "uniform vec4 u_xyPos_zw_Scale;\r\n"
      + "\r\n"
      + "void main() "
      + "\r\n{\r\n"
      + "  v_uv = vec2(a_uv0.x,(1.0 - a_uv0.y) );\r\n"
      + "\r\n"
      + "  vec3 pos = a_position;\r\n"
      + "\r\n"
      + "  pos.xy *= u_xyPos_zw_Scale.zw;\r\n"
      + "  pos.xy += u_xyPos_zw_Scale.xy;\r\n"
      + "\r\n"
      + "  gl_Position = vec4(pos,1.0);\r\n"
      + "}";
    
    // Texels left of progress are tinted by u_color_progress and the rest by u_color_base. The
    // uniform is named progress, without the u_ prefix, so the host sets it under that name. For
    // coordinates in 0..1, progress 0 gives the base colour throughout.
    videoOverlayBar.fragmentShader = ""
      + "precision mediump float;\r\n"
      + "\r\n"
      + "uniform sampler2D u_tex;\r\n"
      + "uniform float u_alpha;\r\n"
      + "\r\n"
      + "uniform vec4 u_color_base;\r\n"
      + "uniform vec4 u_color_progress;\r\n"
      + "uniform float progress;\r\n"
      + "\r\n"
      + "varying vec2 v_uv;\r\n"
      + "\r\n"
      + "void main() "
      + "\r\n{\r\n"
      + "  vec4 texColor = texture2D(u_tex, v_uv);\r\n"
      + "  if(v_uv.x < progress)\r\n"
      + "  {\r\n"
      + "  texColor *= u_color_progress;\r\n"
      + "  }\r\n"
      + "  else\r\n"
      + "  {\r\n"
      + "    texColor *= u_color_base;\r\n"
      + "  }\r\n"
      + "  texColor.a *= u_alpha;\r\n"
      + "  gl_FragColor = texColor;\r\n"
      + "}";
    
    return videoOverlayBar;
  }
  
  private static ShaderEntry createVideoPlayBar()
  {
    ShaderEntry videoPlayBar = new ShaderEntry();
    videoPlayBar.name = NAME_VIDEO_PLAY_BAR;
    videoPlayBar.vertexShader = ""
      + "attribute vec3 a_position;\r\n"
      + "attribute vec2 a_uv0;\r\n"
      + "\r\n"
      + "varying vec2 v_uv;\r\n"
      + "\r\n"
      + "uniform vec4 u_xyPos_zw_Scale;\r\n"
      + "\r\n"
      + "void main() "
      + "\r\n{\r\n"
      + "  v_uv = vec2(a_uv0.x,(1.0 - a_uv0.y) );\r\n"
      + "\r\n"
      + "  vec3 pos = a_position;\r\n"
      + "\r\n"
      + "  pos.xy *= u_xyPos_zw_Scale.zw;\r\n"
      + "  pos.xy += u_xyPos_zw_Scale.xy;\r\n"
      + "\r\n"
      + "  gl_Position = vec4(pos,1.0);\r\n"
      + "}";
    
    // No texture is used, and the branches are tested in order, so u_buffer only matters right of
    // u_progress. Take u_progress 0.4 and u_buffer 0.7: at x 0.398 the pixel is within 0.005 of
    // the head and drawn white. At x 0.2 it takes u_color_progress with rgb times 1 - 0.5*v and
    // alpha 0.7 + v, so v 0.2 gives 0.9 for both. At x 0.5 it is the fixed grey, and at x 0.9 it
    // is u_color_base.
    videoPlayBar.fragmentShader = ""
      + "precision mediump float;\r\n"
      + "\r\n"
      + "uniform vec4 u_color_base;\r\n"
      + "uniform vec4 u_color_progress;\r\n"
      + "uniform float u_progress;\r\n"
      + "uniform float u_buffer;\r\n"
      + "\r\n"
      + "varying vec2 v_uv;\r\n"
      + "\r\n"
      + "void main() "
      + "\r\n{\r\n"
      + "  vec4 outColor;\r\n"
      + "  if(v_uv.x < u_progress)\r\n"
      + "  {\r\n"
      + "    float d = u_progress - v_uv.x;\r\n"
      + "\t    if(d < 0.005)\r\n"
      + "\t    {\r\n"
      + "\t    \toutColor = vec4(1.0,1.0,1.0,1.0);\r\n"
      + "\t    }\r\n"
      + "\t  else\r\n"
      + "\t  {\r\n"
      + "\t  \toutColor = u_color_progress;\t\r\n"
      + "\t  \toutColor.xyz *= 1.0 - (0.5 * v_uv.y);\r\n"
      + "\t  \toutColor.a = 0.7 + v_uv.y;\r\n"
      + "\t  \t}\r\n"
      + "  }\r\n"
      + "  else if(v_uv.x < u_buffer)\r\n"
      + "  {\r\n"
      + "  outColor = vec4(0.8,0.8,0.8,0.6);\r\n"
      + "  }\r\n"
      + "  else\r\n"
      + "  {\r\n"
      + "    outColor = u_color_base;\r\n"
      + "  }\r\n"
      + "  \r\n"
      + "  gl_FragColor = outColor;\r\n"
      + "}";
    
    return videoPlayBar;
  }
  
  private static ShaderEntry createDoubleImageButton()
  {
    ShaderEntry doubleImage = new ShaderEntry();
    doubleImage.name = NAME_DOUBLE_IMAGE_BUTTON;
    doubleImage.vertexShader = ""
      + "attribute vec3 a_position;\r\n"
      + "attribute vec2 a_uv0;\r\n"
      + "\r\n"
      + "varying vec2 v_uv;\r\n"
      + "\r\n"
      + "uniform vec4 u_xyPos_zw_Scale;\r\n"
      + "\r\n"
      + "void main() "
      + "\r\n{\r\n"
      + "  v_uv = vec2(a_uv0.x,(1.0 - a_uv0.y) );\r\n"
      + "\r\n"
      + "  vec3 pos = a_position;\r\n"
      + "\r\n"
      + "  pos.xy *= u_xyPos_zw_Scale.zw;\r\n"
      + "  pos.xy += u_xyPos_zw_Scale.xy;\r\n"
      + "\r\n"
      + "  gl_Position = vec4(pos,1.0);\r\n"
      + "}";
    
    // Both textures are read at the same coordinate, and the icon covers the background in
    // proportion to its alpha. Icon alpha 1 shows only the icon, 0 shows only the background, and
    // 0.5 gives half of each; u_alpha then scales the combined alpha.
    doubleImage.fragmentShader = ""
      + "precision mediump float;\n"
      + "\n"
      + "uniform sampler2D t_background;\n"
      + "uniform sampler2D t_icon;\n"
      + "uniform float u_alpha;\n"
      + "\n"
      + "varying vec2 v_uv;\n"
      + "\n"
      + "void main() \n"
      + "{\n"
      + "  vec4 backColor = texture2D(t_background, v_uv);\n"
      + "  vec4 iconColor = texture2D(t_icon, v_uv);\n"
      + "\n"
      + "  vec4 outColor = (backColor * (1.0 - iconColor.a)) + (iconColor * iconColor.a);\n"
      + "\n"
      + "\n"
      + "  outColor.a *= u_alpha;\n"
      + "  gl_FragColor = outColor;\n"
      + "}";
    
    return doubleImage;
  }
  
  /**
   * This is the same text as the vertex shader written out in each of the four overlay-style
   * factories above, so editing one copy does not change the others.
   */
  private static final String TRANSFORM_VERTEX_SHADER = ""
    + "attribute vec3 a_position;\r\n"
    + "attribute vec2 a_uv0;\r\n"
    + "\r\n"
    + "varying vec2 v_uv;\r\n"
    + "\r\n"
    + "uniform vec4 u_xyPos_zw_Scale;\r\n"
    + "\r\n"
    + "void main() "
    + "\r\n{\r\n"
    + "  v_uv = vec2(a_uv0.x,(1.0 - a_uv0.y) );\r\n"
    + "\r\n"
    + "  vec3 pos = a_position;\r\n"
    + "\r\n"
    + "  pos.xy *= u_xyPos_zw_Scale.zw;\r\n"
    + "  pos.xy += u_xyPos_zw_Scale.xy;\r\n"
    + "\r\n"
    + "  gl_Position = vec4(pos,1.0);\r\n"
    + "}";
}

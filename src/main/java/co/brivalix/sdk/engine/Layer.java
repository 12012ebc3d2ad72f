package co.brivalix.sdk.engine;

/**
 * One of the two layers a display.Panel exposes. The panels of the flat display are textures
 * (VideoTexture, WebViewPanel) put on the scene's video samplers, so nothing reads a Layer yet.
 */
public class Layer
{
}

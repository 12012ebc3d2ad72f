/*
 * Wraps a BrivalixWebView for the GL side: getTextureId passes on the view's texture id, and
 * update asks the view for a pending frame and updates the texture only then.
 */
package co.brivalix.sdk.engine;

import co.brivalix.sdk.BrivalixWebView;

/**
 * Carries the pages the web view paints into its SurfaceTexture over to the GL side.
 */
public class WebViewBridge
{
    private final BrivalixWebView view;

    public WebViewBridge(BrivalixWebView view)
    {
        this.view = view;
    }

    /**
     * The external OES texture the web view's SurfaceTexture feeds.
     */
    public int getTextureId()
    {
        return view.getTextureId();
    }

    /**
     * On the GL thread, once per frame: latches the page's newest frame, if it posted one.
     */
    public void update()
    {
        // hasNewFrame returns an int, and any non-zero value counts as a pending frame, so an
        // unchanged page costs no texture update.
        if (view.hasNewFrame() != 0)
        {
            view.updateTexture();
        }
    }
}

/*
 * Renders a web page into a 1280x720 GL external texture and feeds gaze and tap input back into
 * it. create builds the view on the UI thread and hands it over through a ViewHolder. A GL thread
 * then runs createTexture, polls hasNewFrame and calls updateTexture to latch frames. Each onDraw,
 * from the view system or from redraw, paints the page into the texture's Surface and sets
 * frameReady, which the GL thread reads and clears. Page-facing calls are posted to the activity's
 * UI thread, and release tears everything down once.
 */
package co.brivalix.sdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import co.brivalix.sdk.graphics.TextureDeleter;

public class BrivalixWebView extends WebView
{
    /**
     * Shared by the layout, the GL texture and the SurfaceTexture buffer, so the page is laid out
     * at the size it is rendered.
     */
    public static final int WIDTH = 1280;
    public static final int HEIGHT = 720;

    private SurfaceTexture surfaceTexture;
    private Surface surface;
    private int textureId;
    /**
     * Volatile because onDraw sets it on the UI thread while the GL thread reads and clears it.
     */
    private volatile boolean frameReady = false;
    private boolean released = false;

    // Meta state that marks touch events injected by injectTap
    private static final int SYNTHETIC_META_STATE = 520173713;
    private static String gazeScript = "window.GazeHandler.Gaze(%d,%d);";

    /**
     * Down time of the last injected tap, -1 before any; the constructor's listener matches events
     * against it.
     */
    private long lastTouchTime = -1;
    /**
     * Set only by create; every method that posts to the UI thread needs it.
     */
    private Activity activity;

    public static class ViewHolder
    {
        public BrivalixWebView view;
        public BrivalixWebView get()
        {
            // Polls every 10 ms until the UI thread assigns view; calling get on the UI thread
            // before create's runnable runs would block the thread that assigns it.
            while (view == null)
            {
                try
                {
                    Thread.sleep(10);
                }
                catch (InterruptedException e)
                {
                }
            }
            return view;
        }
    }

    public static ViewHolder create(final Activity activity)
    {
        // A configured script replaces the default for every view; onGaze passes it x and y as two
        // ints.
        String customScript = BrivalixSDK.GetCurrentConfiguration().getEndcardGazeJs();

        if (customScript != null) gazeScript = customScript;

        final ViewHolder holder = new ViewHolder();

        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                BrivalixWebView view = new BrivalixWebView(activity);
                view.activity = activity;

                activity.addContentView(view, new ViewGroup.LayoutParams(WIDTH, HEIGHT));
                view.setVisibility(VISIBLE);
                view.setOnTouchListener(new View.OnTouchListener()
                {
                    @Override
                    public boolean onTouch(View v, MotionEvent event)
                    {
                        // Returning true consumes physical touches before the WebView sees them,
                        // so only events carrying the injected meta state reach the page. This
                        // listener replaces the constructor's, since a view keeps one touch
                        // listener.
                        return event.getMetaState() != SYNTHETIC_META_STATE;
                    }
                });

                // Assigned last, so get returns only once the view is attached and its listener is
                // set.
                holder.view = view;
            }
        });

        return holder;
    }

    public SurfaceTexture getSurfaceTexture()
    {
        return surfaceTexture;
    }

    public void injectTap(final int x, final int y)
    {
        lastTouchTime = SystemClock.uptimeMillis();

        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Both events share one down time, with an event time 100 ms later, and are
                // dispatched back to back as a single tap at (x, y).
                MotionEvent downEvent = MotionEvent.obtain(lastTouchTime, lastTouchTime + 100, MotionEvent.ACTION_DOWN, x, y, SYNTHETIC_META_STATE);
                dispatchTouchEvent(downEvent);

                MotionEvent upEvent = MotionEvent.obtain(lastTouchTime, lastTouchTime + 100, MotionEvent.ACTION_UP, x, y, SYNTHETIC_META_STATE);
                dispatchTouchEvent(upEvent);
            }
        });
    }

    /**
     * The WebView exposes the object to pages loaded afterwards, so call this before loadPage.
     */
    public void exposeBridge(final Object bridge, final String name)
    {
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                addJavascriptInterface(bridge, name);
            }
        });
    }

    public void runScript(final String script)
    {
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                loadUrl("javascript:" + script);
            }
        });
    }

    public int getTextureId()
    {
        return textureId;
    }

    public void loadPage(final String url)
    {
        activity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                loadUrl(url);
            }
        });
    }

    public void onGaze(int x, int y)
    {
        // With the default script, onGaze(640, 360) runs window.GazeHandler.Gaze(640,360); in the
        // page.
        runScript(String.format(gazeScript, x, y));
    }

    /**
     * Call on the GL thread that ran createTexture. The flag is cleared first, so a frame posted
     * while the image is latched stays reported as new.
     */
    public void updateTexture()
    {
        frameReady = false;
        surfaceTexture.updateTexImage();
    }

    public void redraw()
    {
        activity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                // onDraw ignores its canvas and paints into the surface, so a null canvas still
                // renders a frame.
                onDraw(null);
            }
        });
    }

    public int hasNewFrame()
    {
        return frameReady ? 1 : 0;
    }

    public void createTexture()
    {
        int[] textures = new int[1];

        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures[0]);
        GLES20.glTexImage2D(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0, GLES20.GL_RGB, WIDTH, HEIGHT, 0, GLES20.GL_RGB, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);


        textureId = textures[0];
        // The default buffer size makes canvases locked from the Surface 1280x720.
        surfaceTexture = new SurfaceTexture(textureId);
        surfaceTexture.setDefaultBufferSize(WIDTH, HEIGHT);
        surface = new Surface(surfaceTexture);
    }

    /**
     * Runs once, on the GL thread that ran createTexture; the view and its surface are released on
     * the UI thread, where they are drawn. Needs the view attached. pauseTimers affects every
     * WebView in the process.
     */
    public void release()
    {
        if (!released)
        {
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    clearHistory();
                    clearCache(false);
                    loadUrl("about:blank");
                    pauseTimers();

                    ((ViewGroup)getParent()).removeView(BrivalixWebView.this);

                    surface.release();
                    surfaceTexture.release();
                    surface = null;
                    surfaceTexture = null;
                }
            });
            // Deleted on the calling GL thread at once, while the surface teardown is still queued
            // on the UI thread.
            TextureDeleter.delete(textureId);
            textureId = 0;

            released = true;
        }
    }

    public BrivalixWebView(Context context)
    {
        super(context);

        setWebChromeClient(new WebChromeClient());
        setWebViewClient(new WebViewClient()
        {
            @Override
            public void onPageFinished(WebView view, String url)
            {
                // After each load, wires the element with id exit to call Endcard.Exit(), which
                // the page must provide, for example through exposeBridge.
                runScript(
                    "document.getElementById('exit').onclick = function(){ Endcard.Exit(); };"
                );
            }
        });

        setLayoutParams(new ViewGroup.LayoutParams(WIDTH, HEIGHT));
        setMinimumWidth(WIDTH);
        setMinimumHeight(HEIGHT);

        BrivalixSDK.Log.info("WEBVIEW");
        BrivalixSDK.Log.info(String.format("W:%d  H:%d", getWidth(), getHeight()));

        setInitialScale(100);
        WebSettings webViewSettings = getSettings();
        webViewSettings.setJavaScriptEnabled(true);

        setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent)
            {
                // Handles only events whose down time matches the last injected tap.
                if (motionEvent.getDownTime() == lastTouchTime)
                {
                    onTouchEvent(motionEvent);
                    return true;
                }

                return false;
            }
        });

        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        if (surface != null)
        {
            try
            {
                Canvas gc = surface.lockCanvas(null);
                // Clearing the matrix and shifting by the scroll offset puts the visible part of
                // the page at the surface origin.
                gc.setMatrix(null);
                gc.translate(-getScrollX(), -getScrollY());
                super.onDraw(gc);
                surface.unlockCanvasAndPost(gc);

                // Set only after a successful post, so a failed lock or draw reports no new frame.
                frameReady = true;
            }
            catch (Surface.OutOfResourcesException e)
            {
                e.printStackTrace();
            }
            catch (Throwable e)
            {
                e.printStackTrace();
            }
        }
    }

}

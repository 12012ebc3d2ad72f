/*
 * Shared machinery for the ad's press-to-act buttons. Every button registers two listeners on the
 * scene's input: its own side's d-pad action takes focus, and the enter action presses. When the
 * scene has an InteractionComponent, the button also registers a gaze listener. Focus and the
 * one-shot acted flag are static, shared by all buttons of the current scene and guarded by the
 * class lock. Subclasses set visibility and alpha in update, may veto a press through canPress,
 * and supply press, which runs on the render thread.
 */
package co.brivalix.sdk.texture.overlay;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import co.brivalix.ads.AdUnit;
import co.brivalix.ads.AdVideoPlayer;
import co.brivalix.input.KeyListener;
import co.brivalix.input.NavigationInput;
import co.brivalix.sdk.engine.components.InteractionComponent;
import co.brivalix.sdk.graphics.Scene;
import co.brivalix.sdk.graphics.Texture;
import co.brivalix.sdk.graphics.texture.Pass;
import co.brivalix.sdk.graphics.texture.Rect;
import co.brivalix.sdk.graphics.uniforms.UniformFloat;

/**
 * A labelled button in a bottom corner of the canvas, above the progress bar. One button of a
 * scene has the focus: d-pad left focuses the left one, right the right one, and looking at a
 * button focuses it. The enter action (trigger, touch, button A) presses the focused button while
 * it is shown and can act; once one button has acted, none acts again.
 */
abstract class ButtonOverlay extends Overlay implements InteractionComponent.InteractionListener
{
    private static final int WIDTH = 48;
    private static final int HEIGHT = 20;

    /**
     * These three fields belong to whichever scene last built a button: focused is the button that
     * enter acts on, and acted turns true after the first accepted press so no later press of any
     * button gets through.
     */
    private static Scene focusScene;
    private static ButtonOverlay focused;
    private static boolean acted;

    protected final AdUnit adContext;
    protected final AdVideoPlayer player;
    protected final UniformFloat alpha;

    ButtonOverlay(AdUnit adContext, AdVideoPlayer player, Scene scene, String shader, String label, float scale, boolean left)
    {
        super(scene, shader);
        this.adContext = adContext;
        this.player = player;
        synchronized (ButtonOverlay.class)
        {
            // Building the first button of a new scene resets focus and the acted flag; a second
            // button of the same scene leaves them alone, so a focus taken by an earlier button
            // survives.
            if (focusScene != scene)
            {
                focusScene = scene;
                focused = null;
                acted = false;
            }
        }

        float width = WIDTH * scale;
        float height = HEIGHT * scale;
        // With scale 1 the button is 48 by 20 pixels, at x 24 on the left or Pass.WIDTH minus 72
        // on the right, with its bottom edge 2 * MARGIN (48 pixels) above the canvas bottom.
        bounds = new Rect(left ? MARGIN : Pass.WIDTH - MARGIN - width, Pass.HEIGHT - 2 * MARGIN - height, width, height);
        // The label is rasterised at the truncated integer size, so a scale of 1.5 gives a 72 by
        // 30 bitmap.
        material.setTexture("u_tex", new Texture(drawLabel(label, (int) width, (int) height)));
        alpha = uniform(new UniformFloat(), "u_alpha");

        scene.input.addActionListener(new KeyListener()
        {
            @Override
            public void onKey(int keyCode)
            {
                focus();
            }
        }, left ? NavigationInput.LEFT_ACTION : NavigationInput.RIGHT_ACTION);
        scene.input.addActionListener(new KeyListener()
        {
            @Override
            public void onKey(int keyCode)
            {
                enter();
            }
        }, NavigationInput.ENTER_ACTION);

        InteractionComponent interaction = scene.getComponent(InteractionComponent.class);
        if (interaction != null)
        {
            interaction.addListener(this);
        }
    }

    private static Bitmap drawLabel(String label, int width, int height)
    {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xC0202020);
        // Corner radius is a quarter of the height and the text is half of it: a 20 pixel button
        // gets 5 pixel corners and 10 pixel text.
        canvas.drawRoundRect(new RectF(0, 0, width, height), height * 0.25f, height * 0.25f, paint);
        paint.setColor(0xFFFFFFFF);
        paint.setTextSize(height * 0.5f);
        paint.setTextAlign(Paint.Align.CENTER);
        // ascent is negative and descent positive, so (height - ascent - descent) / 2 puts the
        // baseline where the glyph box is vertically centred in the bitmap.
        canvas.drawText(label, width * 0.5f, (height - paint.ascent() - paint.descent()) * 0.5f, paint);
        return bitmap;
    }

    protected void focus()
    {
        synchronized (ButtonOverlay.class)
        {
            // A button of a scene that has since been replaced cannot take the focus of the newer
            // scene.
            if (focusScene == scene)
            {
                focused = this;
            }
        }
    }

    protected boolean isFocused()
    {
        return focused == this;
    }

    /**
     * Input arrives on the UI thread; the press acts on the render thread.
     */
    private void enter()
    {
        synchronized (ButtonOverlay.class)
        {
            // The check and the setting of acted happen under one lock, so two enter events
            // arriving together post at most one press, and a hidden button or one whose canPress
            // is false does not use up the single press.
            if (focused != this || acted || !visible || !canPress())
            {
                return;
            }
            acted = true;
        }
        // acted is already set when this posts, so at most one press runnable is posted until a
        // new scene resets the flag.
        adContext.postToRender(new Runnable()
        {
            @Override
            public void run()
            {
                press();
            }
        });
    }

    protected boolean canPress()
    {
        return true;
    }

    protected abstract void press();

    @Override
    public void onGaze(float x, float y)
    {
        // Gaze coordinates arrive as fractions of the canvas and are scaled to pixels for the hit
        // test; a hidden button never takes focus by gaze.
        if (visible && bounds.contains(x * Pass.WIDTH, y * Pass.HEIGHT))
        {
            focus();
        }
    }

    @Override
    public void onTap(float x, float y)
    {
    }
}

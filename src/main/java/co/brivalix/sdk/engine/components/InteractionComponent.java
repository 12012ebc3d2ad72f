/*
 * Reads the display quad's bounds from its mesh once. On the first update after the scene has
 * input, it binds the enter action. On each left-eye render it casts the gaze ray, updates the
 * shared hit state and tells listeners when the gaze moves. onKey runs on the UI thread and sends
 * a tap at the last gaze the GL thread stored. Listeners live in a copy-on-write list, so they can
 * be added or removed while either thread iterates.
 */
package co.brivalix.sdk.engine.components;

import android.opengl.Matrix;

import co.brivalix.input.KeyListener;
import co.brivalix.input.NavigationInput;
import co.brivalix.sdk.graphics.PlatformModule;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Where the user looks on the display. Each drawn frame the gaze ray (the view's centre, taken
 * from the left eye's inverse view-projection) meets the display quad, an axis-aligned quad facing
 * +z; a hit is reported in 0..1 page coordinates, x to the right and y down from the top left.
 * The enter action (trigger, touch, button A) taps the page where the gaze is.
 */
public class InteractionComponent extends PlatformModule implements KeyListener
{
    public interface InteractionListener
    {
        void onTap(float x, float y);

        void onGaze(float x, float y);
    }

    private final DisplayRenderer display;
    private final List<InteractionListener> listeners = new CopyOnWriteArrayList<InteractionListener>();
    private boolean inputBound = false;
    /**
     * Bounds in the quad's own coordinates; they start inverted so the first vertex sets them.
     */
    private float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE;
    private float minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
    private float planeZ;

    // Written on the GL thread, read by the enter action on the UI thread.
    private volatile boolean hit = false;
    private volatile float gazeX, gazeY;

    public InteractionComponent(DisplayRenderer display)
    {
        this.display = display;
        float[] positions = display.renderComponent.getMesh().getPositions();
        for (int i = 0; i < positions.length; i += 3)
        {
            minX = Math.min(minX, positions[i]);
            maxX = Math.max(maxX, positions[i]);
            minY = Math.min(minY, positions[i + 1]);
            maxY = Math.max(maxY, positions[i + 1]);
            // The last vertex's z is kept; the quad faces +z, so every vertex shares it.
            planeZ = positions[i + 2];
        }
    }

    public DisplayRenderer getDisplay()
    {
        return display;
    }

    /**
     * A listener that joins while the gaze is on the display learns at once where it is (the
     * gaze is reported again only when it moves).
     */
    public void addListener(InteractionListener listener)
    {
        listeners.add(listener);
        if (hit)
        {
            listener.onGaze(gazeX, gazeY);
        }
    }

    public void removeListener(InteractionListener listener)
    {
        listeners.remove(listener);
    }

    /**
     * The scene's input is set after the scene file builds its modules, so the enter action is
     * bound on the first update.
     */
    @Override
    public void update(float dt)
    {
        if (!inputBound && scene.input != null)
        {
            // inputBound stops a second registration on later frames.
            scene.input.addActionListener(this, NavigationInput.ENTER_ACTION);
            inputBound = true;
        }
    }

    @Override
    public void render()
    {
        // Only eye 0 casts the ray, so the work and the gaze events happen once per frame, not
        // once per eye.
        if (scene.getEye() != 0)
        {
            return;
        }
        float[] inverse = scene.getInverseViewProjection().values;
        // Clip depths -1 and 1 are the near and far planes, giving two points on the ray through
        // the view's centre.
        float[] near = unproject(inverse, -1.0f);
        float[] far = unproject(inverse, 1.0f);

        float dz = far[2] - near[2];
        // Example: near z 0, far z -100 and a plane at world z -2 give t = -2 / -100 = 0.02, two
        // hundredths of the way from near to far.
        float t = (planeZ + display.position.z - near[2]) / dz;
        boolean inside = false;
        float x = 0, y = 0;
        // When dz is 0, t is infinite or NaN and goes unused; t must be positive, so a plane
        // behind the near point gives no hit.
        if (dz != 0 && t > 0)
        {
            float hx = near[0] + t * (far[0] - near[0]) - display.position.x;
            float hy = near[1] + t * (far[1] - near[1]) - display.position.y;
            // Example: with the quad's x from -1 to 1 and y from -0.5 to 0.5, a hit at (0.5, 0.5)
            // gives x = 1.5 / 2 = 0.75 and y = 0 / 1 = 0, the top edge.
            x = (hx - minX) / (maxX - minX);
            y = (maxY - hy) / (maxY - minY);
            inside = x >= 0 && x <= 1 && y >= 0 && y <= 1;
        }

        // Worked out before the fields change; coming from no hit always counts as a move, so the
        // first hit is always reported.
        boolean moved = !hit || x != gazeX || y != gazeY;
        gazeX = x;
        gazeY = y;
        hit = inside;
        // Leaving the display sends no event; it only clears hit, which stops taps.
        if (inside && moved)
        {
            for (InteractionListener listener : listeners)
            {
                listener.onGaze(x, y);
            }
        }
    }

    /**
     * The point at the centre of the view at that clip-space depth, in world space.
     */
    private static float[] unproject(float[] inverse, float depth)
    {
        float[] point = new float[4];
        Matrix.multiplyMV(point, 0, inverse, 0, new float[] { 0.0f, 0.0f, depth, 1.0f }, 0);
        return new float[] { point[0] / point[3], point[1] / point[3], point[2] / point[3] };
    }

    @Override
    public void onKey(int keyCode)
    {
        // Nothing is sent while the gaze is off the display; the tap uses the coordinates from the
        // latest left-eye render.
        if (hit)
        {
            for (InteractionListener listener : listeners)
            {
                listener.onTap(gazeX, gazeY);
            }
        }
    }
}

package co.brivalix.sdk.graphics;

import android.view.MotionEvent;

import co.brivalix.sdk.AppIdValidator;

public class GazeCamera extends PlatformModule
{
    public GlMath.Vector3 offset;
    private GlMath.Matrix4 viewMatrix = new GlMath.Matrix4();

    private static final float TURN_SPEED = 5.0f;

    @Override
    public void update(float dt)
    {
        // No movement until the app id is valid.
        if (!AppIdValidator.isValid()) return;

        GlMath.Vector3 turn = new GlMath.Vector3();

        // Example: dt 0.02, axis 1.0 moves 0.1 units. Position and target move together, keeping
        // view direction.
        turn.x = dt * TURN_SPEED * scene.input.getAxisValue(MotionEvent.AXIS_X);
        turn.y = 0.0f;
        turn.z = dt * TURN_SPEED * scene.input.getAxisValue(MotionEvent.AXIS_Y);

        offset = GlMath.Vector3.add(offset, turn);
        position = GlMath.Vector3.add(position, turn);
    }

    @Override
    public void attach(Scene scene)
    {
        super.attach(scene);
    }

    /**
     * Picks up movement from update.
     */
    public void recomputeView()
    {
        GlMath.Vector3 up =  new GlMath.Vector3(0.0f, 1.0f, 0.0f);
        viewMatrix = GlMath.Matrix4.lookAt(position, offset, up);
    }

    public GlMath.Matrix4 getViewMatrix()
    {
        return viewMatrix;
    }
}

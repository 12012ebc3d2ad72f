/*
 * Look-at camera that slides position and target together on the horizontal plane from two input
 * axes, so its view direction stays fixed; recomputeView rebuilds the matrix with +Y up.
 */
package co.brivalix.sdk.graphics;

import android.view.MotionEvent;

import co.brivalix.sdk.AppIdValidator;

public class GazeCamera extends PlatformModule
{
    public GlMath.Vector3 target;
    private GlMath.Matrix4 viewMatrix = new GlMath.Matrix4();

    private static final float MOVE_SPEED = 5.0f;

    @Override
    public void update(float dt)
    {
        if (!AppIdValidator.isValid()) return;

        GlMath.Vector3 move = new GlMath.Vector3();

        // At dt 0.02 and full axis deflection the camera moves 0.1 units; target must be set
        // before the first update.
        move.x = dt * MOVE_SPEED * scene.input.getAxisValue(MotionEvent.AXIS_X);
        move.y = 0.0f;
        move.z = dt * MOVE_SPEED * scene.input.getAxisValue(MotionEvent.AXIS_Y);

        target = GlMath.Vector3.add(target, move);
        position = GlMath.Vector3.add(position, move);
    }

    @Override
    public void attach(Scene scene)
    {
        super.attach(scene);
    }

    public void recomputeView()
    {
        GlMath.Vector3 up =  new GlMath.Vector3(0.0f, 1.0f, 0.0f);
        viewMatrix = GlMath.Matrix4.lookAt(position, target, up);
    }

    public GlMath.Matrix4 getViewMatrix()
    {
        return viewMatrix;
    }
}

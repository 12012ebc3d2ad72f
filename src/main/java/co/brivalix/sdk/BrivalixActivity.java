/*
 * Runs a full-screen Cardboard VR activity that shows one AdUnit, created in onCreate, and
 * forwards everything to it. Android lifecycle calls go to adUnit.onResume, onPause and release.
 * GL-thread callbacks run onSurfaceCreated → initialize, then per frame onDrawFrame (update, then
 * one draw per eye) and onFinishFrame. Trigger, key and generic motion input all go to the shared
 * NavigationInput, which the AdUnit also receives. If building the AdUnit throws, the error goes
 * to BrivalixSDK and the activity finishes before any view or renderer is set up.
 */
package co.brivalix.sdk;

import android.app.Activity;
import android.content.Intent;
import android.opengl.GLES20;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

import co.brivalix.ads.AdUnit;
import co.brivalix.input.NavigationInput;
import co.brivalix.vast.VASTException;

import com.google.vrtoolkit.cardboard.CardboardActivity;
import com.google.vrtoolkit.cardboard.CardboardView;
import com.google.vrtoolkit.cardboard.Eye;
import com.google.vrtoolkit.cardboard.HeadTransform;
import com.google.vrtoolkit.cardboard.Viewport;

import java.nio.IntBuffer;

import javax.microedition.khronos.egl.EGLConfig;

public class BrivalixActivity extends CardboardActivity implements CardboardView.Renderer {

	private AdUnit adUnit;
	private NavigationInput inputHandler;
	private CardboardView cardboardView;

    private static final float NEAR_PLANE = 0.1f;
    private static final float FAR_PLANE = 2000.0f;
	
	/**
	 * holdingActivity is typed Object but must be an Activity, since the cast throws
	 * ClassCastException otherwise; the new activity starts in that activity's task.
	 */
	public static void launch(Object holdingActivity)
	{
		Activity callingActivity = (Activity)holdingActivity;
		Intent intent = new Intent(callingActivity, BrivalixActivity.class);
		callingActivity.startActivity(intent);
	}

	@Override
	public void onResume()
	{
		super.onResume();		
		adUnit.onResume();
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		adUnit.onPause();
	}

    /**
     * Called when the Cardboard trigger is pulled.
     */
    @Override
    public void onCardboardTrigger() {
        if (inputHandler != null) {
            // Fire the enter action when the magnet is clicked
            inputHandler.dispatchAction("navigationEnter");
        }
    }

    /**
     * adUnit is null here when its constructor threw in onCreate. Clearing the field keeps release
     * from running twice.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(adUnit != null) {
            adUnit.release();
            adUnit = null;
        }
    }

    /**
     * The empty override means the back key does not close the ad.
     */
    @Override
    public void onBackPressed() {
        // Do nothing
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The activity registers itself as the SDK's ad context before the AdUnit exists, so
        // GetAdContext returns this activity from here on.
        BrivalixSDK.SetAdContext(this);

        inputHandler = new NavigationInput();
        try {
            adUnit = new AdUnit(this, inputHandler);
        }
        catch (VASTException exception) {
           BrivalixSDK.HandleError(exception);
            finish();
            return;
        }

        String packageName = getPackageName();
        String viewName = "cardboard_view";
        // Resources are looked up by name in the host app's package, so the host must ship a
        // layout "common_ui" containing a view with id "cardboard_view". getIdentifier returns 0
        // for a missing name.
        int viewId = getResources().getIdentifier(viewName, "id", packageName);

        int layoutId = getResources().getIdentifier("common_ui","layout",packageName);

        setContentView(layoutId);

        cardboardView = (CardboardView) findViewById(viewId);
        // The renderer is attached before the view is handed to CardboardActivity, so every GL
        // callback below reaches this object.
        cardboardView.setRenderer(this);
        setCardboardView(cardboardView);

        cardboardView.setDistortionCorrectionEnabled(true);
        cardboardView.setAlignmentMarkerEnabled(true);
        cardboardView.setSettingsButtonEnabled(true);
        cardboardView.setVRModeEnabled(true);
    }

    /**
     * Once the input handler exists, every generic motion event is consumed and forwarded.
     */
    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        if (inputHandler == null) {
            return false;
        }

        inputHandler.onMotionEvent(event);
        return true;
    }

    /**
     * Updates the ad unit once per frame.
     */
    public void updateAdUnit(HeadTransform headTransform)
    {
        try {
            adUnit.update();

        }
        catch(Throwable e) {
            e.printStackTrace();
        }
    }

    // Eye order flag, toggled after each eye is drawn.
    private static boolean nextEyeIsLeft = true;

	
	/**
	 * The eye flag is static, so it is shared by all instances and alternates left/right on each
	 * call whatever eye is passed. Viewport and projection come from the Cardboard Eye, with the
	 * near and far planes at 0.1 and 2000.
	 */
	public void renderEye(Eye eye)
	{
        Viewport viewport = eye.getViewport();
        GLES20.glViewport(viewport.x, viewport.y, viewport.width, viewport.height);

        float[] eyeView = eye.getEyeView();
        float[] perspective = eye.getPerspective(NEAR_PLANE, FAR_PLANE);
        adUnit.drawFrame(perspective, eyeView, nextEyeIsLeft, false);
        nextEyeIsLeft = !nextEyeIsLeft;
	}

	/**
	 * The caller states which eye this is. The static flag is still flipped so that it stays in
	 * step with renderEye. Any drawing failure is dropped, so the other eye is still drawn.
	 */
	public void renderEyeSafely(Eye eye, boolean isLeft)
	{
		Viewport viewport = eye.getViewport();
		GLES20.glViewport(viewport.x, viewport.y, viewport.width, viewport.height);

		float[] eyeView = eye.getEyeView();
		float[] perspective = eye.getPerspective(NEAR_PLANE, FAR_PLANE);
		try{
			adUnit.drawFrame(perspective, eyeView, isLeft, false);
		}catch(Throwable e)
		{
			//swallow exception
		}
		nextEyeIsLeft = !nextEyeIsLeft;
	}


    @Override
    public void onFinishFrame(Viewport viewport) {
        adUnit.onFinishFrame();
    }

    @Override
    public void onSurfaceChanged(int width, int height) {
        // pass
    }

    @Override
    public void onSurfaceCreated(EGLConfig eglConfig) {
        adUnit.initialize();
    }

    @Override
    public void onRendererShutdown() {
        // pass
    }
	
	@Override
	public void onDrawFrame(HeadTransform headTransform, Eye leftEye, Eye rightEye) {

        // disable any leftover scissor value
        GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
        // The framebuffer Cardboard had bound is read before the update and rebound after it. Any
        // binding changed during update therefore cannot redirect the eye draws.
        int currentBuffer = getBoundFramebuffer();
        updateAdUnit(headTransform);
        bindFramebuffer( currentBuffer);
        try {
			renderEyeSafely(leftEye, true);
			renderEyeSafely(rightEye, false);
        }
        catch(Throwable t)
        {
        }
    }
	
	/**
	 * All touch events are consumed and ignored; input comes through the trigger, keys and generic
	 * motion instead.
	 */
	@Override
    public boolean onTouchEvent(MotionEvent touchEvent) {
        return true;
    }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
      // Volume keys return false so the system still changes volume. Every other key, back
      // included, is passed to the input handler and consumed.
      if ((inputHandler == null) || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN|| keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_MUTE) {
        return false;
      }
        inputHandler.onKeyEvent(event);
    return true;
	}		

    /**
     * glGetIntegerv writes the current framebuffer name into the one-int buffer. This must run on
     * the GL thread with the context current, as in onDrawFrame.
     */
    private int getBoundFramebuffer()
    {
        IntBuffer buffer = IntBuffer.allocate(1);
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, buffer);
        return buffer.get(0);
    }

    private void bindFramebuffer(int i )
	{
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, i);
	}

}
